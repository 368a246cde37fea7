package com.dalrolor.weima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.dalrolor.weima.activity.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** 主界面与它打开的界面（jobs 1, 3, 8, 17, 18） */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.close();
	}

	private static String name(Activity activity) {
		return activity.getClass().getSimpleName();
	}

	@Test
	public void tilesOpenTheirScreens() {
		// 每个版本第一次启动先显示帮助
		assertEquals("TutorialActivity", name(app.launch()));
		assertEquals("MainActivity", name(app.back()));
		assertEquals(4, ((GridView) app.view(R.id.main_gridview)).getAdapter().getCount());

		String[] screens = { "LoginActivity", "ProfileMoreActivity", "ShakeActivity", "CaptureActivity" };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i], name(app.clickItem(R.id.main_gridview, i)));
			assertEquals("MainActivity", name(app.back()));
		}
		app.signIn("main_screen_user");
		assertEquals("TabProfileActivity", name(app.clickItem(R.id.main_gridview, 0)));
	}

	@Test
	public void scannedQRCodeFrameReachesResultScreen() throws Exception {
		String text = "Weima scan test 42";
		app.start();
		Activity capture = app.clickItem(R.id.main_gridview, 3);

		// 预览界面就绪后打开摄像头，把测试中生成的二维码作为一帧预览送给摄像头的回调
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) app.view(R.id.preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(qrcodeFrame(text, size.width, size.height));

		app.waitFor(() -> name(app.current()).equals("ResultTextActivity"));
		Intent intent = app.current().getIntent();
		assertEquals(text, intent.getStringExtra("rawResult"));
		assertEquals(BarcodeFormat.QR_CODE, intent.getSerializableExtra("barcodeFormat"));
		assertFalse(intent.getBooleanExtra("fromShake", true));
		assertEquals(text, app.text(R.id.result_content));
	}

	/** NV21 帧：亮度平面为白底黑码（居中），色度全为 128 */
	private static byte[] qrcodeFrame(String text, int width, int height) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		int left = (width - matrix.getWidth()) / 2;
		int top = (height - matrix.getHeight()) / 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				boolean black = x >= left && y >= top && x < left + matrix.getWidth()
						&& y < top + matrix.getHeight() && matrix.get(x - left, y - top);
				frame[y * width + x] = (byte) (black ? 0 : 255);
			}
		}
		return frame;
	}

	@Test
	public void patchNumberOutOfRangeIsRefused() {
		app.start();
		app.clickItem(R.id.main_gridview, 1);
		// 设置页"批量生成空码"一行
		assertEquals("PatchCreateEmptyQRcodeActivity", name(app.clickRow(R.id.listview_more_action, 0)));

		app.type(R.id.patch_number_edittext, "0");
		app.click(R.id.send_button);
		assertEquals(app.current().getString(R.string.patch_create_qrcode_number_error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, app.view(R.id.progress_layout).getVisibility());
	}

	@Test
	public void patchCreatesEmptyCodesOnSDCard() throws Exception {
		app.start();
		app.signIn("patch_user");
		app.clickItem(R.id.main_gridview, 1);
		app.clickRow(R.id.listview_more_action, 0);
		app.type(R.id.patch_number_edittext, "3");
		app.click(R.id.send_button);
		String ok = app.current().getString(R.string.patch_create_qrcode_ok);
		app.waitForText(R.id.patch_savepath_textview, ok);
		assertEquals("正在生成：3/3", app.text(R.id.progress_textview));
		assertEquals(3, ((ProgressBar) app.view(R.id.patch_progressBar)).getProgress());

		// 每张图都是服务器上这个用户的一个空码，以二维码 id 命名
		File[] files = new File(app.text(R.id.patch_savepath_textview).substring(ok.length())).listFiles();
		assertEquals(3, files.length);
		for (File file : files) {
			String content = AppDriver.decode(file);
			JSONObject code = new JSONObject(app.call("patch_user", content.substring(app.server.url().length())));
			assertEquals(code.getLong("id") + ".jpg", file.getName());
			assertEquals("xingfuma", code.getString("tag"));
			assertEquals(0, code.getInt("type"));
		}
	}
}
