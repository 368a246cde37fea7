/*
 * Shows a grid of popular Weibo statuses, fetching them on worker threads and handing the results
 * to the UI thread through a handler. onCreate resets the paging counter and makes sure the user
 * is logged in, trying token auth and then a login screen, before the first fetch. The refresh
 * button, a successful login result and onResume after a logout-to-login switch all trigger a
 * reload. Worker threads only post messages; the handler updates the shared status list, stops the
 * spinners and builds or refreshes the grid adapter. Tapping a cell opens a detail screen, and the
 * favorite flag it returns is written back to that cell's status.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.adapter.WeiboStatusGridViewAdapter;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.WeiboStatus;
import com.dalrolor.weima.util.ControlViewUtils;
import com.dalrolor.weima.util.DataUtils;
import com.dalrolor.weima.util.LoginUtils;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ErrorDialog;

import java.lang.ref.WeakReference;
import java.util.List;

public class TabPopularActivity extends Activity implements View.OnClickListener {

	private static final int REFRESH_OK = 0;
	private static final int REFRESH_FAILED = 1;
	private static final int REFRESH_ANIMATE = 2;
	private static final int POP_LOGIN_DIALOG = 3;
	private GridView gridView;
	private WeiboStatusGridViewAdapter adapter;

	private List<WeiboStatus> weiboStatusList;
	/**
	 * Index of the last tapped cell; -1 means none has been tapped, so onActivityResult skips the
	 * favorite update.
	 */
	private int selectedItemPosition = -1;

	private FrameLayout refreshLayout;
	private ImageView refreshImageView;
	private ImageView progressImageView;
	private Animation loadAnim;
	private Animation refreshAnim;
	private MessageHandler mHandler = new MessageHandler(this);

	/**
	 * Holds the activity only weakly, so messages still queued after the activity is gone do not
	 * keep it alive.
	 */
	static class MessageHandler extends Handler {
		WeakReference<TabPopularActivity> weakReferenceContext;

		public MessageHandler(TabPopularActivity context) {
			weakReferenceContext = new WeakReference<TabPopularActivity>(
					context);
		}

		@Override
		public void handleMessage(Message msg) {
			TabPopularActivity theActivity = weakReferenceContext.get();
			switch (msg.what) {
			case REFRESH_OK:
				List<WeiboStatus> temWeiboStatusList = (List<WeiboStatus>) msg.obj;
				// After the first load the list is emptied and refilled rather than replaced, so
				// it stays the same object that showView passed to the adapter.
				if (theActivity.weiboStatusList == null) {
					theActivity.weiboStatusList = temWeiboStatusList;
				} else {
					theActivity.weiboStatusList.clear();
					for (WeiboStatus weiboStatus : temWeiboStatusList) {
						theActivity.weiboStatusList.add(weiboStatus);
					}
				}
				theActivity.dismissProgress();
				theActivity.showView();
				break;
			case REFRESH_FAILED:
				theActivity.dismissProgress();
				// On a page above 1 the stored more-times counter is lowered by one; on page 1 an
				// error dialog shows the exception message, if one was sent.
				if (DataUtils.getHotStatusMorePage() > 1) {
					DataUtils.setHotStatusMoreTimes(DataUtils
							.getHotStatusMoreTimes() - 1);
				} else if (DataUtils.getHotStatusMorePage() == 1
						&& msg.obj != null) {
					ErrorDialog
							.showError(
									theActivity,
									theActivity.getResources().getString(
											R.string.error_show_popular),
									msg.obj.toString());
				}
				break;
			// Sent when the fetch returned null: only the spinners stop, and the current list
			// stays as it is.
			case REFRESH_ANIMATE:
				theActivity.dismissProgress();
				break;
			case POP_LOGIN_DIALOG:
				Intent intent = new Intent(theActivity, LoginActivity.class);
				// request code 1: login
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
		setContentView(R.layout.tab_popular_info);

		initControl();
		DataUtils.setHotStatusMoreTimes(0);
		loginAndLoadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The flag is cleared before reloading, so this reload happens once per switch.
		if (LoginUtils.isPopularFromLogoutToIn()) {
			LoginUtils.setPopularFromLogoutToIn(false);
			DataUtils.setHotStatusMoreTimes(0);
			loadDataThread();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initControl() {
		gridView = (GridView) findViewById(R.id.gridview);
		refreshLayout = (FrameLayout) findViewById(R.id.action_bar_refresh);
		refreshImageView = (ImageView) findViewById(R.id.action_bar_button_refresh);
		progressImageView = (ImageView) findViewById(R.id.progress_dialog_image);

		refreshAnim = ControlViewUtils.initRefreshProgress(this,
				R.anim.progress_rotate);
		loadAnim = ControlViewUtils.initRefreshProgress(this,
				R.anim.progress_rotate);

		ImageView backImageView = (ImageView) findViewById(R.id.action_bar_button_back);
		backImageView.setOnClickListener(this);
		refreshLayout.setOnClickListener(this);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedItemPosition = position;
				Intent intent = new Intent(TabPopularActivity.this,
						ResultStatusActivity.class);
				intent.putExtra("isFromScan", false);
				intent.putExtra("weiboStatus",
						(WeiboStatus) parent.getItemAtPosition(position));
				// request code 4: status detail
				startActivityForResult(intent, 4);
			}
		});
	}

	/**
	 * The refresh icon spins on every load, but the centered progress image appears only while
	 * there is nothing to show yet, i.e. on the first load or after an empty result.
	 */
	private void showProgress() {
		refreshImageView
				.setImageResource(R.drawable.action_bar_glyph_refresh_spinner);
		ControlViewUtils.setRefreshButtonState(true);
		if (refreshAnim != null) {
			refreshImageView.startAnimation(refreshAnim);
			if (weiboStatusList == null || weiboStatusList.size() == 0) {
				progressImageView.setVisibility(View.VISIBLE);
				progressImageView.startAnimation(loadAnim);
			}
		}
	}

	private void dismissProgress() {
		ControlViewUtils.refreshImageClearAnim(refreshImageView);
		if (progressImageView.getVisibility() == View.VISIBLE) {
			progressImageView.clearAnimation();
			progressImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * The adapter is created once, on the first non-null list; later calls only notify it. If no
	 * list has loaded yet, nothing happens.
	 */
	private void showView() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			if (weiboStatusList != null) {
				adapter = new WeiboStatusGridViewAdapter(TabPopularActivity.this,
						weiboStatusList, gridView);
				gridView.setAdapter(adapter);
			}
		}
	}

	/**
	 * Runs on a worker thread and blocks on the network: it asks for 24 statuses of the page
	 * DataUtils holds, then reports the result only through mHandler messages.
	 */
	private void loadData() {
		try {
			List<WeiboStatus> temWeiboStatusList = Weima.getInstance()
					.getHotWeiboStatusList(this, DataUtils.getHotStatusMorePage(), 24);
			if (temWeiboStatusList != null) {
				Message message = mHandler.obtainMessage();
				message.obj = temWeiboStatusList;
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

	private void loginAndLoadData() {
		showProgress();
		new Thread() {
			@Override
			public void run() {
				super.run();
				boolean isLogin = Weima.getInstance().islogin();
				// When token auth fails, the login screen is requested, but loadData still runs
				// straight after.
				if (!isLogin) {
					boolean isAuth = LoginActivity.weiboAuthUseToken(TabPopularActivity.this);
					if (!isAuth) {
						mHandler.sendEmptyMessage(POP_LOGIN_DIALOG);
					}
				}
				loadData();
			}
		}.start();
	}

	private void loadDataThread() {
		showProgress();
		new Thread() {
			@Override
			public void run() {
				super.run();
				loadData();
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4) {
			if (resultCode == RESULT_OK) {
				boolean isFavorite = data.getBooleanExtra("isFavorite", false);
				// The bounds check guards against the list having shrunk in a refresh while the
				// detail screen was open.
				if (weiboStatusList != null && selectedItemPosition >= 0
						&& selectedItemPosition < weiboStatusList.size()) {
					weiboStatusList.get(selectedItemPosition).setFavorite(
							isFavorite);
					showView();
				}
			}
		} else if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				loadDataThread();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_bar_button_back:
			finish();
			break;
		case R.id.action_bar_refresh:
			// The shared refresh-button flag, which showProgress also sets, keeps a second tap
			// from starting another load while one is running.
			if (!ControlViewUtils.getRefreshButtonState()) {
				ControlViewUtils.setRefreshButtonState(true);
				if (refreshAnim != null) {
					refreshImageView.startAnimation(refreshAnim);
				}
				DataUtils.setHotStatusMoreTimes(0);
				loadDataThread();
			}
			break;
		default:
			break;
		}
	}
}
