/*
 * Shows a paged list of followers for the user id passed in the "wid" extra. loadData fetches one
 * page on a worker thread through Weibo.getFollowersById, using followersNextCursor as the page
 * cursor. It posts the result to MessageHandler as DOWNLOAD_OK (a user list), DOWNLOAD_FAIL (an
 * error text) or REFRESH_ANIMATE (no list). The handler runs on the main thread, where it
 * dismisses the loading dialog, updates userList and the adapter, and decides whether the "more"
 * button shows. A load-more counter kept in DataUtils is shared state: onCreate resets it, the
 * more button increments it, failures and empty results decrement it, and the handler reads it to
 * choose between replacing the list and appending to it.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.adapter.FollowersAdapter;
import org.json.JSONException;
import com.dalrolor.weima.util.DataUtils;
import com.dalrolor.weima.weibo.android.User;
import com.dalrolor.weima.weibo.android.Weibo;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ErrorDialog;
import com.dalrolor.weima.widget.LoadingProgressDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FollowersActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

	private View footerView;
	/**
	 * Follower owner id; getLongExtra gives 0 when the "wid" extra is absent.
	 */
	private Long id;
	private Button moreButton;
	private ListView userListView;
	private FollowersAdapter adapter = null;
	private LoadingProgressDialogBuilder dialog = null;
	/**
	 * Cursor of the last page handled. It is compared with followersNextCursor to show or hide the
	 * more button, and it is restored into followersNextCursor after a failure.
	 */
	private int cursor=0;// 状态加载的页数。
	private List<User> userList=new ArrayList<User>();// 用户列表
	
	/** The followers next cursor. */
	private int followersNextCursor;
	
	/** 加载数据完毕 */
	private static final int DOWNLOAD_OK = 0;
	
	/** 加载数据出错 */
	private static final int DOWNLOAD_FAIL = 1;
	
	/** 加载数据但是没有返回用户 */
	private static final int REFRESH_ANIMATE = 2;
	// 创建一个Handler实例，用于更新界面
	private MessageHandler mHandler = new MessageHandler(this);

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followers_layout);

		initControl();
		id = getIntent().getLongExtra("wid", 0l);
		//重置加载状态页的
		DataUtils.setLoadFollowersMoreTimes(0);
		// Runs after the counter reset, so the first DOWNLOAD_OK sees a counter of 0 and replaces
		// userList instead of appending.
		loadData();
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
		footerView = LayoutInflater.from(this).inflate(R.layout.status_item_more_bottom, null);
		moreButton = (Button) footerView.findViewById(R.id.btn_add_more);
		userListView = (ListView)findViewById(R.id.followers_ListView);
		userListView.addFooterView(footerView);
		userListView.setOnItemClickListener(this);
		ImageView homeImageView =(ImageView) findViewById(R.id.home_imageview);
		homeImageView.setOnClickListener(this);
		TextView titleTextView=(TextView) findViewById(R.id.title_textview);
		titleTextView.setText(getResources().getString(R.string.followers_count));
		ImageView backImgButton=(ImageView) findViewById(R.id.action_bar_button_back);
		backImgButton.setOnClickListener(this);
		
		
		moreButton.setOnClickListener(this);
		
		dialog = new LoadingProgressDialogBuilder(this);
		dialog.setTitle(R.string.downloading);
		// The dialog opens while the layout is set up and stays up until the handler receives any
		// of its three messages.
		showLoadingDialog();
	}

	private void loadData() {
		// Puts the footer into its loading state before the request starts; the handler later sets
		// the button's final state.
		DataUtils.showLoadingMoreButton(this, moreButton, footerView);
		// 用一个新的线程获取微博数据，网络请求不能在UI主线程中，会引发异常
		new Thread() {

			@Override
			public void run() {
				super.run();
				Weibo weibo = Weibo.getInstance();
				List<User> tempList;
				try {
					// The cursor is read on the worker thread at request time. A null result is
					// sent as REFRESH_ANIMATE, and both exception types become DOWNLOAD_FAIL with
					// the exception message as obj.
					tempList = weibo.getFollowersById(FollowersActivity.this, id,
							getLoadFollowersCursor());
					// 用户加载的类型来判断，是否第一页
					if (tempList != null) {
							// 通知调用线程数据加载完毕
							Message message = mHandler.obtainMessage();

							message.obj = tempList;
							message.what = DOWNLOAD_OK;
							mHandler.sendMessage(message);					
					} else {
						// 列表无状态的情况
						mHandler.sendEmptyMessage(REFRESH_ANIMATE);
					}
				} catch (WeiboException e) {
					Message message = mHandler.obtainMessage();

					message.what = DOWNLOAD_FAIL;
					message.obj = e.getMessage();
					mHandler.sendMessage(message);
				} catch (JSONException e) {
					Message message = mHandler.obtainMessage();

					message.what = DOWNLOAD_FAIL;
					message.obj = e.getMessage();
					mHandler.sendMessage(message);
				}
			}
		}.start();
	}

	// 刷新ListView
	private void refreshListView(int selectedPosition) {
		// The first call binds a new adapter to the current userList reference; later calls only
		// notify it of changes.
		if (adapter != null) {
			adapter.notifyDataSetChanged();

		} else {
			adapter = new FollowersAdapter(this, userList, userListView);
			userListView.setAdapter(adapter);
		}
	}
	
	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		
			case R.id.action_bar_button_back:
				// Resets the page cursor before leaving, so the next load starts from cursor 0.
				setLoadFollowersCursor(0);
				finish();				
				break;
			case R.id.home_imageview:
				 intent = new Intent(this, TabNewsActivity.class);
					// CLEAR_TOP with SINGLE_TOP returns to an existing TabNewsActivity instance
					// and finishes every activity stacked above it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				break;
			case R.id.btn_add_more:
				// The counter is incremented before loadData, so the handler appends the new page
				// instead of replacing the list.
				DataUtils.incrementLoadFollowersMoreTimes();
				loadData();
				break;
			default:
				break;
		}
	}
	/**
	 * <p>
	 * 显示加载等待提示窗
	 * </P>
	 */
	private void showLoadingDialog() {
		// Shows the dialog only if it is not already visible, and builds a fresh builder if the
		// field is null.
		if (dialog != null && !dialog.isShowing()) {
			dialog.setCancelable(true).create().show();
		} else if(dialog == null){
			dialog = new LoadingProgressDialogBuilder(this);
			dialog.setCancelable(true).create().show();
		}
	}
	/**
	 * 获取下次加载的代表页。
	 *
	 * @return the load followers cursor
	 */
	public int getLoadFollowersCursor() {
		return followersNextCursor;
	}
	
	/**
	 * 设置下次运行的代表页，在首次加载时候为0.
	 *
	 * @param cursor the new load followers cursor
	 */
	public void setLoadFollowersCursor(int cursor) {
		this.followersNextCursor = cursor;
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// The clicked position is used as an index into userList; the user id is passed as a
		// string under "wUserId".
		if (userList != null && userList.get(position) != null) {
			Intent intent = new Intent(this, UserStatusActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("wUserId",String.valueOf(userList.get(position).getId()));
			intent.putExtras(bundle);
			startActivity(intent);
		}
		
	}
	
	/**
	 * 使用弱引用机制。
	 * 
	 * 
	 */
	static class MessageHandler extends Handler {
		/**
		 * A weak reference, so queued messages do not keep a finished activity reachable.
		 */
		WeakReference<FollowersActivity> weakReferenceContext;

		/** Instantiates a new message handler. */
		public MessageHandler(FollowersActivity activity) {
			weakReferenceContext = new WeakReference<FollowersActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FollowersActivity theActivity = weakReferenceContext.get();

			// 处理数据
			switch (msg.what) {
				case DOWNLOAD_OK:
					if (theActivity.dialog != null && theActivity.dialog.isShowing()) {
						theActivity.dialog.dismiss();
					}
					List<User> tempList = (List<User>) msg.obj;
					// A counter of 0 means a first load, so the page replaces the list; any higher
					// value appends each user in order.
					if(DataUtils.getLoadFollowersMoreTimes()==0){
						theActivity.userList = tempList;
					}else{
						// 把微博加载如一个链表补充进去
						for (User user : tempList) {
							theActivity.userList.add(user);
						}
					}
					theActivity.refreshListView(msg.arg1);
					
					// Shows "more" when cursor ≤ the next cursor and either the list is empty or
					// the next cursor is not 0. Example: cursor 0, next cursor 0, 20 users → 0 ≤ 0
					// is true, but the list is not empty and the next cursor is 0, so the button
					// hides; with 0 users it shows.
					if((theActivity.cursor <= theActivity.getLoadFollowersCursor()
							&& (theActivity.userList.size() <= 0 || theActivity.getLoadFollowersCursor() != 0))){
						DataUtils.showMoreButton(theActivity,
								theActivity.moreButton, true);
					}else{
						DataUtils.showMoreButton(theActivity,
								theActivity.moreButton, false);
					}
					
					// Records the cursor of the page just loaded so a later failure can roll back
					// to it.
					theActivity.cursor = theActivity.getLoadFollowersCursor();
					break;
				case DOWNLOAD_FAIL:
					if (theActivity.dialog != null && theActivity.dialog.isShowing()) {
						theActivity.dialog.dismiss();
					}
					if((theActivity.cursor <= theActivity.getLoadFollowersCursor()
							&& (theActivity.userList.size() <= 0 || theActivity.getLoadFollowersCursor() != 0))){
						DataUtils.showMoreButton(theActivity,
								theActivity.moreButton, true);
					}else{
						DataUtils.showMoreButton(theActivity,
								theActivity.moreButton, false);
					}
					// The error dialog appears only while cursor is still 0 and an error text was
					// sent.
					if (theActivity.cursor == 0
							&& msg.obj != null) {
						ErrorDialog
								.showError(
										theActivity,
										theActivity.getResources()
												.getString(
														R.string.error_show_status),
										msg.obj.toString());
					}
					// Undoes the more-button increment so the counter does not stay raised after a
					// failed load; it never goes below 0.
					if (DataUtils.getLoadFollowersMoreTimes() > 0) {
						DataUtils.setLoadFollowersMoreTimes(DataUtils.getLoadFollowersMoreTimes() - 1);
					}
					// Puts the request cursor back to the last successful value.
					theActivity.setLoadFollowersCursor(theActivity.cursor);
					break;
				case REFRESH_ANIMATE:
					if (theActivity.dialog != null && theActivity.dialog.isShowing()) {
						theActivity.dialog.dismiss();
					}
					
					if((theActivity.cursor <= theActivity.getLoadFollowersCursor()
							&& (theActivity.userList.size() <= 0 || theActivity.getLoadFollowersCursor() != 0))){
						DataUtils.showMoreButton(theActivity,
								theActivity.moreButton, true);
					}else{
						DataUtils.showMoreButton(theActivity,
								theActivity.moreButton, false);
					}
					// 刷新
					if (DataUtils.getLoadFollowersMoreTimes() > 0) {
						DataUtils.setLoadFollowersMoreTimes(DataUtils.getLoadFollowersMoreTimes() - 1);
					}
					theActivity.setLoadFollowersCursor(theActivity.cursor);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}
}
