/*
 * Settings screen built from six stacked lists, each filled from a string array through
 * ProfileMoreAdapter and given a fixed height that fits all its rows. The use list overrides
 * getView so its rows open the tutorial or the user search; the other lists rely on the adapter's
 * own behaviour. Visibility of the login-only action list comes from a static flag that
 * LoginActivity can clear while this screen is closed. onResume forces the flag on when logged in
 * and then applies it.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.adapter.ProfileMoreAdapter;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.util.ControlViewUtils;

/**
 * 更多（设置）界面
 */
public class ProfileMoreActivity extends Activity {

	/** 需登录的列表（消息、个人、人气）是否显示；界面未打开时也可设置，在onResume时生效 */
	private static boolean actionListViewVisible = false;

	/**
	 * Kept as a field because onResume toggles its visibility.
	 */
	private ListView userActionListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_more_info);

		initListView(R.id.listview_more_product, R.array.profile_more_product_array);
		initListView(R.id.listview_more_auth, R.array.profile_more_auth);
		userActionListView = initListView(R.id.listview_more_user_action, R.array.profile_more_user_action_array);
		initListView(R.id.listview_more_action, R.array.profile_more_action_array);
		initListView(R.id.listview_more_help, R.array.profile_more_help_array);

		// ProfileMoreAdapter不处理的使用条目：[0]帮助，[1]搜索用户
		ListView useListView = (ListView) findViewById(R.id.listview_more_use);
		useListView.setAdapter(new ProfileMoreAdapter(this,
				getResources().getStringArray(R.array.profile_more_use_array)) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// The listener is set on every getView call, recycled rows included, so the
				// captured position is always that of the current row.
				view.findViewById(R.id.row_simple_text_container).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(ProfileMoreActivity.this,
										position == 0 ? TutorialActivity.class : SearchActivity.class));
							}
						});
				return view;
			}
		});
		// Called after the adapter is set, because the height is computed from the adapter's rows.
		ControlViewUtils.setListViewHeightBasedOnChildren(useListView);
	}

	/**
	 * Sets an adapter over the string array, fixes the list height to its rows and returns the
	 * list for callers that need it later.
	 */
	private ListView initListView(int listViewId, int arrayId) {
		ListView listView = (ListView) findViewById(listViewId);
		listView.setAdapter(new ProfileMoreAdapter(this, getResources().getStringArray(arrayId)));
		ControlViewUtils.setListViewHeightBasedOnChildren(listView);
		return listView;
	}

	/** 退出登录时由LoginActivity调用，隐藏需登录的列表 */
	public static void setActionListViewVisibleState(boolean visible) {
		actionListViewVisible = visible;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		if (Weima.getInstance().islogin()) {
			// Login only turns the flag on; turning it off is left to
			// setActionListViewVisibleState.
			actionListViewVisible = true;
		}
		userActionListView.setVisibility(actionListViewVisible ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
