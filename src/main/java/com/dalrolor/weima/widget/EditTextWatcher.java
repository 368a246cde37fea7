/*
 * TextWatcher that hands the full text to DataUtils.editTextCountSize after every edit; that call
 * updates the count view and, when isChangeActionButton is set, the action button. The editText
 * argument is not stored, so the caller must still add the watcher to it.
 */
package com.dalrolor.weima.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrolor.weima.util.DataUtils;

/**
 * 输入字数监听：显示剩余字数，超出时提示，并按内容是否为空改变按钮状态。
 */
public class EditTextWatcher implements TextWatcher {

	private Context context;
	private int maxSize;
	private TextView countTextView;
	private Button actionButton;
	private boolean isChangeActionButton;

	/** 内容为空时禁用按钮 */
	public EditTextWatcher(Context context, EditText editText, int maxSize,
			TextView countTextView, Button actionButton) {
		// The five-argument form always passes true for isChangeActionButton.
		this(context, editText, maxSize, countTextView, actionButton, true);
	}

	public EditTextWatcher(Context context, EditText editText, int maxSize,
			TextView countTextView, Button actionButton, boolean isChangeActionButton) {
		this.context = context;
		this.maxSize = maxSize;
		this.countTextView = countTextView;
		this.actionButton = actionButton;
		this.isChangeActionButton = isChangeActionButton;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after each change, with the whole current text rather than the changed range.
		DataUtils.editTextCountSize(context, s.toString(), maxSize, countTextView,
				actionButton, isChangeActionButton);
	}
}
