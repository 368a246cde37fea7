/*
 * Shows one user's own posts, named by the "screenname" intent extra, in a list whose footer
 * button loads further pages. Each load runs getUserTimeline on a worker thread and reports back
 * through MessageHandler on the main thread, which merges the result into statusList and updates
 * the list, spinner and footer. The load-more counter lives in DataUtils rather than in this
 * activity; onCreate zeroes it and each footer click raises it, and the handler reads it to choose
 * between replacing the list and appending to it.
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
import android.widget.ImageView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.adapter.StatusAdapter;
import com.dalrolor.weima.util.ControlViewUtils;
import com.dalrolor.weima.util.DataUtils;
import com.dalrolor.weima.weibo.android.Status;
import com.dalrolor.weima.weibo.android.Weibo;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ErrorDialog;

import java.lang.ref.WeakReference;
import java.util.List;

public class StatusWeiboActivity extends Activity implements View.OnClickListener {
	private static final int REFRESH_OK = 0;
	private static final int REFRESH_FAILED = 1;
	private static final int REFRESH_ANIMATE = 2;
	private String screenName;//微语用户昵称。
	private Button moreButton;
	private ImageView progressImageView;//正在加载数据的进度条。
	private ListView statusListView;//微语的ListView显示
	private Animation refreshAnim;//刷新的动画。
	private Animation loadAnim;//正在加载的动画。
	private int statusListViewScrollX;//微语显示的ListView横坐标。
	private int statusListViewScrollY;//...............纵坐标。
	private List<Status> statusList;//微博的列表数据。
	private StatusAdapter adapter;//显示适配器。
	private long max_id;
	private boolean showMoreButton = true;
	private MessageHandler mHandler = new MessageHandler(this);
	private String statusCount;

	/**
	 * Holds the activity only through a WeakReference, so a reply that arrives after the activity
	 * has been collected is dropped by the null check.
	 */
	static class MessageHandler extends Handler {
        WeakReference<StatusWeiboActivity> weakReferenceContext;

        public MessageHandler(StatusWeiboActivity activity) {

            weakReferenceContext = new WeakReference<StatusWeiboActivity>(
                    activity);

        }

        @Override
        public void handleMessage(Message msg) {
        	StatusWeiboActivity theActivity = weakReferenceContext.get();
        	if (theActivity == null) {
        		return;
        	}
            switch (msg.what) {
            case REFRESH_OK:
            	List<Status> tempList = (List<Status>) msg.obj;
            	// A zero counter means a first load, so the fetched list becomes statusList
            	// outright. Otherwise element 0 is skipped: a later page asks for 16 items
            	// starting from max_id and keeps at most 15 of them. For example, a first page of
            	// 15 and then a page of 16 leaves 30 items.
            	if (DataUtils.getLoadStatusMoreTimes() == 0) {
            		theActivity.statusList = tempList;
            	} else {//加载更多。
            		for (int i = 1; i < tempList.size(); i++) {
            			theActivity.statusList.add(tempList.get(i));
            		}
            	}
            	if (!theActivity.statusList.isEmpty()) {
            		// The last item's id becomes the max_id that the next load-more request starts
            		// from; on an empty list it keeps its previous value.
            		theActivity.max_id = theActivity.statusList.get(theActivity.statusList.size() - 1).getId();
            	}
    			DataUtils.showMoreButton(theActivity, theActivity.moreButton, theActivity.showMoreButton);
    			theActivity.refreshListView(theActivity.statusListView.getFirstVisiblePosition());//记录第一个可见项。
            	break;
            case REFRESH_FAILED:
            	DataUtils.showMoreButton(theActivity, theActivity.moreButton, true);
            	theActivity.dismissProgress();
            	// On a later page the counter is lowered to undo the increment from the footer
            	// click, so a retry asks for the same page again. A first-page failure zeroes the
            	// counter and shows the exception message in an error dialog.
            	if (DataUtils.getLoadStatusMorePage() > 1) {//加载更多。
            		DataUtils.setLoadStatusMoreTimes(DataUtils.getLoadStatusMoreTimes() - 1);
            	} else if (DataUtils.getLoadStatusMorePage() == 1) {//第一次加载。
            		DataUtils.setLoadStatusMoreTimes(0);
    				if (msg.obj != null) {
    					ErrorDialog.showError(theActivity,
    							theActivity.getResources().getString(R.string.error_show_status),
    							msg.obj.toString());
    				}
    			}
            	break;
            // A null result is sent here. The worker has already cleared showMoreButton, so the
            // footer is updated from that flag and no list change is made.
            case REFRESH_ANIMATE:
            	theActivity.dismissProgress();
            	DataUtils.showMoreButton(theActivity, theActivity.moreButton, theActivity.showMoreButton);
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
		setContentView(R.layout.status_weibo_info);
		this.screenName = getIntent().getStringExtra("screenname");
		this.statusCount = getIntent().getStringExtra("statusCount");//微语数量。
		initControl();
		// The counter is zeroed before the first load so that the handler treats the first reply
		// as a whole new list.
		DataUtils.setLoadStatusMoreTimes(0);
		loadStatusData();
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
		LayoutInflater lif = LayoutInflater.from(this);
		View footerView =  lif.inflate(R.layout.status_item_more_bottom, null);
		moreButton = (Button) footerView.findViewById(R.id.btn_add_more);
		progressImageView = (ImageView) findViewById(R.id.progress_dialog_image);
		
		statusListView = (ListView) findViewById(R.id.status_listview);
		statusListView.addFooterView(footerView);
		
		ImageView backImageView = (ImageView) findViewById(R.id.action_bar_button_back);
		backImageView.setOnClickListener(this);
		
		moreButton.setOnClickListener(this);
		
		refreshAnim = ControlViewUtils.initRefreshProgress(this, R.anim.progress_rotate);
		loadAnim = ControlViewUtils.initRefreshProgress(this, R.anim.progress_rotate);
	}

	/**
	 * 加载微博的数据。
	 */
	private void loadStatusData() {
		showProgress();
		DataUtils.showLoadingMoreButton(this, moreButton);
		//开启线程加载数据。
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					List<Status> tempList;
					Weibo weibo = Weibo.getInstance();
					// The first page asks for 15 items and later pages ask for 16, to match the
					// handler, which drops the first element of a later page.
					if (DataUtils.getLoadStatusMoreTimes() == 0) {
						tempList = weibo.getUserTimeline(StatusWeiboActivity.this, screenName, 
								max_id, DataUtils.getLoadStatusMorePage(), 15);
					} else {
						tempList = weibo.getUserTimeline(StatusWeiboActivity.this, screenName, 
								max_id, DataUtils.getLoadStatusMorePage(), 16);
					}
					
					if (tempList != null) {
						// showMoreButton is written on this worker thread and read by the handler
						// once the message arrives; an empty page hides the footer button.
						showMoreButton = tempList.size() == 0 ? false : true;
						Message message = mHandler.obtainMessage();
						message.obj = tempList;
						message.what = REFRESH_OK;
						mHandler.sendMessage(message);
					} else {
						showMoreButton = false;
						mHandler.sendEmptyMessage(REFRESH_ANIMATE);
					}
				} catch (WeiboException e) {
					// On failure the button stays available, and the exception message travels in
					// msg.obj to be shown on a first-page failure.
					showMoreButton = true;
					Message message = mHandler.obtainMessage();
					message.what = REFRESH_FAILED;
					message.obj = e.getMessage();
					mHandler.sendMessage(message);
				}
			}
		}.start();
	}
	
	/**
	 * 显示正在加载。
	 */
	private void showProgress() {
		ControlViewUtils.setRefreshButtonState(true);
		// The large spinner runs only while statusList is still null, that is, before the first
		// successful page. The test is made on refreshAnim, but the animation started is loadAnim.
		if (refreshAnim != null && statusList == null) {
			progressImageView.startAnimation(loadAnim);
			progressImageView.setVisibility(View.VISIBLE);
 		}
	}
	
	/**
	 * 取消正在加载进度条。
	 */
	private void dismissProgress() {
		ControlViewUtils.refreshImageClearAnim(progressImageView);
		if (progressImageView.getVisibility() == View.VISIBLE) {
			progressImageView.clearAnimation();
			progressImageView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 刷新listView列表显示。
	 * @param selectedPosition：第一个可见的Item位置。
	 */
	private void refreshListView(int selectedPosition) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			// The adapter is built once, from the statusList of the first reply. Later pages are
			// appended to that same list object, so only a notify is needed.
			adapter = new StatusAdapter(this, statusList, false);
			statusListView.setAdapter(adapter);
		}
		statusListView.scrollTo(statusListViewScrollX, statusListViewScrollY);
		dismissProgress();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_button_back://返回。
			finish();
			break;
		case R.id.btn_add_more://加载更多。
			// The scroll offsets are saved before the counter is raised and the load starts, so
			// that refreshListView can restore them once the new items are in.
			statusListViewScrollX = statusListView.getScrollX();
			statusListViewScrollY = statusListView.getScrollY();
			DataUtils.incrementLoadStatusMoreTimes();
			loadStatusData();
			break;
		default:
			break;
		}
	}

}
