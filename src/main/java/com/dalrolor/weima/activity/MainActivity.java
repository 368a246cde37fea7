/*
 * Launch screen: it restores a saved login, reads the screen size, fills a four-cell grid and
 * routes taps to the profile, settings, shake or scan screens. The tutorial opens over it when
 * thisApp reports it should be shown. On resume the grid is redrawn only when LoginUtils has
 * raised the refresh flag, and the flag is cleared first so that one change causes one redraw.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.adapter.MainGridViewAdapter;
import com.dalrolor.weima.common.Intents;
import com.dalrolor.weima.common.thisApp;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.util.DataUtils;
import com.dalrolor.weima.util.LoginUtils;

/**
 * 主界面（启动界面）：个人、设置、摇一摇、扫码四个方块
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

	private MainGridViewAdapter mainGridViewAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// 使用保存的token恢复登录
		LoginActivity.weiboAuthUseToken(this);
		// 屏幕尺寸，各网格的大小要用
		DataUtils.getScreenParameter(this);

		GridView mainGridView = (GridView) findViewById(R.id.main_gridview);
		mainGridViewAdapter = new MainGridViewAdapter(this,
				getResources().getStringArray(R.array.main_title_array));
		mainGridView.setAdapter(mainGridViewAdapter);
		mainGridView.setOnItemClickListener(this);

		// 帮助文档每个版本只显示一次
		if (thisApp.getIsShowHelp()) {
			Intent intent = new Intent(this, TutorialActivity.class);
			intent.putExtra("isFromTabCapure", true);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// 登录、退出或扫码后刷新
		if (LoginUtils.isRefreshMain()) {
			LoginUtils.setRefreshMain(false);
			mainGridViewAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = null;
		switch (position) {
		case 0:
			// Profile cell: a logged-in user goes to the profile, anyone else goes to the login
			// screen.
			if (Weima.getInstance().islogin()) {
				intent = new Intent(this, TabProfileActivity.class);
			} else {
				intent = new Intent(this, LoginActivity.class);
			}
			break;
		case 1:
			intent = new Intent(this, ProfileMoreActivity.class);
			break;
		case 2:
			intent = new Intent(this, ShakeActivity.class);
			break;
		case 3:
			intent = new Intent(this, CaptureActivity.class);
			// The mode is reset to DECODE on every scan tap, because the value is shared static
			// state and may still hold ENCODE from an earlier scan.
			CaptureActivity.scanFor = Intents.Scan.SCAN_FOR.DECODE;
			break;
		default:
			// Positions outside 0..3 start nothing.
			return;
		}
		startActivity(intent);
	}
}
