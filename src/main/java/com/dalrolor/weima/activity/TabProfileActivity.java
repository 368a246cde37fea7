/*
 * Shows the signed-in user's profile as two switchable lists, the user's own QR codes and
 * weibo-status QR codes, with isStatusEncode choosing which list every load, refresh and failure
 * path works on. Loads run on plain background threads (loadDataThread, loginAndLoadData) that
 * call Weima and post results or errors to MessageHandler, which updates lists and views on the
 * main thread. Paging uses DataUtils counters, which the more buttons raise and a refresh or tab
 * reload sets back to zero. LoginUtils flags mark which tab still needs reloading and are consumed
 * in onResume or on a tab switch.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.adapter.ProfileQRcodeAdapter;
import com.dalrolor.weima.adapter.WeiboStatusAdapter;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.ProfileInfo;
import com.dalrolor.weima.model.WeiboStatus;
import com.dalrolor.weima.util.ControlViewUtils;
import com.dalrolor.weima.util.DataUtils;
import com.dalrolor.weima.util.FileUtils;
import com.dalrolor.weima.util.LoginUtils;
import com.dalrolor.weima.util.SDCardUtils;
import com.dalrolor.weima.widget.ErrorDialog;

import java.lang.ref.WeakReference;
import java.util.List;

public class TabProfileActivity extends Activity
					implements View.OnClickListener,RadioGroup.OnCheckedChangeListener {

	/**
	 * Message codes sent from the loader threads to MessageHandler; DOWNLOAD_ANIMATE follows a
	 * load that returned no list and mainly stops the progress display.
	 */
	private static final int DOWNLOAD_WEIBOSTATUS_OK           = 0;
	private static final int DOWNLOAD_PROFILE_QRCODE_OK    	   = 1;
	private static final int DOWNLOAD_FAILED                   = 2;
	private static final int DOWNLOAD_ANIMATE                  = 3;
	private static final int POP_LOGIN_DIALOG                  = 4;
	
	private TextView titleTextView;
	private ImageView refreshImageView;
	private ImageView progressImageView;
	private ListView  qrcodeListView,weiboStatusQRcodeListView;
	private TextView  emtpyView;
	private Button weiboStatusMoreButton;
	
	private ProfileQRcodeAdapter qrcodeAdapter;
	private List<ProfileInfo> qrCodeList;
	
	private WeiboStatusAdapter weiboStatusQRcodeAdapter;
	private List<WeiboStatus> weiboStatusQRcodeList;
	
	private Button qrCodeMoreButton;
	private FrameLayout mainListLayout;
	private Animation refreshAnim,loadAnim;
	/**
	 * Created in onCreate on the main thread, so its messages are handled there; the worker
	 * threads use it to reach the UI.
	 */
	private MessageHandler mHandler;
	
	/**
	 * True while the status tab is selected; read by the worker threads as well as the UI thread
	 * to pick the list, counter and more button.
	 */
	private boolean isStatusEncode = false; 
	
	/**
	 * Holds the activity only through a WeakReference, so queued messages do not keep a finished
	 * activity reachable.
	 */
	static class MessageHandler extends Handler {
		WeakReference<TabProfileActivity> weakReferenceContext;
		public MessageHandler(TabProfileActivity activity) {
			weakReferenceContext = new WeakReference<TabProfileActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			TabProfileActivity theActivity = weakReferenceContext.get();
			switch (msg.what) { 	
			// The first result becomes the field itself; later results empty the existing list and
			// refill it in place, because refreshWeiboStatusListView only notifies the adapter
			// that was constructed with this list object.
			case DOWNLOAD_WEIBOSTATUS_OK:
				if (theActivity.weiboStatusQRcodeList != null){
					theActivity.weiboStatusQRcodeList.clear();
			    }
				if(theActivity.weiboStatusQRcodeList == null){
					theActivity.weiboStatusQRcodeList  = (List<WeiboStatus>) msg.obj;
				}else {
					for (WeiboStatus weiboStatus : (List<WeiboStatus>) msg.obj) {
						theActivity.weiboStatusQRcodeList.add(weiboStatus);
					}
				}
				theActivity.refreshWeiboStatusListView();
				break;
			case DOWNLOAD_PROFILE_QRCODE_OK:
				// loadData has already stored the new list in qrCodeList on the worker thread;
				// here the title is set from the user info and the list view is rebound.
				theActivity.titleTextView.setText(Weima.getInstance().getUserInfo().getName());
				theActivity.refreshProfileQRcodeListView();
				break;
			// Sent by getDataFromWeima or getQRCodeInfo with the exception message; since they
			// then return null, loadData follows it with DOWNLOAD_ANIMATE, and both are handled in
			// that order.
			case DOWNLOAD_FAILED:
				theActivity.dismissProgress();
				if (theActivity.isStatusEncode){
					// A failure past page 1 steps the MoreTimes counter back by one and re-enables
					// the more button so the request can be repeated; on page 1 an error dialog is
					// shown, and only when the exception carried a message.
					if (DataUtils.getLoadProfileWeiboStatusQRcodeMorePage() > 1) {
						DataUtils.setLoadProfileWeiboStatusQRcodeMoreTimes(DataUtils.getLoadProfileWeiboStatusQRcodeMoreTimes()-1);
						theActivity.weiboStatusMoreButton.setVisibility(View.VISIBLE);
						theActivity.weiboStatusMoreButton.setText(theActivity.getResources().getString(
								R.string.load_more_item));
						theActivity.weiboStatusMoreButton.setEnabled(true);
					}
					else if (DataUtils.getLoadProfileWeiboStatusQRcodeMorePage() == 1 && msg.obj != null) {
						ErrorDialog.showError(theActivity,theActivity.getResources().getString(R.string.error_show_status),msg.obj.toString() );
					}
					
				}else {	
					if (DataUtils.getLoadProfileQRcodeMorePage() > 1) {
						DataUtils.setLoadProfileQRcodeMoreTimes(DataUtils.getLoadProfileQRcodeMoreTimes()-1);
						theActivity.qrCodeMoreButton.setVisibility(View.VISIBLE);
						theActivity.qrCodeMoreButton.setText(theActivity.getResources().getString(
								R.string.load_more_item));
						theActivity.qrCodeMoreButton.setEnabled(true);
					}
					else if (DataUtils.getLoadProfileQRcodeMorePage() == 1 && msg.obj != null) {
						ErrorDialog.showError(theActivity,theActivity.getResources().getString(R.string.error_show_status),msg.obj.toString() );
					}
					
				}
				break;
			// On the status tab the title is refreshed, and past page 1 the more button is hidden
			// because no list came back.
			case DOWNLOAD_ANIMATE:
				theActivity.dismissProgress();
				if (theActivity.isStatusEncode) {
					theActivity.titleTextView.setText(Weima.getInstance().getUserInfo().getName());
					if  (DataUtils.getLoadProfileWeiboStatusQRcodeMorePage() > 1) {
						theActivity.weiboStatusMoreButton.setVisibility(View.GONE);
					}
				}
				break;
			// Raised when token auth fails; the login screen is started for a result with request
			// code 1.
			case POP_LOGIN_DIALOG:	
				Intent intent = new Intent(theActivity,LoginActivity.class);
				theActivity.startActivityForResult(intent, 1);	
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_profile_info_no_header);
		
		mHandler = new MessageHandler(this);
		
		initControl();
		isStatusEncode = false;
		// Marks the own-code tab as stale, so the first onResume with a signed-in user loads it.
		LoginUtils.setProfileRefreshAccount(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Resets a send-status selection left over in the adapter.
		if (qrcodeAdapter != null && qrcodeAdapter.isSelectedSendStatusImageView()) {
			qrcodeAdapter.setSendStatusImageViewState(false);
		}
		boolean isLogin = Weima.getInstance().islogin();
		// Signed out: blank the title, empty both lists, then try a token login on a worker
		// thread.
		if (!isLogin) {
			
			clearUserInfo();
			
			//clear data
			clearData(true);
			
			loginAndLoadData();
		}else {
			// Signed in: reload the visible tab only if its stale flag is set, clearing the flag
			// first so a later resume does not reload again.
			if (LoginUtils.isProfileRefreshStatus() && isStatusEncode ) {
				LoginUtils.setProfileRefreshStatus(false);
				updateControl();
			}
			if (LoginUtils.isProfileRefreshAccount() && !isStatusEncode ) {
				LoginUtils.setProfileRefreshAccount(false);
				updateControl();
			}
		}
	}
		
	@Override
	protected void onPause() {
	  super.onPause();
	  MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When the external storage check returns false, the file at FileUtils.photoUri is deleted
		// on exit.
		if (!SDCardUtils.judgeExternalStorageState()) {
			FileUtils.delFileByPath(FileUtils.photoUri);
		}
	}
		
	private void initControl(){
		
		// Each list gets its own footer inflated from the same layout; both buttons share the id
		// btn_add_more, so onClick tells them apart by isStatusEncode.
		View weiboStatusFooterView = LayoutInflater.from(this).inflate(R.layout.status_item_more_bottom, null);		
		weiboStatusMoreButton  =   (Button)weiboStatusFooterView.findViewById(R.id.btn_add_more);	
		
		View qrCodeFooterView = LayoutInflater.from(this).inflate(R.layout.status_item_more_bottom, null);		
		qrCodeMoreButton       =   (Button)qrCodeFooterView.findViewById(R.id.btn_add_more);
		
		titleTextView = (TextView)findViewById(R.id.action_bar_textview_title);	
		refreshImageView    =   (ImageView)findViewById(R.id.action_bar_button_refresh);
			
		progressImageView   =   (ImageView)findViewById(R.id.progress_dialog_image);
		
		emtpyView       =   (TextView)findViewById(R.id.textview_empty);
		qrcodeListView   =   (ListView)findViewById(R.id.scan_info_listview);
		qrcodeListView.setEmptyView(emtpyView);
		qrcodeListView.addFooterView(qrCodeFooterView, null, false);
		
		weiboStatusQRcodeListView = (ListView)findViewById(R.id.status_encode_ListView);		
		weiboStatusQRcodeListView.addFooterView(weiboStatusFooterView, null, false);
		
		mainListLayout   =   (FrameLayout)findViewById(R.id.main_list_layout);
				
		ImageView favoriteImageView = (ImageView)findViewById(R.id.action_bar_button_favorite);
		favoriteImageView.setOnClickListener(this);
		
		FrameLayout refreshLayout  = (FrameLayout)findViewById(R.id.action_bar_refresh);
		refreshLayout.setOnClickListener(this);
		
		ImageView backImageView = (ImageView)findViewById(R.id.action_bar_button_back);
		backImageView.setOnClickListener(this);
		
		weiboStatusMoreButton.setOnClickListener(this);
		qrCodeMoreButton.setOnClickListener(this);

		//we inherit OnCheckedChangeListener 
		RadioGroup switchRadioGroup = (RadioGroup)findViewById(R.id.switch_radiogroup);
		switchRadioGroup.setOnCheckedChangeListener(this);
		
		// Two separate Animation instances from the same resource, one for the large spinner and
		// one for the action-bar refresh icon.
		loadAnim    = ControlViewUtils.initRefreshProgress(this,R.anim.progress_rotate);
		refreshAnim = ControlViewUtils.initRefreshProgress(this,R.anim.progress_rotate);
	}
	
	/**
	 * Runs on a new thread and does nothing if the user is already signed in by the time it
	 * checks.
	 */
	private void loginAndLoadData(){
		showProgress();
		new Thread() {
			public void run() {
				super.run();
				boolean isLogin = Weima.getInstance().islogin();
				if (!isLogin) {	
					boolean isAuth = LoginActivity.weiboAuthUseToken(TabProfileActivity.this);	
					if (!isAuth) {
						mHandler.sendEmptyMessage(POP_LOGIN_DIALOG);
					}else {
						// After a successful token login, the current tab's stale flag is cleared
						// and its data is loaded on this same worker thread.
						if (isStatusEncode)//if user encode_status tab
							LoginUtils.setProfileRefreshStatus(false);
						else
							LoginUtils.setProfileRefreshAccount(false);
						
						loadData();
					}
				}
			}
		}.start();

	}
	//clearData
	private void clearData(boolean isUpdateControl) {

		// Lists are emptied in place, never set to null; adapters are notified only when
		// isUpdateControl is true and they exist. Page counters are left untouched.
		if (weiboStatusQRcodeList != null && weiboStatusQRcodeList.size() > 0 ) {
			weiboStatusQRcodeList.clear();	
			if (isUpdateControl && weiboStatusQRcodeAdapter != null) {
				weiboStatusQRcodeAdapter.notifyDataSetChanged();
			}
		}
		if (qrCodeList != null && qrCodeList.size() > 0 ) {
			qrCodeList.clear();
			
			if(isUpdateControl && qrcodeAdapter != null){
				qrcodeAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A non-empty list is cleared and its counter reset to 0 before reloading; an empty list only
	 * has its more button hidden and keeps its counter.
	 */
	private void updateControl(){
		
		if (isStatusEncode) {
			if (weiboStatusQRcodeList == null || weiboStatusQRcodeList.size() == 0 ) {
				//no data
				weiboStatusMoreButton.setVisibility(View.GONE);
			}else {
				clearStatusQRCodeData();
			}
		}else {
			if (qrCodeList == null || qrCodeList.size() == 0 ) {
				//no data
				qrCodeMoreButton.setVisibility(View.GONE);
			}else {
				clearProfileQRCodeData();
			}
		}
	
		loadDataThread();
	}
	
	private void refreshProfileQRcodeListView() {
		
		// loadData puts a new list object in qrCodeList on every load, so an existing adapter must
		// be handed it with setList before notifying.
		if(qrcodeAdapter != null){
			qrcodeAdapter.setList(qrCodeList);
			qrcodeAdapter.notifyDataSetChanged();
		}else {
			qrcodeAdapter  = new  ProfileQRcodeAdapter(this, qrCodeList); 
			qrcodeListView.setAdapter(qrcodeAdapter);		
		}
		
		dismissProgress();
		DataUtils.showQRCodeMoreButtonInfo(qrCodeMoreButton, this, qrCodeList);
		
		weiboStatusQRcodeListView.setVisibility(View.INVISIBLE);
		qrcodeListView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Also shows this list and hides the other, the reverse of refreshProfileQRcodeListView.
	 */
	private void refreshWeiboStatusListView() {
		
		if (weiboStatusQRcodeAdapter != null) {
			weiboStatusQRcodeAdapter.notifyDataSetChanged();
		}else {
			weiboStatusQRcodeAdapter = new  WeiboStatusAdapter(this, weiboStatusQRcodeList, false); 		
			weiboStatusQRcodeListView.setAdapter(weiboStatusQRcodeAdapter);		
		}
		
	  dismissProgress();
	  DataUtils.showWeiboStatusMoreButtonInfo(weiboStatusMoreButton, this, weiboStatusQRcodeList);
	  
		weiboStatusQRcodeListView.setVisibility(View.VISIBLE);
		qrcodeListView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Runs on a worker thread and ends by posting one outcome: a success code with data, or
	 * DOWNLOAD_ANIMATE when the fetch returned null, in addition to any DOWNLOAD_FAILED the fetch
	 * posted.
	 */
	private void loadData() {
		if (isStatusEncode){
			
			List<WeiboStatus> tempList = getDataFromWeima();
			
			if (tempList != null) {
				Message m = mHandler.obtainMessage();
				m.what = DOWNLOAD_WEIBOSTATUS_OK;
				m.obj = tempList;
				mHandler.sendMessage(m);
			}else {
				mHandler.sendEmptyMessage(DOWNLOAD_ANIMATE);
			}
		}else {
			
			// The own-code list is assigned here on the worker thread, whereas the status list is
			// handed over inside the message.
			qrCodeList = getQRCodeInfo();
			if (qrCodeList != null) {
				//update ui
				mHandler.sendEmptyMessage(DOWNLOAD_PROFILE_QRCODE_OK);
			}else{
				mHandler.sendEmptyMessage(DOWNLOAD_ANIMATE);
			}
		}
    }

	/**
	 * Starts the progress display and the more button's loading state on the UI thread before the
	 * fetch thread starts.
	 */
	private void loadDataThread (){
		showProgress();
		
		if (isStatusEncode) {
			DataUtils.showLoadingMoreButton(this, weiboStatusMoreButton);
		}else {
			DataUtils.showLoadingMoreButton(this, qrCodeMoreButton);
		}
		
		new Thread() {
			public void run() {
				super.run();
				
				loadData();
			
			}
		}.start();	
	}
	
	/**
	 * Requests the status page from DataUtils for the signed-in user's id, with
	 * DEFAULT_STATUS_NUMBER items; on any exception it posts DOWNLOAD_FAILED and returns null.
	 */
	private List<WeiboStatus> getDataFromWeima(){
		List<WeiboStatus> weiboStatusList = null;
		try {
			weiboStatusList = Weima.getInstance().getQRCodeList(this, 
					DataUtils.getLoadProfileWeiboStatusQRcodeMorePage(),DataUtils.DEFAULT_STATUS_NUMBER,Weima.getInstance().getUserInfo().getId());		
			
		} catch (Exception e) {
			Message m =mHandler.obtainMessage();
			m.what = DOWNLOAD_FAILED;
			m.obj = e.getMessage();
			mHandler.sendMessage(m);
		}
	
		return weiboStatusList;
	}
		
	/**
	 * Always starts the action-bar refresh animation; when refreshAnim is non-null, the large
	 * spinner and downloading text appear only if the current list is null or empty, so paging
	 * keeps existing rows on screen.
	 */
	private void showProgress(){
		mainListLayout.setVisibility(View.VISIBLE);

		ControlViewUtils.refreshImageStartAnim (refreshImageView, this);
		
		if (refreshAnim != null) {		
			refreshImageView.startAnimation(refreshAnim);
			boolean isShowProgress = false;
			
			if (isStatusEncode) {
				if (weiboStatusQRcodeList == null || weiboStatusQRcodeList.size() == 0) {	
					isShowProgress = true;
				}
			}else {
				if (qrCodeList == null || qrCodeList.size() == 0) {	
					isShowProgress = true;
				}
			}
			
			
			if (isShowProgress) {
				emtpyView.setText(getResources().getString(R.string.downloading));
				
				progressImageView.setVisibility(View.VISIBLE);
				progressImageView.startAnimation(loadAnim);
			}
		}
	}
	
	//dismiss progress dialog
	private void dismissProgress(){
		// The empty-view text returns to the no-data message only when the large spinner was
		// showing.
		ControlViewUtils.refreshImageClearAnim (refreshImageView);
		
			if (progressImageView.getVisibility() == View.VISIBLE) {
				emtpyView.setText(getResources().getString(R.string.no_data_title));
				progressImageView.clearAnimation();
				progressImageView.setVisibility(View.GONE);
			}
	}

	/**
	 * Same pattern as getDataFromWeima, for the user's own codes, with DEFAULT_QRCODE_NUMBER per
	 * page.
	 */
	private List<ProfileInfo> getQRCodeInfo(){
		List<ProfileInfo> profileInfoList = null;
		
		try {
			profileInfoList = Weima.getInstance().getQRCodeListByMe(this,Weima.getInstance().getUserInfo().getId(), 
					DataUtils.getLoadProfileQRcodeMorePage(),DataUtils.DEFAULT_QRCODE_NUMBER);

		}catch (Exception e) {
			Message m =mHandler.obtainMessage();
			m.what = DOWNLOAD_FAILED;
			m.obj = e.getMessage();
			mHandler.sendMessage(m);
		}
		return profileInfoList;
            
	}
	
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.action_bar_button_back:
				finish();
				break;
			case R.id.action_bar_button_favorite:
				Intent intent = new Intent(TabProfileActivity.this, TabFavoriteActivity.class);
				startActivity(intent);
				break;
			case R.id.action_bar_refresh:	
				// Ignored while ControlViewUtils reports the refresh button busy; a refresh clears
				// the current list, resets its counter to 0 and scrolls to the top before
				// reloading.
				if (!ControlViewUtils.getRefreshButtonState()) {
					if (isStatusEncode) {
						clearStatusQRCodeData();
						weiboStatusQRcodeListView.setSelection(0);
					}else {
						clearProfileQRCodeData();
						qrcodeListView.setSelection(0);
					}
					loadDataThread();
				}
				break;
			// Raises the current tab's MoreTimes counter, then reloads without clearing the list.
			case R.id.btn_add_more:
				if (!ControlViewUtils.getRefreshButtonState()) {
					if (isStatusEncode) {
						DataUtils.incrementLoadProfileWeiboStatusQRcodeMoreTimes();
					}else {
						DataUtils.incrementLoadProfileQRcodeMoreTimes();
					}
					
					loadDataThread();
				}
				break;
		}
	}
	
	/**
	 * Clears the list in place, notifies the adapter if there is one and resets the counter to 0;
	 * clearProfileQRCodeData does the same for the own-code list.
	 */
	private void clearStatusQRCodeData() 
    {
    	if (weiboStatusQRcodeList != null) {
			weiboStatusQRcodeList.clear();
			if (weiboStatusQRcodeAdapter != null) {
				weiboStatusQRcodeAdapter.notifyDataSetChanged();
			}
		} 
    	DataUtils.setLoadProfileWeiboStatusQRcodeMoreTimes(0);
    }
	
	private void clearProfileQRCodeData()
	{
		if (qrCodeList != null) {	
			qrCodeList.clear();
			if (qrcodeAdapter != null) {
				qrcodeAdapter.notifyDataSetChanged();
			}
		} 
		DataUtils.setLoadProfileQRcodeMoreTimes(0);
	}

	/**
	 * Switching to own codes goes through updateControl, which clears and reloads; switching to
	 * status calls loadDataThread directly, without clearing. Each tab reloads only when its stale
	 * flag is set.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.btn_own_encode:
			isStatusEncode = false;
			qrcodeListView.setVisibility(View.VISIBLE);
			weiboStatusQRcodeListView.setVisibility(View.GONE);
			
			if (LoginUtils.isProfileRefreshAccount()) {
				LoginUtils.setProfileRefreshAccount(false);
				updateControl();
			}		
			break;
		case R.id.btn_status_encode:
			isStatusEncode = true;
			weiboStatusQRcodeListView.setVisibility(View.VISIBLE);
			qrcodeListView.setVisibility(View.GONE);
			
			 if (LoginUtils.isProfileRefreshStatus()) {
				 LoginUtils.setProfileRefreshStatus(false);
				 loadDataThread();
			 }
			break;
		default:
			break;
		}
	}

	private void clearUserInfo(){
		titleTextView.setText("");
	}
}
