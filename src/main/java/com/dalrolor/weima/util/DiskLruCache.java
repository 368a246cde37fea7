/*
 * Size-bounded disk cache for bitmaps: each key maps to one file named cache_ plus the URL-encoded
 * key. An access-ordered LinkedHashMap records each key's path, and a running total tracks the
 * bytes recorded. put compresses a bitmap into that file and records it; get goes by the file on
 * disk and re-records each hit, so files written by other code also join the LRU order. After each
 * record, flushCache deletes the least recently used files until the total fits. Map updates and
 * the byte count are guarded by the map's lock; the file writes are not.
 */
package com.dalrolor.weima.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dalrolor.weima.common.Intents;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 功能描述：图片的磁盘缓存（一个 key 一个文件），超出大小时按最近最少使用删除。
 * 文件也可能被直接写进缓存目录（ImageLoadItemDownLoad 下载后改名），所以查找时以磁盘上的文件为准。
 */
public class DiskLruCache {

	private static final String TAG = DiskLruCache.class.getSimpleName();

	private static final String CACHE_FILENAME_PREFIX = "cache_";

	private static final FilenameFilter cacheFileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.startsWith(CACHE_FILENAME_PREFIX);
		}
	};

	private final File cacheDir;
	private final long maxCacheByteSize;
	/**
	 * Sum of the file sizes recorded in the map; a size is added only when a key is first
	 * recorded.
	 */
	private long cacheByteSize = 0;

	private Bitmap.CompressFormat compressFormat = Intents.BitmapCompress.DEFAULT_COMPRESS_FORMAT;
	/**
	 * JPEG quality on a 0-100 scale; changed only through setCompressParams.
	 */
	private int compressQuality = 70;

	/** key → 文件路径，按访问顺序排列 */
	private final Map<String, String> linkedHashMap = Collections
			.synchronizedMap(new LinkedHashMap<String, String>(32, 0.75f, true));

	private DiskLruCache(File cacheDir, long maxByteSize) {
		this.cacheDir = cacheDir;
		this.maxCacheByteSize = maxByteSize;
	}

	/**
	 * 打开缓存目录，目录不可用时返回 null
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		// The mkdirs result is not checked; the directory and write tests below decide instead.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		if (cacheDir.isDirectory() && cacheDir.canWrite()) {
			return new DiskLruCache(cacheDir, maxByteSize);
		}
		Log.e(TAG, "cache dir not writable: " + cacheDir);
		return null;
	}

	/**
	 * 缓存目录：有 SD 卡用外部缓存目录，否则用内部缓存目录
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		// For example, uniqueName images with storage mounted gives <external cache dir>/images.
		final String cachePath = SDCardUtils.judgeExternalStorageState() ? context
				.getExternalCacheDir().getPath() : context.getCacheDir().getPath();
		return new File(cachePath + File.separator + uniqueName);
	}

	public void setCompressParams(Bitmap.CompressFormat compressFormat, int quality) {
		this.compressFormat = compressFormat;
		this.compressQuality = quality;
	}

	/**
	 * 把图片压缩存入缓存
	 */
	public void put(String key, Bitmap data) {
		final String file = createFilePath(key);
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file), 8192);
			// Only a successful compress is recorded, and only then can eviction run.
			if (data.compress(compressFormat, compressQuality, out)) {
				out.flush();
				put(key, file);
				flushCache();
			}
		} catch (IOException e) {
			Log.e(TAG, "Error in put: " + e.getMessage());
		} finally {
			CleanUtils.closeStream(out);
		}
	}

	private void put(String key, String file) {
		synchronized (linkedHashMap) {
			// put returns the old path when the key exists, so bytes are added only for new keys;
			// either way, access order moves the key to the newest end.
			if (linkedHashMap.put(key, file) == null) {
				cacheByteSize += new File(file).length();
			}
		}
	}

	/** 超出大小时删除最久未用的文件 */
	private void flushCache() {
		synchronized (linkedHashMap) {
			Iterator<Map.Entry<String, String>> it = linkedHashMap.entrySet().iterator();
			// Iteration starts at the least recently accessed entry; for example, with max 100 and
			// files of 60, 30 and 40 in that order, only the 60 file is removed, leaving 70.
			while (cacheByteSize > maxCacheByteSize && it.hasNext()) {
				File eldestFile = new File(it.next().getValue());
				// The length is read before delete, because a deleted file reports 0.
				cacheByteSize -= eldestFile.length();
				eldestFile.delete();
				it.remove();
			}
		}
	}

	/**
	 * 取缓存文件，没有则返回 null
	 */
	public File get(String key) {
		final String file = createFilePath(key);
		// Checks the disk rather than the map, so a file that other code placed in the directory
		// is found and adopted.
		if (new File(file).exists()) {
			put(key, file);
			flushCache();
			return new File(file);
		}
		return null;
	}

	public boolean containsKey(String key) {
		return get(key) != null;
	}

	/** 清空缓存目录 */
	public void clearCache() {
		// Every modification time is below Long.MAX_VALUE, so this deletes all cache_ files.
		clearExpireCache(Long.MAX_VALUE);
	}

	/**
	 * 删除在 expireTimemillis（绝对时间，毫秒）之前修改的缓存文件
	 */
	public void clearExpireCache(long expireTimemillis) {
		// Only files carrying the cache prefix are touched; null means the directory could not be
		// listed.
		final File[] files = cacheDir.listFiles(cacheFileFilter);
		if (files == null) {
			return;
		}
		synchronized (linkedHashMap) {
			for (File file : files) {
				if (file.lastModified() < expireTimemillis) {
					// Removes the map entry whose value is this path, and subtracts the file's
					// size only if it was recorded.
					if (linkedHashMap.values().remove(file.getPath())) {
						cacheByteSize -= file.length();
					}
					file.delete();
				}
			}
		}
	}

	/**
	 * key 对应的缓存文件路径
	 */
	public String createFilePath(String key) {
		try {
			return cacheDir.getAbsolutePath() + File.separator + CACHE_FILENAME_PREFIX
					+ URLEncoder.encode(key.replace("*", ""), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "createFilePath - " + e);
		}
		return null;
	}
}
