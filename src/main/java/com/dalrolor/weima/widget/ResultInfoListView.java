/*
 * Only the inflation constructor exists, and it forwards to EncodeListView; this class adds no
 * behaviour of its own.
 */
package com.dalrolor.weima.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 放在 ScrollView 中的列表（同 EncodeListView）。
 */
public class ResultInfoListView extends EncodeListView {

	public ResultInfoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
