package com.dalrolor.weima.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 控件中各功能依赖的规则（发微博、评论、转发的字数；登出确认；加载框复用；服务中的错误提示） */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

	private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** 带 text_limit_textview 的限制布局，如 CommentActivity / RepostActivity 中 */
	private LinearLayout limitLayout() {
		LinearLayout layout = new LinearLayout(activity);
		TextView counter = new TextView(activity);
		counter.setId(R.id.text_limit_textview);
		layout.addView(counter);
		return layout;
	}

	@Test
	public void weiboCounterShowsRemainingAndCommentNeedsText() {
		LinearLayout layout = limitLayout();
		EditText edit = new EditText(activity);
		Button send = new Button(activity);
		edit.addTextChangedListener(new WeiboEditTextWatcher(activity, edit, 140, layout, send, true));
		edit.setText("");
		TextView counter = (TextView) layout.findViewById(R.id.text_limit_textview);
		assertEquals("140", counter.getText().toString());
		assertFalse(send.isEnabled());

		edit.setText("微码 ok");
		assertEquals("135", counter.getText().toString());
		assertTrue(send.isEnabled());

		// 超出 140 字：提示超出的字数，剩余字数不变
		edit.setText(new String(new char[142]).replace('\0', '字'));
		assertEquals("135", counter.getText().toString());
		assertEquals(String.format(activity.getString(R.string.comment_max_size), 140, 2),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repostMayBeBlank() {
		EditText edit = new EditText(activity);
		Button send = new Button(activity);
		edit.addTextChangedListener(new WeiboEditTextWatcher(activity, edit, 140, limitLayout(), send, false));
		edit.setText("");
		assertTrue(send.isEnabled());
	}

	@Test
	public void encodeTagNeedsText() {
		EditText edit = new EditText(activity);
		Button create = new Button(activity);
		edit.addTextChangedListener(new EditTextWatcher(activity, edit, 25, null, create));
		edit.setText("");
		assertFalse(create.isEnabled());
		edit.setText("tag");
		assertTrue(create.isEnabled());
	}

	@Test
	public void confirmDialogAnswersAndCloses() {
		final Boolean[] answer = new Boolean[1];
		new ConfirmDialogBuilder(activity, new ConfirmDialogBuilder.ConfirmDialogCallBack() {
			@Override
			public void confirm(boolean isConfirm) {
				answer[0] = isConfirm;
			}
		}).setDialogTitle(R.string.confirm_logout).create().show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.confirm_logout),
				((TextView) dialog.findViewById(R.id.textview_confirm_title)).getText().toString());
		dialog.findViewById(R.id.button_confirm).performClick();
		assertEquals(Boolean.TRUE, answer[0]);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void loadingDialogIsReused() {
		LoadingProgressDialogBuilder builder = new LoadingProgressDialogBuilder(activity);
		assertFalse(builder.isShowing());
		builder.dismiss();
		builder.setTitle(R.string.downloading);
		for (int i = 0; i < 2; i++) {
			builder.setCancelable(true).create().show();
			assertTrue(builder.isShowing());
			builder.dismiss();
			assertFalse(builder.isShowing());
		}
	}

	@Test
	public void errorFromServiceIsToast() {
		Application app = RuntimeEnvironment.getApplication();
		ErrorDialog.showError(app, app.getString(R.string.error_create_status), "timeout");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.error_create_status) + "\ntimeout", ShadowToast.getTextOfLatestToast());
	}
}
