/*
 * Shows a microblog user's profile, loaded by numeric id or by screen name, and lets the signed-in
 * viewer follow or unfollow that user, add a QR code for them, or open their friends, followers
 * and posts lists. onCreate shows a loading dialog, binds the views and starts loadData on a
 * background thread. That thread fills user, isFollowing and scanCount, then posts a result code
 * to MessageHandler, which runs on the main thread and updates the views. Follow toggles take the
 * same path: a worker thread makes the request and the handler applies the outcome.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.WUserInfo;
import com.dalrolor.weima.util.BitmapUtils;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.weibo.android.User;
import com.dalrolor.weima.weibo.android.Weibo;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ErrorDialog;
import com.dalrolor.weima.widget.LoadingProgressDialogBuilder;

import java.lang.ref.WeakReference;

public class UserStatusActivity extends Activity implements OnClickListener {
	
	/**
	 * Only the scheme of this URI is compared with the launching intent's data; its host and path
	 * are never checked.
	 */
	private static final Uri PROFILE_URI = Uri.parse("weimauser://sina_profile");
	
	/**
	 * Result codes posted from worker threads to MessageHandler: the first two report the profile
	 * load, the last two a follow or unfollow request.
	 */
	private static final int GETUSERINFO_OK = 1;
	private static final int GETUSERINFO_FAIlED = 2;
	private static final int FOLLOW_OK = 3;
	private static final int FOLLOW_FAILED = 4;
	
	private ImageView userPhotoImageView;//头像
	private ImageView sexImageView;//性别
	private ImageView identifyImageView;//认证图标
	private TextView usernameTextView;//用户名
	private TextView dataContentTextView;//用户简介
	private TextView identifyContentTextView;//认证信息
	private TextView locationContentTextView;//地址信息
	private TextView attentionCountTextView;//关注数
	private TextView fansCountTextView;//粉丝数
	private TextView weiboCountTextView;//微博数
	private TextView scanCountTextView;//扫描数
	private Button attentionButton;//关注按钮
	private Button addEncodeButton;//添加二维码按钮
	private RelativeLayout locationRelativeLayout;//详细地址所在区域对象
	private RelativeLayout identifyRelativeLayout;//认证信息所在区域对象
	
	/**
	 * Written by the loading thread and read on the main thread only after GETUSERINFO_OK has been
	 * posted.
	 */
	private User user;//微博用户对象
	/**
	 * Holds the state before any pending toggle; it flips only when FOLLOW_OK arrives.
	 */
	private boolean isFollowing = false;//是否关注
	private String scanCount = "";
	/**
	 * When non-null the profile is looked up by this id; otherwise screenName is used.
	 */
	private String wUserId = null;
	private String screenName = null;
	
	private LoadingProgressDialogBuilder dialog = null;
	/**
	 * Created during field initialisation, so it binds to the looper of the thread that builds the
	 * activity, which is the main thread.
	 */
	private MessageHandler mHandler = new MessageHandler(this);
	
	/**
	 * Static and holding only a weak reference, so queued messages do not keep a finished activity
	 * alive; messages that arrive after it is collected are dropped.
	 */
	static class MessageHandler extends Handler {
		WeakReference<UserStatusActivity> weakReferenceContext;

		public MessageHandler(UserStatusActivity activity) {
			weakReferenceContext = new WeakReference<UserStatusActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			UserStatusActivity theActivity = weakReferenceContext.get();
			if (theActivity == null) {
				return;
			}
			// Every message dismisses the loading dialog first, whatever its code, including
			// follow results.
			theActivity.cancelLoadingProgressDialog();
			switch (msg.what) {
			case GETUSERINFO_OK:
				theActivity.updateControl();
				break;
			case GETUSERINFO_FAIlED:
				// With no profile loaded both action buttons are disabled; the error dialog
				// appears only if the exception carried a message.
				theActivity.addEncodeButton.setEnabled(false);
				theActivity.attentionButton.setEnabled(false);
				if(msg.obj != null) {
					ErrorDialog.showError(theActivity, theActivity.getResources().getString(R.string.error_show_user), msg.obj.toString());
				}
				break;
			case FOLLOW_OK:
				theActivity.attentionButton.setEnabled(true);
				// Toggling only after success keeps isFollowing matching the server; the button
				// label is then recomputed from it.
				theActivity.isFollowing = !theActivity.isFollowing;
				theActivity.setAttentionButtonStatus();
				break;
			case FOLLOW_FAILED:
				theActivity.attentionButton.setEnabled(true);
				// isFollowing has not changed yet, so true means the failed request was an
				// unfollow.
				if (theActivity.isFollowing) {
					ErrorDialog.showError(theActivity, theActivity.getResources().getString(R.string.error_destroy_friendship), (String) msg.obj);
				} else {
					ErrorDialog.showError(theActivity, theActivity.getResources().getString(R.string.error_create_friendship), (String) msg.obj);
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_status_info);
		// Shown before loading starts; the handler dismisses it when the first result arrives.
		showLoadingProgressDialog();
		initControl();
		// The id takes precedence; the screenName extra is read only when the id is missing or
		// empty.
		wUserId = getIntent().getExtras().getString("wUserId");
		if(TextUtils.isEmpty(wUserId)) {
			screenName = getIntent().getExtras().getString("screenName");
		}
		loadData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking needs onResume and onPause to be called in pairs.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(dialog != null) {
			dialog = null;
		}
	}
	
	/**
	 * Caches every view the handler writes to, so it must run before loadData; all click listeners
	 * route to onClick.
	 */
	private void initControl() {
		userPhotoImageView = (ImageView) this.findViewById(R.id.img_user_photo);
		sexImageView = (ImageView) this.findViewById(R.id.img_sex);
		identifyImageView = (ImageView) this.findViewById(R.id.img_identify);
		usernameTextView = (TextView) this.findViewById(R.id.txt_username);
		dataContentTextView = (TextView) this.findViewById(R.id.txt_content);
		identifyContentTextView = (TextView) this.findViewById(R.id.txt_identify_content);
		locationContentTextView = (TextView) this.findViewById(R.id.txt_location_content);
		attentionCountTextView = (TextView) this.findViewById(R.id.txt_attention_count);
		fansCountTextView = (TextView) this.findViewById(R.id.txt_fans_count);
		weiboCountTextView = (TextView) this.findViewById(R.id.txt_weibo_count);
		scanCountTextView = (TextView) this.findViewById(R.id.txt_scan_count);
		attentionButton = (Button) this.findViewById(R.id.btn_attention);
		addEncodeButton = (Button) this.findViewById(R.id.add_qrcode_button);
		locationRelativeLayout = (RelativeLayout) this.findViewById(R.id.location_relativeLayout);
		identifyRelativeLayout = (RelativeLayout) this.findViewById(R.id.identify_relativeLayout);
		
		ImageView backImageView = (ImageView)findViewById(R.id.action_bar_button_back);
		backImageView.setOnClickListener(this);
		
		//微博点击
		LinearLayout weiboLinearLayout = (LinearLayout) findViewById(R.id.weibo_linearLayout);
		weiboLinearLayout.setOnClickListener(this);
		//关注点击
		LinearLayout attentionsLinearLayout = (LinearLayout) findViewById(R.id.attentions_linearLayout);
		attentionsLinearLayout.setOnClickListener(this);
		//粉丝点击
		LinearLayout followersLinearLayout = (LinearLayout) findViewById(R.id.followers_linearLayout);
		followersLinearLayout.setOnClickListener(this);
		
		attentionButton.setOnClickListener(this);
		addEncodeButton.setOnClickListener(this);
	}
	
	/**
	 * Network calls run off the main thread, and results go back through mHandler because views
	 * may be touched only on the main thread.
	 */
	private void loadData() {
		new Thread(){
			public void run() {
				super.run();
				if(wUserId == null) {//站外
					Uri uri = getIntent().getData();
					if (uri != null && PROFILE_URI.getScheme().equals(uri.getScheme())) {
						screenName = uri.getQueryParameter("screen_name");
					}
					Weibo weibo = Weibo.getInstance();
					try {
						// The lookup passes false with a screen name here and true with an id in
						// the other branch.
						user = weibo.getUser(UserStatusActivity.this, screenName, false);
						// Runs on the same thread before the OK message is posted, so isFollowing
						// and scanCount are set before updateControl reads them.
						getFollowingAndScanCount(user);
						mHandler.sendEmptyMessage(GETUSERINFO_OK);
					} catch (WeiboException e) {
						Message message = mHandler.obtainMessage();
						message.what = GETUSERINFO_FAIlED;
						// The exception text travels as the message object for the error dialog.
						message.obj = e.getMessage();
						mHandler.sendMessage(message);
					}
				} else {
					try {
						Weibo weibo = Weibo.getInstance();
						user = weibo.getUser(UserStatusActivity.this, wUserId, true);
						getFollowingAndScanCount(user);
						mHandler.sendEmptyMessage(GETUSERINFO_OK);
					} catch (WeiboException e) {
						Message message = mHandler.obtainMessage();
						message.what = GETUSERINFO_FAIlED;
						message.obj = e.getMessage();
						mHandler.sendMessage(message);
					}
				}
			};
		}.start();
	}
	
	/**
	 * 获取当前用户是否关注对况博主和被扫描数量
	 */
	protected void getFollowingAndScanCount(User u) {
		// Defaults are reset first, so any exception below leaves "not following" and a count of
		// "0".
		isFollowing = false;
		scanCount = "0";
		try {
			// The follow check runs only when signed in, and compares the signed-in user's name
			// with the profile's screen name.
			if (Weima.getInstance().islogin()) {
				Weibo weibo = Weibo.getInstance();
				isFollowing = weibo.isFollowing(UserStatusActivity.this, Weima.getInstance().getUserInfo().getName(), u.getScreenName());
			}
			// The scan count is fetched whether or not the viewer is signed in, keyed by the
			// profile's numeric id as a string.
			WUserInfo wInfo = Weima.getInstance().getWUserInfo(UserStatusActivity.this, String.valueOf(u.getId()), Weima.SYSTEM_TYPE[0]);
			if (wInfo != null) {
				scanCount = String.valueOf(wInfo.getNumScanned());
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Runs on the main thread after GETUSERINFO_OK and dereferences user throughout, so it relies
	 * on a successful load.
	 */
	private void updateControl() {
		usernameTextView.setText(user.getScreenName());
		dataContentTextView.setText(user.getDescription());
		attentionCountTextView.setText(String.valueOf(user.getFriendsCount()));
		locationContentTextView.setText(String.valueOf(user.getLocation()));
		fansCountTextView.setText(String.valueOf(user.getFollowersCount()));
		weiboCountTextView.setText(String.valueOf(user.getStatusesCount()));
		scanCountTextView.setText(scanCount);
		
		BitmapUtils.setProfileVerifiedImage(user.getVerifiedType(), identifyImageView, false);
		// A verified user shows the identify row with the top background and moves location to the
		// middle one; otherwise the identify row is hidden and location takes the top background.
		if(user.isVerified()) {
			identifyRelativeLayout.setVisibility(View.VISIBLE);
			identifyContentTextView.setText(String.valueOf(user.getVerifiedReason()));
			identifyRelativeLayout.setBackgroundResource(R.drawable.input_top);
			locationRelativeLayout.setBackgroundResource(R.drawable.input_middle);
		} else {
			identifyRelativeLayout.setVisibility(View.GONE);
			locationRelativeLayout.setBackgroundResource(R.drawable.input_top);
		}
		
		//调用Util类的图片异步下载
		ImageDownLoad imageDownload = new ImageDownLoad(UserStatusActivity.this);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("profile");
		// 5 * 1024 * 1024 gives a 5,242,880-byte disk cache under the "profile" name.
		cacheParams.diskCacheSize = 5 * 1024 * 1024;
		imageDownload.setImageCache(UserStatusActivity.this, cacheParams);
		imageDownload.setRoundCornerBitmap(true);
        // The anonymous placeholder shows until the rounded avatar finishes downloading.
        imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);
        imageDownload.loadImage(user.getAvatarLarge().toString(), userPhotoImageView);
        
        // Only the exact value "m" selects the male icon; any other value shows the female one.
        if(user.getGender().equals("m")) {
    		sexImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_male));
    	} else {
    		sexImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_female));
    	}
        
        setAttentionButtonStatus();
	}
	
	/**
	 * 设置关注按钮的状态
	 */
	private void setAttentionButtonStatus() {
		// When the viewer is signed out nothing here runs, so the button keeps whatever state the
		// layout gave it.
		if(Weima.getInstance().islogin()) {
			if (user != null && Weima.getInstance().getUserInfo() != null && Weima.getInstance().getUserInfo().getName() != null) {
				// The button is hidden on the viewer's own profile, where the trimmed screen name
				// equals the sign-in name, and also when either name is unknown.
				if(!user.getScreenName().trim().equals(Weima.getInstance().getUserInfo().getName())) {
					
					attentionButton.setVisibility(View.VISIBLE);
				} else {
					attentionButton.setVisibility(View.GONE);
				}
			} else {
				attentionButton.setVisibility(View.GONE);
			}
			if(isFollowing) {
				attentionButton.setText(getResources().getString(R.string.button_cancel_attention));
			} else {
				attentionButton.setText(getResources().getString(R.string.button_add_attention));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Back is handled before the sign-in check, so it works for signed-out viewers.
		switch (v.getId()) {
		case R.id.action_bar_button_back:
			finish();
			return;
		}
		// Any other click opens the login screen when signed out; when signed in it does nothing
		// until user has loaded.
		if (!Weima.getInstance().islogin()) {
            Intent intent = new Intent(UserStatusActivity.this, LoginActivity.class);
            startActivity(intent);
        } else if (user != null) {
			switch (v.getId()) {
			case R.id.add_qrcode_button:
				if (Weima.getInstance().islogin()) {
					Intent addIntent = new Intent(UserStatusActivity.this, AddEncodeActivity.class);
					addIntent.putExtra("isBloggers", true);
					
					Bundle bundle = new Bundle();
					bundle.putParcelable("user", user);
					
					addIntent.putExtras(bundle);
					startActivity(addIntent);
				}
				break;

			case R.id.btn_attention:
				// Disabled to stop a second toggle while the request runs; the handler enables it
				// again on success and on failure.
				attentionButton.setEnabled(false);
				new Thread() {
					public void run() {
						super.run();
						Weibo weibo = Weibo.getInstance();
						try {
							if (isFollowing) {
								weibo.destroyFollow(UserStatusActivity.this, user.getScreenName());
							} else {
								weibo.createFollow(UserStatusActivity.this, user.getScreenName());
							}
							mHandler.sendEmptyMessage(FOLLOW_OK);
						} catch (WeiboException e) {
							Message message = mHandler.obtainMessage();
							message.what = FOLLOW_FAILED;
							message.obj = e.getMessage();
							mHandler.sendMessage(message);
						}
					};
				}.start();
				break;
			case R.id.attentions_linearLayout://关注列表
				Intent intentAttentions = new Intent(UserStatusActivity.this, AttentionsActivity.class);
				// The counts are passed as the text currently shown, not as numbers.
				intentAttentions.putExtra("attentionsCount", attentionCountTextView.getText().toString());
				intentAttentions.putExtra("screenname", user.getScreenName());
				intentAttentions.putExtra("wid", user.getId());
				startActivity(intentAttentions);
				break;
			case R.id.followers_linearLayout://粉丝列表
				Intent intentFollowers = new Intent(UserStatusActivity.this, FollowersActivity.class);
				intentFollowers.putExtra("followersCount", fansCountTextView.getText().toString());
				intentFollowers.putExtra("screenname", user.getScreenName());
				intentFollowers.putExtra("wid", user.getId());
				startActivity(intentFollowers);
				break;
			case R.id.weibo_linearLayout://微博列表
				Intent intentStatusWeibo = new Intent(UserStatusActivity.this, StatusWeiboActivity.class);
				intentStatusWeibo.putExtra("statusCount", weiboCountTextView.getText().toString());
				intentStatusWeibo.putExtra("screenname", user.getScreenName());
				startActivity(intentStatusWeibo);
				break;
			}
        }
	}
	
	/**
	 * 显示加载数据的对话框
	 */
	private void showLoadingProgressDialog() {
		// Reuses an existing builder that is not showing, creates one when none exists, and does
		// nothing while a dialog is already showing.
		if(dialog != null && !dialog.isShowing()) {
			dialog.setTitle(getResources().getString(R.string.scan_submitting_data));
			dialog.setCancelable(true).create().show();
		} else if(dialog == null) {
			dialog = new LoadingProgressDialogBuilder(this);
			dialog.setTitle(getResources().getString(R.string.scan_submitting_data));
			dialog.setCancelable(true).create().show();
		}
	}
	
	/**
	 * 取消显示加载数据的对话框
	 */
	private void cancelLoadingProgressDialog() {
		if(dialog != null) {
			dialog.dismiss();
		}
	}

}
