/*
 * Fluent builder for a two-button confirm dialog. After setting the title and the cancelable flag,
 * create inflates the layout, wires both buttons and returns the dialog without showing it. Each
 * button dismisses the dialog before calling the callback. Closing by back or an outside touch,
 * where allowed, calls no callback, because no cancel listener is set.
 */
package com.dalrolor.weima.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;

/**
 * 确认对话框：确定回调 confirm(true)，取消回调 confirm(false)。
 */
public class ConfirmDialogBuilder {

	public interface ConfirmDialogCallBack {
		public void confirm(boolean isConfirm);
	}

	private Context context;
	private ConfirmDialogCallBack callBack;
	private String title;
	private boolean cancelable = true;

	public ConfirmDialogBuilder(Context context, ConfirmDialogCallBack callBack) {
		this.context = context;
		this.callBack = callBack;
	}

	public ConfirmDialogBuilder setDialogTitle(String title) {
		this.title = title;
		return this;
	}

	public ConfirmDialogBuilder setDialogTitle(int resId) {
		// Resolves the string resource at once, so a title set later overrides it.
		return setDialogTitle(context.getResources().getString(resId));
	}

	public ConfirmDialogBuilder setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}

	public Dialog create() {
		final Dialog dialog = new Dialog(context, R.style.MyDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
		((TextView) view.findViewById(R.id.textview_confirm_title)).setText(title);
		// 确定
		view.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				callBack.confirm(true);
			}
		});
		// 取消
		view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				callBack.confirm(false);
			}
		});
		dialog.setContentView(view);
		// With cancelable false, only the two buttons close the dialog.
		dialog.setCancelable(cancelable);
		return dialog;
	}
}
