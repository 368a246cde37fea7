/*
 * Builds a loading dialog that shows a spinning icon and a hint text. The title and the cancel
 * flag can be set before create(), and setTitle also updates a dialog that is already built. Each
 * create() inflates a new view and replaces the held dialog, and isShowing and dismiss act on that
 * latest one.
 */
package com.dalrolor.weima.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.util.ControlViewUtils;

/**
 * 加载中对话框：旋转图标加提示文字，可反复 create() 显示。
 */
public class LoadingProgressDialogBuilder {

	private Context context;
	private String title;
	private boolean cancelable = true;
	/**
	 * Holds the latest dialog from create(). It is null before the first call, so isShowing
	 * returns false and dismiss does nothing until then.
	 */
	private Dialog dialog;
	private TextView hintTextView;

	public LoadingProgressDialogBuilder(Context context) {
		this.context = context;
	}

	public void setTitle(int resId) {
		setTitle(context.getResources().getString(resId));
	}

	public void setTitle(String title) {
		this.title = title;
		// The hint view is null until create() runs, and create() applies the stored title itself.
		if (hintTextView != null) {
			hintTextView.setText(title);
		}
	}

	public LoadingProgressDialogBuilder setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}

	public Dialog create() {
		dialog = new Dialog(context, R.style.LoadingProgressDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.loading_progress_dialog, null);
		hintTextView = (TextView) view.findViewById(R.id.loading_hint_textView);
		if (title != null) {
			hintTextView.setText(title);
		}
		// 旋转动画
		view.findViewById(R.id.loading_rotate_imageview).startAnimation(
				ControlViewUtils.initRefreshProgress(context, R.anim.progress_rotate));
		dialog.setContentView(view);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public void dismiss() {
		if (isShowing()) {
			dialog.dismiss();
		}
	}
}
