/*
 * Searches weibo users by the text typed in the search bar and lists the matches; tapping a match
 * opens UserStatusActivity for that user. Typing only toggles the clear and search icons, and the
 * search starts when the search icon is tapped, running Weibo.searchUser on a new thread. The
 * worker reports through MessageHandler, which on the main thread stores the result and builds or
 * refreshes the adapter, or shows an error dialog or a not-found toast. userList is shared by the
 * handler and the item click listener.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dalrolor.weima.adapter.SearchUserAdapter;
import com.dalrolor.weima.util.StringUtils;
import com.dalrolor.weima.weibo.android.User;
import com.dalrolor.weima.weibo.android.Weibo;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ErrorDialog;

import java.lang.ref.WeakReference;
import java.util.List;

public class SearchActivity extends Activity implements TextWatcher, View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	
	/**
	 * Message codes sent by SearchUserThread, each handled by its own case in MessageHandler.
	 */
	private static final int SEARCH_USER_OK = 0x00;
	private static final int SEARCH_USER_FAIL = 0x01;
	private static final int SEARCH_USER_NOTFOUND = 0x02;
	
	private ImageView backImageView;
	private EditText editText;
	private ImageView clearImageView;
	private ImageView searchImageView;
	private ListView searchResultListView;
	
	/**
	 * Set only by the SEARCH_USER_OK case; the item click listener indexes it by list position, so
	 * it must be the same list the adapter shows.
	 */
	private List<User> userList;
	private SearchUserAdapter userAdapter;
	
	private MessageHandler mHandler = new MessageHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.search_bar);
		initView();
		
	}
	
	private void initView() {
		backImageView = (ImageView)this.findViewById(R.id.action_bar_button_back);
		editText = (EditText)this.findViewById(R.id.et_search_content);
		clearImageView = (ImageView)this.findViewById(R.id.img_clear);
		searchImageView = (ImageView)this.findViewById(R.id.img_search);
		searchResultListView = (ListView)this.findViewById(R.id.search_result_listview);
		searchImageView.setOnClickListener(this);
		clearImageView.setOnClickListener(this);
		backImageView.setOnClickListener(this);
		editText.addTextChangedListener(this);
		// 点搜索结果打开该用户
		searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SearchActivity.this, UserStatusActivity.class);
				// The user's numeric id is sent as a string extra; for example, id 12345 is sent
				// as "12345".
				intent.putExtra("wUserId", String.valueOf(userList.get(position).getId()));
				startActivity(intent);
			}
		});
	}

	@Override
	public void afterTextChanged(Editable s) {
		// All three watcher callbacks ignore their arguments and read the EditText itself. In
		// beforeTextChanged that is still the old text, but afterTextChanged runs last with the
		// new text, so the final icon state matches the box.
		judgeEditTextState(editText.getText().toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		judgeEditTextState(editText.getText().toString());
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		judgeEditTextState(editText.getText().toString());
	}


	/**
	 * Both icons appear only for non-blank text, so input of spaces alone hides the search icon
	 * and cannot start a search.
	 */
	private void judgeEditTextState(String searchContent) {
		if (!StringUtils.isBlank(searchContent)) {
			clearImageView.setVisibility(View.VISIBLE);
			searchImageView.setVisibility(View.VISIBLE);
		} else {
			clearImageView.setVisibility(View.GONE);
			searchImageView.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Takes the query from the EditText when the thread runs. Null or empty results become
	 * SEARCH_USER_NOTFOUND, and a WeiboException carries its message in SEARCH_USER_FAIL.
	 */
	class SearchUserThread implements Runnable {

		@Override
		public void run() {
			Weibo weibo = Weibo.getInstance();
			try {
				List<User> tempList = weibo.searchUser(SearchActivity.this, editText.getText().toString());
				if (tempList != null && tempList.size() > 0) {
					Message message = mHandler.obtainMessage();
					message.obj = tempList;
					message.what = SEARCH_USER_OK;
					mHandler.sendMessage(message);
				} else {
					mHandler.sendEmptyMessage(SEARCH_USER_NOTFOUND);
				}
			} catch (WeiboException e) {
				Message message = mHandler.obtainMessage();
				message.obj = e.getMessage();
				message.what = SEARCH_USER_FAIL;
				mHandler.sendMessage(message);
			}
		}
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_bar_button_back:
				finish();
				break;
			case R.id.img_search:
				// Each tap starts a separate thread and nothing cancels an earlier one, so results
				// are handled in the order the threads finish.
				if (!StringUtils.isBlank(editText.getText().toString())) {
					
					new Thread(new SearchUserThread()).start();
				}
				break;
			case R.id.img_clear:
				// setText fires the watcher, which hides both icons too; the explicit hiding below
				// gives the same state.
				editText.setText("");
				clearImageView.setVisibility(View.GONE);
				searchImageView.setVisibility(View.GONE);
				break;
		default:
			break;
		}
	}

	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}

	static class MessageHandler extends Handler {
		WeakReference<SearchActivity> weakReferenceContext;
		public MessageHandler(SearchActivity activity) {
			weakReferenceContext = new WeakReference<SearchActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			SearchActivity theActivity = weakReferenceContext.get();
			switch (msg.what) {
			case SEARCH_USER_OK:
				// The adapter is created once on the first result; later results only swap its
				// list and notify it.
				theActivity.userList = (List<User>) msg.obj;
				if(theActivity.userAdapter!=null){
					theActivity.userAdapter.setList(theActivity.userList);
					theActivity.userAdapter.notifyDataSetChanged();
				}else{
					theActivity.userAdapter = new SearchUserAdapter(theActivity, theActivity.userList, theActivity.searchResultListView);
					theActivity.searchResultListView.setAdapter(theActivity.userAdapter);
				}
				break;
			case SEARCH_USER_FAIL:
				if(msg.obj!=null){
					ErrorDialog.showError(theActivity, theActivity.getResources().getString(R.string.error_search_user), msg.obj.toString());
				}
				break;
			case SEARCH_USER_NOTFOUND:
				Toast.makeText(theActivity, theActivity.getResources().getString(R.string.no_user_found), Toast.LENGTH_LONG).show();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
}
