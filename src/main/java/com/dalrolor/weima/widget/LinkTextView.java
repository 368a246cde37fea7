/*
 * TextView for scan contents that sets the link color and replaces every URLSpan in newly set text
 * with a LinkSpan. A LinkSpan opens its URL with ACTION_VIEW and shows a toast when no app can
 * handle it.
 */
package com.dalrolor.weima.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.weima.activity.R;

/**
 * 显示扫描内容的 TextView：链接用 link_color，无法打开的链接提示 link_error。
 */
public class LinkTextView extends TextView {

	public LinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLinkTextColor(context.getResources().getColor(R.color.link_color));
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// Text that is not spannable has no link spans to replace.
		if (!(getText() instanceof Spannable)) {
			return;
		}
		// 替换自动生成的链接，打开失败时提示
		Spannable spannable = (Spannable) getText();
		// Start and end are read before removal, because a removed span no longer has a position.
		for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			spannable.setSpan(new LinkSpan(span.getURL()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private static class LinkSpan extends URLSpan {

		public LinkSpan(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			try {
				widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getURL())));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(widget.getContext(), R.string.link_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
