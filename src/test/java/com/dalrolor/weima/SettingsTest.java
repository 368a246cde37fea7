/*
 * Robolectric tests for the settings screen (main grid item 1) and the tutorial. Each settings row
 * is clicked and checked by the activity it opens or the intent it sends, including a login that
 * brings back the rows that need an account. The tutorial tests check that the show_help_version
 * string in the weimaInfo preferences decides whether launch shows the tutorial: 1.0 skips it,
 * while 0.9 or no value shows it.
 */
package com.dalrolor.weima;

import static com.dalrolor.weima.AppDriver.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.dalrolor.weima.activity.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 设置与使用帮助 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public final AppDriver app = new AppDriver();

	private SharedPreferences weimaInfo() {
		// Read through the current activity, so it sees what the app wrote.
		return app.current().getSharedPreferences("weimaInfo", Context.MODE_PRIVATE);
	}

	@Test
	public void settingsRowsDoTheirWork() {
		app.start();
		assertEquals("ProfileMoreActivity", name(app.clickItem(R.id.main_gridview, 1)));
		// 未登录时不显示需登录的列表
		assertEquals(View.GONE, app.view(R.id.listview_more_user_action).getVisibility());

		// 产品链接交给浏览器
		app.clickRow(R.id.listview_more_product, 0);
		assertEquals(Intent.ACTION_VIEW, app.outsideIntent.getAction());
		assertEquals("http://www.appsite.example/platform", app.outsideIntent.getDataString());
		app.clickRow(R.id.listview_more_product, 1);
		assertEquals("http://shop.appsite.example/", app.outsideIntent.getDataString());

		// 意见反馈：友盟的界面不在，不出错；检查更新：没有更新
		assertEquals("ProfileMoreActivity", name(app.clickRow(R.id.listview_more_help, 0)));
		// Feedback stays on settings and shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		app.clickRow(R.id.listview_more_help, 1);
		// The update check answers asynchronously, hence the wait for its toast.
		app.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("AboutActivity", name(app.clickRow(R.id.listview_more_help, 2)));
		assertEquals("版本：1.0", app.text(R.id.version_textview));
		assertEquals("ProfileMoreActivity", name(app.click(R.id.action_bar_button_back)));

		assertEquals("SearchActivity", name(app.clickRow(R.id.listview_more_use, 1)));
		app.back();

		// 新浪微博账号 → 登录后回到设置，需登录的列表出现，各行打开各自的界面
		System.setProperty("weima.account", "settings_user");
		assertEquals("LoginActivity", name(app.clickRow(R.id.listview_more_auth, 0)));
		app.click(R.id.button_login_sina);
		// Login returns asynchronously, so the test waits to land back on settings.
		app.waitFor(() -> name(app.current()).equals("ProfileMoreActivity"));
		assertEquals(View.VISIBLE, app.view(R.id.listview_more_user_action).getVisibility());
		// Rows of the logged-in list map in order to these three screens.
		String[] screens = { "TabNewsActivity", "TabProfileActivity", "TabPopularActivity" };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i], name(app.clickRow(R.id.listview_more_user_action, i)));
			assertEquals("ProfileMoreActivity", name(app.back()));
		}
	}

	@Test
	public void tutorialShownOncePerVersion() {
		assertEquals("TutorialActivity", name(app.launch()));
		// 点最后一页关掉，记下版本
		assertEquals("MainActivity", name(app.clickItem(R.id.tutorialView, 0)));
		// Closing the tutorial stores the current version, 1.0.
		assertEquals("1.0", weimaInfo().getString("show_help_version", ""));
		app.restart();
		// With 1.0 stored, a fresh launch goes straight to the main screen.
		assertEquals("MainActivity", name(app.launch()));

		// 从设置打开：看完回到设置
		app.clickItem(R.id.main_gridview, 1);
		assertEquals("TutorialActivity", name(app.clickRow(R.id.listview_more_use, 0)));
		assertEquals("ProfileMoreActivity", name(app.clickItem(R.id.tutorialView, 0)));
	}

	@Test
	public void tutorialFromSettingsKeepsOlderVersionSoStartShowsItAgain() {
		app.start();
		// 升级前的版本看过帮助
		weimaInfo().edit().putString("show_help_version", "0.9").commit();
		app.clickItem(R.id.main_gridview, 1);
		app.clickRow(R.id.listview_more_use, 0);
		app.back();
		// Opening the tutorial from settings leaves 0.9 unchanged, so the next launch shows it
		// again.
		assertEquals("0.9", weimaInfo().getString("show_help_version", ""));
		app.restart();
		assertEquals("TutorialActivity", name(app.launch()));
	}
}
