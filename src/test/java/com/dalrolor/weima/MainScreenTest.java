/*
 * Drives the main screen's grid and the settings screen it leads to through AppDriver, then checks
 * the results on screen and, where needed, on app.server. One test follows each of the four tiles
 * before sign-in, then tile 0 again after it. The other three cover the settings row for batch
 * empty codes: refusing bad counts, reporting a failure when the save directory can't be made, and
 * saving one image per code. Each saved image decodes to a URL of a code the server holds for that
 * user.
 */
package com.dalrolor.weima;

import static com.dalrolor.weima.AppDriver.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ProgressBar;

import com.dalrolor.weima.activity.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** 主界面与它打开的界面 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Rule
	public final AppDriver app = new AppDriver();

	@Test
	public void tilesOpenTheirScreens() {
		// 每个版本第一次启动先显示帮助
		assertEquals("TutorialActivity", name(app.launch()));
		// back closes the tutorial shown on each version's first launch and reveals MainActivity.
		assertEquals("MainActivity", name(app.back()));
		assertEquals(4, app.count(R.id.main_gridview));

		// The array order matches grid positions 0 to 3. Position 0 leads to LoginActivity only
		// while signed out.
		String[] screens = { "LoginActivity", "ProfileMoreActivity", "ShakeActivity", "CaptureActivity" };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i], name(app.clickItem(R.id.main_gridview, i)));
			assertEquals("MainActivity", name(app.back()));
		}
		app.signIn("main_screen_user");
		// After signIn, the same tile 0 opens TabProfileActivity instead.
		assertEquals("TabProfileActivity", name(app.clickItem(R.id.main_gridview, 0)));
	}

	@Test
	public void patchNumberOutOfRangeIsRefused() {
		app.start();
		app.clickItem(R.id.main_gridview, 1);
		// 设置页"批量生成空码"一行
		assertEquals("PatchCreateEmptyQRcodeActivity", name(app.clickRow(R.id.listview_more_action, 0)));

		// A count of 0 is refused with a toast, and the progress layout stays GONE, so no work
		// starts.
		app.type(R.id.patch_number_edittext, "0");
		app.click(R.id.send_button);
		assertEquals(app.current().getString(R.string.patch_create_qrcode_number_error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, app.view(R.id.progress_layout).getVisibility());

		// 不是数字：同样不通过
		app.type(R.id.patch_number_edittext, "1a");
		app.click(R.id.send_button);
		// A second toast means "1a" was refused on its own too, not silently accepted.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(View.GONE, app.view(R.id.progress_layout).getVisibility());
	}

	@Test
	public void patchSaveFailureShowsError() throws Exception {
		app.start();
		app.signIn("patch_user");
		app.clickItem(R.id.main_gridview, 1);
		app.clickRow(R.id.listview_more_action, 0);
		// 保存目录的位置上已有同名文件：建不了目录
		File dir = new File(com.dalrolor.weima.util.SDCardUtils.getSDCardPath(), app.current().getString(R.string.app_alias) + "/xingfuma");
		// A plain file where the save directory belongs makes creating the directory fail. The
		// parents are made first so the file itself can be created.
		dir.getParentFile().mkdirs();
		assertTrue(dir.createNewFile());
		app.type(R.id.patch_number_edittext, "1");
		app.click(R.id.send_button);
		assertEquals(app.current().getString(R.string.patch_create_qrcode_fail), String.valueOf(shadowOf(app.alert()).getTitle()));
		// The send button is enabled again after the failure, so the user can retry.
		assertTrue(app.view(R.id.send_button).isEnabled());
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
		// The label reads the ok text followed by the folder path. The path is recovered below by
		// cutting that prefix off.
		app.waitForText(R.id.patch_savepath_textview, ok);
		// "3/3" and a progress of 3 show the count typed earlier, carried through to the end.
		assertEquals("正在生成：3/3", app.text(R.id.progress_textview));
		assertEquals(3, ((ProgressBar) app.view(R.id.patch_progressBar)).getProgress());

		// 每张图都是服务器上这个用户的一个空码，以二维码 id 命名
		File[] files = new File(app.text(R.id.patch_savepath_textview).substring(ok.length())).listFiles();
		assertEquals(3, files.length);
		for (File file : files) {
			String content = AppDriver.decode(file);
			// Each decoded image holds a server URL. Removing app.server.url() from its front
			// leaves the API path, which is fetched as patch_user to read that code's JSON.
			JSONObject code = new JSONObject(app.call("patch_user", content.substring(app.server.url().length())));
			assertEquals(code.getLong("id") + ".jpg", file.getName());
			assertEquals("xingfuma", code.getString("tag"));
			// A tag of xingfuma and type 0 describe an unbound code, matching how an empty code is
			// created directly in MakeCodeTest.
			assertEquals(0, code.getInt("type"));
		}
	}
}
