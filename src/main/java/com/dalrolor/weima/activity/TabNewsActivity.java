/*
 * Shows two status timelines in tabs: the signed-in user's home timeline ("attention") and the
 * user's own timeline, switched by a radio group. Loading always runs on a new background thread
 * (loadDataThread or loginAndLoadData → loadData → getDataFromWeibo/getDataFromWeima). Results
 * come back as messages to MessageHandler, which appends them to the lists, updates the adapters
 * and the footer "more" buttons. Paging state lives in DataUtils counters plus
 * attention_max_id/own_max_id, and is reset by clearAttentionData/clearOwnData. LoginUtils flags
 * decide when onResume or a tab switch must reload.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.adapter.StatusAdapter;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.util.ControlViewUtils;
import com.dalrolor.weima.util.DataUtils;
import com.dalrolor.weima.util.DateUtils;
import com.dalrolor.weima.util.LoginUtils;
import com.dalrolor.weima.weibo.android.Status;
import com.dalrolor.weima.weibo.android.Weibo;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ErrorDialog;

import java.lang.ref.WeakReference;
import java.util.List;

public class TabNewsActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	
	/**
	 * Message codes posted by the loader threads. mHandler is created with the activity, so
	 * handleMessage runs on the main thread and all view and list changes happen there.
	 */
	private static final int REFRESH_ATTENTION_OK = 0;
	private static final int REFRESH_OWN_OK = 1;
	private static final int REFRESH_FAILED = 2;
	private static final int REFRESH_ANIMATE = 3;
	private static final int POP_LOGIN_DIALOG = 4;
	
	private View statusAttentionFooterView;
	private Button statusAttentionMoreButton;
	private View statusOwnFooterView;
	private Button statusOwnMoreButton;
	private ListView statusAttentionListView;
	private ListView statusOwnListView;
	private TextView emtpyView;
	private TextView titleTextView;
	private ImageView refreshImageView;
	private ImageView progressImageView;
	private FrameLayout mainListLayout;
	private List<Status> statusAttentionList;
	private StatusAdapter attentionAdapter;
	private List<Status> statusOwnList;
	private StatusAdapter ownAdapter;
	
	/**
	 * Id of the last status in each list, passed to the next request so the following page
	 * continues after it; clear*Data resets it to 0.
	 */
	private long attention_max_id;
	private long own_max_id;
	
	private Animation loadAnim;
	private Animation refreshAnim;
	
	/**
	 * Which tab is shown. The loader thread reads it when it runs, not when the load is started,
	 * so switching tabs mid-load changes which timeline is fetched.
	 */
	private boolean isAttention = true;
	/**
	 * Written by the loader thread just before it posts a result, then read on the main thread by
	 * refresh*ListView to show or hide the footer button.
	 */
	private boolean showOwnMoreButton = true;
	private boolean showAttentionMoreButton = true;
	/**
	 * 声明一个自定义的Handler
	 */
	private MessageHandler mHandler = new MessageHandler(this);
	
	/**
	 * 自定义MessageHandler为静态的内部类
	 */
	static class MessageHandler extends Handler {
		
		/**
		 * A weak reference lets the activity be collected while messages are still queued on this
		 * handler.
		 */
		WeakReference<TabNewsActivity> weakReferenceContext;
		
		public MessageHandler(TabNewsActivity activity) {
			weakReferenceContext = new WeakReference<TabNewsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TabNewsActivity theActivity = weakReferenceContext.get();
			
			switch (msg.what) {
				case REFRESH_ATTENTION_OK:
					List<Status> tempList = (List<Status>) msg.obj;
					// The first successful load adopts the returned list itself. The adapter is
					// later built over this same instance, so later pages are appended to it,
					// never swapped in.
					if (theActivity.statusAttentionList == null) {
						theActivity.statusAttentionList = tempList;
						
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(theActivity);
						SharedPreferences.Editor prefEditor = sharedPreferences.edit();
						// Records a time derived from now under "update_weibo_time", only when the
						// attention list is first filled.
						prefEditor.putLong("update_weibo_time", DateUtils.obtainZeroTimeMillis(System.currentTimeMillis()));
						prefEditor.commit();
					} else {
						// 列表非空时跳过新数据的第一条（与列表末尾重复）
						int i = 0;
						// If the list already has 20 items and a page of 20 arrives, items 1..19
						// are added, giving 39. An existing but empty list takes every item,
						// starting at index 0.
						if (theActivity.statusAttentionList.size() > 0) {
							i = 1;
						}
						for (; i < tempList.size(); i++) {
							theActivity.statusAttentionList.add(tempList.get(i));
						}
					}
					// Keeps the id of the last item for the next "more" request; an empty list
					// leaves the old value.
					if (theActivity.statusAttentionList.size() > 0) {
						theActivity.attention_max_id = theActivity.statusAttentionList.get(theActivity.statusAttentionList.size() - 1).getId();
					}
					theActivity.refreshAttentionListView();
					break;
				// Same merge as the attention case, but for the own timeline and without the
				// preference stamp.
				case REFRESH_OWN_OK:
					tempList = (List<Status>) msg.obj;
					if (theActivity.statusOwnList == null) {
						theActivity.statusOwnList = tempList;
					} else {
						// 列表非空时跳过新数据的第一条（与列表末尾重复）
						int i = 0;
						if (theActivity.statusOwnList.size() > 0) {
							i = 1;
						}
						for (; i < tempList.size(); i++) {
							theActivity.statusOwnList.add(tempList.get(i));
						}
					}
					if (theActivity.statusOwnList.size() > 0) {
						theActivity.own_max_id = theActivity.statusOwnList.get(theActivity.statusOwnList.size() - 1).getId();
					}
					theActivity.refreshOwnListView();
					break;
				// A failed fetch posts this from getDataFrom*, and loadData then also posts
				// REFRESH_ANIMATE because the fetch returned null, so both cases run for one
				// failure.
				case REFRESH_FAILED:
					theActivity.dismissProgress();
					
					if (theActivity.isAttention) {
						DataUtils.showMoreButton(theActivity, theActivity.statusAttentionMoreButton, true);
						// On a later page the more-times counter is stepped back, so the next tap
						// asks for the same page again. Only on the first page is an error dialog
						// shown, and only if there is an exception message.
						if (DataUtils.getLoadNewsAttentionMorePage() > 1) {
							DataUtils.setLoadNewsAttentionMoreTimes(DataUtils.getLoadNewsAttentionMoreTimes() - 1);
						} else if (DataUtils.getLoadNewsAttentionMorePage() == 1 && msg.obj != null) {
							ErrorDialog.showError(theActivity, theActivity.getResources().getString(R.string.error_show_status), msg.obj.toString());
						}
					} else {
						DataUtils.showMoreButton(theActivity, theActivity.statusOwnMoreButton, true);
						if (DataUtils.getLoadNewsOwnMorePage() > 1) {
							DataUtils.setLoadNewsOwnMoreTimes(DataUtils.getLoadNewsOwnMoreTimes() - 1);
						} else if (DataUtils.getLoadNewsOwnMorePage() == 1 && msg.obj != null) {
							ErrorDialog.showError(theActivity, theActivity.getResources().getString(R.string.error_show_status), msg.obj.toString());
						}
					}
					break;
				// Sent whenever the fetch returned null. On later pages the footer button is
				// hidden.
				case REFRESH_ANIMATE:
					theActivity.dismissProgress();
					
					if (theActivity.isAttention) {
						if (DataUtils.getLoadNewsAttentionMorePage() > 1) {
							theActivity.statusAttentionMoreButton.setVisibility(View.GONE);
						}
					} else {
						if (DataUtils.getLoadNewsOwnMorePage() > 1) {
							theActivity.statusOwnMoreButton.setVisibility(View.GONE);
						}
					}
					break;
				// Request code 1 is matched in onActivityResult, which reloads after a successful
				// login.
				case POP_LOGIN_DIALOG:
					Intent intent = new Intent(theActivity, LoginActivity.class);
					theActivity.startActivityForResult(intent, 1);
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_news_info);
		
		initControl();
		
		// The flag set next makes the first resume while logged in run updateControl for the
		// attention tab.
		isAttention = true;
		LoginUtils.setNewsFromLogoutToIn(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// When logged out, both tabs and the title are cleared and a token login is tried. When
		// logged in, each LoginUtils flag triggers only for its own tab and is cleared before
		// reloading, so it reloads once.
		boolean isLogin = Weima.getInstance().islogin();
		
		if (!isLogin) {
			clearAttentionData();
			clearOwnData();
			clearUserInfo();
			loginAndLoadData();
		} else {
			if (LoginUtils.isNewsFromLogoutToIn() && isAttention) {
				LoginUtils.setNewsFromLogoutToIn(false);
				updateControl();
			}
			if (LoginUtils.isNewsTabRefresh() && !isAttention) {
				LoginUtils.setNewsTabRefresh(false);
				updateControl();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化控件
	 */
	private void initControl(){
		// Each list needs its own inflated footer, since one view can have only one parent. Both
		// footers share the button id btn_add_more, so onClick tells them apart by isAttention.
		statusAttentionFooterView = LayoutInflater.from(this).inflate(R.layout.status_item_more_bottom, null);
		statusAttentionMoreButton = (Button)statusAttentionFooterView.findViewById(R.id.btn_add_more);
		statusOwnFooterView = LayoutInflater.from(this).inflate(R.layout.status_item_more_bottom, null);
		statusOwnMoreButton = (Button)statusOwnFooterView.findViewById(R.id.btn_add_more);
		statusAttentionListView = (ListView)findViewById(R.id.status_attention_ListView);
		statusOwnListView = (ListView)findViewById(R.id.status_own_ListView);
		// Passing false makes the footer unselectable in the list.
		statusAttentionListView.addFooterView(statusAttentionFooterView, null, false);
		statusOwnListView.addFooterView(statusOwnFooterView, null, false);
		emtpyView = (TextView)findViewById(R.id.textview_empty);
		// Both lists share one empty view, whose text showProgress and dismissProgress switch
		// between "downloading" and "no data".
		statusAttentionListView.setEmptyView(emtpyView);
		statusOwnListView.setEmptyView(emtpyView);
		titleTextView = (TextView)findViewById(R.id.action_bar_textview_title);
		refreshImageView = (ImageView)findViewById(R.id.action_bar_button_refresh);
		progressImageView = (ImageView)findViewById(R.id.attention_progress_dialog_image);
		mainListLayout = (FrameLayout)findViewById(R.id.main_list_layout);
		statusAttentionMoreButton.setOnClickListener(this);
		statusOwnMoreButton.setOnClickListener(this);
		
		FrameLayout refreshLayout = (FrameLayout)findViewById(R.id.action_bar_refresh);
		refreshLayout.setOnClickListener(this);
		RadioButton attentionSwitchButton = (RadioButton)findViewById(R.id.btn_attention_weibo);
		attentionSwitchButton.setOnClickListener(this);
		RadioButton ownSwitchButton = (RadioButton)findViewById(R.id.btn_own_weibo);
		ownSwitchButton.setOnClickListener(this);
		ImageView createStatusImageView = (ImageView)findViewById(R.id.create_status_imageview);
		createStatusImageView.setOnClickListener(this);
		RadioGroup switchRadioGroup = (RadioGroup)findViewById(R.id.switch_radiogroup);
		switchRadioGroup.setOnCheckedChangeListener(this);
		ImageView backImageView = (ImageView)findViewById(R.id.action_bar_button_back);
		backImageView.setOnClickListener(this);
		
		// Two separate animation instances, so the action-bar icon and the large progress image
		// animate on their own.
		refreshAnim = ControlViewUtils.initRefreshProgress(this, R.anim.progress_rotate);
		loadAnim = ControlViewUtils.initRefreshProgress(this, R.anim.progress_rotate);
	}

	/**
	 * Runs on a worker thread. It hands results to the main thread only through mHandler messages.
	 */
	private void loadData() {
		if (isAttention) {
			List<Status> tempList = getDataFromWeibo();
			if (tempList != null) {
				// An empty page hides the footer button; a non-empty one shows it.
				showAttentionMoreButton = tempList.size() == 0 ? false : true;
				Message message = mHandler.obtainMessage();
				message.obj = tempList;
				message.what = REFRESH_ATTENTION_OK;
				mHandler.sendMessage(message);
			} else {
				showAttentionMoreButton = false;
				mHandler.sendEmptyMessage(REFRESH_ANIMATE);
			}
		} else {
			List<Status> tempList = getDataFromWeima();
			if (tempList != null) {
				showOwnMoreButton = tempList.size() == 0 ? false : true;
				Message message = mHandler.obtainMessage();
				message.obj = tempList;
				message.what = REFRESH_OWN_OK;
				mHandler.sendMessage(message);
			} else {
				showOwnMoreButton = false;
				mHandler.sendEmptyMessage(REFRESH_ANIMATE);
			}
		}
	}
	
	/**
	 * Shows progress on the main thread, then tries token login on a worker thread. On failure
	 * LoginActivity is opened through the handler; on success the current tab's reload flag is
	 * cleared so onResume won't load it again.
	 */
	private void loginAndLoadData() {
		showProgress();
		
		new Thread() {
			@Override
			public void run() {
				super.run();
				boolean isAuth = LoginActivity.weiboAuthUseToken(TabNewsActivity.this);
				if (!isAuth) {
					mHandler.sendEmptyMessage(POP_LOGIN_DIALOG);
				} else {
					if (isAttention) {
						LoginUtils.setNewsFromLogoutToIn(false);
					} else {
						LoginUtils.setNewsTabRefresh(false);
					}
					
					loadData();
				}
			}
		}.start();
	}
	
	/**
	 * Must be called on the main thread. The progress and "loading" footer state are set before
	 * the worker thread starts.
	 */
	private void loadDataThread() {
		showProgress();
		if (isAttention) {
			DataUtils.showLoadingMoreButton(this, statusAttentionMoreButton);
		} else {
			DataUtils.showLoadingMoreButton(this, statusOwnMoreButton);
		}
		
		new Thread() {
			@Override
			public void run() {
				super.run();
				loadData();
			}
		}.start();
	}
	
	/**
	 * An empty or never-loaded list just hides its button. Otherwise the list is cleared, which
	 * also resets the page counter and max id, so the reload starts from the first page. The title
	 * is then set from the current user info.
	 */
	private void updateControl() {
		if (isAttention) {
			if (statusAttentionList == null || statusAttentionList.size() == 0) {
				statusAttentionMoreButton.setVisibility(View.GONE);
			} else {
				clearAttentionData();
			}
		} else {
			if (statusOwnList == null || statusOwnList.size() == 0) {
				statusOwnMoreButton.setVisibility(View.GONE);
			} else {
				clearOwnData();
			}
		}
		
		loadDataThread();
		titleTextView.setText(Weima.getInstance().getUserInfo().getName());
	}
	
	private void clearUserInfo() {
		titleTextView.setText("");
	}
	
	/**
	 * Empties the list in place so the adapter stays bound to the same instance, then resets
	 * paging to start over.
	 */
	private void clearAttentionData() {
		if (statusAttentionList != null) {
			statusAttentionList.clear();
			if (attentionAdapter != null) {
				attentionAdapter.notifyDataSetChanged();
			}
		}
		DataUtils.setLoadNewsAttentionMoreTimes(0);
		attention_max_id = 0;
	}
	
	private void clearOwnData() {
		if (statusOwnList != null) {
			statusOwnList.clear();
			if (ownAdapter != null) {
				ownAdapter.notifyDataSetChanged();
			}
		}
		DataUtils.setLoadNewsOwnMoreTimes(0);
		own_max_id = 0;
	}
	
	/**
	 * 显示加载菊花
	 */
	private void showProgress() {
		mainListLayout.setVisibility(View.VISIBLE);
		ControlViewUtils.refreshImageStartAnim(refreshImageView, this);
		
		if (refreshAnim == null) {
			return;
		}
		
		refreshImageView.startAnimation(refreshAnim);
		boolean isShowProgress = false;
		if (isAttention) {
			if (statusAttentionList == null || statusAttentionList.size() == 0) {
				isShowProgress = true;
			}
		} else {
			if (statusOwnList == null || statusOwnList.size() == 0) {
				isShowProgress = true;
			}
		}
		
		if (isShowProgress) {
			emtpyView.setText(getResources().getString(R.string.downloading));
			progressImageView.setVisibility(View.VISIBLE);
			progressImageView.startAnimation(loadAnim);
		}
	}
	
	/**
	 * 去掉加载菊花
	 */
	private void dismissProgress() {
		ControlViewUtils.refreshImageClearAnim(refreshImageView);
		
		// The empty-view text is restored only if the large progress was shown, so it stays as is
		// after loading more.
		if (progressImageView.getVisibility() == View.VISIBLE) {
			emtpyView.setText(getResources().getString(R.string.no_data_title));
			progressImageView.clearAnimation();
			progressImageView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The adapter is created once, on the first result, over the list the handler just adopted;
	 * later results only notify it.
	 */
	private void refreshAttentionListView() {
		if (attentionAdapter != null) {
			attentionAdapter.notifyDataSetChanged();
		} else {
			attentionAdapter = new StatusAdapter(this, statusAttentionList, true);
			statusAttentionListView.setAdapter(attentionAdapter);
		}
		dismissProgress();
		
		DataUtils.showMoreButton(this, statusAttentionMoreButton, showAttentionMoreButton);
	}
	
	private void refreshOwnListView() {
		if (ownAdapter != null) {
			ownAdapter.notifyDataSetChanged();
		} else {
			ownAdapter = new StatusAdapter(this, statusOwnList, true);
			statusOwnListView.setAdapter(ownAdapter);
		}
		dismissProgress();
		
		DataUtils.showMoreButton(this, statusOwnMoreButton, showOwnMoreButton);
	}
	
	/**
	 * 重sina微博加载数据
	 */
	private List<Status> getDataFromWeibo() {
		// Returns null if the request throws, after posting REFRESH_FAILED with the exception
		// message.
		List<Status> statusList = null;
		try {
			statusList = Weibo.getInstance().getHomeTimeline(this, attention_max_id, DataUtils.getLoadNewsAttentionMorePage(), DataUtils.DEFAULT_STATUS_NUMBER);
		} catch (WeiboException e) {
			// Shows the footer button again after a failure so the user can retry that page.
			showAttentionMoreButton = true;
			Message message = mHandler.obtainMessage();
			message.what = REFRESH_FAILED;
			message.obj = e.getMessage();
			mHandler.sendMessage(message);
		}
		
		return statusList;
	}
	
	private List<Status> getDataFromWeima() {
		List<Status> statusList = null;
		try {
			statusList = Weibo.getInstance().getUserTimeline(this, Weima.getInstance().getUserInfo().getName(), own_max_id, DataUtils.getLoadNewsOwnMorePage(), DataUtils.DEFAULT_STATUS_NUMBER);
		} catch (Exception e) {
			showOwnMoreButton = true;
			Message message = mHandler.obtainMessage();
			message.what = REFRESH_FAILED;
			message.obj = e.getMessage();
			mHandler.sendMessage(message);
		}
		
		return statusList;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.action_bar_button_back:
				finish();
				break;
			case R.id.action_bar_refresh:
				// Refresh and "more" act only when ControlViewUtils.getRefreshButtonState() is
				// false. Refresh clears the current tab, scrolls to the top and reloads the first
				// page.
				if (!ControlViewUtils.getRefreshButtonState()) {
					if (isAttention) {
						clearAttentionData();
						statusAttentionListView.setSelection(0);
					} else {
						clearOwnData();
						statusOwnListView.setSelection(0);
					}
					loadDataThread();
				}
				break;
			case R.id.btn_add_more:
				if (!ControlViewUtils.getRefreshButtonState()) {
					// Advances the current tab's counter in DataUtils, which sets the page passed
					// to the next request.
					if (isAttention) {
						DataUtils.incrementLoadNewsAttentionMoreTimes();
					} else {
						DataUtils.incrementLoadNewsOwnMoreTimes();
					}
					loadDataThread();
				}
				break;
			case R.id.create_status_imageview:
				Intent intent = new Intent(this, CreateStatusActivity.class);
				startActivity(intent);
				break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
			case R.id.btn_attention_weibo:
				isAttention = true;
				statusAttentionListView.setVisibility(View.VISIBLE);
				statusOwnListView.setVisibility(View.INVISIBLE);
				
				// The attention tab reloads only when logged in and the logout-to-login flag is
				// still set.
				if (Weima.getInstance().islogin() && LoginUtils.isNewsFromLogoutToIn()) {
					LoginUtils.setNewsFromLogoutToIn(false);
					updateControl();
				}
				break;
			case R.id.btn_own_weibo:
				isAttention = false;
				statusOwnListView.setVisibility(View.VISIBLE);
				statusAttentionListView.setVisibility(View.INVISIBLE);
				
				// The own tab reloads when its refresh flag is set, keeping the loaded data, and
				// clears the flag first.
				if (LoginUtils.isNewsTabRefresh()) {
					LoginUtils.setNewsTabRefresh(false);
					loadDataThread();
				}
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 comes from the POP_LOGIN_DIALOG case; only a RESULT_OK login reloads the current
		// tab.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				loadDataThread();
			}
		}
	}
}
