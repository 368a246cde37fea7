/*
 * Drives the app through an AppDriver rule to check Sina Weibo sign-in and sign-out: who owns the
 * saved access token on the server, what the first main-grid tile shows, and what a restart keeps.
 * Each test reads state three ways: the tile texts, the default SharedPreferences of the current
 * activity, and the server's tokens and users maps. A sign-in change must agree across all three.
 */
package com.dalrolor.weima;

import static com.dalrolor.weima.AppDriver.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 用新浪微博登录与退出 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * JUnit builds a new test instance, and so a new AppDriver, for each test method.
	 */
	@Rule
	public final AppDriver app = new AppDriver();

	/** 主界面个人方块上的文字 */
	private String tile(int id) {
		// Reads from the first grid child, so the main grid must already have laid out its tiles;
		// the id picks which text view inside that tile is read.
		GridView grid = (GridView) app.view(R.id.main_gridview);
		return ((TextView) grid.getChildAt(0).findViewById(id)).getText().toString();
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(app.current());
	}

	/** 保存的令牌在服务器上属于谁 */
	private String tokenOwner() throws Exception {
		// Maps the stored token to a uid through the server's token table, then maps that uid to
		// the user's screen_name; this only gives an answer while a token is saved.
		Long uid = app.server.tokens.get(preferences().getString("preferences_access_token", null));
		return app.server.users.get(uid).getString("screen_name");
	}

	@Test
	public void signInThenOutThroughSettings() throws Exception {
		// 两个用户之前各扫过码
		app.call("alice", "/weima/scan.json", "content", "alice code");
		// Scans made before start: alice one and bob two, which is why the scan tile later reads 1
		// for alice and 2 for bob.
		app.call("bob", "/weima/scan.json", "content", "bob code 1");
		app.call("bob", "/weima/scan.json", "content", "bob code 2");
		app.start();
		assertEquals("点击登录", tile(R.id.item_shake_textview));

		app.signIn("alice");
		assertEquals("", tile(R.id.item_shake_textview));
		assertEquals("1", tile(R.id.profile_scan_textview));
		assertEquals("alice", tokenOwner());
		assertEquals(app.server.users.keySet().iterator().next().toString(), preferences().getString("user_id", ""));

		// 设置 → 新浪微博账号 → 点图标退出，先取消一次
		app.clickItem(R.id.main_gridview, 1);
		// Grid item 1 opens settings, and row 0 of the auth list opens LoginActivity, whose
		// right-hand label shows the sign-out text while signed in.
		assertEquals("LoginActivity", name(app.clickRow(R.id.listview_more_auth, 0)));
		assertEquals("注销新浪微博账号", app.text(R.id.textview_login_right));
		app.click(R.id.button_login_sina);
		assertEquals("确定要注销当前账号吗？", app.text(R.id.textview_confirm_title));
		// Cancelling the confirm dialog must leave the account signed in, so the label still reads
		// the sign-out text.
		app.click(R.id.button_cancel);
		assertEquals("注销新浪微博账号", app.text(R.id.textview_login_right));
		app.click(R.id.button_login_sina);
		app.click(R.id.button_confirm);
		assertEquals("用新浪微博账号登录", app.text(R.id.textview_login_right));
		// After confirming, the token key is gone but user_screen_name stays as an empty string,
		// which is why the two checks use different expectations.
		assertNull(preferences().getString("preferences_access_token", null));
		assertEquals("", preferences().getString("user_screen_name", null));

		// The first back lands on settings, where the user action list is hidden once signed out;
		// the second back reaches MainActivity, where the scan tile falls back to 0.
		assertEquals(View.GONE, app.back().findViewById(R.id.listview_more_user_action).getVisibility());
		assertEquals("MainActivity", name(app.back()));
		assertEquals("点击登录", tile(R.id.item_shake_textview));
		assertEquals("0", tile(R.id.profile_scan_textview));

		// 下次启动不再自动登录；换 bob 登录
		app.restart();
		// With no token saved, a restart followed by launch must not sign in, so the tile shows
		// the sign-in prompt until bob signs in.
		app.launch();
		assertEquals("点击登录", tile(R.id.item_shake_textview));
		app.signIn("bob");
		assertEquals("2", tile(R.id.profile_scan_textview));
		assertEquals("bob", tokenOwner());
	}

	@Test
	public void savedTokenSignsInAtStartUntilItExpires() throws Exception {
		app.start();
		app.signIn("carol");
		app.restart();
		app.launch();
		assertEquals("", tile(R.id.item_shake_textview));
		assertEquals("TabProfileActivity", name(app.clickItem(R.id.main_gridview, 0)));

		// 令牌过期：启动时不登录
		preferences().edit().putLong("preferences_expires_in", System.currentTimeMillis() - 1000).commit();
		// With preferences_expires_in moved to one second before now, the saved token counts as
		// expired at the next start, so the tile prompts again and grid item 0 opens LoginActivity
		// instead of TabProfileActivity.
		app.restart();
		app.launch();
		assertEquals("点击登录", tile(R.id.item_shake_textview));
		assertEquals("LoginActivity", name(app.clickItem(R.id.main_gridview, 0)));
	}

	@Test
	public void authErrorKeepsSignedOut() {
		app.start();
		app.clickItem(R.id.main_gridview, 0);
		// 新浪的授权服务连不上
		app.server.stop();
		// With the server stopped, authorization fails; the test polls for the error toast and
		// then expects to stay on LoginActivity with the sign-in label.
		app.click(R.id.button_login_sina);
		app.waitFor(() -> "授权出错".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("LoginActivity", name(app.current()));
		assertEquals("用新浪微博账号登录", app.text(R.id.textview_login_right));
		app.back();
		assertEquals("点击登录", tile(R.id.item_shake_textview));
	}
}
