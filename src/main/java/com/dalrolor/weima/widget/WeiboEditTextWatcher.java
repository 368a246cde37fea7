/*
 * Adapts EditTextWatcher to a layout that wraps the counter: it finds text_limit_textview inside
 * limitLayout and passes the other arguments on unchanged.
 */
package com.dalrolor.weima.widget;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;

/**
 * 微博输入字数监听：剩余字数显示在限制布局里的 text_limit_textview。
 */
public class WeiboEditTextWatcher extends EditTextWatcher {

	/**
	 * If limitLayout lacks text_limit_textview, a null TextView reaches the parent constructor.
	 */
	public WeiboEditTextWatcher(Context context, EditText editText, int maxSize,
			LinearLayout limitLayout, Button sendButton, boolean isChangeActionButton) {
		super(context, editText, maxSize,
				(TextView) limitLayout.findViewById(R.id.text_limit_textview),
				sendButton, isChangeActionButton);
	}
}
