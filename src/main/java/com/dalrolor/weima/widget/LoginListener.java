/*
 * Handles the result of Weibo authorization. On success it puts the token on the Weibo singleton,
 * then logs into Weima on a background thread, saves the token and user data to the default shared
 * preferences, and marks the user logged in. Cancel, auth errors and login failures all reach the
 * LoginCallBack through postResult on the main thread, and each failure also shows a toast.
 */
package com.dalrolor.weima.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.UserInfo;
import com.dalrolor.weima.weibo.android.Oauth2AccessToken;
import com.dalrolor.weima.weibo.android.Weibo;
import com.dalrolor.weima.weibo.android.WeiboAuthListener;
import com.dalrolor.weima.weibo.android.WeiboException;

/**
 * 微博授权回调：保存 token，登录微码并保存用户信息，结果通过 LoginCallBack 返回。
 */
public class LoginListener implements WeiboAuthListener {

	public interface LoginCallBack {
		public void isLogin(Boolean islogin);
	}

	private Context context;
	private LoginCallBack loginCallBack;
	/**
	 * Bound to the main looper, so the toast and the callback run on the UI thread, whichever
	 * thread calls postResult.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public LoginListener(Context context, LoginCallBack loginCallBack) {
		this.context = context;
		this.loginCallBack = loginCallBack;
	}

	@Override
	public void onComplete(Bundle values) {
		final Oauth2AccessToken accessToken = new Oauth2AccessToken(
				values.getString("access_token"), values.getString("expires_in"));
		Weibo.getInstance().setAccessToken(accessToken);
		// 子线程登录微码
		new Thread() {
			@Override
			public void run() {
				try {
					// This is a blocking login call, so it runs off the main thread. Only
					// WeiboException is caught; any other exception ends the thread before any
					// result is posted.
					UserInfo userInfo = Weima.getInstance().login(context);
					// Preferences are written before the in-memory login state is set and before
					// success is reported.
					saveLoginInfo(accessToken, userInfo);
					Weima.getInstance().setUserInfo(userInfo);
					Weima.getInstance().setIslogin(true);
					postResult(true, 0);
				} catch (WeiboException e) {
					postResult(false, R.string.error_login);
				}
			}
		}.start();
	}

	@Override
	public void onWeiboException(WeiboException e) {
		postResult(false, R.string.error_auth_exception);
	}

	@Override
	public void onCancel() {
		postResult(false, R.string.error_auth_cancel);
	}

	/**
	 * 保存 token 和用户信息（LoginActivity.weiboAuthUseToken / setUserInfo 读取）。
	 */
	private void saveLoginInfo(Oauth2AccessToken accessToken, UserInfo userInfo) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putString("preferences_access_token", accessToken.getToken());
		edit.putLong("preferences_expires_in", accessToken.getExpiresTime());
		edit.putString("user_id", String.valueOf(userInfo.getId()));
		edit.putString("user_screen_name", userInfo.getName());
		edit.putString("user_avatar_image", userInfo.getAvatar_url());
		edit.putLong("user_scan_count", userInfo.getNum_scan());
		edit.putInt("user_type", userInfo.getType());
		// commit writes synchronously, which is acceptable here because this runs on the worker
		// thread, not the UI thread.
		edit.commit();
	}

	// 在 UI 线程提示并回调
	private void postResult(final boolean isLogin, final int errorResId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// errorResId is only read on failure; the success path passes 0.
				if (!isLogin) {
					Toast.makeText(context, errorResId, Toast.LENGTH_SHORT).show();
				}
				loginCallBack.isLogin(isLogin);
			}
		});
	}
}
