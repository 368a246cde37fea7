/*
 * Shows an error as an alert dialog, with message as title and detail as body, when given a
 * running Activity; any other context, or a finishing Activity, gets a long toast that joins both.
 */
package com.dalrolor.weima.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.dalrolor.weima.activity.R;

/**
 * 错误提示：Activity 中弹对话框，其它 Context（如 Service）用 Toast。
 */
public class ErrorDialog {

	public static void showError(Context context, String message, String detail) {
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			// A null detail shows only the message, with no extra line.
			Toast.makeText(context, detail == null ? message : message + "\n" + detail,
					Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(message)
				.setMessage(detail)
				.setPositiveButton(R.string.button_ok, null)
				.show();
	}
}
