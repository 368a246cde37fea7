/*
 * Shows the signed-in user's favourite posts in pages of 10, fetched through Weima on a worker
 * thread and delivered to MessageHandler, which marks each one as a favourite and appends it to
 * weiboStatusList. The refresh button and updateControl empty the list and zero the feed counter
 * in DataUtils before reloading, while the footer button raises the counter to fetch the next
 * page. The LoginUtils flag makes onResume run a full reload; otherwise onResume drops the items
 * whose ids the adapter has recorded as no longer favourite. The refresh state in ControlViewUtils
 * is set by showProgress, and both buttons do nothing while it reports true.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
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
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.adapter.FavoriteWeiboStatusAdapter;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.WeiboStatus;
import com.dalrolor.weima.util.ControlViewUtils;
import com.dalrolor.weima.util.DataUtils;
import com.dalrolor.weima.util.LoginUtils;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ErrorDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TabFavoriteActivity extends Activity implements View.OnClickListener {
	private static final int REFRESH_OK = 0;
	private static final int REFRESH_FAILED = 1;
	private static final int REFRESH_ANIMATE = 2;
	private ImageView refreshImageView;
	private ImageView progressImageView;//正在加载数据的进度条。
	private ListView statusListView;//微薄的ListView显示
	private Animation refreshAnim;//刷新的动画。
	private Animation loadAnim;//正在加载的动画。
	private int statusListViewScrollX;//微薄显示的ListView横坐标。
	private int statusListViewScrollY;//...............纵坐标。
	private FavoriteWeiboStatusAdapter adapter;//显示适配器。
	private List<WeiboStatus> weiboStatusList;//收藏的列表数据。
	private Button moreButton;//显示更多的Button
	private View footerView;//ListView的尾部View。
	private TextView emtpyView;//没有数据时显示。
	private MessageHandler mHandler = new MessageHandler(this);

	static class MessageHandler extends Handler {
        WeakReference<TabFavoriteActivity> weakReferenceContext;

        public MessageHandler(TabFavoriteActivity activity) {  
            weakReferenceContext = new WeakReference<TabFavoriteActivity>(
                    activity);

        }

        @Override
        public void handleMessage(Message msg) {
        	TabFavoriteActivity theActivity = weakReferenceContext.get();
            switch (msg.what) {
            case REFRESH_OK:
            	// Replies are always appended. A first page or a refresh works because the callers
            	// have already cleared the list, or it is still null and gets created here.
            	if (theActivity.weiboStatusList == null) {
            		theActivity.weiboStatusList = new ArrayList<WeiboStatus>();
            	}
            	for (WeiboStatus weiboStatus : (List<WeiboStatus>) msg.obj) {
            		weiboStatus.setFavorite(true);
            		theActivity.weiboStatusList.add(weiboStatus);
            	}
            	theActivity.refreshListView();
            	break;
            case REFRESH_FAILED:
    			theActivity.dismissProgress();
    			DataUtils.showFavoriteMoreButtonInfo(theActivity.moreButton, theActivity, theActivity.weiboStatusList);
            	// On a later page the counter is lowered to undo the footer click, and the button
            	// is set back to its enabled "load more" text so the user can retry. A first-page
            	// failure instead shows the exception message in an error dialog, when there is
            	// one.
            	if (DataUtils.getLoadFeedMorePage() > 1) {//加载更多
            		DataUtils.setLoadFeedMoreTimes(DataUtils.getLoadFeedMoreTimes() - 1);
            		theActivity.moreButton.setVisibility(View.VISIBLE);
            		theActivity.moreButton.setText(theActivity.getResources().getString(R.string.load_more_item));
            		theActivity.moreButton.setEnabled(true);
            	} else if (DataUtils.getLoadFeedMorePage() == 1){//第一次加载。
       				if (msg.obj != null) {
       					ErrorDialog.showError(theActivity,
       							theActivity.getResources().getString(R.string.error_show_status),
       							msg.obj.toString());
       				}
            	} 
            	break;
            case REFRESH_ANIMATE:
            	theActivity.dismissProgress();
            	// A null result on a later page hides the footer button entirely, while on the
            	// first page the button state is worked out from the current list.
            	if (DataUtils.getLoadFeedMorePage() > 1) {//加载更多
            		theActivity.moreButton.setVisibility(View.GONE);
            	} else if (DataUtils.getLoadFeedMorePage() == 1){//没有数据发送动画。
   			        DataUtils.showFavoriteMoreButtonInfo(theActivity.moreButton, theActivity, theActivity.weiboStatusList);
            	}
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
		setContentView(R.layout.tab_favorite_info);
		initControl();
		loadDataThread();
		// The flag is cleared right after the first load so that the next onResume does not reload
		// the same data a second time.
		LoginUtils.setFeedFromLogoutToIn(false);//防止重复加载数据。
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    	boolean isUpdate = false;
    	if (LoginUtils.isFeedFromLogoutToIn()) {
    		LoginUtils.setFeedFromLogoutToIn(false);
    		updateControl();
    		isUpdate = true;
    	} 
    	// The removal pass is skipped when a reload has just started, since that reload replaces
    	// the list anyway.
    	if (!isUpdate && adapter != null && 
    			adapter.getNoFavoriteWeiboStatusList() != null &&
    				adapter.getNoFavoriteWeiboStatusList().size() > 0 &&
    					weiboStatusList != null && weiboStatusList.size() > 0) {
    		for (String idStr : adapter.getNoFavoriteWeiboStatusList()) {
    			// Each recorded id is a string and is parsed to a long; a non-numeric string would
    			// throw NumberFormatException. Only the first status with a matching id is
    			// removed. For example, the ids "7" and "9" remove at most two items.
    			Long id = Long.parseLong(idStr);
	    		for (Iterator<WeiboStatus> it = weiboStatusList.iterator(); it.hasNext();) {
					WeiboStatus status = it.next();
					if (status != null) {
						if (status.getId() == id) {
							it.remove();
							break;
						}
					}
				}
    		}
  			adapter.notifyDataSetChanged();
    		// The recorded ids are cleared after use so the same items are not looked for again on
    		// the next resume.
    		adapter.clearNoFavoriteWeiboStatusList();
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    	// When the adapter still holds unfavourited ids at pause,
    	// LoginUtils.setPopularFromLogoutToIn(true) is called.
    	if (adapter != null && adapter.getNoFavoriteWeiboStatusList() != null && 
    			adapter.getNoFavoriteWeiboStatusList().size() > 0) {
    		LoginUtils.setPopularFromLogoutToIn(true);
    	}
    }
    
	private void initControl() {
		LayoutInflater lif = LayoutInflater.from(this);
		footerView =  lif.inflate(R.layout.status_item_more_bottom, null);
		moreButton = (Button) footerView.findViewById(R.id.btn_add_more);
		emtpyView = (TextView) findViewById(R.id.textview_empty);
		
		statusListView = (ListView) findViewById(R.id.status_listview);
		// The footer is added with isSelectable false, and the empty view appears whenever the
		// list has no adapter or no rows.
		statusListView.addFooterView(footerView, null, false);
		statusListView.setEmptyView(emtpyView);
		
		refreshImageView = (ImageView) findViewById(R.id.action_bar_button_refresh);
		progressImageView = (ImageView) findViewById(R.id.progress_dialog_image);
		
		FrameLayout refreshLayout = (FrameLayout) findViewById(R.id.action_bar_refresh);
		refreshLayout.setOnClickListener(this);
		
		moreButton.setOnClickListener(this);
		
		ImageView backImageView = (ImageView) findViewById(R.id.action_bar_button_back);
		backImageView.setOnClickListener(this);
		
		refreshAnim = ControlViewUtils.initRefreshProgress(this, R.anim.progress_rotate);
		loadAnim = ControlViewUtils.initRefreshProgress(this, R.anim.progress_rotate);
	}

	
	/**
	 * 加载数据。
	 */
	private void loadData() {
		try {
			Weima weima = Weima.getInstance();
			// Runs on the worker thread and only posts messages: a list goes out as REFRESH_OK,
			// null as REFRESH_ANIMATE, and a WeiboException's message as REFRESH_FAILED.
			List<WeiboStatus> tempList = weima.getFavoriteWeiboStatusList(TabFavoriteActivity.this, DataUtils.getLoadFeedMorePage(), 10);
			if (tempList != null) {
				Message message = mHandler.obtainMessage();
				message.obj = tempList;
				message.what = REFRESH_OK;
				mHandler.sendMessage(message);
			} else {
				mHandler.sendEmptyMessage(REFRESH_ANIMATE);
			}
		} catch (WeiboException e) {
			Message message = mHandler.obtainMessage();
			message.what = REFRESH_FAILED;
			message.obj = e.getMessage();
			mHandler.sendMessage(message);
		}
	}
	
	/**
	 * 加载数据。
	 */
	private void loadDataThread() {
		showProgress();
		// The footer shows its loading state only for load-more requests, which are the ones with
		// a nonzero counter.
		if (DataUtils.getLoadFeedMoreTimes() != 0) {
			DataUtils.showLoadingMoreButton(this, moreButton);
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
	 * 刷新数据。
	 */
	private void updateControl() {
		// Clears the data and zeroes the counter in place when there is a list, hides the footer
		// when nothing is shown, and then starts a fresh first-page load.
		if (weiboStatusList != null) {
			weiboStatusList.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			DataUtils.setLoadFeedMoreTimes(0);
		}
		if (weiboStatusList == null || weiboStatusList.size() == 0) {
			moreButton.setVisibility(View.GONE);
		}
		loadDataThread();
	}
	
	/**
	 * 显示正在加载。
	 */
	private void showProgress() {
		ControlViewUtils.refreshImageStartAnim(refreshImageView, this);
		ControlViewUtils.setRefreshButtonState(true);
		if (refreshAnim != null) {
			refreshImageView.startAnimation(refreshAnim);
			// The full spinner and the "downloading" text in the empty view are shown only when no
			// items are on screen; otherwise only the refresh icon spins.
			if (weiboStatusList == null || weiboStatusList.size() == 0) {
				emtpyView.setText(getResources().getString(R.string.downloading));
				progressImageView.setVisibility(View.VISIBLE);
				progressImageView.startAnimation(loadAnim);
			}
		}
	}
	
	/**
	 * 取消正在加载进度条。
	 */
	private void dismissProgress() {
		ControlViewUtils.refreshImageClearAnim(refreshImageView);
		// The empty view's text goes back to the no-data title only when the full spinner was
		// showing, that is, only after a load that started with an empty list.
		if (progressImageView.getVisibility() == View.VISIBLE) {
			emtpyView.setText(getResources().getString(R.string.no_data_title));
			progressImageView.clearAnimation();
			progressImageView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 刷新listView列表显示。
	 */
	private void refreshListView() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			// No adapter is created until a page brings at least one item, so an empty first
			// result leaves the empty view on screen.
			if (weiboStatusList != null && weiboStatusList.size() > 0) {
				adapter = new FavoriteWeiboStatusAdapter(TabFavoriteActivity.this, weiboStatusList, true, statusListView);
				statusListView.setAdapter(adapter);
			}
		}
		int visiblePosition = statusListView.getFirstVisiblePosition();
		// The saved scroll offsets are put back only when the list is not at its first row.
		if (visiblePosition != 0) {
			statusListView.scrollTo(statusListViewScrollX, statusListViewScrollY);
		}
		dismissProgress();
		DataUtils.showFavoriteMoreButtonInfo(moreButton, this, weiboStatusList);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_bar_button_back://返回
			finish();
			break;
		case R.id.action_bar_refresh://刷新
			if (!ControlViewUtils.getRefreshButtonState()) {
				if (weiboStatusList != null) {
					weiboStatusList.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				DataUtils.setLoadFeedMoreTimes(0);
				// The list is scrolled to the top and the counter zeroed before reloading, so the
				// reply is appended to an empty list as page one.
				statusListView.setSelection(0);//滚动到最顶端。
				loadDataThread();
			}
			break;
		case R.id.btn_add_more://加载更多
			if (!ControlViewUtils.getRefreshButtonState()) {
				statusListViewScrollX = statusListView.getScrollX();
				statusListViewScrollY = statusListView.getScrollY();
				DataUtils.incrementLoadFeedMoreTimes();
				loadDataThread();
			}
			break;
		default:
			break;
		}
	}

}
