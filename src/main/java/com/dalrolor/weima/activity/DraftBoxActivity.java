/*
 * Lists the failed status sends that thisApp keeps as Intents, and lets the user delete or reopen
 * them. Tapping an entry stores its position in thisApp and opens CreateStatusActivity with the
 * extras copied from the stored Intent, and that activity sends the position back to the upload
 * service. A receiver for the send-OK and send-fail broadcasts runs on mHandler and refreshes the
 * list from thisApp. onResume reloads the list each time the screen comes back.
 */
package com.dalrolor.weima.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.weima.adapter.DraftBoxAdapter;
import com.dalrolor.weima.common.thisApp;
import com.dalrolor.weima.widget.ConfirmDialogBuilder;

/**
 * 草稿箱中微博信息状态列表
 */
public class DraftBoxActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Handler message code sent by the broadcast receiver to trigger refreshList.
	 */
	private static final int OBTAIN_RECEIVER = 1;
	private DraftBoxAdapter draftBoxAdapter = null;
	private ListView mListView;
	private deleteSendOKReceiver receiver = null;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {// 收到广播后更新界面使用
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case OBTAIN_RECEIVER:
				refreshList();
				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followers_layout);
		TextView titleTextView = (TextView) findViewById(R.id.title_textview);
		titleTextView.setText(getResources().getString(R.string.draft_box_status));// 从草稿箱中发送微博失败的信息单独显示。
		ImageView actionImageView = (ImageView) findViewById(R.id.home_imageview);
		actionImageView.setImageResource(R.drawable.draftbox_empty);
		actionImageView.setVisibility(View.GONE);
		ImageView backImageView = (ImageView) findViewById(R.id.action_bar_button_back);
		backImageView.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.followers_ListView);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		register();
	}

	private void register() {// 注册广播接收器
		receiver = new deleteSendOKReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.weima.draftbox.activity.SENDOK");// SENDOK
		filter.addAction("com.weima.draftbox.activity.SENDFAIL");// SENDFAIL
		// Passing mHandler as the scheduler makes onReceive run on that handler's thread; the
		// receiver is unregistered in onDestroy.
		registerReceiver(receiver, filter, null, mHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Three cases: a non-empty list is bound or rebound, an empty list clears an existing
		// adapter and shows a toast, and a null list only shows the toast.
		if (thisApp.getFailSendStatusList() != null	&& thisApp.getFailSendStatusList().size() > 0) {
			if (draftBoxAdapter != null) {// HH:list is newly got by the method,so it's useless?
				draftBoxAdapter.setList(thisApp.getFailSendStatusList());
				draftBoxAdapter.notifyDataSetChanged();
			} else {
				// The adapter is created only once and is updated through setList after that.
				draftBoxAdapter = new DraftBoxAdapter(this,	thisApp.getFailSendStatusList());
				mListView.setAdapter(draftBoxAdapter);
			}
		} else if (thisApp.getFailSendStatusList() != null && thisApp.getFailSendStatusList().size() == 0) {
			if (draftBoxAdapter != null) {
				draftBoxAdapter.setList(thisApp.getFailSendStatusList());
				draftBoxAdapter.notifyDataSetChanged();
			}
			Toast.makeText(this,getResources().getString(R.string.no_data_title), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this,getResources().getString(R.string.no_data_title), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_button_back:
			finish();
			break;
		case R.id.home_imageview:
			// After confirmation, all entries are removed from thisApp and the list is redrawn.
			ConfirmDialogBuilder confirmDialog = new ConfirmDialogBuilder(this,new ConfirmDialogBuilder.ConfirmDialogCallBack() {public void confirm(boolean isConfirm) {
				if(isConfirm){
					thisApp.clear();
					refreshList();
				}
			}});
			confirmDialog.setDialogTitle(getResources().getString(R.string.status_draft_all_delete_confirm));
			confirmDialog.setCancelable(false);
			confirmDialog.create().show();// 建立并显示对话框
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Long press asks before removing the one entry at this position from thisApp.
		ConfirmDialogBuilder confirmDialog = new ConfirmDialogBuilder(this,new ConfirmDialogBuilder.ConfirmDialogCallBack() {public void confirm(boolean isConfirm) {
			if(isConfirm){
				thisApp.delete(position);
				refreshList();
			}
		}});
		confirmDialog.setDialogTitle(getResources().getString(R.string.status_draft_item_delete_confirm));
		confirmDialog.setCancelable(false);
		confirmDialog.create().show();// 建立并显示对话框
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Stored so that CreateStatusActivity can send this position with the upload intent.
		thisApp.setSelectedPosition(position);
		Intent intent = new Intent(this, CreateStatusActivity.class);
		// The position indexes directly into thisApp's list, so it has to match the list the
		// adapter currently shows.
		Intent intentItem = thisApp.getFailSendStatusList().get(position);
		intent.putExtra("fromDraftBox", true);
		boolean hasPicture = intentItem.getBooleanExtra("hasPicture", false);
		intent.putExtra("hasPicture", hasPicture);
		if (hasPicture) {
			intent.putExtra("imagePath", intentItem.getStringExtra("imagePath"));
		}
		// Only the picture flag, image path and text are passed on; the edit screen rebuilds
		// everything else.
		intent.putExtra("statusContent",intentItem.getStringExtra("statusContent"));
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

//--------------Inner Class-------------------
	private class deleteSendOKReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both a successful send and a failed send trigger the same refresh, since either one
			// can change the stored list.
			if ("com.weima.draftbox.activity.SENDOK".equals(action)) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(OBTAIN_RECEIVER);
				}
			} else if ("com.weima.draftbox.activity.SENDFAIL".equals(action)) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(OBTAIN_RECEIVER);
				}
			}
		}
	}

	private void refreshList() {
		// Does nothing until onResume has created the adapter, or when thisApp has no list.
		if (draftBoxAdapter != null && thisApp.getFailSendStatusList() != null) {
			draftBoxAdapter.setList(thisApp.getFailSendStatusList());
			draftBoxAdapter.notifyDataSetChanged();
		}
	}
}
