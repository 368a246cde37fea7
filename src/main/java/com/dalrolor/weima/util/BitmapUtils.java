/*
 * Static Android bitmap helpers. They decode image files with a sample size chosen from requested
 * bounds or from the app's memory class, make rounded-corner or circular copies of bitmaps, encode
 * bitmaps to byte arrays or files, and detach or recycle view drawables. File decoding runs a
 * bounds-only pass that fills BitmapFactory.Options, then calculateInSampleSize, then a second
 * full decode. Out-of-memory errors there are rethrown as the checked exception. The decode
 * methods are synchronized static, so they serialize on the class lock. A static flag read and
 * written through isSending and setIsSending is shared across the process.
 */
package com.dalrolor.weima.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.common.Configuration;
import com.dalrolor.weima.common.Intents;
import com.dalrolor.weima.common.thisApp;
import com.dalrolor.weima.weibo.android.WeiboException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {

	private static final String TAG = BitmapUtils.class.getSimpleName();
	
	/**
	 * Process-wide flag with no locking. The setter takes a boxed Boolean, so passing null fails
	 * on unboxing.
	 */
	private static boolean isSending = false;
	
	public static void setIsSending(Boolean sending){
		BitmapUtils.isSending = sending;
	}
	
	public static boolean isSending(){
		return isSending;
	}
	
	
	/**
	 * 将Bitmap 转换为字节数组
	 * 注意: needRecycle 为 true 时该操作会recycle bitmap
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp,boolean needRecycle) {

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Encodes losslessly as PNG at quality 100. Recycling right after is fine because the
		// bytes are already in the stream.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Corner radius in pixels, used for both x and y whatever the bitmap size.
	 */
	private static final float CORNER_RADIUS = 10;
	
	/**
	 * Returns a new ARGB_8888 copy and leaves the input as it is. An out-of-memory error while
	 * allocating is logged and rethrown as the checked exception.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) throws WeiboException {
		int oriBitmapWidth = bitmap.getWidth();
		int oriBitmapHeight = bitmap.getHeight();
        Bitmap roundBitmap;
        try {
        	roundBitmap = Bitmap.createBitmap(oriBitmapWidth, oriBitmapHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
        	Log.e(TAG, "Out Of Memory");
        	throw new WeiboException("Out Of Memory");
        }
        
        Canvas canvas = new Canvas(roundBitmap);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        final Rect rect = new Rect(0, 0, oriBitmapWidth, oriBitmapHeight);
        final RectF rectF = new RectF(rect);

        // Paints an opaque rounded-rect mask first. SRC_IN then keeps source pixels only where the
        // mask has alpha, so these two draws must stay in this order.
        canvas.drawRoundRect(rectF, CORNER_RADIUS, CORNER_RADIUS, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return roundBitmap;
	}
	
	/** 裁成圆形，edgeWidth 大于 0 时加白色边框 */
	public static Bitmap getRoundBitmap(Bitmap bitmap, int edgeWidth) throws WeiboException {
		// The output is a square of the shorter side; a 300x200 input gives diameter 200.
		int diameter = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap roundBitmap;
		try {
			roundBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Out Of Memory");
			throw new WeiboException("Out Of Memory");
		}
		Canvas canvas = new Canvas(roundBitmap);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		float radius = diameter / 2f;
		// The mask circle shrinks by edgeWidth so the border ring drawn later stays inside the
		// square. With diameter 200 and edgeWidth 4 the mask radius is 96.
		canvas.drawCircle(radius, radius, radius - edgeWidth, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Center-crop offsets: for 300x200, left is 50 and top is 0, so the middle 200x200 region
		// is copied.
		int left = (bitmap.getWidth() - diameter) / 2;
		int top = (bitmap.getHeight() - diameter) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + diameter, top + diameter),
				new Rect(0, 0, diameter, diameter), paint);
		if (edgeWidth > 0) {
			// Clearing the transfer mode lets the border paint normally over the picture instead
			// of being masked by SRC_IN.
			paint.setXfermode(null);
			paint.setColor(0xffffffff);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(edgeWidth);
			// A stroke is centered on its path, so radius minus half the width makes it span from
			// radius-edgeWidth out to the edge, 96 to 100 in the example above.
			canvas.drawCircle(radius, radius, radius - edgeWidth / 2f, paint);
		}
		return roundBitmap;
	}
	
	/**
	 * Re-encodes until the data is at most 32 KB, then decodes those bytes back into a new bitmap.
	 */
	private static Bitmap compressImage(Bitmap image) {  
		  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // PNG is tried first. Only if it exceeds 32768 bytes does the loop switch to JPEG at
        // quality 100, 95, 90 and so on. The loop also stops after quality 0 has been tried, so
        // the result can still be larger than 32 KB.
        int options = 100;  
        while ( baos.toByteArray().length > (32 * 1024) && options >= 0) {  //循环判断如果压缩后图片是否大于32k,大于继续压缩         
            baos.reset();//重置baos即清空baos  
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中  
            options -= 5 ;  
        }  
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray()); 
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        return bitmap;  
	}
	
	/**
	 * Uses the same size-bounded encoding as compressImage but returns the bytes, so they are PNG
	 * or JPEG depending on which attempt first fit.
	 */
	public static byte[] compressImageToByteArray(Bitmap image, boolean needRecycle) {  
		  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        int options = 100;  
        while ( baos.toByteArray().length > (32 * 1024) && options >= 0) {  //循环判断如果压缩后图片是否大于32k,大于继续压缩         
            baos.reset();//重置baos即清空baos  
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中  
            options -= 5 ;  
        }  

        // Recycling waits until after the last encode, because every loop pass reads the image
        // again.
        if (needRecycle) {
			image.recycle();
		}
        byte[] result = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Pixel bound used for both the width and the height of decoded upload images.
	 */
	private static final int UPLOAD_IMAGE_MAX_SIZE = 1600;
	public synchronized static Bitmap getUploadBitmap(String cacheFilePath) throws WeiboException{
		return getUploadBitmap(cacheFilePath, UPLOAD_IMAGE_MAX_SIZE, UPLOAD_IMAGE_MAX_SIZE);
	}
	
    /**
     * Returns null when decoding runs out of memory, and BitmapFactory also returns null for data
     * it cannot decode. A missing file is wrapped in the checked exception.
     */
    public synchronized static Bitmap getBitmapFromFile(String cacheFilePath) throws WeiboException {
		InputStream bufferedIns = null;
		try {
			FileInputStream inputstream = new FileInputStream(cacheFilePath);
			bufferedIns = FileUtils.makeInputBuffered(inputstream);
			return BitmapFactory.decodeStream(bufferedIns);
		} catch (FileNotFoundException e) {
			throw new WeiboException(e);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			CleanUtils.closeStream(bufferedIns);
		}
		return null;
	}
	
	/**
	 * Reads the file twice: the first pass fills only outWidth and outHeight, and the second
	 * decodes with the computed sample size. A missing file on the first pass is only printed; on
	 * the second pass it becomes the checked exception.
	 */
	public synchronized static Bitmap getUploadBitmap(String cacheFilePath, int width, int height) throws WeiboException{
		BitmapFactory.Options options = new BitmapFactory.Options();  
		options.inJustDecodeBounds = true; 
        try {
			FileInputStream inputstream = new FileInputStream(cacheFilePath);
			InputStream bufferedIns = FileUtils.makeInputBuffered(inputstream);
			BitmapFactory.decodeStream(bufferedIns, null, options);
			CleanUtils.closeStream(bufferedIns);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
        // With both bounds given and resizeByWidth false, the longer side sets the ratio, rounded
        // up; a 4000x3000 file with 1600x1600 gives ceil(2.5) = 3.
        int inSimpleSize = calculateInSampleSize(options, width, height, false);
        if (Configuration.getDebug()) {
        	Log.d("memoryCache", "inSimpleSize:" + inSimpleSize);
		}
        options.inSampleSize = inSimpleSize;
        // Must be reset, or the second decode would again return bounds without pixels.
        options.inJustDecodeBounds = false;
        InputStream bufferedIns = null;
        try {
    		FileInputStream inputstream = new FileInputStream(cacheFilePath);
    		bufferedIns = FileUtils.makeInputBuffered(inputstream);
			Bitmap bitmap = BitmapFactory.decodeStream(bufferedIns, null, options);
			if (Configuration.getDebug()) {
				if (null != bitmap) {
					Log.d("memoryCache", "bitmap size:" + BitmapUtils.getBitmapSize(bitmap));
					Log.d("memmoryCache", "bitmap width:" + bitmap.getWidth() + "bitmap height:" + bitmap.getHeight());
				}
			}
        	return bitmap;
        } catch (FileNotFoundException e) {
        	Log.e(TAG, "FileNotFoundException");
        	throw new WeiboException("FileNotFoundException");
        } catch (OutOfMemoryError e) {
        	Log.e(TAG, "Out Of Memory");
        	throw new WeiboException("Out Of Memory");
        } finally {
        	CleanUtils.closeStream(bufferedIns);
        }
	}
	

	/**
	 * Samples a file to the screen width, then samples more coarsely if the full-size ARGB_8888
	 * pixels would exceed a budget derived from the memory class.
	 */
	public synchronized static Bitmap getResizeBitmap(Context context, File cacheFile) throws WeiboException  {
		BitmapFactory.Options options = new BitmapFactory.Options();  
		options.inJustDecodeBounds = true; 
        BitmapFactory.decodeFile(cacheFile.getPath(), options);
        int screenWidth = ControlViewUtils.getDisplayWidth();
        // Zero means display metrics were never recorded. The context is then cast to Activity to
        // record them, so a non-Activity context fails here.
        if (screenWidth == 0) {
        	DataUtils.getScreenParameter((Activity)context);
        	screenWidth = ControlViewUtils.getDisplayWidth();
		}
        // A height of -1 selects the width-only branch: round(file width / screen width).
        int inSimpleSize = calculateInSampleSize(options, screenWidth, -1, true);

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The budget is one ninth of the memory class in bytes; a class of 48 gives 50331648 / 3 /
        // 3 = 5592405.
        int memCacheSize = 1024 * 1024 * thisApp.getMemoryClass(context)/ 3 / 3;
        // Four bytes per pixel matches the ARGB_8888 config set above.
        int actualSize = options.outHeight * options.outWidth * 4;
        if (Configuration.getDebug()) {
			Log.d("memoryCache", "before size:" + actualSize);
		}
        // When over budget this replaces the width-based value. A 3000x4000 file needs 48000000
        // bytes, a ratio of 8.58 that rounds up to 9, whose square root is 3, so inSampleSize is
        // 3. The square root is taken because sampling divides both dimensions.
        if (memCacheSize < actualSize) {
        	float sizeRatio = (float)actualSize;
        	sizeRatio /= memCacheSize;
        	int aRatio = (int)FloatMath.ceil(sizeRatio);
        	float bRatio = FloatMath.sqrt(aRatio);
        	inSimpleSize = (int)FloatMath.ceil(bRatio);
		}
        if (Configuration.getDebug()) {
        	Log.d("memoryCache", "inSimpleSize:" + inSimpleSize);
		}
        options.inSampleSize = inSimpleSize;
        options.inJustDecodeBounds = false;
        try {
			Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getPath(), options);
			if (Configuration.getDebug()) {
				if (null != bitmap) {
					Log.d("memoryCache", "bitmap size:" + BitmapUtils.getBitmapSize(bitmap));
					Log.d("memmoryCache", "bitmap width:" + bitmap.getWidth() + "bitmap height:" + bitmap.getHeight());
				}
			}
        	return bitmap;
        } catch (OutOfMemoryError e) {
        	Log.e(TAG, "Out Of Memory");
        	throw new WeiboException("Out Of Memory");
        }
    }
	
	/**
	 * Returns a divisor for inSampleSize from the results of a bounds-only decode. A value of -1
	 * for one request means scale by the other dimension alone. If both are negative, an error is
	 * logged and 1 is returned. With both bounds given, a file already within them keeps 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, 
			int reqHeight, boolean resizeByWidth) {
	    int inSampleSize = 1;
	    if (reqWidth < 0 && reqHeight < 0) {
	    	Log.e(TAG, "CalculateInSampleSize parameter error");
			return inSampleSize;
		}
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    
	    if (reqWidth == -1) { //根据新的高度来计算缩放比例
			inSampleSize = Math.round((float)height / (float)reqHeight);
		} else {
			if (reqHeight == -1) { //根据新的宽度来计算缩放比例
				inSampleSize = Math.round((float)width / (float)reqWidth);
			} else {
				if (height > reqHeight || width > reqWidth) { // 根据宽度和高度来计算缩放比例
				    // Calculate ratios of height and width to requested height and width
					if (width > height) { //宽大于高
						// With resizeByWidth set, this scales by the shorter side and rounds to
						// nearest: 4000x3000 against 1600x1600 gives round(1.875) = 2. Otherwise
						// the longer side is used and the ratio is rounded up.
						if (resizeByWidth) {
							inSampleSize = Math.round((float)height / (float)reqHeight);
						} else {
							float currentRatio = (float)width / (float)reqWidth;
							inSampleSize = (int)FloatMath.ceil(currentRatio);
						}
					} else {
						if (resizeByWidth) {
							inSampleSize = Math.round((float)width / (float)reqWidth);
						} else {
							float currentRatio = (float)height / (float)reqHeight;
							inSampleSize = (int)FloatMath.ceil(currentRatio);
						}
					}
				}
			}
		}
	    
	    return inSampleSize;
	}
	
	public static int getBitmapSize(Bitmap bitmap) {
	    // Byte count of the pixel buffer, row stride times row count, which can exceed width times
	    // bytes per pixel.
	    return bitmap.getRowBytes() * bitmap.getHeight();
	}
	
	/**
	 * Creates missing parent directories and writes at quality 70 in the format from Intents.
	 * Returns what compress reported, or false if the file cannot be opened.
	 */
	public static boolean saveBitmapToLocal(Bitmap bmp, String outputFile) {
		File file = new File(outputFile);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		OutputStream stream = null;
		try {
			stream = new FileOutputStream(outputFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		boolean saved = bmp.compress(Intents.BitmapCompress.DEFAULT_COMPRESS_FORMAT, 70, stream);
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return saved;
	}
	
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// The bitmap takes the drawable's intrinsic size, which must be positive. Opaque drawables
		// use the 2-byte RGB_565 config; others keep alpha with ARGB_8888.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bitmap);
		// As a side effect, this changes the bounds of the drawable that was passed in.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Does nothing for a null file, a null bitmap or a recycled bitmap. A first take is written at
	 * quality 75 with out-of-memory swallowed, which can leave a partly written file; later takes
	 * are written at 100. The stream is closed in finally either way.
	 */
	public static void compressToFile(File file, Bitmap bitmap,
			Bitmap.CompressFormat compressformat,boolean isFirstTake) throws IOException {
		if (file != null && bitmap != null && !bitmap.isRecycled()) {
			FileUtils.createNewFile(file);
			BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(
					FileUtils.getFileOutputStream(file));
			try {
				if (isFirstTake) {
					try {
						bitmap.compress(compressformat, 75,
								bufferedoutputstream);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				} else {
					bitmap.compress(compressformat, 100,
							bufferedoutputstream);
				}
			} finally {
				bufferedoutputstream.close();
			}
		}
	}
	
	public static void compressToFile(String filePath, Bitmap bitmap,
			Bitmap.CompressFormat compressformat,boolean isFirstTake) throws IOException {
		compressToFile(new File(filePath), bitmap, compressformat,isFirstTake);
	}
	
	/**
	 * @param verifiedType 认证类型
	 * @param verifiedIcon 用于盛放认证信息图标的 ImageView
	 * @param isNormalImage true标识正常大小的个人头像，false标识小头像
	 */
	public static void setProfileVerifiedImage(int verifiedType, ImageView verifiedIcon,
			boolean isNormalImage) {
		// Type 0 shows the yellow badge, 1 through 8 blue, and 200 and 220 red; isNormalImage
		// picks the full-size or small drawable.
		switch (verifiedType) {
		case 0:
			if (isNormalImage) {
				verifiedIcon.setImageResource(R.drawable.identify_v_yellow);
			} else {
				verifiedIcon.setImageResource(R.drawable.identify_v_yellow_small);
			}
			verifiedIcon.setVisibility(View.VISIBLE);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8: 
			if (isNormalImage) {
				verifiedIcon.setImageResource(R.drawable.identify_v_blue);
			} else {
				verifiedIcon.setImageResource(R.drawable.identify_v_blue_small);
			}
			verifiedIcon.setVisibility(View.VISIBLE);
			break;
		case 200:
		case 220:
			if (isNormalImage) {
				verifiedIcon.setImageResource(R.drawable.identify_v_red);
			} else {
				verifiedIcon.setImageResource(R.drawable.identify_v_red_small);
			}
			verifiedIcon.setVisibility(View.VISIBLE);
			break;
		default:
			verifiedIcon.setImageDrawable(null);
			// INVISIBLE rather than GONE, so the hidden icon keeps its layout space.
			verifiedIcon.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	/**
	 * Walks the view tree depth-first and clears each background's callback so the drawable no
	 * longer points at its view. Only backgrounds are handled.
	 */
	public static void unbindDrawables(View view) {
		if (null == view) {
			return;
		}
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        // Children are visited by index before the removeAllViews below, which would otherwise
	        // empty the group first.
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	public static void recyleResource(Drawable drawable){
		// A null drawable passes the cast and is ignored, but any drawable that is not a
		// BitmapDrawable throws ClassCastException.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
		if (bitmapDrawable != null) {
			if (bitmapDrawable.getBitmap() != null && !bitmapDrawable.getBitmap().isRecycled()){
				bitmapDrawable.getBitmap().recycle();
			}
		}
	}
}
