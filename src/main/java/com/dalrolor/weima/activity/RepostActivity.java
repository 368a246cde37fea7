/*
 * Shows the reposts of one status, whose id comes from the intent extra "wid", in a list, and lets
 * the user repost that status with optional text and an optional comment. Background threads fetch
 * a page of reposts or send the repost, then post the result to a static handler. The handler
 * closes the progress dialog, merges the data into allRepostStatus and refreshes the list. The
 * paging state lives in DataUtils: it is reset in onCreate and advanced by the "more" button. The
 * first load replaces the list and later loads add older items at the top. The showMoreButton flag
 * is written on worker threads and read on the main thread to decide whether the header "more"
 * button is visible.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.adapter.RepostStatusAdapter;
import com.dalrolor.weima.util.DataUtils;
import com.dalrolor.weima.util.StringUtils;
import com.dalrolor.weima.weibo.android.RetweetDetails;
import com.dalrolor.weima.weibo.android.Weibo;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ErrorDialog;
import com.dalrolor.weima.widget.LoadingProgressDialogBuilder;
import com.dalrolor.weima.widget.WeiboEditTextWatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 转发微博
 * 
 */
public class RepostActivity extends Activity implements View.OnClickListener {

	/**
	 * The same limit feeds both the live text watcher and the DataUtils.isChecked validation done
	 * before sending.
	 */
	private static final int MAX_REPOST_CONTENT_SIZE = 140;

	/**
	 * Values of Message.what that the worker threads send and that MessageHandler switches on.
	 */
	private static final int DOWNLOAD_OK = 0;
	private static final int DOWNLOAD_FAIL = 1;
	private static final int REFRESH_ANIMATE = 2;
	private static final int REPOST_STATUS_OK = 3;
	private static final int REPOST_STATUS_FAIL = 4;

	private ListView statusContentListView = null;
	private RepostStatusAdapter adapter = null;
	private EditText repostContentEditText;
	private CheckBox commentToStatusCheckBox;
	private Button moreButton;
	private Button sendButton;

	/**
	 * This is 0 when the intent carries no "wid" extra, because that is the default passed to
	 * getLongExtra.
	 */
	private Long wid;
	private View headerView;
	private LoadingProgressDialogBuilder dialog = null;

	/**
	 * The adapter is built over whatever list object this field holds when refreshListView first
	 * runs, so later changes must go through add() followed by notifyDataSetChanged.
	 */
	private List<RetweetDetails> allRepostStatus = new ArrayList<RetweetDetails>();

	/**
	 * Holds the activity through a WeakReference, so queued messages arriving after the activity
	 * is collected are dropped.
	 */
	private MessageHandler mHandler = new MessageHandler(this);
	private LinearLayout limitLinearLayout;
	private boolean showMoreButton = true;// 是否显示‘更多’按钮

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repost_info);
		initControl();
		wid = getIntent().getLongExtra("wid", 0);
		// Resetting the counter to 0 makes the first DOWNLOAD_OK replace the list and prefill the
		// text instead of prepending.
		DataUtils.setLoadRepostsMoreTimes(0);

		loadData();
		// 转发内容EditText输入限制
		repostContentEditText.addTextChangedListener(new WeiboEditTextWatcher(
				this, repostContentEditText, MAX_REPOST_CONTENT_SIZE,
				limitLinearLayout, sendButton, false));
		// Setting the text after the watcher is attached makes that watcher run once on empty
		// text.
		repostContentEditText.setText("");

		statusContentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			/**
			 * @param firstVisibleItem
			 *            屏幕显示的第一个item的position
			 * @param visibleItemCount
			 *            屏幕显示的item总数
			 * @param totalItemCount
			 *            总共的item个数,有对应的adapter决定
			 */
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

	}

	/**
	 * 统计页面停留时间
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 统计页面停留时间
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// Handler,通知成功及失败
	static class MessageHandler extends Handler {
		WeakReference<RepostActivity> weakReferenceContext = null;

		public MessageHandler(RepostActivity activity) {
			weakReferenceContext = new WeakReference<RepostActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages can arrive after the activity is gone, and then nothing is updated.
			RepostActivity theActivity = weakReferenceContext.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case DOWNLOAD_OK:
				if (theActivity.dialog != null && theActivity.dialog.isShowing()) {
					theActivity.dialog.dismiss();
				}
				List<RetweetDetails> tempList = (List<RetweetDetails>) msg.obj;
				// 加载更多的转发
				if (DataUtils.getLoadRepostsMoreTimes() == 0) {
					// On the first load the fetched list object itself becomes the data set.
					theActivity.allRepostStatus = tempList;
				} else {
					// loadData has already reversed the page, and here it is reversed again and
					// each item is inserted at index 0. For a server order of [a,b,c]: loadData
					// gives [c,b,a], this reversal gives [a,b,c], and the inserts yield
					// [c,b,a,...old], so the block reads the same as on a first load.
					Collections.reverse(tempList);
					for (RetweetDetails repost : tempList) {
						theActivity.allRepostStatus.add(0, repost);
					}
				}
				// 当前的滚动条位置
				int selectPosition = theActivity.statusContentListView.getFirstVisiblePosition();
				// 刷新listview
				theActivity.refreshListView(selectPosition);

				// 第一次加载时预填转发内容，加载更多时保留用户输入的文字
				if (DataUtils.getLoadRepostsMoreTimes() == 0) {
					// The optional "editcontent" extra prefills the repost text, and only on the
					// first page.
					String editContent = theActivity.getIntent().getStringExtra("editcontent");
					if (StringUtils.isBlank(editContent)) {
						theActivity.repostContentEditText.setText("");
					} else {
						theActivity.repostContentEditText.setText(editContent);
					}
				}

				break;
			case DOWNLOAD_FAIL:
				if (theActivity.dialog != null && theActivity.dialog.isShowing()) {
					theActivity.dialog.dismiss();
				}
				// 显示"更多"按钮
				DataUtils.showMoreButton(theActivity, theActivity.moreButton, true);
				// 显示第一页的数据加载失败的错误信息
				if (DataUtils.getLoadRepostsMorePage() > 1) {
					// A failed later page rolls back the counter that the "more" button
					// incremented, so a retry repeats the same request.
					DataUtils.setLoadRepostsMoreTimes(DataUtils.getLoadRepostsMoreTimes() - 1);
				}else if(DataUtils.getLoadRepostsMorePage() == 1){
					if(msg.obj != null){
						ErrorDialog.showError(
								theActivity,
								theActivity.getResources().getString(
										R.string.error_show_status),
										msg.obj.toString());
					}
				}
				break;
			case REFRESH_ANIMATE:
				if (theActivity.dialog != null && theActivity.dialog.isShowing()) {
					theActivity.dialog.dismiss();
				}
				// This message is sent when the fetch returned null, in which case loadData has
				// already set showMoreButton to false.
				DataUtils
						.showMoreButton(theActivity, theActivity.moreButton, theActivity.showMoreButton);
				break;
			case REPOST_STATUS_OK:
				if (theActivity.dialog != null && theActivity.dialog.isShowing()) {
					theActivity.dialog.dismiss();
				}
				// Captures the button's current visibility so that the refreshListView call below
				// keeps it as it is rather than applying the flag from the last load.
				if ( theActivity.moreButton.getVisibility() == View.VISIBLE) {
					theActivity.showMoreButton = true;
				}else{
					theActivity.showMoreButton = false;
				}
				theActivity.repostContentEditText.setText("");

				RetweetDetails newRetweetDetails = (RetweetDetails) msg.obj;
				// A new repost goes to the end of the list, and the list then scrolls to that last
				// index.
				theActivity.allRepostStatus.add(theActivity.allRepostStatus.size(),
						newRetweetDetails);
				theActivity.refreshListView(theActivity.allRepostStatus.size() - 1);

				break;
			case REPOST_STATUS_FAIL:
				if (theActivity.dialog != null && theActivity.dialog.isShowing()) {
					theActivity.dialog.dismiss();
				}
				String error = (String) msg.obj;
				ErrorDialog.showError(theActivity, theActivity.getResources()
						.getString(R.string.error_repost), error);
				break;
			default:
				super.handleMessage(msg);
			}

		}
	}

	/**
	 * 初始化控件
	 */
	private void initControl() {
		// The "more" button sits in a list header at the top, which matches older reposts being
		// prepended.
		headerView = LayoutInflater.from(this).inflate(
				R.layout.status_item_more_bottom, null);
		moreButton = (Button) headerView.findViewById(R.id.btn_add_more);
		limitLinearLayout = (LinearLayout) findViewById(R.id.text_limit_layout);
		commentToStatusCheckBox = (CheckBox) findViewById(R.id.comment_checkbox);
		statusContentListView = (ListView) findViewById(R.id.listview_comment);
		repostContentEditText = (EditText) findViewById(R.id.commentEditText);
		sendButton = (Button) findViewById(R.id.send_button);

		statusContentListView.addHeaderView(headerView);

		TextView checkbox_hintTextView = (TextView) findViewById(R.id.checkbox_hint_textview);
		checkbox_hintTextView.setText(this.getResources().getString(
				R.string.repost_checkbox_hint));

		TextView titleTextView = (TextView) findViewById(R.id.action_bar_textview_title);
		titleTextView.setText(this.getResources().getString(
				R.string.repost_title));

		ImageButton backImgButton = (ImageButton) findViewById(R.id.action_bar_button_back);
		backImgButton.setOnClickListener(this);

		LinearLayout textLimitlayout = (LinearLayout) findViewById(R.id.text_limit_layout);
		textLimitlayout.setOnClickListener(this);

		sendButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);

		// 进度条
		dialog = new LoadingProgressDialogBuilder(this);
		dialog.setTitle(R.string.downloading);
		// The loading dialog is shown here, before onCreate calls loadData, and is dismissed by
		// whichever handler message arrives.
		showLoadingDialog();
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// Puts the header button into its loading state while the fetch runs.
		DataUtils.showLoadingMoreButton(this, moreButton, headerView);
		new Thread() {
			public void run() {
				super.run();
				try {
					// 得到返回的数据
					Weibo weibo = Weibo.getInstance();
					// This network call runs off the main thread, and its results reach the UI
					// only through mHandler.
					List<RetweetDetails> tempList = weibo.showRetweetDetailsById(
							RepostActivity.this, wid, DataUtils.getLoadRepostsMorePage());
					// 获取数据成功
					if (tempList != null) {
						// 判断当前数据是否还有"更多数据"
						if (tempList.size() == 0) {
							// An empty page means there is nothing older to load, so the "more"
							// button is hidden after the refresh.
							showMoreButton = false;
						} else {
							showMoreButton = true;
						}
						// 反转返回数据的顺序
						Collections.reverse(tempList);
						Message message = mHandler.obtainMessage();
						message.obj = tempList;
						message.what = DOWNLOAD_OK;
						mHandler.sendMessage(message);

					} else {
						showMoreButton = false;
						mHandler.sendEmptyMessage(REFRESH_ANIMATE);
					}
					// 获取数据失败
				} catch (WeiboException e) {
					// The flag stays true on an error so that the "more" button remains available
					// for a retry.
					showMoreButton = true;
					Message message = mHandler.obtainMessage();
					message.what = DOWNLOAD_FAIL;
					message.obj = e.getMessage();
					mHandler.sendMessage(message);
				}
			}
		}.start();
	}

	/**
	 * 刷新列表
	 * 
	 * @param selectedPosition
	 *            列表要选中的列
	 */
	private void refreshListView(int selectedPosition) {
		// After the first build, only a notify is needed, and the caller's position is restored.
		// On the first build the list jumps to the last, newest item.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			// 刷新后
			statusContentListView.setSelection(selectedPosition);
		} else {
			adapter = new RepostStatusAdapter(this, allRepostStatus,
					statusContentListView);
			statusContentListView.setAdapter(adapter);
			statusContentListView.setSelection(allRepostStatus.size() - 1);
		}
		DataUtils.showMoreButton(this, moreButton, showMoreButton);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_bar_button_back:
			finish();
			break;
		case R.id.send_button:
			// Sending only starts when DataUtils.isChecked accepts the text against the
			// 140-character limit.
			boolean isContentcheck = DataUtils.isChecked(this,
					repostContentEditText, MAX_REPOST_CONTENT_SIZE, true);
				if (isContentcheck) {
					dialog.setTitle(R.string.data_submiting);
					showLoadingDialog();
					if (commentToStatusCheckBox.isChecked()) {
						// Passes 1 when the checkbox asks to also comment on the status, and 0
						// otherwise. The value is forwarded unchanged to repostStatusById.
						new Thread(new repostStatusThread(1)).start();
					} else {
						new Thread(new repostStatusThread(0)).start();
					}
				}
			break;
		case R.id.text_limit_layout:
			// Tapping the character-limit area clears the typed text.
			repostContentEditText.setText("");
			break;
		case R.id.btn_add_more:
			// The counter must be incremented before loadData so that the handler prepends the
			// result instead of replacing the list.
			DataUtils.incrementLoadRepostsMoreTimes();
			loadData();
			break;
		default:
			break;
		}
	}

	/**
	 * 转发微博
	 */
	class repostStatusThread implements Runnable {

		int is_comment = 0;

		public repostStatusThread(int is_comment) {
			this.is_comment = is_comment;
		}

		@Override
		public void run() {

			String statusString = repostContentEditText.getText().toString();
			try {

				Weibo weibo = Weibo.getInstance();
				RetweetDetails retweetDetailsObj = null;

				// Blank text selects the repostStatusById overload that takes no content.
				if(StringUtils.isBlank(statusString)){
					retweetDetailsObj= weibo.repostStatusById(RepostActivity.this,wid, is_comment);
				}else{
					retweetDetailsObj = weibo.repostStatusById(RepostActivity.this,wid, statusString, is_comment);
				}
				if (retweetDetailsObj != null) {
					Message message = mHandler.obtainMessage();
					message.obj = retweetDetailsObj;
					message.what = REPOST_STATUS_OK;
					mHandler.sendMessage(message);
				}
			} catch (WeiboException e) {
				// The exception message becomes the detail text of the repost error dialog.
				Message message = mHandler.obtainMessage();
				message.obj = e.getMessage();
				message.what = REPOST_STATUS_FAIL;
				mHandler.sendMessage(message);
			}
		}
	}

	/**
	 * 显示等待的进度对话框
	 */
	private void showLoadingDialog() {
		// 对话框不为空,但对话框没显示,则显示进度条
		if (dialog != null && !dialog.isShowing()) {
			// Each call builds and shows a new dialog from the builder. A builder created in the
			// branch below has no title set.
			dialog.setCancelable(true).create().show();
		} else if (dialog == null) {
			dialog = new LoadingProgressDialogBuilder(this);
			dialog.setCancelable(true).create().show();
		}
	}

}
