package com.dalrolor.weima;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.util.ControlViewUtils;
import com.dalrolor.weima.util.DataUtils;
import com.dalrolor.weima.util.LoginUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * 测试与启动入口共用的规则（@Rule）：每个测试前在进程内启动替身服务器并把应用的服务器设置指向它，测试后关掉；
 * 从清单的启动界面开始，像用户那样点击，跟着应用打开与关闭的界面走（结果回传给打开它的界面，启动的服务也运行）。
 */
public class AppDriver extends ExternalResource {
	public StandInServer server;
	/**
	 * A deque used as a stack whose head is the top screen; current() peeks at it.
	 */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
	/** 关掉的界面：真机上不会马上被回收，晚到的消息（处理器只弱引用界面）仍找得到它 */
	private final List<Activity> closedScreens = new ArrayList<Activity>();
	/** 应用最后发出的、不属于本应用的 Intent（打开网页、分享等） */
	public Intent outsideIntent;
	/**
	 * Caches the token for each account. The cache lasts for this rule instance, so each account
	 * logs in to the server once per test.
	 */
	private final Map<String, String> tokens = new HashMap<String, String>();

	@Override
	protected void before() throws IOException {
		server = StandInServer.start(0);
		System.setProperty("weima.server", server.url());
		// 手机上的 SD 卡
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		restart();
	}

	/** 像进程重新开始：打开的界面没了，登录状态（静态的单例）清掉，保存的设置留着；之后 launch() */
	public void restart() {
		// The open screens move to closedScreens rather than being dropped, so late messages still
		// find them.
		closedScreens.addAll(screens());
		screens.clear();
		// Nulling both singletons makes the next getInstance() build fresh ones, so the login flag
		// and token are lost. SharedPreferences are left alone, so a saved token survives like on
		// a real restart.
		org.robolectric.util.ReflectionHelpers.setStaticField(com.dalrolor.weima.http.Weima.class, "instance", null);
		org.robolectric.util.ReflectionHelpers.setStaticField(com.dalrolor.weima.weibo.android.Weibo.class, "instance", null);
		com.dalrolor.weima.activity.ProfileMoreActivity.setActionListViewVisibleState(false);
		// 应用的静态状态回到初值：分页次数与屏幕尺寸为 0，各界面的刷新标记除“消息页刷新”外、“正在发微博”标记为 false
		for (Class<?> cls : new Class<?>[] { DataUtils.class, LoginUtils.class, ControlViewUtils.class, com.dalrolor.weima.util.BitmapUtils.class }) {
			for (java.lang.reflect.Field field : cls.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !java.lang.reflect.Modifier.isFinal(field.getModifiers())
						&& (field.getType() == int.class || field.getType() == boolean.class)) {
					Object initial = field.getType() == int.class ? (Object) 0 : (Object) field.getName().equals("newsTabRefreshState");
					org.robolectric.util.ReflectionHelpers.setStaticField(field, initial);
				}
			}
		}
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** 界面的类名 */
	public static String name(Activity activity) {
		return activity.getClass().getSimpleName();
	}

	/** 从清单的启动界面开始 */
	public Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		// The intent comes from the package manager's launcher entry for this app, as a
		// home-screen tap would produce.
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return follow();
	}

	/** 启动并关掉首次启动时的帮助 */
	public Activity start() {
		launch();
		// Any first screen other than MainActivity is taken to be the first-run help and closed
		// with one back press.
		if (!name(current()).equals("MainActivity")) {
			back();
		}
		return current();
	}

	public Activity current() {
		return screens.peek().get();
	}

	/** 打开着的界面，从启动界面到最上面的 */
	public List<Activity> screens() {
		List<Activity> list = new ArrayList<Activity>();
		for (ActivityController<? extends Activity> c : screens) {
			// Inserting at index 0 reverses the deque's top-first order, so the list runs from the
			// launch screen up to the top one.
			list.add(0, c.get());
		}
		return list;
	}

	/** 以 Weibo 帐号登录：主界面第 0 格 → 登录界面 → 新浪按钮，回到主界面 */
	public void signIn(String account) {
		// The account is put in a system property before the taps, so it is already set when the
		// sign-in flow runs.
		System.setProperty("weima.account", account);
		clickItem(R.id.main_gridview, 0);
		click(R.id.button_login_sina);
		waitFor(() -> name(current()).equals("MainActivity"));
	}

	/** 登录后从设置页"微博动态"一行打开，等第一页；返回关注的人的微博列表 */
	public ListView openTimeline(String account) {
		start();
		signIn(account);
		clickItem(R.id.main_gridview, 1);
		clickRow(R.id.listview_more_user_action, 0);
		// The adapter is only set once the first page has arrived, so a non-null adapter means the
		// timeline has loaded.
		waitFor(() -> ((ListView) view(R.id.status_attention_ListView)).getAdapter() != null);
		return (ListView) view(R.id.status_attention_ListView);
	}

	/** 登录后从设置页"热门微码"一行打开，等加载完 */
	public void openPopular(String account) {
		start();
		signIn(account);
		clickItem(R.id.main_gridview, 1);
		clickRow(R.id.listview_more_user_action, 2);
		waitFor(() -> view(R.id.progress_dialog_image).getVisibility() == View.GONE);
	}

	/** 以某个帐号（第一次用时建立）直接调用替身服务器，准备别的用户的数据；返回回答的文本 */
	public String call(String account, String path, String... params) throws IOException {
		if (!tokens.containsKey(account)) {
			// The first call for an account posts its username to /oauth2/access_token. The regex
			// keeps only the token value, so {"access_token":"abc",...} yields abc.
			String answer = post("/oauth2/access_token", "username", account);
			tokens.put(account, answer.replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1"));
		}
		// The token is appended as the last pair of the form.
		String[] all = Arrays.copyOf(params, params.length + 2);
		all[params.length] = "access_token";
		all[params.length + 1] = tokens.get(account);
		return post(path, all);
	}

	/** 以某个帐号为微博（type 1，content 是微博的 JSON）或用户（type 2，用户的 JSON）生成用途为 tag 的微码，返回微码的 JSON */
	public JSONObject code(String account, int type, String content, String tag, String extra) throws IOException, JSONException {
		return new JSONObject(call(account, "/weima/barcodes/create.json", "type", String.valueOf(type), "wtype", "1", "content", content,
				"tag", tag, "extra", extra));
	}

	/** 以某个帐号扫描二维码的内容，返回回答的 JSON */
	public JSONObject scanAs(String account, String content) throws IOException, JSONException {
		return new JSONObject(call(account, "/weima/scan.json", "content", content, "format", "QR_CODE", "type", "URI"));
	}

	private String post(String path, String... params) throws IOException {
		StringBuilder form = new StringBuilder();
		// Params must come in name/value pairs. Values are URL-encoded and names are not.
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return send(path, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
	}

	private String send(String path, String contentType, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(server.url() + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);
		conn.getOutputStream().write(body);
		// Error replies are read from the error stream, so a 4xx or 5xx answer comes back as text
		// instead of throwing.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/** 主线程空转，直到条件成立（后台线程有时间完成），最多 10 秒 */
	public void waitFor(BooleanSupplier condition) {
		// Each round calls follow(), so screens and services move on, then sleeps 20 ms to give
		// background threads time. After 10 s the AssertionError names the top screen.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			follow();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + name(current()));
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** 等到屏幕上的某个文字出现 */
	public void waitForText(int id, String text) {
		waitFor(() -> text(id).contains(text));
	}

	public View view(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog is searched first, and the current screen is used when the dialog lacks
		// the id.
		View v = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		return v != null ? v : current().findViewById(id);
	}

	public String text(int id) {
		View v = view(id);
		// A missing view reads as an empty string.
		return v == null ? "" : String.valueOf(((TextView) v).getText());
	}

	/** 列表 list 的第 position 行（含表头） */
	public static View row(View list, int position) {
		AdapterView<?> adapterView = (AdapterView<?>) list;
		// Builds a fresh row from the adapter with no recycled view, so visible rows are not
		// touched. For a ListView with headers the adapter includes them, so position 0 is the
		// first header.
		return adapterView.getAdapter().getView(position, null, adapterView);
	}

	/** 某行里 id 的文字 */
	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** 列表的行数（含表头表尾），还没有数据时为 0 */
	public int count(int id) {
		AdapterView<?> list = (AdapterView<?>) view(id);
		// Before data arrives the adapter is null, so this returns 0 instead of failing.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** 等到出现一个显示着的对话框（如错误），返回它 */
	public AlertDialog alert() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	public Activity click(int id) {
		view(id).performClick();
		return follow();
	}

	/** 点列表第 position 行（含表头） */
	public Activity clickItem(int id, int position) {
		AdapterView<?> list = (AdapterView<?>) view(id);
		if (list instanceof ListView) {
			// Lays out the ListView's rows so the item click behaves as it would on a device.
			shadowOf((ListView) list).populateItems();
		}
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		return follow();
	}

	/** 点设置页某个列表的第 position 行（行自己处理点击） */
	public Activity clickRow(int id, int position) {
		// These rows handle clicks on their own text container, so the click goes there instead of
		// through the list.
		row(view(id), position).findViewById(R.id.row_simple_text_container).performClick();
		return follow();
	}

	/** 扫码界面：预览就绪（打开摄像头），返回摄像头 */
	public Camera preview() {
		org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) view(R.id.preview_view)).getFakeSurfaceHolder();
		// Calling surfaceCreated on every registered callback stands in for the surface becoming
		// ready, and the capture screen opens the camera then. The camera is read from the
		// screen's private "camera" field.
		for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return org.robolectric.util.ReflectionHelpers.getField(current(), "camera");
	}

	/**
	 * 扫码界面：预览就绪后把 text 的二维码作为摄像头的一帧送去（NV21，白底黑码居中），等扫码界面换掉。
	 * zxing 读不出少数几种码形的某个朝向（约百分之一），就像拿着手机转一转：每次转 90° 再送一帧。
	 */
	public Activity scan(String text) throws Exception {
		Activity capture = current();
		Camera camera = preview();
		Camera.Size size = camera.getParameters().getPreviewSize();
		com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300,
				java.util.Collections.singletonMap(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8")); // 中文按 UTF-8
		int n = matrix.getWidth();
		// Centers the code in the preview. For a 640×480 preview and a 300-pixel matrix, left is
		// 170 and top is 90.
		int left = (size.width - n) / 2;
		int top = (size.height - n) / 2;
		// Stops turning as soon as the capture screen has been replaced.
		for (int turn = 0; turn < 4 && current() == capture; turn++) {
			// An NV21 frame is a full-size luminance plane followed by interleaved chroma at
			// quarter resolution, so width × height × 3 / 2 bytes. Chroma stays at 128, meaning no
			// colour, and only luminance is drawn, 0 for black and 255 for white.
			byte[] frame = new byte[size.width * size.height * 3 / 2];
			Arrays.fill(frame, (byte) 128);
			for (int y = 0; y < size.height; y++) {
				for (int x = 0; x < size.width; x++) {
					int mx = x - left, my = y - top;
					boolean inside = mx >= 0 && my >= 0 && mx < n && my < n;
					// Each turn reads the matrix at coordinates rotated a further 90°: turn 1 maps
					// (x, y) to (y, n-1-x), turn 2 flips both axes, and turn 3 maps to (n-1-y, x).
					boolean black = inside && (turn == 0 ? matrix.get(mx, my) : turn == 1 ? matrix.get(my, n - 1 - mx)
							: turn == 2 ? matrix.get(n - 1 - mx, n - 1 - my) : matrix.get(n - 1 - my, mx));
					frame[y * size.width + x] = (byte) (black ? 0 : 255);
				}
			}
			shadowOf(camera).invokePreviewCallback(frame);
			// Gives each frame up to 3 s to be decoded and to change the screen.
			long end = System.currentTimeMillis() + 3000;
			while (current() == capture && System.currentTimeMillis() < end) {
				follow();
				Thread.sleep(20);
			}
		}
		if (current() == capture) {
			throw new AssertionError("the code was not read: " + text);
		}
		return current();
	}

	/** 以某个帐号发一条带图片（120×80 的 PNG）的微博（multipart），返回微博的 JSON */
	public String upload(String account, String text) throws IOException {
		call(account, "/2/users/show.json", "screen_name", account);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(120, 80, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		// Builds the multipart body by hand with the boundary "weima". Three parts (access_token,
		// status and the PNG named pic) each start with --weima and a disposition header, and the
		// body ends with --weima--.
		String part = "--weima\r\nContent-Disposition: form-data; name=\"";
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write((part + "access_token\"\r\n\r\n" + tokens.get(account) + "\r\n" + part + "status\"\r\n\r\n" + text + "\r\n"
				+ part + "pic\"; filename=\"pic.png\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(png.toByteArray());
		body.write("\r\n--weima--\r\n".getBytes(StandardCharsets.UTF_8));
		return send("/2/statuses/upload.json", "multipart/form-data; boundary=weima", body.toByteArray());
	}

	/** 读出保存的图片文件里二维码的文字（图里只有这个码） */
	public static String decode(java.io.File file) throws Exception {
		java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(file);
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		// PURE_BARCODE tells ZXing the image holds only the code, with no other content to search
		// past.
		return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
				new com.google.zxing.RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))),
				java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	/** 按返回键 */
	public Activity back() {
		// Sends both down and up events, so screens that react to either one see a full key press.
		current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return follow();
	}

	/** 主线程空转一次，运行启动的服务，打开启动的界面，关掉已结束的界面 */
	public Activity follow() {
		Application app = RuntimeEnvironment.getApplication();
		// Runs posted main-thread work first, so services and activities it starts are seen below.
		shadowOf(Looper.getMainLooper()).idle();
		// Drains every started service before handling screens.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
			startService(app, service);
		}
		// Repeats until a pass neither opens nor closes a screen, because opening or closing one
		// can start another.
		for (boolean moved = true; moved;) {
			moved = false;
			Activity top = current();
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null) {
				ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
				// An in-app target is pushed; a finishing top screen is destroyed and popped
				// first, otherwise the top is paused and stopped. An outside intent only updates
				// outsideIntent, and the stack is left unchanged.
				if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
					next.setClassName(app, info.activityInfo.name);
					if (top.isFinishing()) {
						closedScreens.add(screens.pop().pause().stop().destroy().get());
					} else {
						screens.peek().pause().stop();
					}
					open(next);
				} else {
					outsideIntent = next;
				}
				moved = true;
			} else if (top.isFinishing() && screens.size() > 1) {
				ActivityController<? extends Activity> closed = screens.pop();
				closedScreens.add(closed.pause().stop().destroy().get());
				Activity previous = current();
				try {
					shadowOf(previous).receiveResult(closed.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
				} catch (RuntimeException notForResult) {
					// 不是 startActivityForResult 打开的
				}
				screens.peek().restart().resume();
				moved = true;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return current();
	}

	/**
	 * Robolectric 不论 targetSdkVersion 都拒绝隐式启动服务（真机上 19 可以，代码这样启动 UploadImageService）；
	 * robolectric.properties 为所有测试与启动入口放行，由 follow() 运行。
	 */
	@org.robolectric.annotation.Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class ImplicitServices extends org.robolectric.shadows.ShadowContextImpl {
		/**
		 * Empty on purpose, so no service intent is rejected.
		 */
		@Override
		protected void validateServiceIntent(Intent intent) {
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) {
		try {
			// The component is set either by the launcher intent or by setClassName in follow().
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			screens.push(controller);
			// setup() takes the new activity through creation up to resumed and visible.
			controller.setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** 像手机上一样，每个服务只有一个实例：再次启动时把 Intent 交给它 */
	private final Map<String, org.robolectric.android.controller.ServiceController<? extends Service>> services = new HashMap<>();

	@SuppressWarnings("unchecked")
	private void startService(Application app, Intent intent) {
		try {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
			// The service is built and created only on its first start. Every start then hands it
			// the intent and calls onStartCommand with flags 0 and startId 1.
			services.computeIfAbsent(info.serviceInfo.name, name -> Robolectric.buildService(cls, intent).create()).withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
