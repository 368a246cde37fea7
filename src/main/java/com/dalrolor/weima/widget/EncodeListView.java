/*
 * ListView that reports the height of all its rows when measured.
 */
package com.dalrolor.weima.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在 ScrollView 中的列表：不滚动，高度按全部子项测量。
 */
public class EncodeListView extends ListView {

	public EncodeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with the largest size a MeasureSpec can hold (MAX_VALUE shifted right past the
		// two mode bits) lets ListView measure every row instead of clamping to the parent's
		// height.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
