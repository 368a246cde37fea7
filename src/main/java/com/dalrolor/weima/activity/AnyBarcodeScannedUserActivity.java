/*
 * Lists the users who scanned one code, loading them from Weima in pages of 20 on a background
 * thread. Each request posts one of three message codes to MessageHandler, which runs on the main
 * thread and fills or extends userList, refreshes the adapter and resets the footer. A load-more
 * count kept in DataUtils is set to 0 in onCreate and raised by the more button; it decides
 * whether a result replaces the list or is appended to it. Tapping a row opens that user's
 * statuses.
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
import com.dalrolor.weima.adapter.AnyBarcodeRelativeUserAdapter;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.AnyBarcodeRelativeUser;
import com.dalrolor.weima.util.DataUtils;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ErrorDialog;
import com.dalrolor.weima.widget.LoadingProgressDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 扫描过某个码的用户
 * 
 */
public class AnyBarcodeScannedUserActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Message codes the loading thread posts to MessageHandler: a non-null list, a WeiboException,
	 * or a null result that only resets the footer.
	 */
	private static final int DOWNLOAD_OK = 0;
	private static final int DOWNLOAD_FAIL = 1;
	private static final int REFRESH_ANIMATE = 2;

	/**
	 * Rows shown in the list; the first load replaces it with the downloaded list, and later loads
	 * append to it.
	 */
	private List<AnyBarcodeRelativeUser> userList = null;
	private ListView userListView;
	private AnyBarcodeRelativeUserAdapter adapter = null;
	private LoadingProgressDialogBuilder dialog = null;
	/**
	 * Id of the code whose scanners are listed, read from the "anybarcodeId" extra, 0 when the
	 * extra is absent.
	 */
	private Long anybarcodeId;

	private View footerView;
	private Button moreButton;
	/**
	 * Built while the activity is constructed, so it is bound to the main thread's looper and
	 * handleMessage can touch views.
	 */
	private MessageHandler mHandler = new MessageHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followers_layout);
		userList = new ArrayList<AnyBarcodeRelativeUser>();
		initControl();
		anybarcodeId = getIntent().getLongExtra("anybarcodeId", 0);
		// Resetting the shared count makes the first DOWNLOAD_OK replace userList instead of
		// appending to it.
		DataUtils.setLoadAnyBarcodeScannedMoreTimes(0);
		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics SDK can time this screen.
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
		userListView = (ListView) findViewById(R.id.followers_ListView);
		// The footer holding the more button is added before any adapter is set, which older
		// ListView versions require.
		userListView.addFooterView(footerView);
		userListView.setOnItemClickListener(this);

		ImageView homeImageView = (ImageView) findViewById(R.id.home_imageview);
		homeImageView.setOnClickListener(this);
		homeImageView.setVisibility(View.GONE);
		TextView titleTextView = (TextView) findViewById(R.id.title_textview);
		titleTextView.setText(this.getResources()
				.getString(R.string.relative_scanned_user_title));

		ImageView backImgButton = (ImageView) findViewById(R.id.action_bar_button_back);
		backImgButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);

		dialog = new LoadingProgressDialogBuilder(this);
		dialog.setTitle(R.string.downloading);
		// Shown here and dismissed by whichever message the first load posts.
		showLoadingDialog();
	}

	private void loadData() {
		// Puts the footer into its loading state before the request starts.
		DataUtils.showLoadingMoreButton(this, moreButton, footerView);
		// The network call runs off the main thread; its results come back only through mHandler
		// messages.
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					Weima weima = Weima.getInstance();

					// Page size is fixed at 20; the page number comes from DataUtils.
					List<AnyBarcodeRelativeUser> tempList = weima.showAnyBarcodeScannedUsers(
							AnyBarcodeScannedUserActivity.this, anybarcodeId,
							DataUtils.getLoadAnyBarcodeScannedMorePage(), 20);

					if (tempList != null) {
						Message message = mHandler.obtainMessage();
						message.obj = tempList;
						message.what = DOWNLOAD_OK;
						mHandler.sendMessage(message);
					} else {
						// A null result is not treated as an error: the list stays as it is and
						// only the footer is reset.
						mHandler.sendEmptyMessage(REFRESH_ANIMATE);
					}
				} catch (WeiboException e) {
					Message message = mHandler.obtainMessage();
					message.what = DOWNLOAD_FAIL;
					message.obj = e.getMessage();
					mHandler.sendMessage(message);
				}
			}
		}.start();
	}

	/**
	 * The adapter is created on the first successful load and bound to userList; later loads
	 * append to that same list and only notify it.
	 */
	private void refreshListView(int selectedPosition) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new AnyBarcodeRelativeUserAdapter(this, userList);
			userListView.setAdapter(adapter);
		}
		// Lets DataUtils set the footer and more button state from the current list.
		DataUtils.showAnyBarcodeLikedMoreButtonInfo(footerView, moreButton, this, userList,
				userListView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_button_back:
			finish();
			break;
		case R.id.btn_add_more:
			// The count is raised before loadData starts the thread, so the request and the later
			// DOWNLOAD_OK both see the new value and the result is appended.
			DataUtils.incrementLoadAnyBarcodeScannedMoreTimes();
			loadData();
			break;
		}
	}

	static class MessageHandler extends Handler {
		WeakReference<AnyBarcodeScannedUserActivity> weakReferenceContext;

		public MessageHandler(AnyBarcodeScannedUserActivity activity) {
			weakReferenceContext = new WeakReference<AnyBarcodeScannedUserActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference keeps queued messages from holding the activity alive.
			AnyBarcodeScannedUserActivity theActivity = weakReferenceContext.get();
			switch (msg.what) {
			case DOWNLOAD_OK:
				if (theActivity.dialog != null) {
					theActivity.dialog.dismiss();
				}
				List<AnyBarcodeRelativeUser> tempList = (List<AnyBarcodeRelativeUser>) msg.obj;
				// A count of 0 marks the initial load, so the downloaded list becomes userList;
				// any other count adds its users to the end.
				if (DataUtils.getLoadAnyBarcodeScannedMoreTimes() == 0) {
					theActivity.userList = tempList;
				} else {
					Iterator<AnyBarcodeRelativeUser> it = tempList.iterator();
					while (it.hasNext()) {
						AnyBarcodeRelativeUser user = it.next();
						theActivity.userList.add(user);
					}
				}
				theActivity.refreshListView(msg.arg1);
				break;
			case DOWNLOAD_FAIL:
				if (theActivity.dialog != null) {
					theActivity.dialog.dismiss();
				}

				DataUtils.showAnyBarcodeLikedMoreButtonInfo(theActivity.footerView,
						theActivity.moreButton, theActivity, theActivity.userList,
						theActivity.userListView);

				// When the failed request was past page 1, the count raised by the more tap is
				// lowered by one so the next tap asks with the same count; a failure on page 1
				// shows an error dialog instead, if the exception carried a message.
				if (DataUtils.getLoadAnyBarcodeScannedMorePage() > 1) {
					DataUtils.setLoadAnyBarcodeScannedMoreTimes(DataUtils
							.getLoadAnyBarcodeScannedMoreTimes() - 1);
				} else if (DataUtils.getLoadAnyBarcodeScannedMorePage() == 1) {
					if (msg.obj != null) {
						ErrorDialog.showError(theActivity,
								theActivity.getResources().getString(R.string.error_show_comment),
								msg.obj.toString());
					}
				}
				break;
			case REFRESH_ANIMATE:
				if (theActivity.dialog != null) {
					theActivity.dialog.dismiss();
				}
				DataUtils.showAnyBarcodeLikedMoreButtonInfo(theActivity.footerView,
						theActivity.moreButton, theActivity, theActivity.userList,
						theActivity.userListView);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Shows the existing dialog if it is hidden, or builds a new one if none exists; a dialog
	 * already showing is left alone.
	 */
	private void showLoadingDialog() {
		if (dialog != null && !dialog.isShowing()) {
			dialog.setCancelable(true).create().show();
		} else if (dialog == null) {
			dialog = new LoadingProgressDialogBuilder(this);
			dialog.setCancelable(true).create().show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// position indexes userList directly; the chosen user's screen name is passed to
		// UserStatusActivity.
		if (userList != null && userList.get(position) != null) {
			Intent intent = new Intent(this, UserStatusActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("screenName", userList.get(position).getName());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
}
