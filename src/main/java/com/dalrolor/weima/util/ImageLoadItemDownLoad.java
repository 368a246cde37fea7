/*
 * Loads an image for a LoadImageItem from the memory cache or, failing that, on a background
 * AsyncTask that tries the disk cache, then the network, or encodes the data string as a 2D code.
 * A placeholder drawable holding a weak reference to the task is put into the view. A later
 * request for the same view can then find and cancel the older task, and a finished task writes
 * into the view only while that placeholder still points at it. Downloads stream into a "_http"
 * temp file, publishing progress, then are renamed into the cache path and decoded. Any failure
 * shows the item's text view.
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

import com.dalrolor.weima.common.Configuration;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.LoadImageItem;
import com.dalrolor.weima.widget.LoadImageItem.VIEW_TYPE;
import com.dalrolor.weima.zxing.android.EncodeFormatManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoadItemDownLoad extends ImageWorkUtils {
	private static final String TAG = ImageLoadItemDownLoad.class
			.getSimpleName();

	/**
	 * When true, the download loop publishes (total length, bytes read) after every chunk, which
	 * makes onProgressUpdate show and advance the progress bar.
	 */
	private boolean showProgress = true;
	/**
	 * 是否启用可触摸 的ImageVIew
	 */
	private boolean userTouchImage = false;

	public ImageLoadItemDownLoad(Context context) {
		super(context);
	}

	/**
	 * Empty or null data returns without touching the view. A memory hit is shaped and shown at
	 * once; otherwise a task starts only if cancelPotentialWork allows it.
	 */
	public void loadImage(String data, LoadImageItem view) {
		if (TextUtils.isEmpty(data)) {
			return;
		}

		// 从缓存中获取
		view.resetImageViewSize();

		Bitmap value = null;
		// With no image cache, every load goes through the background task.
		if (getImageCache() != null) {
			value = getImageCache().getBitmapFromMemCache(data);
		}
		if (value != null) {
			// Shaping is redone on every hit because doInBackground caches the bitmap before
			// shaping it. If shaping throws, the whole memory cache is evicted and the failure
			// view is shown.
			if (isRoundBitmap()) {
				try {
					value = BitmapUtils.getRoundBitmap(value, getEdgeWidth());
				} catch (WeiboException e) {
					getImageCache().evictMemCache();
					handleDownLoadFail(view);
					return;
				}
			} else if (isRoundCornerBitmap()) {
				try {
					value = BitmapUtils.getRoundedCornerBitmap(value);
				} catch (WeiboException e) {
					getImageCache().evictMemCache();
					handleDownLoadFail(view);
					return;
				}
			}
			view.setImageViewBitmap(value, isUserTouchImage() ? VIEW_TYPE.TOUCHIMAGEVIEW: VIEW_TYPE.IMAGEVIEW, !isQrcodeBitmap());
		} else if (cancelPotentialWork(data, view)) {
			// The placeholder must be in the view before execute, because getAttachedView inside
			// the task returns null until the view's drawable refers to this task, and
			// doInBackground then skips all work.
			final ImageLoadItemTask task = new ImageLoadItemTask(view);
			final AsyncDrawableLoadItem asyncDrawable = new AsyncDrawableLoadItem(
					getContext().getResources(), getLoadingImage(), task);
			view.setImageViewDrawable(asyncDrawable, VIEW_TYPE.IMAGEVIEW);
			task.execute(data);
		}
	}

	/**
	 * 对潜在的work 进行取消
	 * 
	 * @param data
	 *            当前data
	 * @param view
	 *            LoadImageItem
	 * @return 如果没有被取消则返回false
	 */
	private boolean cancelPotentialWork(Object data, LoadImageItem view) {
		// Returns false only when the attached task already carries equal data. For example, a
		// view loading "a" that gets "b" cancels the "a" task and returns true, while a second "a"
		// returns false and nothing new starts. A queued task has null data, so it is always
		// cancelled.
		final ImageLoadItemTask imageDownloadTask = getImageDownloadTask(view);

		if (imageDownloadTask != null) {
			final Object bitmapData = imageDownloadTask.data;
			if ((bitmapData == null) || (!bitmapData.equals(data))) {
				imageDownloadTask.cancel(true);
				if (Configuration.getDebug()) {
					Log.d(TAG, "cancelPotentialWork - cancelled work for "
							+ data);
				}
			} else {
				// The same work is already in progress.
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * @return 获取 和 LoadImageItem 关联的task
	 */
	protected ImageLoadItemTask getImageDownloadTask(LoadImageItem view) {
		// Only an AsyncDrawableLoadItem in the IMAGEVIEW slot links to a task; a null view, any
		// other drawable, or a collected task reference gives null.
		if (view != null) {
			final Drawable drawable = view
					.getImageViewDrawable(VIEW_TYPE.IMAGEVIEW);
			if (drawable instanceof AsyncDrawableLoadItem) {
				final AsyncDrawableLoadItem downloadedDrawable = (AsyncDrawableLoadItem) drawable;
				return downloadedDrawable.getImageDownloadTask();
			}
		}
		return null;
	}

	/**
	 * 设置bitmap到 LoadImageItem 中
	 * 
	 * @param view
	 * @param bitmap
	 */
	private void setImageBitmap(LoadImageItem view, Bitmap bitmap) {
		VIEW_TYPE type = VIEW_TYPE.IMAGEVIEW;
		if (isUserTouchImage()) {
			type = VIEW_TYPE.TOUCHIMAGEVIEW;
		}
		// With fade-in, the loading image is shown first and then replaced by a 200 ms transition
		// from transparent to the bitmap.
		if (isImageFadeIn()) {
			final TransitionDrawable td = new TransitionDrawable(
					new Drawable[] {
							new ColorDrawable(Color.TRANSPARENT),
							new BitmapDrawable(getContext().getResources(),
									bitmap) });
			view.setImageViewDrawable(new BitmapDrawable(getContext()
					.getResources(), getLoadingImage()), type);
			view.setImageViewDrawable(td, type);
			td.startTransition(200);
		} else {
			view.setImageViewBitmap(bitmap, type, !isQrcodeBitmap());
		}
	}

	/**
	 * A failed or empty load shows the item's text view.
	 */
	private void handleDownLoadFail(LoadImageItem view) {
		view.setViewVisible(VIEW_TYPE.TEXTVIEW);
	}

	/**
	 * 下载图片到磁盘缓存中的任务
	 * 
	 */
	private class ImageLoadItemTask extends AsyncTask<Object, Integer, Bitmap> {
		/**
		 * Set only when doInBackground starts, so it stays null while the task waits in the queue.
		 */
		private Object data;
		/**
		 * Weak, so a pending task does not keep a discarded view alive.
		 */
		private final WeakReference<LoadImageItem> loadImageItemReference;

		public ImageLoadItemTask(LoadImageItem view) {
			loadImageItemReference = new WeakReference<LoadImageItem>(view);
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			data = params[0];
			final String dataString = String.valueOf(data);
			Bitmap bitmap = null;

			// Each stage is guarded by the cancel, attachment and exit-early checks, so a task
			// whose view moved on stops before doing more work.
			if (getImageCache() != null && !isCancelled()
					&& getAttachedView() != null
					&& !ImageLoadItemDownLoad.this.isExitTasksEarly()) {
				File diskCacheBitmap = getImageCache().getBitmapFromDiskCache(
						dataString);
				if (diskCacheBitmap != null) {
					try {
						if (isResizeBitmap()) {
							bitmap = BitmapUtils.getResizeBitmap(getContext(),
									diskCacheBitmap);
						} else {
							bitmap = BitmapFactory.decodeFile(diskCacheBitmap
									.getPath());
						}
					} catch (WeiboException e) {
						// A decode error evicts the memory cache and returns null, without trying
						// the network; onPostExecute then shows the failure view.
						getImageCache().evictMemCache();
						return null;
					} catch (OutOfMemoryError e) {
						Log.e(TAG, "Out of Memory");
						getImageCache().evictMemCache();
						return null;
					}
				}
			}

			if (bitmap == null && !isCancelled() && getAttachedView() != null
					&& !ImageLoadItemDownLoad.this.isExitTasksEarly()) {
				// In 2D-code mode, the data string itself is encoded into an image instead of
				// being downloaded.
				if (!isQrcodeBitmap()) {
					try {
						bitmap = processBitmap(dataString);
					} catch (WeiboException e) {
						if (getImageCache() != null) {
							getImageCache().evictMemCache();
						}
						return null;
					}
				} else {
					bitmap = EncodeFormatManager.Create2DCodeByDip(dataString,
							100);
				}
			}

			if (bitmap != null) {
				if (getImageCache() != null) {
					// The unshaped bitmap is what gets cached, which is why loadImage reshapes
					// memory hits.
					getImageCache().addBitmapToCache(dataString, bitmap);
				}

				if (isRoundBitmap()) {
					try {
						bitmap = BitmapUtils.getRoundBitmap(bitmap,
								getEdgeWidth());
					} catch (WeiboException e) {
						if (getImageCache() != null) {
							getImageCache().evictMemCache();
						}
						return null;
					}
				} else if (isRoundCornerBitmap()) {
					try {
						bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap);
					} catch (WeiboException e) {
						if (getImageCache() != null) {
							getImageCache().evictMemCache();
						}
						return null;
					}
				}
			}
			return bitmap;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// As published by downloadBitmap, progress[0] is the content length and progress[1]
			// the bytes read so far.
			final LoadImageItem view = getAttachedView();
			if (view != null) {
				view.setViewVisible(VIEW_TYPE.PRGORESSBAR);
				if (Configuration.getDebug()) {
					Log.d(TAG, "download process is :" + progress[1]
							+ ", max is:" + progress[0]);
				}
				view.setProgressBarMax(progress[0]);
				view.setProgressBarProgress(progress[1]);
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// 如果下载被取消或者退出则不进行设置
			if (isCancelled() || isExitTasksEarly()) {
				bitmap = null;
			}

			final LoadImageItem view = getAttachedView();
			if (view != null) {
				if (bitmap != null) {
					setImageBitmap(view, bitmap);
				} else {
					handleDownLoadFail(view);
				}
			}
		}

		/**
		 * Returns the view only while its placeholder still refers to this task. Once a newer load
		 * replaced the drawable, or the view was collected, it returns null, so stale results
		 * never overwrite a newer image.
		 */
		protected LoadImageItem getAttachedView() {
			final LoadImageItem view = loadImageItemReference.get();
			final ImageLoadItemTask bitmapWorkerTask = getImageDownloadTask(view);
			if (this == bitmapWorkerTask) {
				return view;
			}
			return null;
		}

		/**
		 * A null file gives a null bitmap, which ends as the failure view.
		 */
		private Bitmap processBitmap(String data) throws WeiboException {
			File f = downloadBitmap(data);
			if (f == null) {
				return null;
			}

			return decodeBitmapFromFile(f);
		}

		private File downloadBitmap(String urlString) {
			HttpURLConnection urlConnection = null;
			InputStream in = null;
			BufferedOutputStream out = null;

			String file_name = StringUtils.trimImageSuffix(urlString);

			// The "_http" suffix keeps a partial download out of the final cache path until it
			// completes.
			String curCache = file_name + "_http";
			String cacheDiskFilePath = null;
			if (getImageCache() != null) {
				cacheDiskFilePath = getImageCache().createDiskFilePath(
						curCache);
			}
			// 使用临时文件 来保存在后台下载的文件
			File tempFile = null;
			if (cacheDiskFilePath != null) {
				tempFile = new File(cacheDiskFilePath);
				if (!tempFile.getParentFile().exists()) {
					tempFile.getParentFile().mkdirs();
				}
			} else {
				// Without an image cache, a DiskLruCache is opened instead; a file already stored
				// under the URL is returned without any network access.
				tempFile = DiskLruCache.getDiskCacheDir(getContext(),
						curCache);
				DiskLruCache cache = DiskLruCache.openCache(getContext(),
						tempFile, 8192);
				if (cache == null) {
					return null;
				}
				tempFile = new File(cache.createFilePath(urlString));
				if (cache.containsKey(urlString)) {
					if (Configuration.getDebug()) {
						Log.d(TAG,
								"downloadBitmap - found in http cache - "
										+ urlString);
					}
					return tempFile;
				}
			}

			if (Configuration.getDebug()) {
				Log.d(TAG, "downloadBitmap - downloading - " + urlString);
			}

			try {
				URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();

				in = new BufferedInputStream(
						urlConnection.getInputStream(),
						8192);

				out = new BufferedOutputStream(new FileOutputStream(tempFile),
						8192);

				// 标准的网络流下载的方式
				int len = 0;
				// Bytes are copied 1024 at a time through 8192-byte buffers, counting what was
				// read.
				int totalLen = urlConnection.getContentLength();
				int currentDownloadLen = 0;
				final byte[] b = new byte[1024];
				if (showProgress) {
					while ((len = in.read(b)) != -1) {
						currentDownloadLen += len;
						publishProgress(totalLen, currentDownloadLen);
						out.write(b, 0, len);
					}
				} else {
					while ((len = in.read(b)) != -1) {
						currentDownloadLen += len;
						out.write(b, 0, len);
					}
				}

				// For example, a content length of 5000 with 4096 bytes read returns null. An
				// unknown length of -1 never triggers this check.
				if (currentDownloadLen < totalLen) {
					Log.e(TAG, "It is Not Complete File");
					return null;
				}

				// With an image cache, the completed temp file is renamed to the name without the
				// "_http" suffix, so the disk cache can find it on the next load.
				if (getImageCache() != null) {
					String f_path = getImageCache()
							.createDiskFilePath(file_name);
					File finalFile = new File(f_path);
					tempFile.renameTo(finalFile);
					return finalFile;
				}

				return tempFile;
			} catch (final FileNotFoundException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
				// Recreates a missing cache directory so a later download can write its temp file;
				// this call still returns null.
				if (!tempFile.getParentFile().exists()) {
					tempFile.getParentFile().mkdirs();
				}
			} catch (final IOException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
			} catch (final Exception e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
			} finally {
				// Runs on every exit, including the early returns, to disconnect and close both
				// streams.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				CleanUtils.closeStream(in);
				if (out != null) {
					try {
						out.close();
					} catch (final IOException e) {
						Log.e(TAG, "Error in downloadBitmap - " + e);
					}
				}
			}

			return null;
		}

		/**
		 * Turns an OutOfMemoryError from decoding into a WeiboException, which processBitmap's
		 * caller handles by evicting the memory cache and returning null.
		 */
		private synchronized Bitmap decodeBitmapFromFile(File f)
				throws WeiboException {
			Bitmap bitmap = null;
			if (isResizeBitmap()) {
				try {
					bitmap = BitmapUtils.getResizeBitmap(getContext(), f);
				} catch (WeiboException e) {
					throw new WeiboException(e);
				}
			} else {
				try {
					bitmap = BitmapFactory.decodeFile(f.getPath());
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "Out of Memory");
					throw new WeiboException("Out Of Memory");
				}
			}

			return bitmap;
		}
	}

	/**
	 * Placeholder that shows the loading image and links the view to its running task through a
	 * weak reference.
	 */
	private static class AsyncDrawableLoadItem extends BitmapDrawable {
		private final WeakReference<ImageLoadItemTask> imageDownloadTaskReference;

		public AsyncDrawableLoadItem(Resources res, Bitmap bitmap,
				ImageLoadItemTask imageDownloadTask) {
			super(res, bitmap);
			imageDownloadTaskReference = new WeakReference<ImageLoadItemTask>(
					imageDownloadTask);
		}

		public ImageLoadItemTask getImageDownloadTask() {
			return imageDownloadTaskReference.get();
		}
	}

	public boolean isShowProgress() {
		return showProgress;
	}

	/**
	 * Read inside the download loop, so a change affects downloads that start afterwards.
	 */
	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	/**
	 * Picks TOUCHIMAGEVIEW for finished bitmaps, while the loading placeholder always goes into
	 * IMAGEVIEW.
	 */
	public boolean isUserTouchImage() {
		return userTouchImage;
	}

	public void setUserTouchImage(boolean userTouchImage) {
		this.userTouchImage = userTouchImage;
	}

}
