package com.dalrolor.weima.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalrolor.weima.widget.LoadImageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

	@Test
	public void downloadWithoutImageCacheShowsThePicture() throws Exception {
		// 没有设置图片缓存时下载到 http 缓存目录里的文件
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(120, 80, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		http.start();
		LoadImageItem item = new LoadImageItem(context, null);
		new ImageLoadItemDownLoad(context).loadImage("http://127.0.0.1:" + http.getAddress().getPort() + "/p.png", item);
		for (int i = 0; i < 100 && item.getImageViewDrawable(LoadImageItem.VIEW_TYPE.IMAGEVIEW).getIntrinsicWidth() != 120; i++) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		http.stop(0);
		assertEquals(120, item.getImageViewDrawable(LoadImageItem.VIEW_TYPE.IMAGEVIEW).getIntrinsicWidth());
	}

	@Test
	public void emptyListGetsZeroHeight() {
		ListView list = new ListView(context);
		list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[0]));
		list.setDividerHeight(2);
		ControlViewUtils.setListViewHeightBasedOnChildren(list);
		assertEquals(0, list.getLayoutParams().height);
	}

	@Test
	public void missingDataFileGivesNoBitmap() {
		assertNull(FileUtils.GetBitmapFromData(Robolectric.buildActivity(Activity.class).get(), "none.png"));
	}

	@Test
	public void detailedPictureCompressesAtLowestQuality() {
		// 每个像素随机取 8 种纯色之一：最低质量的 JPEG 也超过 32K
		Bitmap noise = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
		java.util.Random random = new java.util.Random(1);
		int[] pixels = new int[500 * 500];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = 0xff000000 | (random.nextBoolean() ? 0xff0000 : 0) | (random.nextBoolean() ? 0xff00 : 0) | (random.nextBoolean() ? 0xff : 0);
		}
		noise.setPixels(pixels, 0, 500, 0, 0, 500, 500);
		assertTrue(BitmapUtils.compressImageToByteArray(noise, false).length > 0);
	}
}
