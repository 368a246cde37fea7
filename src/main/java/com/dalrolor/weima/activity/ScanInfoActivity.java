/*
 * Shows one weibo post with the QR codes tied to it and their scan statistics. onCreate reads the
 * intent extras, and getDataFromWeibo parses the status string and fills the header views on the
 * main thread. Only when the user is logged in, loadData fetches the QR code list and the post's
 * counters on a worker thread. Results come back as message codes to MessageHandler, which updates
 * the views on the main thread. qrCodeList, weiboStatus, adapter and dialog are fields shared by
 * the worker, the handler and onActivityResult, and codes returned from AddEncodeActivity are
 * appended to the same list.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.adapter.ScanInfoQRcodeAdapter;
import com.dalrolor.weima.common.thisApp;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.QRCode;
import com.dalrolor.weima.model.WeiboStatus;
import com.dalrolor.weima.util.FileUtils;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.util.ImageLoadItemDownLoad;
import com.dalrolor.weima.util.LoginUtils;
import com.dalrolor.weima.util.SDCardUtils;
import com.dalrolor.weima.util.WeiboUtils;
import com.dalrolor.weima.weibo.android.RetweetDetails;
import com.dalrolor.weima.weibo.android.Status;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.EncodeListView;
import com.dalrolor.weima.widget.ErrorDialog;
import com.dalrolor.weima.widget.LoadImageItem;
import com.dalrolor.weima.widget.LoadingProgressDialogBuilder;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ScanInfoActivity extends Activity implements View.OnClickListener {

	private ScanInfoQRcodeAdapter adapter;
	private EncodeListView encodeListView;
	/**
	 * Assigned from the worker thread in loadData, then read or appended to on the main thread by
	 * refreshView, onActivityResult and the handler; stays null until a fetch returns a list or a
	 * code is added.
	 */
	private List<QRCode> qrCodeList = null;
	private Button addButton;
	/**
	 * Deserialized from the intent only when fromWeiboStatus is true, and replaced by
	 * loadWeiboStatus; LOAD_WEIBOSTATUS_OK reads its counters.
	 */
	private WeiboStatus weiboStatus =null;
	/**
	 * weibo_id is used for the counter lookup and handed to the adapter, while wid is the key sent
	 * when fetching QR statistics; both default to 0 when the extra is missing, and a weibo_id of
	 * 0 skips loadWeiboStatus.
	 */
	private long weibo_id ;
	private long wid ;
	/**
	 * Defaults to true when the extra is absent; false is the only case in which loadData creates
	 * a default QR code after finding no list.
	 */
	private boolean fromWeiboStatus;
	private String statusString;
	private ImageView userProfileImageView;
	private TextView statusTextView,repostTextView;
	private TextView scanCountTextView,favoriteCountTextView;
	private TextView userNameTextView;
	private TextView dateTextView;
	private LinearLayout repostLinearLayout;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
	//dialog
	private LoadingProgressDialogBuilder dialog = null;
	/**
	 * Message codes posted from the worker thread; each one is handled by its own case in
	 * MessageHandler.handleMessage.
	 */
	private static final int DOWNLOAD_OK = 0X01;
	private static final int DOWNLOAD_FAILED = 0X02;
	private static final int LOAD_WEIBOSTATUS_OK = 0X03;
	private static final int LOAD_WEIBOSTATUS_FAIL = 0X04;
	private static final int CREATE_DEFAULT_QRCODE_OK = 0X05;
	private static final int SHOW_DIALOG = 0X06;
	//handler
	private MessageHandler mHandler = new MessageHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_info);
		weibo_id = getIntent().getLongExtra("weibo_id", 0);
		wid = getIntent().getLongExtra("wid", 0);
		fromWeiboStatus = getIntent().getBooleanExtra("fromWeiboStatus", true);
		statusString = getIntent().getStringExtra("status");
		if(fromWeiboStatus){
			// Only read when fromWeiboStatus is true; otherwise weiboStatus stays null until
			// loadWeiboStatus fills it.
			weiboStatus = (WeiboStatus)getIntent().getSerializableExtra("weiboStatus");
		}
		// Views must be bound before getDataFromWeibo writes into them and before any handler
		// message touches them.
		initControl();
		
		// The header is filled whether or not the user is logged in; only the fetch of QR codes
		// and counters depends on the login check.
		getDataFromWeibo();
		if(Weima.getInstance().islogin()){
			loadData();
		}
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

	private void initControl() {
		addButton = (Button)this.findViewById(R.id.action_bar_button_add);
		encodeListView = (EncodeListView)this.findViewById(R.id.listview_scan_info);
		userNameTextView = (TextView)this.findViewById(R.id.row_feed_photo_profile_name);
		userProfileImageView = (ImageView)this.findViewById(R.id.row_feed_photo_location_glyph);
		statusTextView = (TextView)this.findViewById(R.id.textview_status);
		repostTextView = (TextView)this.findViewById(R.id.textview_repost);
		dateTextView = (TextView)this.findViewById(R.id.textview_time);
		scanCountTextView = (TextView)this.findViewById(R.id.txt_scans_count);
		favoriteCountTextView = (TextView)this.findViewById(R.id.txt_favorite_count);
		repostLinearLayout = (LinearLayout)this.findViewById(R.id.linearlayout_repost_content);
		TextView titleTextView = (TextView)this.findViewById(R.id.action_bar_textview_title);
		titleTextView.setText(this.getResources().getString(R.string.app_name));
		ImageButton backButton = (ImageButton)this.findViewById(R.id.action_bar_button_back);
		backButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
	}

	/**
	 * Runs on the main thread after DOWNLOAD_OK. It reuses the existing adapter by swapping its
	 * list and notifying, or creates one the first time and attaches it to the list view. In both
	 * branches the post text and screen name shown in the header are passed on, so
	 * getDataFromWeibo must have filled them first.
	 */
	public void refreshView(){
		if(adapter!=null){
			adapter.setList(qrCodeList);
			if(statusTextView.getText() != null && userNameTextView.getText()!=null)
				adapter.setStatusTextAndScreenName(statusTextView.getText().toString(), userNameTextView.getText().toString());
			adapter.notifyDataSetChanged();
		}else{
			adapter = new ScanInfoQRcodeAdapter(ScanInfoActivity.this, qrCodeList, weibo_id,this.getResources().getString(R.string.scan_adapter_from_scaninfo));
			if(statusTextView.getText() != null && userNameTextView.getText()!=null)
				adapter.setStatusTextAndScreenName(statusTextView.getText().toString(), userNameTextView.getText().toString());
			encodeListView.setAdapter(adapter);
		}
	}
	
	private void getDataFromWeibo(){
		try {
			// Parsing the intent's status string can throw WeiboException, which skips the rest of
			// the header and shows an error dialog instead.
			Status status = new Status(statusString);
			userNameTextView.setText(status.getUser().getScreenName());	
			if(status.getText() != null) {
				statusTextView.setText(status.getText());
				statusTextView.setVisibility(View.VISIBLE);
				WeiboUtils.extractMention2Link(statusTextView);
			} else {
				statusTextView.setVisibility(View.GONE);
			}
			LoadImageItem loadImageItemWeibo = (LoadImageItem)findViewById(R.id.loadimageitem_weibo);
			// Visibility depends on the thumbnail URL, but the medium-size image is the one
			// loaded, and the original-size URL is handed to setImageViewOnClick.
			if(!TextUtils.isEmpty(status.getThumbnail_pic())) {
				loadImageItemWeibo.setVisibility(View.VISIBLE);
				ImageLoadItemDownLoad imageDownload = new ImageLoadItemDownLoad(this);
				ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("image");
				imageDownload.setImageCache(this, cacheParams);
				imageDownload.loadImage(status.getBmiddle_pic(), loadImageItemWeibo);
				loadImageItemWeibo.setImageViewOnClick(status.getOriginal_pic());
			} else {
				loadImageItemWeibo.setHideImageView();
			}
			String profileURL = status.getUser().getProfileImageURL().toString();
			if(profileURL!=null){
				ImageDownLoad imageDownload = new ImageDownLoad(this);
				ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("profile");
				// 5 * 1024 * 1024 = 5,242,880 is set as the disk cache size of the separate
				// "profile" cache; the "image" caches keep whatever their constructor set.
				cacheParams.diskCacheSize = 1024*1024*5;
				imageDownload.setImageCache(this, cacheParams);
				imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);
				imageDownload.setRoundCornerBitmap(true);
				imageDownload.loadImage(profileURL, userProfileImageView);
			}
			
			LoadImageItem loadImageItemRepost = (LoadImageItem)findViewById(R.id.loadimageitem_repost);
			RetweetDetails retweetDetails = status.getRetweetDetails();
			// A post without retweet details hides the repost container, its text and its image.
			if(retweetDetails!=null){
				repostLinearLayout.setVisibility(View.VISIBLE);
				if(retweetDetails.getText() != null) {
					repostTextView.setText(retweetDetails.getText());
					repostTextView.setVisibility(View.VISIBLE);
					WeiboUtils.extractMention2Link(repostTextView);
				} else {
					repostTextView.setVisibility(View.GONE);
				}
				
				if(!TextUtils.isEmpty(retweetDetails.getThumbnail_pic())){
					loadImageItemRepost.setVisibility(View.VISIBLE);
					ImageLoadItemDownLoad imageDownload = new ImageLoadItemDownLoad(this);
					ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("image");
					imageDownload.setImageCache(this, cacheParams);
					imageDownload.loadImage(retweetDetails.getBmiddle_pic(), loadImageItemRepost);
					loadImageItemRepost.setImageViewOnClick(retweetDetails.getOriginal_pic());
				} else {
					loadImageItemRepost.setHideImageView();
				}
				
			}else{
				repostLinearLayout.setVisibility(View.GONE);
				repostTextView.setVisibility(View.GONE);
				loadImageItemRepost.setHideImageView();
			}
			
			
			// Counters start at 0 here; LOAD_WEIBOSTATUS_OK overwrites them with the fetched
			// values, and LOAD_WEIBOSTATUS_FAIL writes 0 again.
			favoriteCountTextView.setText(String.valueOf(0));
			scanCountTextView.setText(String.valueOf(0));
			dateTextView.setText(dateFormat.format(status.getCreatedAt()));
			
		} catch (WeiboException e) {
			ErrorDialog.showError(ScanInfoActivity.this, getResources().getString(R.string.error_show_status), e.getMessage());
		}
	}
	
	/**
	 * Network work runs on a new thread and reports only through mHandler. A non-null statistics
	 * list posts DOWNLOAD_OK. A null list for a freshly published post (fromWeiboStatus false)
	 * shows the dialog, creates a default QR code and posts it. A null list otherwise posts
	 * nothing. loadWeiboStatus then runs on the same thread. A WeiboException from the fetch or
	 * the creation posts DOWNLOAD_FAILED with its message and skips loadWeiboStatus.
	 */
	void loadData(){
		new Thread(){
			public void run() {
				super.run();
				try {
					qrCodeList = Weima.getInstance().getQRCodeListStatisticsByWeibo(ScanInfoActivity.this, Weima.getInstance().getUserInfo().getId(), 
							String.valueOf(wid),Weima.SYSTEM_TYPE[0]);
					if(qrCodeList!=null){
						mHandler.sendEmptyMessage(DOWNLOAD_OK);
					}else{
						if(!fromWeiboStatus){//博主发微博，第一次创建二维码
							// SHOW_DIALOG is queued before the blocking create call so the main
							// thread can show progress while it runs; CREATE_DEFAULT_QRCODE_OK or
							// DOWNLOAD_FAILED dismisses it.
							mHandler.sendEmptyMessage(SHOW_DIALOG);
							QRCode newQR = Weima.getInstance().createQRCode(ScanInfoActivity.this, 1, Weima.SYSTEM_TYPE[0],statusString,
									getResources().getString(R.string.encode_use_default), "");
							Message message = mHandler.obtainMessage();
							message.obj = newQR;
							message.what = CREATE_DEFAULT_QRCODE_OK;
							mHandler.sendMessage(message);
						}
					}
					
					loadWeiboStatus();
				} catch (WeiboException e) {
					Message message = mHandler.obtainMessage();
					message.what = DOWNLOAD_FAILED;
					message.obj = e.getMessage();
					mHandler.sendMessage(message);
					
				}
			};
		}.start();
	}
	
	/**
	 * Runs on the loadData worker thread. It is skipped when weibo_id is 0 or negative, leaving
	 * the zero counters from getDataFromWeibo. A null result and an exception both post
	 * LOAD_WEIBOSTATUS_FAIL, so no exception reaches loadData from here.
	 */
	protected void loadWeiboStatus(){
		if(weibo_id>0){
			try {
				weiboStatus = Weima.getInstance().getWeiboStatus(ScanInfoActivity.this, weibo_id);
				if(weiboStatus !=null){
					mHandler.sendEmptyMessage(LOAD_WEIBOSTATUS_OK);
				}else{
					mHandler.sendEmptyMessage(LOAD_WEIBOSTATUS_FAIL);
				}
			
			} catch (WeiboException e) {
				mHandler.sendEmptyMessage(LOAD_WEIBOSTATUS_FAIL);
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_button_back:
			finish();
			break;
		// Opens AddEncodeActivity for the same post text with request code 3, the code
		// onActivityResult matches.
		case R.id.action_bar_button_add:
			Intent intent = new Intent(ScanInfoActivity.this,AddEncodeActivity.class);
			intent.putExtra("status", statusString);
			intent.putExtra("isBloggers", false);
			startActivityForResult(intent, 3);
			break;
		default:
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 3 with RESULT_OK is handled; a null qrcode extra still creates the list and
		// refreshes the adapter without adding an item.
		if(requestCode == 3 && resultCode == Activity.RESULT_OK) {
			QRCode qrCode = (QRCode)data.getSerializableExtra("qrcode");
			if(qrCodeList==null)
				qrCodeList = new ArrayList<QRCode>();
			if(qrCode!=null)
				qrCodeList.add(qrCode);
			if(adapter!=null){
				adapter.setList(qrCodeList);
				// Here the header text reaches the adapter only when fromWeiboStatus is false,
				// whereas refreshView passes it in every case.
				if(!fromWeiboStatus)
					if(statusTextView.getText() != null && userNameTextView.getText()!=null)
						adapter.setStatusTextAndScreenName(statusTextView.getText().toString(), userNameTextView.getText().toString());
				adapter.notifyDataSetChanged();
			}else{
				adapter = new ScanInfoQRcodeAdapter(ScanInfoActivity.this, qrCodeList, weibo_id,this.getResources().getString(R.string.scan_adapter_from_scaninfo));
				if(!fromWeiboStatus)
					if(statusTextView.getText() != null && userNameTextView.getText()!=null)
						adapter.setStatusTextAndScreenName(statusTextView.getText().toString(), userNameTextView.getText().toString());
				encodeListView.setAdapter(adapter);
			}
		}
	}
	/**
	 * Shows the loading dialog unless it is already showing, creating the builder on first use.
	 * The SHOW_DIALOG case creates the builder beforehand to set its title, so the first branch is
	 * the one taken there.
	 */
	private void showLoadingDialog(){
		if(dialog!=null && !dialog.isShowing()){
			dialog.setCancelable(true).create().show();
		}else if(dialog==null){
			dialog = new LoadingProgressDialogBuilder(ScanInfoActivity.this);
			dialog.setCancelable(true).create().show();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When SDCardUtils.judgeExternalStorageState returns false, the file at FileUtils.photoUri
		// is deleted as the activity is destroyed.
		if(!SDCardUtils.judgeExternalStorageState()){
			FileUtils.delFileByPath(FileUtils.photoUri);
		}
	}
	
	/**
	 * Static, holding the activity only weakly, so queued messages from the worker do not keep a
	 * finished activity alive; once it has been collected, messages are dropped.
	 */
	static class MessageHandler extends Handler {
		WeakReference<ScanInfoActivity> weakReferenceContext;
		
		public MessageHandler(ScanInfoActivity activity) {
			weakReferenceContext = new WeakReference<ScanInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ScanInfoActivity theActivity = weakReferenceContext.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case DOWNLOAD_OK:
				theActivity.refreshView();
				break;
			case DOWNLOAD_FAILED:
				// Also dismisses the dialog, because the failure may come from creating the
				// default QR code after SHOW_DIALOG showed it.
				if(theActivity.dialog!=null && theActivity.dialog.isShowing() ){
					theActivity.dialog.dismiss();
				}
				if(msg.obj!=null)
					ErrorDialog.showError(theActivity, theActivity.getResources().getString(R.string.error_show_qrstatistics), msg.obj.toString());
				break;
			case LOAD_WEIBOSTATUS_OK:
				// loadWeiboStatus assigns weiboStatus before sending this message and sends it
				// only for a non-null result.
				theActivity.favoriteCountTextView.setText(String.valueOf(theActivity.weiboStatus.getNum_Watched()));
				theActivity.scanCountTextView.setText(String.valueOf(theActivity.weiboStatus.getNum_scanned()));
				break;
			case LOAD_WEIBOSTATUS_FAIL://收藏数和浏览数显示为0
				theActivity.favoriteCountTextView.setText(String.valueOf(0));
				theActivity.scanCountTextView.setText(String.valueOf(0));
				break;
			case CREATE_DEFAULT_QRCODE_OK:
				if(theActivity.dialog!=null && theActivity.dialog.isShowing() ){
					theActivity.dialog.dismiss();
				}
				if(msg.obj !=null){
					QRCode encodeStatus = (QRCode)msg.obj;
					if(theActivity.qrCodeList==null)
							theActivity.qrCodeList = new ArrayList<QRCode>();
					theActivity.qrCodeList.add(encodeStatus);
					// Always builds a fresh adapter over the list and attaches it, rather than
					// reusing one as refreshView does; resources come from the application
					// context.
					theActivity.adapter = new ScanInfoQRcodeAdapter(theActivity, theActivity.qrCodeList, theActivity.weibo_id,thisApp.getAppContext().getResources().getString(R.string.scan_adapter_from_scaninfo));
					if(!theActivity.fromWeiboStatus)
						if(theActivity.statusTextView.getText() != null && theActivity.userNameTextView.getText()!=null)
							theActivity.adapter.setStatusTextAndScreenName(theActivity.statusTextView.getText().toString(), theActivity.userNameTextView.getText().toString());
					theActivity.encodeListView.setAdapter(theActivity.adapter);
					
					// The LoginUtils profile-refresh flag is set only when a code actually came
					// back.
					LoginUtils.setProfileRefreshAccount(true);
				}
				
				break;
			case SHOW_DIALOG:
				// The builder is created here rather than in showLoadingDialog so that its title
				// can be set before it is shown.
				if(theActivity.dialog == null){
					theActivity.dialog = new LoadingProgressDialogBuilder(theActivity);
				}
				theActivity.dialog.setTitle(R.string.create_default_qrcode_text);
				theActivity.showLoadingDialog();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
		
	}
}
