package com.dalrolor.weima.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.dalrolor.weima.common.Configuration;
import com.dalrolor.weima.common.Intents;

import java.io.File;

/**
 * Holds an optional memory cache and an optional disk cache. Either may be null, and every method
 * then skips it.
 */
public class ImageCache {

	/**
	 * Image cache tag info
	 * */
	private static final String TAG = ImageCache.class.getSimpleName();

	/**
	 * Default disk cache size in bytes
	 * */
	private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 15;

	/**
	 * Whether to use memory cache
	 * */
	private static final boolean DEFAULT_MEM_CACHE_ENABLED = true;

	/**
	 * Whether to use disk cache
	 * */
	private static final boolean DEFAULT_DISK_CACHE_ENABLED = true;

	/**
	 * Whether to clear disk cache on start
	 * */
	private static final boolean DEFAULT_CLEAR_DISK_CACHE_ON_START = false;

	/**
	 * Configuration object
	 * */
	public static class ImageCacheParams {

		public int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
		public Bitmap.CompressFormat compressFormat = Intents.BitmapCompress.DEFAULT_COMPRESS_FORMAT;
		/**
		 * Passed to the disk cache through setCompressParams when the disk cache is opened.
		 */
		public int compressQuality = 70;
		public boolean memoryCacheEnabled = DEFAULT_MEM_CACHE_ENABLED;
		public boolean diskCacheEnabled = DEFAULT_DISK_CACHE_ENABLED;
		public boolean clearDiskCacheOnStart = DEFAULT_CLEAR_DISK_CACHE_ON_START;
		public String uniqueName;
		
		public ImageCacheParams(String uniqueName ) {
			this.uniqueName = uniqueName;
		}
	}

	private DiskLruCache diskCache;
	private LruCache<String, Bitmap> memoryCache;

	/**
	 * Initialize disk cache for use
	 * 
	 * @param context
	 * @param cacheParams
	 */
	public void setDiskCache(Context context, ImageCacheParams cacheParams) {
		File diskCacheDir = DiskLruCache.getDiskCacheDir(context, cacheParams.uniqueName);

		if (cacheParams.diskCacheEnabled) {
			// A null result leaves disk caching off, and later calls skip the disk cache.
			diskCache = DiskLruCache.openCache(context, diskCacheDir, cacheParams.diskCacheSize);
			if (diskCache != null) {
				diskCache.setCompressParams(cacheParams.compressFormat, cacheParams.compressQuality);
				if (cacheParams.clearDiskCacheOnStart) {
					diskCache.clearCache();
					
				}
			}
		}
	}

	/**
	 * Initialize memory cache for use
	 * 
	 * @param memoryCache
	 */
	public void setMemoryCache(LruCache<String, Bitmap> memoryCache) {
		this.memoryCache = memoryCache;
	}

	/**
	 * Get memory cache
	 * 
	 * @return memoryCache
	 */
	public LruCache<String, Bitmap> getMemoryCache() {
		return memoryCache;
	}

	/**
	 * Add a bitmap to both memory and disk cache
	 * 
	 * @param data
	 * @param bitmap
	 */
	public void addBitmapToCache(String data, Bitmap bitmap) {
		if (data == null || bitmap == null) {
			return;
		}
		
		// Keys are normalised by trimImageSuffix, so the same image with or without a suffix
		// shares one entry. Every lookup trims the same way.
		data = StringUtils.trimImageSuffix(data);

		// Add bitmap to memory cache
		if (memoryCache != null) {
			synchronized (memoryCache) {
				// An existing entry is kept; the first bitmap stored under a key wins.
				if (memoryCache.get(data) == null) {
					memoryCache.put(data, bitmap);
					
					// LruCache can evict an entry straight away when it alone exceeds the size
					// limit, so the debug re-read catches that.
					if (Configuration.getDebug()) {
						Bitmap temp = memoryCache.get(data);
						if (temp == null) {
							Log.e("memoryCache",
									"memoryCache add error, bitmap size: "
											+ BitmapUtils.getBitmapSize(bitmap));
						} 
					}
				}
			}
		}

		// Add bitmap to disk cache
		if (diskCache != null) {
			synchronized (diskCache) {
				// As with memory, an entry already on disk is not overwritten.
				if (!diskCache.containsKey(data)) {
					diskCache.put(data, bitmap);
				}
			}
		}
	}

	/**
	 * Get bitmap from memory cache
	 * 
	 * @param data
	 * @return
	 */
	public Bitmap getBitmapFromMemCache(String data) {
		if (memoryCache != null) {
			data = StringUtils.trimImageSuffix(data);
			synchronized (memoryCache) {
				final Bitmap memBitmap = memoryCache.get(data);
				
				if (Configuration.getDebug()) {
					Log.d(TAG, "Memory cache hit");
				}
				
				return memBitmap;
			}
		}
		return null;
	}

	/**
	 * Get bitmap from disk cache
	 * 
	 * @param data
	 * @return
	 */
	public File getBitmapFromDiskCache(String data) {
		if (diskCache != null) {
			
			data = StringUtils.trimImageSuffix(data);//自动去除后缀
			// Returns the cached file, not a decoded bitmap.
			return diskCache.get(data);
		}
		return null;
	}

	/**
	 * Clears the memory cache
	 */
	public void evictMemCache() {
		if (memoryCache != null) {
			memoryCache.evictAll();
		}
	}

	/**
	 * Clears both the memory and disk cache
	 */
	public void clearCaches() {
		if (diskCache != null) {
			diskCache.clearCache();
		}
		evictMemCache();
	}

	/**
	 * Clears disk cache expireTimemillis millisecond before
	 */
	public void clearExpireCaches(long expireTimemillis) {
		if (diskCache != null) {
			diskCache.clearExpireCache(expireTimemillis);
		}
	}
	
	/**
	 * Removes an entry from the memory cache
	 * 
	 * @param key
	 */
	public void removeCache(String key) {
		if (memoryCache != null) {
			// The key is not trimmed here, so callers must pass the trimmed form. Only the memory
			// cache is affected.
			memoryCache.remove(key);
		}
	}

	public String createDiskFilePath(String url) {
		if (diskCache != null) {
			return diskCache.createFilePath(url);
		}
		return null;
	}

}
