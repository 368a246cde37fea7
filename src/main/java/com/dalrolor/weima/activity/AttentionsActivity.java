/*
 * Shows the accounts a given user follows, loaded from Weibo with a cursor. A background thread
 * calls getAttentionsById with the value in attentionsNextCursor and posts a list, a null result
 * or a failure to MessageHandler on the main thread. The handler fills or extends userList and
 * compares cursor with attentionsNextCursor to show or hide the more button. After a failed or
 * empty load it puts attentionsNextCursor back to the value recorded after the last success. The
 * more button raises the load-more count in DataUtils and loads again, and tapping a row opens
 * that user's statuses.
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
import java.util.Iterator;
import java.util.List;

/**
 * 关注列表
 * 
 */
public class AttentionsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final int DOWNLOAD_OK = 0;
	private static final int DOWNLOAD_FAIL = 1;
	private static final int REFRESH_ANIMATE = 2;

	private List<User> userList = null;
	private ListView userListView;
	private FollowersAdapter adapter = null;
	private LoadingProgressDialogBuilder dialog = null;
	/**
	 * User whose followed accounts are listed, from the "wid" extra; 0 if the extra is missing.
	 */
	private Long id;
	/**
	 * Value of attentionsNextCursor recorded after the last successful load, 0 until then;
	 * compared with the current value to set the more button and copied back into it after a
	 * failed or empty load.
	 */
	private int cursor = 0;

	private View footerView;
	private Button moreButton;
	/**
	 * Cursor handed to getAttentionsById on each load; the back button resets it to 0, and a
	 * failed or empty load restores it from cursor.
	 */
	private int attentionsNextCursor;
	private MessageHandler mHandler = new MessageHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followers_layout);
		userList = new ArrayList<User>();
		initControl();
		id = getIntent().getLongExtra("wid", 0);
		// Resetting the count makes the first DOWNLOAD_OK replace userList instead of appending to
		// it.
		DataUtils.setLoadAttentionsMoreTimes(0);
		loadData();
	}

	private void initControl() {
		footerView = LayoutInflater.from(this).inflate(R.layout.status_item_more_bottom, null);
		moreButton = (Button) footerView.findViewById(R.id.btn_add_more);
		userListView = (ListView) findViewById(R.id.followers_ListView);
		userListView.addFooterView(footerView);
		userListView.setOnItemClickListener(this);

		ImageView homeImageView = (ImageView) findViewById(R.id.home_imageview);
		homeImageView.setOnClickListener(this);
		TextView titleTextView = (TextView) findViewById(R.id.title_textview);
		titleTextView.setText(this.getResources().getString(R.string.friends_count));

		ImageView backImgButton = (ImageView) findViewById(R.id.action_bar_button_back);
		backImgButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);

		dialog = new LoadingProgressDialogBuilder(this);
		dialog.setTitle(R.string.downloading);
		showLoadingDialog();
	}

	private void loadData() {
		DataUtils.showLoadingMoreButton(this, moreButton, footerView);
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					Weibo weibo = Weibo.getInstance();
					// The cursor is read when the thread runs, so the request uses whatever
					// attentionsNextCursor holds at that moment.
					List<User> tempList = weibo.getAttentionsById(AttentionsActivity.this, id,
							getLoadAttentionsCursor());

					if (tempList != null) {
						Message message = mHandler.obtainMessage();
						message.obj = tempList;
						message.what = DOWNLOAD_OK;
						mHandler.sendMessage(message);
					} else {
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

	/**
	 * Creates the adapter on the first success and only notifies it afterwards; the handler sets
	 * the more button itself.
	 */
	private void refreshListView(int selectedPosition) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new FollowersAdapter(this, userList, userListView);
			userListView.setAdapter(adapter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_button_back:
			setLoadAttentionsCursor(0);
			finish();
			break;
		case R.id.home_imageview:
			Intent intent = new Intent(this, TabNewsActivity.class);
			// CLEAR_TOP with SINGLE_TOP returns to an existing TabNewsActivity and closes the
			// activities above it, instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		case R.id.btn_add_more:
			// The count is raised before the thread starts, so DOWNLOAD_OK appends the new users.
			DataUtils.incrementLoadAttentionsMoreTimes();
			loadData();
			break;
		}
	}

	static class MessageHandler extends Handler {
		WeakReference<AttentionsActivity> weakReferenceContext;

		public MessageHandler(AttentionsActivity activity) {
			weakReferenceContext = new WeakReference<AttentionsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AttentionsActivity theActivity = weakReferenceContext.get();
			switch (msg.what) {
			case DOWNLOAD_OK: {
				if (theActivity.dialog != null && theActivity.dialog.isShowing()) {
					theActivity.dialog.dismiss();
				}
				List<User> tempList = (List<User>) msg.obj;
				// A count of 0 means the first load, which replaces the list; later loads append
				// to it.
				if (DataUtils.getLoadAttentionsMoreTimes() == 0) {
					theActivity.userList = tempList;
				} else {
					Iterator<User> it = tempList.iterator();
					while (it.hasNext()) {
						User user = it.next();
						theActivity.userList.add(user);
					}
				}
				theActivity.refreshListView(msg.arg1);

				// The more button is hidden when the cursor moved backwards, or when users are
				// listed and the cursor is 0. Example: a previous cursor of 0 and a new cursor of
				// 20 give 0 > 20 false and a non-zero cursor, so the button stays; a non-empty
				// list whose cursor is still 0 hides it.
				if (theActivity.cursor > theActivity.getLoadAttentionsCursor()
						|| (!(theActivity.userList == null || theActivity.userList.size() <= 0) && theActivity
								.getLoadAttentionsCursor() == 0)) {
					DataUtils.showMoreButton(theActivity, theActivity.moreButton, false);
				} else {
					DataUtils.showMoreButton(theActivity, theActivity.moreButton, true);
				}

				// The cursor is recorded after this success so that a later failure can roll back
				// to it.
				theActivity.cursor = theActivity.getLoadAttentionsCursor();
				break;
			}
			case DOWNLOAD_FAIL: {
				if (theActivity.dialog != null && theActivity.dialog.isShowing()) {
					theActivity.dialog.dismiss();
				}

				if (theActivity.cursor > theActivity.getLoadAttentionsCursor()
						|| (!(theActivity.userList == null || theActivity.userList.size() <= 0) && theActivity
								.getLoadAttentionsCursor() == 0)) {
					DataUtils.showMoreButton(theActivity, theActivity.moreButton, false);
				} else {
					DataUtils.showMoreButton(theActivity, theActivity.moreButton, true);
				}

				// An error dialog appears only while the recorded cursor is 0; other failures just
				// update the footer.
				if (theActivity.cursor == 0 && msg.obj != null) {
					ErrorDialog.showError(theActivity,
							theActivity.getResources().getString(R.string.error_show_status), msg
									.obj.toString());

				}

				// Restores the last recorded cursor so that the next more tap repeats the failed
				// request.
				theActivity.setLoadAttentionsCursor(theActivity.cursor);

				break;
			}
			case REFRESH_ANIMATE: {
				if (theActivity.dialog != null && theActivity.dialog.isShowing()) {
					theActivity.dialog.dismiss();
				}
				if (theActivity.cursor > theActivity.getLoadAttentionsCursor()
						|| (!(theActivity.userList == null || theActivity.userList.size() <= 0) && theActivity
								.getLoadAttentionsCursor() == 0)) {
					DataUtils.showMoreButton(theActivity, theActivity.moreButton, false);
				} else {
					DataUtils.showMoreButton(theActivity, theActivity.moreButton, true);
				}
				// A null result also restores the recorded cursor.
				theActivity.setLoadAttentionsCursor(theActivity.cursor);
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}
	}

	private void showLoadingDialog() {
		if (dialog != null && !dialog.isShowing()) {
			dialog.setCancelable(true).create().show();
		} else if (dialog == null) {
			dialog = new LoadingProgressDialogBuilder(this);
			dialog.setCancelable(true).create().show();
		}
	}

	/**
	 * Accessors for attentionsNextCursor; in this class the field is read and written only through
	 * them.
	 */
	public int getLoadAttentionsCursor() {
		return attentionsNextCursor;
	}

	public void setLoadAttentionsCursor(int cursor) {
		this.attentionsNextCursor = cursor;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		if (userList != null && userList.get(position) != null) {
			Intent intent = new Intent(this, UserStatusActivity.class);
			Bundle bundle = new Bundle();
			// The user's numeric id is passed as a string under "wUserId".
			bundle.putString("wUserId", String.valueOf(userList.get(position).getId()));
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
}
