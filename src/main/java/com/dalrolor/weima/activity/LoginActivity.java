/*
 * Handles Sina Weibo login and logout from a single image button. When not logged in, a click
 * first tries a token saved in the default SharedPreferences and otherwise starts SSO through
 * SsoHandler, whose result comes back through onActivityResult. A successful login marks all tabs
 * logged in, flags the main screen for refresh, returns RESULT_OK and finishes. When logged in, a
 * click asks for confirmation, then logs out, clears the stored user fields and redraws the prompt
 * and image. Back, by key or button, returns RESULT_CANCELED. The static helpers restore the token
 * and user info from preferences and can be called without this screen.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.UserInfo;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.util.LoginUtils;
import com.dalrolor.weima.weibo.android.Oauth2AccessToken;
import com.dalrolor.weima.weibo.android.SsoHandler;
import com.dalrolor.weima.weibo.android.Weibo;
import com.dalrolor.weima.widget.ConfirmDialogBuilder;
import com.dalrolor.weima.widget.LoginListener;

public class LoginActivity extends Activity implements View.OnClickListener {
	private SsoHandler ssoHandler;
	private ImageDownLoad profileDownload;
	private ImageView sinaImageView;
	/**
	 * Lets callers learn the login outcome: true after success, false when SSO reports failure.
	 */
	public interface RefreshCallBack{
		public void refreshState(Boolean isLogin);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		initControl();
		// Must run after initControl, because a logged-in state loads the avatar through
		// profileDownload, which initControl creates.
		setControlState(sinaImageView,R.drawable.login_weibo);
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * 初始化控件，及加载动画
	 * 
	 * 
	 */
	private void initControl(){
		sinaImageView = (ImageView) findViewById(R.id.button_login_sina);
		Animation scale = AnimationUtils.loadAnimation(this,R.anim.login_scale);
		sinaImageView.startAnimation(scale);
		// 用户头像显示
		profileDownload = new ImageDownLoad(this);
		// Avatars use a separate disk cache named "profile", limited to 5 MB (5,242,880 bytes).
		ImageCache.ImageCacheParams profileCacheParams = new ImageCache.ImageCacheParams(
				"profile");
		// 设置缓存大小： 5M
		profileCacheParams.diskCacheSize = 1024 * 1024 * 5;
		profileDownload.setImageCache(this, profileCacheParams);
		profileDownload.setRoundBitmap(true);
		sinaImageView.setOnClickListener(this);
		ImageView backImageView=(ImageView)findViewById(R.id.action_bar_button_back);
		backImageView.setOnClickListener(this);
		
		swagAnimation();
	}
	/**
	 * 背景动画。
	 * 
	 * 
	 */
	private void swagAnimation(){
		// The left image moves 50 px right and back every 1000 ms, forever; the right image
		// mirrors it with -50 px.
		Animation translateAnimationLeft = new TranslateAnimation(0.0f, 50.0f, 0.0f,0.0f);
		translateAnimationLeft.setDuration(1000);  
		translateAnimationLeft.setRepeatCount(Animation.INFINITE);  
		translateAnimationLeft.setRepeatMode(Animation.REVERSE); 
	    ImageView imageviewLeft =(ImageView)findViewById(R.id.imageview_left);
	    imageviewLeft.setAnimation(translateAnimationLeft);
	    
		Animation translateAnimationRight = new TranslateAnimation(0.0f, -50.0f, 0.0f,0.0f);
		translateAnimationRight.setDuration(1000);  
		translateAnimationRight.setRepeatCount(Animation.INFINITE);  
		translateAnimationRight.setRepeatMode(Animation.REVERSE); 
	    ImageView imageviewRight =(ImageView)findViewById(R.id.imageview_right);
	    imageviewRight.setAnimation(translateAnimationRight);
	}
	/**
	 * <p>设置控件状态</P>
	 * 
	 * @param imageView 目标
	 * @param rid 图片资源
	 */
	private void setControlState(ImageView imageView,int rid){
		setLoginPrompt();
		setImageView(imageView,rid);
	}
	/**
	 * <p>设置登陆提示文字</P>
	 * 
	 * 
	 */
	private void setLoginPrompt(){
		TextView textviewLeft=(TextView)findViewById(R.id.textview_login_left);
		TextView textviewRight=(TextView)findViewById(R.id.textview_login_right);
		// The prompt text is chosen from the current login state: unbind wording when logged in,
		// Sina authorization wording otherwise.
		if(Weima.getInstance().islogin()){
			textviewLeft.setText(getResources().getString(R.string.login_unbindauth_left));
			textviewRight.setText(getResources().getString(R.string.login_unbindauth_right));
		}else{
			textviewLeft.setText(getResources().getString(R.string.login_auth_sina_left));
			textviewRight.setText(getResources().getString(R.string.login_auth_sina_right));
		}
	}
	/**
	 * 设置图片
	 * 
	 * @param imageView 目标
	 * @param rid 图片资源
	 */
	private void setImageView(ImageView imageView ,int rid){
		if(Weima.getInstance().islogin()){
			// When logged in, the avatar is downloaded, cached and rounded; otherwise the static
			// drawable rid is shown.
			String imageUrl=Weima.getInstance().getUserInfo().getAvatar_url();
			profileDownload.loadImage(imageUrl, imageView);
		}else{
			imageView.setImageDrawable(getResources().getDrawable(rid));
		}
		
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// 返回
			case R.id.action_bar_button_back:
				setResult(RESULT_CANCELED);
				LoginActivity.this.finish();
				break;
			// 新浪微博登陆
			case R.id.button_login_sina:
				if(Weima.getInstance().islogin()){
					weiboAuthUnbind();
				}else{
					// Passes no callback. In the SSO path login finishes later, so the redraw that
					// follows only reflects the state at this moment.
					weiboAuth(this, null);
					setControlState(sinaImageView,R.drawable.login_weibo);
				}
				break;
			default:
				break;
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		// Back is acted on at ACTION_DOWN and consumed; all other keys, and every non-down action,
		// go to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					setResult(RESULT_CANCELED);
					finish();
					handled = true;
					break;
				default:
					handled = super.dispatchKeyEvent(event);
					break;
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	/**
	 * <p>设置登陆完成</P>
	 */
	private void setLoginOk(Context context,RefreshCallBack refreshCallBack){
		// The context is cast to Activity, so it must be an Activity; this screen passes itself.
		// The steps run in order: tabs are marked logged in, the callback is told, the result is
		// set to RESULT_OK, then the activity finishes.
		LoginUtils.setAllTabLogin();
		if (refreshCallBack!=null) {
			refreshCallBack.refreshState(true);
		}
		((Activity)context).setResult(RESULT_OK, getIntent());
		((Activity) context).finish();
	}
	
	/**
	 * 第一次微博认证，有网的情况下，使用微博客户端认证。
	 * 
	 * @param context
	 *            the context
	 * @param refreshCallBack
	 *            更新回调
	 */
	private void weiboAuth(final Context context,final RefreshCallBack refreshCallBack) {
		// A saved, unexpired token logs in without opening SSO.
		if (weiboAuthUseToken(context)) {
			setLoginOk(context, refreshCallBack);
			LoginUtils.setRefreshMain(true);
		} else {
			Weibo weibo = Weibo.getInstance();
			// Kept in a field so onActivityResult can forward the SSO result to it.
			ssoHandler = new SsoHandler((Activity) context, weibo);
			ssoHandler.authorize(new LoginListener(context,
					new LoginListener.LoginCallBack() {

						@Override
						public void isLogin(Boolean islogin) {
							// On failure only the callback is told; the screen stays open.
							if (islogin) {
								LoginUtils.setRefreshMain(true);
								setLoginOk(context, refreshCallBack);
							} else if(refreshCallBack!=null){
								refreshCallBack.refreshState(false);
							}
						}
					}));
		}
	}
	/**
	 * 解除微博绑定
	 */
	private void weiboAuthUnbind(){
		ConfirmDialogBuilder confirmBuilder= new ConfirmDialogBuilder(this, new ConfirmDialogBuilder.ConfirmDialogCallBack() {
			
			@Override
			public void confirm(boolean isConfirm) {
				// Nothing changes unless the user confirms.
				if(isConfirm){
					Weima.getInstance().logout(LoginActivity.this);
					clearUserInfo(LoginActivity.this);
					setControlState(sinaImageView,R.drawable.login_weibo);
					//删除配置页面的信息
					ProfileMoreActivity.setActionListViewVisibleState(false);
					//刷新主页
					LoginUtils.setRefreshMain(true);
				}
			}
		});
		confirmBuilder.setDialogTitle(R.string.confirm_logout).create().show();
	}
	/**
	 * 使用保存的token来认证。
	 * 
	 * @param context
	 *            the context
	 * @return true, if successful
	 */
	public static synchronized boolean weiboAuthUseToken(Context context) {
		// Synchronized on the class, so concurrent callers restore the token one at a time.
		SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(context);
		String access_token = share.getString(
				"preferences_access_token", null);
		long expires_in = share.getLong(
				"preferences_expires_in", 0);

		if (access_token != null) {
			Oauth2AccessToken accessToken = new Oauth2AccessToken();
			accessToken.setToken(access_token);
			accessToken.setExpiresTime(expires_in);
			// The token is accepted if it is non-empty and its expiry is 0 or later than now in
			// epoch milliseconds. Example: an expiry stored as 0 passes at any time, while an
			// expiry one second in the past is rejected and the method returns false.
			if (!TextUtils.isEmpty(accessToken.getToken()) && (accessToken.getExpiresTime() == 0|| System.currentTimeMillis() < accessToken.getExpiresTime())){ 
				Weibo.getInstance().setAccessToken(accessToken);
				Weima.getInstance().setIslogin(true);
				// Also loads the stored user profile into Weima, if it is complete.
				setUserInfo(context);
				LoginUtils.setAllTabLogin();
				return true;
			}
		}
		return false;
	}
	/**
	 * 从配置中读取用户信息并设置。
	 * @param context
	 */
	public static void setUserInfo(Context context){
		SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(context);
		String userId=share.getString("user_id", "");
		String screenName=share.getString("user_screen_name", "");
		String imageUrl=share.getString("user_avatar_image", "");
		Long  scanCount=share.getLong("user_scan_count", 0);
		int user_type = share.getInt("user_type", 0);
		// A UserInfo is built only when id, name and avatar are all non-empty; the id string must
		// parse as a long, or Long.valueOf throws.
		if(!TextUtils.isEmpty(userId)&&!TextUtils.isEmpty(screenName)&&!TextUtils.isEmpty(imageUrl)){
			UserInfo userInfo=new UserInfo(Long.valueOf(userId), screenName, imageUrl,scanCount,user_type);
			Weima.getInstance().setUserInfo(userInfo);
		}
	}
	public static void clearUserInfo(Context context){
		// Writes empty and zero values instead of removing keys, so setUserInfo later skips them.
		// The token keys are not touched here.
		SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit=share.edit();
		edit.putLong("user_scan_count", 0);
		edit.putInt("user_type", 0);
		edit.putString("user_id", "");
		edit.putString("user_screen_name", "");
		edit.putString("user_avatar_image", "");
		// commit writes synchronously before the method returns.
		edit.commit();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Null until weiboAuth has started SSO, so results that arrive without it are ignored.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
