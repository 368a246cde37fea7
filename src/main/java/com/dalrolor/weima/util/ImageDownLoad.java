/*
 * Puts a network image into an ImageView. The memory cache is checked on the calling thread. On a
 * miss, an AsyncTask tries the disk cache and then a download into it. A placeholder AsyncDrawable
 * links the view to its task, so a reused view cancels work for a different URL. A finished task
 * only draws into a view that still points to it. Bitmaps are cached unrounded and rounded after
 * each hit or load, according to the settings inherited from ImageWorkUtils.
 */
package com.dalrolor.weima.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.dalrolor.weima.common.Configuration;
import com.dalrolor.weima.weibo.android.WeiboException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 功能描述：把网络图片加载到 ImageView：内存缓存 → 磁盘缓存 → 下载
 */
public class ImageDownLoad extends ImageWorkUtils {

	private static final String TAG = ImageDownLoad.class.getSimpleName();

	private static final int FADE_IN_TIME = 200;

	public ImageDownLoad(Context context) {
		super(context);
	}

	public void loadImage(String data, ImageView imageView) {
		// A null or empty URL leaves the view exactly as it was.
		if (TextUtils.isEmpty(data)) {
			return;
		}

		// 从内存缓存中获取
		Bitmap value = null;
		if (getImageCache() != null) {
			value = getImageCache().getBitmapFromMemCache(data);
		}
		if (value != null) {
			try {
				imageView.setImageBitmap(roundBitmap(value));
			} catch (WeiboException e) {
				getImageCache().evictMemCache();
			}
		} else if (cancelPotentialWork(data, imageView)) {
			final ImageDownloadTask task = new ImageDownloadTask(imageView);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(getContext().getResources(),
					getLoadingImage(), task);
			imageView.setImageDrawable(asyncDrawable);
			task.execute(data);
		}
	}

	/** 按设置做圆形或圆角处理 */
	private Bitmap roundBitmap(Bitmap bitmap) throws WeiboException {
		// Round wins over rounded corners when both settings are on.
		if (isRoundBitmap()) {
			return BitmapUtils.getRoundBitmap(bitmap, getEdgeWidth());
		} else if (isRoundCornerBitmap()) {
			return BitmapUtils.getRoundedCornerBitmap(bitmap);
		}
		return bitmap;
	}

	/**
	 * 取消该 ImageView 上加载其它图片的任务
	 * 
	 * @return 同一图片已在加载时返回 false
	 */
	private boolean cancelPotentialWork(Object data, ImageView imageView) {
		final ImageDownloadTask imageDownloadTask = getImageDownloadTask(imageView);

		if (imageDownloadTask != null) {
			final Object bitmapData = imageDownloadTask.data;
			// data is only set once doInBackground runs. A queued task is therefore cancelled even
			// when it has the same URL.
			if ((bitmapData == null) || (!bitmapData.equals(data))) {
				imageDownloadTask.cancel(true);
				if (Configuration.getDebug()) {
					Log.d(TAG, "cancelPotentialWork - cancelled work for " + data);
				}
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return 与 ImageView 关联的任务
	 */
	private static ImageDownloadTask getImageDownloadTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).getImageDownloadTask();
			}
		}
		return null;
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (isImageFadeIn()) {
			// Fades from transparent to the image over 200 ms.
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT),
					new BitmapDrawable(getContext().getResources(), bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * 从磁盘缓存读取或下载图片的任务
	 */
	private class ImageDownloadTask extends AsyncTask<Object, Void, Bitmap> {
		/**
		 * Written on the worker thread and read from the UI thread by cancelPotentialWork.
		 */
		private Object data;
		private final WeakReference<ImageView> imageViewReference;

		public ImageDownloadTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			data = params[0];
			final String dataString = String.valueOf(data);
			Bitmap bitmap = null;

			try {
				// Every stage first checks for cancellation, a detached view and early exit, so
				// abandoned work stops before the disk read and before the download.
				if (getImageCache() != null && !isCancelled() && getAttachedImageView() != null
						&& !isExitTasksEarly()) {
					File diskCacheBitmap = getImageCache().getBitmapFromDiskCache(dataString);
					if (diskCacheBitmap != null) {
						bitmap = decodeBitmapFromFile(diskCacheBitmap);
					}
				}

				if (bitmap == null && !isCancelled() && getAttachedImageView() != null
						&& !isExitTasksEarly()) {
					File f = downloadBitmap(dataString);
					if (f != null) {
						bitmap = decodeBitmapFromFile(f);
					}
				}

				if (bitmap != null) {
					if (getImageCache() != null) {
						// The unrounded bitmap is cached, which is why hits in loadImage are
						// rounded again.
						getImageCache().addBitmapToCache(dataString, bitmap);
					}
					bitmap = roundBitmap(bitmap);
				}
			} catch (WeiboException e) {
				if (getImageCache() != null) {
					getImageCache().evictMemCache();
				}
				return null;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// 任务被取消或退出时不设置
			if (isCancelled() || isExitTasksEarly()) {
				bitmap = null;
			}

			final ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null) {
				setImageBitmap(imageView, bitmap);
			}
		}

		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			// Returns the view only while its drawable still refers to this task. After the view
			// is reused for another URL, this gives null.
			if (this == getImageDownloadTask(imageView)) {
				return imageView;
			}
			return null;
		}

		private Bitmap decodeBitmapFromFile(File f) throws WeiboException {
			// The resize path has its own decoding, outside the OutOfMemoryError catch below.
			if (isResizeBitmap()) {
				return BitmapUtils.getResizeBitmap(getContext(), f);
			}
			try {
				return BitmapFactory.decodeFile(f.getPath());
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Out of Memory");
				throw new WeiboException("Out Of Memory");
			}
		}

		/**
		 * 下载到临时文件，完成后改名为磁盘缓存中的文件
		 */
		private File downloadBitmap(String urlString) {
			final String fileName = StringUtils.trimImageSuffix(urlString);
			String cacheFilePath = null;
			if (getImageCache() != null) {
				cacheFilePath = getImageCache().createDiskFilePath(fileName);
			}
			// Without a cache, the file goes in the app cache directory, named by the hash of the
			// trimmed URL.
			final File finalFile = cacheFilePath != null ? new File(cacheFilePath) : new File(
					getContext().getCacheDir(), String.valueOf(fileName.hashCode()));
			// The download goes to a "_http" side file. Only a complete file is renamed into the
			// cache path, so readers never see a partial image there.
			final File tempFile = new File(finalFile.getPath() + "_http");
			FileUtils.makesureParentExist(tempFile);

			if (Configuration.getDebug()) {
				Log.d(TAG, "downloadBitmap - downloading - " + urlString);
			}

			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;
			try {
				urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
				out = new BufferedOutputStream(new FileOutputStream(tempFile), 8192);

				int len;
				int currentDownloadLen = 0;
				// getContentLength is -1 when the server sends no length. In that case any number
				// of bytes passes the completeness check.
				final int totalLen = urlConnection.getContentLength();
				final byte[] b = new byte[1024];
				while ((len = in.read(b)) != -1) {
					currentDownloadLen += len;
					out.write(b, 0, len);
				}
				in.close();
				out.close();
				out = null;

				if (currentDownloadLen < totalLen) {
					Log.e(TAG, "It is Not Complete File");
					// A short download gives null, so doInBackground ends without a bitmap.
					return null;
				}
				tempFile.renameTo(finalFile);
				return finalFile;
			} catch (IOException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				// out is nulled after a normal close, so this only closes the stream on the error
				// path.
				CleanUtils.closeStream(out);
			}
			return null;
		}
	}

	/**
	 * 加载中显示的图片，同时记住加载它的任务
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak, so a view holding this placeholder does not keep a finished task alive.
		 */
		private final WeakReference<ImageDownloadTask> imageDownloadTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, ImageDownloadTask imageDownloadTask) {
			super(res, bitmap);
			imageDownloadTaskReference = new WeakReference<ImageDownloadTask>(imageDownloadTask);
		}

		public ImageDownloadTask getImageDownloadTask() {
			return imageDownloadTaskReference.get();
		}
	}
}
