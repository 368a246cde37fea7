/*
 * Runs the app's launch screen inside a Robolectric JUnit test started from a plain main method,
 * prints every visible view that has a resource name or text, then replays taps given as
 * arguments. main hands its arguments to the test through the weima.taps system property, because
 * JUnitCore creates the test instance itself and passes it nothing. start reads the property back
 * and applies each tap through the AppDriver rule. After each tap it pumps follow for about 1.5
 * seconds and prints whatever screen is current.
 */
package com.dalrolor.weima;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 启动入口：启动替身服务器，在 Robolectric 中打开清单里的启动界面，打印屏幕上可见的控件（id 与文字）后退出。
 * 每个版本第一次启动时帮助界面盖在主界面上：back 关掉它。
 * 参数是依次的点击，每步之后打印当时的界面：id（点控件）、id:N（点列表第 N 行）、id=文字（输入）、back。
 * mvn -q test-compile exec:java [-Dexec.args="main_gridview:1 ..."]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Rule
	public final AppDriver app = new AppDriver();

	public static void main(String[] args) {
		// The arguments are joined with spaces and split again on whitespace in start. With no
		// arguments the property is "", which splits into one empty token that start skips.
		System.setProperty("weima.taps", String.join(" ", args));
		Result result = JUnitCore.runClasses(Launcher.class);
		// The process exit status is 0 only when the test passed, and 1 otherwise.
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		app.launch();
		// 启动界面，以及它打开的界面（每个版本第一次启动时的帮助）
		for (Activity screen : app.screens()) {
			print(screen);
		}
		// The "" default lets start also run as an ordinary test without going through main.
		for (String tap : System.getProperty("weima.taps", "").trim().split("\\s+")) {
			if (tap.isEmpty()) {
				continue;
			}
			System.out.println("-- " + tap);
			if (tap.equals("back")) {
				app.back();
			} else if (tap.contains("=")) {
				app.type(id(tap.substring(0, tap.indexOf('='))), tap.substring(tap.indexOf('=') + 1));
			} else if (tap.contains(":")) {
				int listId = id(tap.substring(0, tap.indexOf(':')));
				int row = Integer.parseInt(tap.substring(tap.indexOf(':') + 1));
				// The cast requires the id to name an AdapterView. Rows go through the list's item
				// listener when it has one, and otherwise through the row view itself.
				if (((AdapterView<?>) app.view(listId)).getOnItemClickListener() != null) {
					app.clickItem(listId, row);
				} else {
					app.clickRow(listId, row); // 设置页的行自己处理点击
				}
			} else {
				app.click(id(tap));
			}
			// follow runs every 50 ms for 1.5 s, about 30 rounds, so background work and newly
			// opened screens can settle before printing.
			long end = System.currentTimeMillis() + 1500;
			while (System.currentTimeMillis() < end) {
				app.follow();
				Thread.sleep(50);
			}
			print(app.current());
		}
	}

	private static int id(String name) throws Exception {
		// Looks up a name such as main_gridview in the generated R.id class. An unknown name
		// throws and fails the run.
		return R.id.class.getField(name).getInt(null);
	}

	private static void print(Activity activity) {
		System.out.println("== " + AppDriver.name(activity));
		print(activity.getWindow().getDecorView(), "");
	}

	/** 打印一个控件及其可见的子控件 */
	static void print(View v, String indent) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only a positive id whose top byte is 0x7f gets a "#name". For example, 0x7f0a0012 >>> 24
		// is 0x7f, so it is named; any other id prints no name.
		String name = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? "#" + v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		// A view with neither a name nor text is not printed, and its children keep the same
		// indent, so unnamed layouts add no nesting.
		if (!name.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + v.getClass().getSimpleName() + " " + name + text);
			indent += "  ";
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), indent);
			}
		}
	}
}
