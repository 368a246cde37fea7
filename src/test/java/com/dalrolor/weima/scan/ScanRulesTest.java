/*
 * Checks scan-result handling and QR generation without a camera. action(...) wraps a raw string
 * in a zxing Result, parses it with ResultParser and asks ResultActionFactory for the matching
 * ResultAction. The tests check which action each kind of content maps to and the fields an action
 * shows and puts in its parsed JSON. They also check that a Wi-Fi action adds a network through
 * WifiManager and that generated QR bitmaps decode back to their text.
 */
package com.dalrolor.weima.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dalrolor.weima.scan.result.ResultAction;
import com.dalrolor.weima.scan.result.ResultActionFactory;
import com.dalrolor.weima.scan.result.TextResultAction;
import com.dalrolor.weima.scan.result.URIResultAction;
import com.dalrolor.weima.scan.result.WifiResultAction;
import com.dalrolor.weima.zxing.android.EncodeFormatManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** 扫码结果与生成二维码的规则（扫码、摇一摇、生成微码所依赖） */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private ResultAction action(String raw, BarcodeFormat format) {
		// The Result has no raw bytes or points; only the text and the barcode format reach the
		// parser, and the format is what makes 13 digits a product code.
		return ResultActionFactory.makeResultHandler(context,
				ResultParser.parseResult(new Result(raw, null, null, format)));
	}

	/**
	 * Reads field i of the fields array in the JSON from getContentParsed; for Wi-Fi the order
	 * checked is name, password, type.
	 */
	private static String fieldValue(String contentParsed, int i) throws Exception {
		JSONArray fields = new JSONObject(contentParsed).getJSONArray("fields");
		return fields.getJSONObject(i).getString("value");
	}

	@Test
	public void factoryMapsResultTypeToItsAction() throws Exception {
		assertTrue(action("微码你好", BarcodeFormat.QR_CODE) instanceof TextResultAction);
		assertTrue(action("http://weima.cn/s/12", BarcodeFormat.QR_CODE) instanceof URIResultAction);
		assertTrue(action("WIFI:S:home;T:WPA;P:secret;;", BarcodeFormat.QR_CODE) instanceof WifiResultAction);

		// 商品码没有专门的动作：按文本，内容照样上传
		ResultAction product = action("6901234567892", BarcodeFormat.EAN_13);
		// An EAN_13 product code has no dedicated action and falls back to TextResultAction, still
		// putting the digits in field 0.
		assertTrue(product instanceof TextResultAction);
		assertEquals("6901234567892", fieldValue(product.getContentParsed(), 0));
	}

	@Test
	public void wifiCodeShowsUploadsAndConfiguresItsFields() throws Exception {
		ResultAction wifi = action("WIFI:S:home;T:WPA;P:secret;;", BarcodeFormat.QR_CODE);
		String shown = wifi.getDisplayContents().toString();
		// Passing shown as the message puts the real display text into any failure report.
		assertTrue(shown, shown.contains("home") && shown.contains("secret") && shown.contains("WPA"));

		String parsed = wifi.getContentParsed();
		assertEquals("home", fieldValue(parsed, 0));
		assertEquals("secret", fieldValue(parsed, 1));
		assertEquals("WPA", fieldValue(parsed, 2));

		// 连接：在后台线程中加入网络
		wifi.handleAction();
		// handleAction adds the network off the main thread, so the loop idles the main looper and
		// sleeps 20 ms, up to 50 times (about one second), until a network appears.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
		for (int i = 0; i < 50 && networks.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			networks = wifiManager.getConfiguredNetworks();
		}
		assertEquals(1, networks.size());
		// SSID and preSharedKey are stored wrapped in double quotes.
		assertEquals("\"home\"", networks.get(0).SSID);
		assertEquals("\"secret\"", networks.get(0).preSharedKey);

		// 全是数字的网络名称也是原文
		action("WIFI:S:12345678;T:nopass;;", BarcodeFormat.QR_CODE).handleAction();
		// The all-digit, nopass network becomes the second entry, and its SSID must still be
		// quoted as text.
		for (int i = 0; i < 50 && wifiManager.getConfiguredNetworks().size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("\"12345678\"", wifiManager.getConfiguredNetworks().get(1).SSID);
	}

	@Test
	public void qrBitmapDecodesBackToItsText() throws Exception {
		String content = "http://weima.cn/s/12?微码";
		// Both generators, by dp size 100 and by pixel size 400, must give bitmaps that decode to
		// the same string, including its non-ASCII part.
		assertEquals(content, decode(EncodeFormatManager.Create2DCodeByDip(content, 100)));
		assertEquals(content, decode(EncodeFormatManager.Create2DCodeByPx(content, 400, false)));
	}

	private static String decode(Bitmap bitmap) throws Exception {
		assertNotNull(bitmap);
		// Copies every pixel as an ARGB int, binarises with HybridBinarizer and decodes with
		// QRCodeReader, which throws when it finds no code.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		return new QRCodeReader().decode(binary).getText();
	}
}
