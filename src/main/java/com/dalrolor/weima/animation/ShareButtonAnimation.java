/*
 * Animates a column of image buttons inside a view group, either popping them out upward or
 * retracting them. A child with a non-null tag only rotates between 0 and 45 degrees, while every
 * other child slides vertically and spins a full turn. Each slide is staggered in 150 ms steps.
 * When a slide ends, the listener from translateAnim pins the button in place with a bottom
 * margin.
 */
package com.dalrolor.weima.animation;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 
 * <p>Description:二维码分享按钮动画</p>
 *
 */
public class ShareButtonAnimation {
	//动画的执行时间
	private static final int ACTION_TIME = 150;
	//按钮移动距离相对于按钮宽度的倍数
	private static final float ENLARGE_RATE = 1.5f;

	/**
	 * 
	 * <p>Description:动画的模式，如果是in表示是从下方弹出，out表示是缩回下面去</p>
	 *
	 * @param viewGroup
	 * @param isOut 如果是true，则从下方弹出，如果是false，则缩回下面去
	 */
	public static void actionAnimation(ViewGroup viewGroup, boolean isOut){
		//总共几个子视图，去掉最上层的关闭按钮就是分享按钮数量
		int shareBtnCount = viewGroup.getChildCount() - 1;
		
		for(int i = 0; i < viewGroup.getChildCount(); i++){
			// Every child is cast to ImageView, so any other child type throws ClassCastException.
			final ImageView imageView = (ImageView)viewGroup.getChildAt(i);
			
			//如果该按钮的tag不为空，则是关闭按钮
			if(imageView.getTag() != null){
				Animation expandAnim;
				//如果是缩回，则从45度旋转到0度，如果是弹出，则正好相反
				if(!isOut){
					expandAnim = new RotateAnimation(45f, 0.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				}else{
					expandAnim = new RotateAnimation(0.0f, 45f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				}
				expandAnim.setDuration(ACTION_TIME);
				// Fill-after keeps the close icon at its end angle, since no end listener
				// repositions it.
				expandAnim.setFillAfter(true);
				imageView.startAnimation(expandAnim);
			}else{
				//分享按钮动画，分享按钮同时移动和旋转
				AnimationSet animSet = new AnimationSet(true);
				//每一级移动的距离为按钮宽度乘以倍数
				final float moveLength = imageView.getWidth() * ENLARGE_RATE;
				//第几个移动的就乘以移动距离
				float toYDelta = moveLength * (shareBtnCount - i);
				//如果是弹出动画，则应该是负的这个距离，缩回则是正的这个距离
				if(isOut){
					// With 4 children, shareBtnCount is 3, so child 0 moves 3 × 1.5 = 4.5 widths
					// and child 2 moves 1.5 widths; popping out makes the delta negative, which is
					// upward.
					toYDelta = 0.0f - toYDelta;
				}
				
				Animation translateAnim = translateAnim(0.0f, 0.0f, 0.0f, toYDelta, imageView);
				// With 3 share buttons, popping out starts child 0 at once and child 2 after 300
				// ms; retracting reverses this order.
				translateAnim.setDuration(ACTION_TIME);
				//动画延迟一定时间执行
				if(isOut){
					//弹出时是从上到下弹
					translateAnim.setStartOffset(i * ACTION_TIME);
				}else{
					//缩回是从下到上缩
					translateAnim.setStartOffset((shareBtnCount - i) * ACTION_TIME);
				}
				
				//旋转动画，为了简单，旋转动画是一次性转360度，这样不管是弹出还是缩回，都是无特殊处理
				Animation rotateAnim = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				if(!isOut){
					//如果是缩回动画，则旋转动画时间应该等于该按钮移动动画的延迟时间
					rotateAnim.setDuration((shareBtnCount - i) * ACTION_TIME);
				}
				
				animSet.addAnimation(translateAnim);
				animSet.addAnimation(rotateAnim);
				imageView.startAnimation(animSet);
			}
		}
	}
	
	/**
	 * 
	 * <p>Description:产生一个移动动画，动画结束后通过margin把视图固定在移动后的位置</p>
	 *
	 * @param xFrom
	 * @param xTo
	 * @param yFrom
	 * @param toYDelta
	 * @param imageView
	 * @return
	 */
	private static TranslateAnimation translateAnim(final float xFrom, final float xTo, final float yFrom, final float toYDelta, final ImageView imageView){
		TranslateAnimation translateAnimation = new TranslateAnimation(xFrom, xTo, yFrom, toYDelta);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				//动画结束时，用底部margin把视图放到移动后的位置，缩回时则回到底部
				FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(imageView.getWidth(), imageView.getHeight());
				// A positive delta means retracting, so the button returns to the bottom edge;
				// otherwise a delta of -4.5 widths becomes a bottom margin of 4.5 widths,
				// truncated to int.
				if(toYDelta > 0){
					params.setMargins(0, 0, 0, 0);
				}else{
					params.setMargins(0, 0, 0, 0 - (int)toYDelta);
				}
				params.gravity = Gravity.BOTTOM;
				imageView.setLayoutParams(params);
				// Clearing the finished animation leaves the view placed only by its new layout
				// params.
				imageView.clearAnimation();
			}
		});
		
		return translateAnimation;
	}
}
