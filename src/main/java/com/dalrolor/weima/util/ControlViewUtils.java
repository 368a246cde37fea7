/*
 * Static holder for screen size, density and refresh-button state, plus helpers that size grids,
 * QR images and list views from those values and run the action-bar refresh spinner. The setters
 * must run before the size getters; until then every metric is zero and the sizes come out zero or
 * negative. refreshImageStartAnim and refreshImageClearAnim keep refreshButtonState in step with
 * the spinner.
 */
package com.dalrolor.weima.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalrolor.weima.activity.R;

public class ControlViewUtils {
    
    private static int mHeigth = 0;
    private static int mWidth = 0;
    private static int mDpi = 0;
    private static float mXDpi = 0;
    private static float mYDpi = 0;
    
	// 设置刷新按钮和进度条的可见性
	public static void setActionBarRefreshVisible(View refreshButton, int refreshVisible,
			View refreshProgress, int progressVisible) {
		refreshButton.setVisibility(refreshVisible);
		refreshProgress.setVisibility(progressVisible);
	}

	// 加载动画并设置匀速插值器
	public static Animation initRefreshProgress(Context context, int animResId) {
		// loadAnimation builds a new Animation on each call. The linear interpolator keeps the
		// rotation at constant speed.
		Animation rotate = AnimationUtils.loadAnimation(context, animResId);
		LinearInterpolator lir = new LinearInterpolator();// 此对象控制匀速
		rotate.setInterpolator(lir);
		rotate.reset();// 重置该动画
		return rotate;
	}

	// imageView开始旋转动画
	public static void refreshImageStartAnim(View refreshProgress, Context context) {
		// The state flips before the view changes. refreshProgress must be an ImageView, or the
		// cast fails.
		setRefreshButtonState(true);
		((ImageView) refreshProgress)
				.setImageResource(R.drawable.action_bar_glyph_refresh_spinner);
		Animation rotate = initRefreshProgress(context, R.anim.progress_rotate);
		if (rotate != null) {
			refreshProgress.startAnimation(rotate);
		}
	}

	// imageView停止旋转动画
	public static void refreshImageClearAnim(View refreshProgress) {
		refreshProgress.clearAnimation();
		((ImageView) refreshProgress)
				.setImageResource(R.drawable.action_bar_glyph_refresh);
		setRefreshButtonState(false);
	}
	
	// 记录刷新按钮状态
	public static void setRefreshButtonState(boolean state) {
		refreshButtonState = state;
	}
	
	public static boolean getRefreshButtonState() {
		return refreshButtonState;
	}
	
	private static boolean refreshButtonState = false;
	
	public static void setDisplayWidthHeigth(int width, int heigth) {
		mWidth = width;
		mHeigth = heigth;
	}
	
	public static int getDisplayWidth() {
		return mWidth;
	}
	
	public static int getDisplayHeigth() {
		return mHeigth;
	}
	
	public static void setDPI(int dpi) {
		mDpi = dpi;
	}
	
	public static void setXDPI(float xDPI) {
		mXDpi = xDPI;
	}
	
	public static void setYDPI(float yDPI) {
		mYDpi = yDPI;
	}
	
	public static float getXDPI() {
		return mXDpi;
	}
	
	
	public static float getYDPI() {
		return mYDpi;
	}
	
	public static int getDPI() {
		return mDpi;
	}
	
	public static int getGridViewSize() {
		// Density factor relative to 160 dpi. At 480 xdpi it is 3, so a 1080 px width minus 40*3
		// leaves 960, and each of three cells gets 320 px.
		float dpifactor = mXDpi / 160;
		float fixedSize = 40 * dpifactor;
		float usedWidth = mWidth - fixedSize;
		int sizePerImage = (int) (usedWidth / 3);
		return sizePerImage;
	}
	
	
	
	public static int getPassGridViewSize() {
		// Same scheme with 115 units reserved and seven cells: 1080 - 345 = 735, so 105 px each.
		float dpifactor = mXDpi / 160;
		float fixedSize = 115 * dpifactor;
		float usedWidth = mWidth - fixedSize;
		int sizePerImage = (int) (usedWidth / 7);
		return sizePerImage;
	}
	
	public static int getScanInfoQRCodeImageWidthSize() {
		float dpifactor = mXDpi / 160;
		float fixedSizeWidth = 100 * dpifactor;
		int usedWidth = (int) (mWidth - fixedSizeWidth);
		return usedWidth;
	}
	
	public static int getScanInfoQRCodeImageHeigthSize() {
		float dpifactor = mXDpi / 160;
		float fixedSizeWidth = 100 * dpifactor;
		float usedWidth = mWidth - fixedSizeWidth;
		// Height keeps an 8:7 ratio to the width: 780 px wide gives 8*780/7 = 891 after
		// truncation.
		int usedHeigth = (int) (8 * usedWidth / 7);
		return usedHeigth;
	}
	
	public static void setListViewHeightBasedOnChildren(ListView listView) { 
        // 获取ListView对应的Adapter 
        ListAdapter listAdapter = listView.getAdapter();  
        if (listAdapter == null) { 
            return; 
        } 
 
        int totalHeight = 0; 
        // Each item is created without a recycled view and measured unconstrained, so the cost
        // grows with the item count.
        for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目 
            View listItem = listAdapter.getView(i, null, listView); 
            listItem.measure(0, 0); // 计算子项View 的宽高 
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度 
        } 
 
        ViewGroup.LayoutParams params = listView.getLayoutParams(); 
        // Dividers sit only between items: three 50 px items with a 2 px divider give 150 + 2*2 =
        // 154, and an empty adapter gives 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0)); 
        // listView.getDividerHeight()获取子项间分隔符占用的高度 
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params); 
    }
}
