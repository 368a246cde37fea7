/*
 * Abstract base for what the result screen shows and does for one parsed scan. Subclasses give the
 * title, icon and button resources, the primary action and the JSON to upload. This class holds
 * the context and the parsed result and supplies shared helpers. Only openURL touches the UI, and
 * only when an action runs.
 */
package com.dalrolor.weima.scan.result;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import com.dalrolor.weima.activity.R;
import com.google.zxing.client.result.ParsedResult;

/**
 * 功能描述：扫描结果的动作基类（标题、图标、按钮与按钮动作、上传用的内容）。
 * 构造时不操作界面：摇一摇在后台线程里创建。
 */
public abstract class ResultAction {

	private final Context context;

	private final ParsedResult result;

	ResultAction(Context context, ParsedResult result) {
		this.context = context;
		this.result = result;
	}

	public ParsedResult getResult() {
		return result;
	}

	/** 显示的内容 */
	public CharSequence getDisplayContents() {
		// Carriage returns are stripped so that CRLF line endings in scanned text show as single
		// line breaks.
		return result.getDisplayResult().replace("\r", "");
	}

	/** 第二个按钮的动作，默认没有 */
	public void handleSecondAction() {
	}

	public abstract int getDisplayTitle();

	public abstract void handleAction();

	public abstract Drawable getBtnDrawable();

	public abstract Drawable getSecondBtnDrawable();

	public abstract int getBtnTextResId();

	public abstract int getSecondBtnTextResId();

	public abstract int getSignResId();

	/** 上传到服务器的结果字段（JSON） */
	public abstract String getContentParsed();

	void openURL(String url) {
		try {
			// When no app can handle the URL, a toast is shown instead of the exception
			// propagating.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.msg_intent_failed, Toast.LENGTH_LONG).show();
		}
	}

	/** 值不为空时追加一行“标签：值” */
	void maybeAppend(String label, String value, StringBuilder result) {
		// For example, label Tel and value 123 append Tel：123 plus a newline; a null or empty
		// value adds nothing.
		if (value != null && value.length() > 0) {
			result.append(label).append('：').append(value).append('\n');
		}
	}
}
