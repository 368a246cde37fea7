package com.dalrolor.weima;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 启动入口：在 Robolectric 中启动清单里的启动界面，打印屏幕上可见的控件（id 与文字）后退出。
 * mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		System.out.println("== " + cls.getSimpleName());
		print(activity.getWindow().getDecorView(), "");
	}

	/** 打印一个控件及其可见的子控件 */
	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? "#" + v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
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
