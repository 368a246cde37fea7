/*
 * Creates a Toast whose custom view shows the given icon and text at the centre of the screen for
 * the given duration. The caller still has to call show().
 */
package com.dalrolor.weima.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.weima.activity.R;

/**
 * 带图标的 Toast。
 */
public class MyToast {

	public static Toast makeText(Context context, int iconResId, String text, int duration) {
		View view = LayoutInflater.from(context).inflate(R.layout.my_toast, null);
		((ImageView) view.findViewById(R.id.toast_imageview)).setImageResource(iconResId);
		((TextView) view.findViewById(R.id.toast_textview)).setText(text);
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(duration);
		// Offsets of 0 and 0 place it exactly at the screen centre.
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}
}
