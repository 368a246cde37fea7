/*
 * Robolectric tests of the shake screen (main grid item 2). A fake accelerometer is added before
 * each test, and move sends two readings 80 ms apart to simulate a jolt of a chosen size. A small
 * jolt must leave the screen idle, and a large one shows a card for a code that others scanned;
 * clicking the card opens its scan result. With nothing scanned, a large jolt shows a toast
 * instead.
 */
package com.dalrolor.weima;

import static com.dalrolor.weima.AppDriver.name;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.dalrolor.weima.activity.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/** 摇一摇 */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

	@Rule
	public final AppDriver app = new AppDriver();

	@Before
	public void setUp() {
		// 手机上的加速度计
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added in @Before, before any activity starts, so the shake screen finds a default
		// accelerometer.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** 手机先静止，0.08 秒后 x、y 各变化 delta（m/s²） */
	private void move(float delta) throws InterruptedException {
		SensorManager sensors = (SensorManager) app.current().getSystemService(Context.SENSOR_SERVICE);
		// The first reading is at rest (0, 0, 9.8 with gravity on z), and the second raises x and
		// y by delta; the sleep before each spaces them 80 ms apart.
		for (float v : new float[] { 0, delta }) {
			Thread.sleep(80);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { v, v, 9.8f }).build());
		}
		app.follow();
	}

	@Test
	public void shakeShowsScannedCodesOneByOne() throws Exception {
		// 别人为一条微博和自己生成的微码，都被扫过
		String statusCode = app.code("climber_b", 1, app.call("climber_b", "/2/statuses/update.json", "status", "山顶日出"), "默认", "")
				.getString("content");
		String userCode = app.code("climber_b", 2, app.call("climber_b", "/2/users/show.json", "screen_name", "climber_b"), "默认", "")
				.getString("content");
		for (String code : new String[] { statusCode, userCode }) {
			// Each code gets one scan from walker_c; the shake adds shaker_a's scan, so each card
			// then reads 2.
			app.scanAs("walker_c", code);
		}
		app.start();
		app.signIn("shaker_a");
		assertEquals("ShakeActivity", name(app.clickItem(R.id.main_gridview, 2)));

		// 轻轻晃动不算
		move(2);
		// Leaves time for any reaction to the small jolt before asserting that nothing showed.
		Thread.sleep(300);
		app.follow();
		assertEquals(View.GONE, app.view(R.id.progress_layout).getVisibility());
		assertEquals(View.GONE, app.view(R.id.result_layout).getVisibility());

		// 摇两次：先摇到没扫过的，扫描记在自己名下；两个码各一次
		HashSet<String> seen = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			move(30);
			app.waitFor(() -> app.view(R.id.result_layout).getVisibility() == View.VISIBLE);
			String card = app.text(R.id.content_name_textview);
			assertEquals("被扫描2次", app.text(R.id.pass_count_textview));
			Activity result = app.click(R.id.result_layout);
			assertEquals("摇一摇结果", app.text(R.id.action_bar_textview_title));
			String content = app.text(R.id.result_content);
			seen.add(content);
			// A status code's card shows the status text, and a user code's card shows the screen
			// name.
			assertEquals(content.equals(statusCode) ? "山顶日出" : "climber_b", card);
			assertEquals("ResultTextActivity", name(result));
			app.back();
		}
		// Two shakes give both codes, neither repeated.
		assertEquals(new HashSet<String>(Arrays.asList(statusCode, userCode)), seen);
	}

	@Test
	public void shakeWithNothingScannedSaysSo() throws Exception {
		app.start();
		app.clickItem(R.id.main_gridview, 2);
		// No code has been scanned, so the jolt finds nothing and a toast says so.
		move(30);
		app.waitFor(() -> "没有摇到微码，再试一次吧".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, app.view(R.id.progress_layout).getVisibility());
		assertEquals(View.GONE, app.view(R.id.result_layout).getVisibility());
	}
}
