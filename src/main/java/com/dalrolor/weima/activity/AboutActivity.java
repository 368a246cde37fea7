/*
 * Shows the about screen, filling in the app version and site address from formatted string
 * resources, and closes when the action-bar back image is tapped.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolor.weima.common.thisApp;

/**
 * 功能描述：关于界面
 * 
 */
public class AboutActivity extends Activity implements View.OnClickListener {

	/**
	 * 网址
	 */
	private static final String WEB_SITE = "http://www.appsite.example";
	
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.about);
		 ImageView backImageView = (ImageView) findViewById(R.id.action_bar_button_back);
		 TextView versionTextView = (TextView) findViewById(R.id.version_textview);
		 TextView urlTextView = (TextView) findViewById(R.id.url_textview);
		 // The version resource is a format pattern that thisApp.getVersion() is substituted into;
		 // the next line fills the url pattern with WEB_SITE the same way.
		 versionTextView.setText(String.format(getResources().getString(R.string.version), thisApp.getVersion()));
		 urlTextView.setText(String.format(getResources().getString(R.string.url), WEB_SITE));
		 //事件设置
		 backImageView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		// Only the back image registers this listener, so any other id does nothing.
		switch (view.getId()) {
			case R.id.action_bar_button_back://返回按钮点击事件
				finish();
				break;
		}
	}
}
