package com.dalrolor.weima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.weima.activity.CaptureActivity;
import com.dalrolor.weima.activity.LoginActivity;
import com.dalrolor.weima.activity.MainActivity;
import com.dalrolor.weima.activity.PatchCreateEmptyQRcodeActivity;
import com.dalrolor.weima.activity.ProfileMoreActivity;
import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.activity.ResultTextActivity;
import com.dalrolor.weima.activity.SearchActivity;
import com.dalrolor.weima.activity.ShakeActivity;
import com.dalrolor.weima.activity.TutorialActivity;
import com.dalrolor.weima.common.Intents;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import standin.StandInServer;

/** 主界面与它打开的界面（jobs 1, 3, 8, 17） */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(0);
		System.setProperty("weima.server", server.url());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** 从清单的启动入口打开主界面 */
	private MainActivity launch() {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** 点主界面的第 position 格，返回打开的界面 */
	private Intent tap(MainActivity main, int position) {
		GridView grid = (GridView) main.findViewById(R.id.main_gridview);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		return shadowOf(main).getNextStartedActivity();
	}

	private static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void mainScreenTilesOpenTheirScreens() {
		MainActivity main = launch();
		// 第一次启动显示帮助，并由帮助保存版本
		Intent tutorial = shadowOf(main).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), className(tutorial));
		assertTrue(tutorial.getBooleanExtra("isFromTabCapure", false));

		GridView grid = (GridView) main.findViewById(R.id.main_gridview);
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals(Arrays.asList("我的主页", "设置", "摇一摇", "扫一扫"), Arrays.asList(
				main.getResources().getStringArray(R.array.main_title_array)));

		assertEquals(LoginActivity.class.getName(), className(tap(main, 0)));
		Intent more = tap(main, 1);
		assertEquals(ProfileMoreActivity.class.getName(), className(more));
		assertEquals(ShakeActivity.class.getName(), className(tap(main, 2)));
		CaptureActivity.scanFor = Intents.Scan.SCAN_FOR.ENCODE;
		assertEquals(CaptureActivity.class.getName(), className(tap(main, 3)));
		assertEquals(Intents.Scan.SCAN_FOR.DECODE, CaptureActivity.scanFor);

		// 设置页：六个列表，"使用"里的搜索用户打开 SearchActivity
		ProfileMoreActivity profileMore = Robolectric.buildActivity(ProfileMoreActivity.class, more).setup().get();
		ListView useListView = (ListView) profileMore.findViewById(R.id.listview_more_use);
		assertEquals(2, useListView.getAdapter().getCount());
		clickRow(useListView, 1);
		assertEquals(SearchActivity.class.getName(), className(shadowOf(profileMore).getNextStartedActivity()));
	}

	private static void clickRow(ListView listView, int position) {
		listView.getAdapter().getView(position, null, listView)
				.findViewById(R.id.row_simple_text_container).performClick();
	}

	@Test
	public void scannedQRCodeFrameReachesResultScreen() throws Exception {
		String text = "Weima scan test 42";
		MainActivity main = launch();
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class,
				tapUntil(main, 3, CaptureActivity.class)).setup().get();

		// 预览界面就绪后打开摄像头
		SurfaceView preview = (SurfaceView) activity.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		assertNotNull(camera);

		// 把测试中生成的二维码作为一帧预览（NV21，640x480）送给摄像头的回调
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(qrcodeFrame(text, size.width, size.height));
		Intent result = null;
		for (int i = 0; i < 100 && result == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			result = shadowOf(activity).getNextStartedActivity();
			Thread.sleep(50);
		}
		assertNotNull(result);
		assertEquals(ResultTextActivity.class.getName(), className(result));
		assertEquals(text, result.getStringExtra("rawResult"));
		assertEquals(BarcodeFormat.QR_CODE, result.getSerializableExtra("barcodeFormat"));
		assertFalse(result.getBooleanExtra("fromShake", true));
		assertTrue(activity.isFinishing());

		ResultTextActivity resultText = Robolectric.buildActivity(ResultTextActivity.class, result).setup().get();
		assertEquals(text, ((TextView) resultText.findViewById(R.id.result_content)).getText().toString());
	}

	/** 灰度图即 NV21 的亮度平面：白底黑码居中，色度全为 128 */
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
		MainActivity main = launch();
		ProfileMoreActivity profileMore = Robolectric.buildActivity(ProfileMoreActivity.class, tapUntil(main, 1,
				ProfileMoreActivity.class)).setup().get();
		clickRow((ListView) profileMore.findViewById(R.id.listview_more_action), 0);
		Intent patch = shadowOf(profileMore).getNextStartedActivity();
		assertEquals(PatchCreateEmptyQRcodeActivity.class.getName(), className(patch));

		Activity activity = Robolectric.buildActivity(PatchCreateEmptyQRcodeActivity.class, patch).setup().get();
		((EditText) activity.findViewById(R.id.patch_number_edittext)).setText("0");
		activity.findViewById(R.id.send_button).performClick();
		assertEquals(activity.getString(R.string.patch_create_qrcode_number_error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());
	}

	/** 点一格，跳过帮助等先打开的界面，返回所要的界面 */
	private Intent tapUntil(MainActivity main, int position, Class<?> cls) {
		Intent intent = tap(main, position);
		while (!cls.getName().equals(className(intent))) {
			intent = shadowOf(main).getNextStartedActivity();
		}
		return intent;
	}
}
