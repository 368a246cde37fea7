/*
 * Inflates a layout into a content-sized PopupWindow and shows it at once at an absolute x and y
 * over parentView's window. The window is returned so the caller can dismiss or update it.
 */
package com.dalrolor.weima.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopUtils {

	public static PopupWindow initPopWindow(Context context,int layRes,View parentView,int strRes,int x,int y,int backDrawableRes){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popLay = inflater.inflate(layRes, null);
		PopupWindow popWin = new PopupWindow(popLay, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popLay.setBackgroundDrawable(context.getResources().getDrawable(backDrawableRes));
		// PopupWindow reacts to outside touches only when it has a background, so a transparent
		// one is set while popLay carries the visible drawable.
		popWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
		popWin.setOutsideTouchable(true);
		// Not focusable, so the window underneath keeps focus and key input.
		popWin.setFocusable(false);
		// With NO_GRAVITY, x and y are offsets from the top-left of parentView's window.
		popWin.showAtLocation(parentView, Gravity.NO_GRAVITY, x, y);
		popWin.update();
		return popWin;
	}
	
}
