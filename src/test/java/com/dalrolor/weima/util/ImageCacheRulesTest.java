package com.dalrolor.weima.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** 图片磁盘缓存的规则（各页面加载图片所依赖） */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheRulesTest {

	private static final long WEEK = 7L * 24 * 60 * 60 * 1000;

	private final Context context = RuntimeEnvironment.getApplication();

	private DiskLruCache openCache() {
		return DiskLruCache.openCache(context, DiskLruCache.getDiskCacheDir(context, "test"), 1024 * 1024);
	}

	@Test
	public void putThenGetReturnsTheSavedFile() {
		DiskLruCache cache = openCache();
		String key = "http://tp1.sinaimg.cn/1/50/1";
		assertNull(cache.get(key));

		cache.put(key, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		File file = cache.get(key);
		assertNotNull(file);
		assertTrue(file.length() > 0);
		assertEquals(cache.createFilePath(key), file.getPath());
		assertTrue(cache.containsKey(key));
	}

	@Test
	public void fileWrittenIntoTheCacheDirIsFound() throws IOException {
		// ImageLoadItemDownLoad 下载后直接把文件改名到 createFilePath(key)
		DiskLruCache cache = openCache();
		String key = "http://ww1.sinaimg.cn/bmiddle/2";
		FileOutputStream out = new FileOutputStream(cache.createFilePath(key));
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		assertTrue(cache.containsKey(key));
		assertEquals(3, cache.get(key).length());
	}

	@Test
	public void expiryRemovesOnlyFilesOlderThanTheGivenTime() {
		DiskLruCache cache = openCache();
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		cache.put("old", bitmap);
		cache.put("new", bitmap);
		long now = System.currentTimeMillis();
		new File(cache.createFilePath("old")).setLastModified(now - 2 * WEEK);

		// 参数是绝对时间：一周前
		cache.clearExpireCache(now - WEEK);
		assertFalse(cache.containsKey("old"));
		assertTrue(cache.containsKey("new"));

		cache.clearCache();
		assertFalse(cache.containsKey("new"));
	}
}
