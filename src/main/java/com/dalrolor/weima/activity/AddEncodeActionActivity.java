/*
 * Lets the user edit a repost text received under the "repostTextString" extra and hands the
 * edited text back to the caller. onCreate reads the text, and initControl puts it in the edit
 * box. Both the action-bar back button and the hardware back key return it. RESULT_OK with the
 * text is set only when the text is not blank, so clearing the box leaves the caller's result
 * unset.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalrolor.weima.util.StringUtils;

public class AddEncodeActionActivity extends Activity implements View.OnClickListener{
	private EditText repostEditText;
	
	private String repostTextString;//转发文本
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_encode_action);
		//接收传过来的数据
		repostTextString = getIntent().getStringExtra("repostTextString");
		initControl();
	}
	
	private void initControl(){
		repostEditText = (EditText)findViewById(R.id.encode_edittext);
		if(!StringUtils.isBlank(repostTextString)){
			repostEditText.setText(repostTextString);
		}else{
			// A missing or blank extra clears the field instead of showing whitespace.
			repostEditText.setText("");
		}
		Button sendButton = (Button)findViewById(R.id.send_button);
		// The shared layout's send button is hidden; leaving the screen is the only way to return
		// the text.
		sendButton.setVisibility(View.GONE);
		
		TextView titleText = (TextView)findViewById(R.id.action_bar_textview_title);
		titleText.setText(getResources().getString(R.string.encode_action_item_title));
		ImageButton backImgButton = (ImageButton)findViewById(R.id.action_bar_button_back);
		backImgButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_bar_button_back:
				Intent data = new Intent();
				if(!StringUtils.isBlank(repostEditText.getText().toString())){
					data.putExtra("repostTextString", repostEditText.getText().toString());
					//返回数据
					setResult(RESULT_OK, data);
				}
				finish();
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Uses the same result rule as the back button, then lets the default key handling run.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent data = new Intent();
			if(!StringUtils.isBlank(repostEditText.getText().toString())){
				data.putExtra("repostTextString", repostEditText.getText().toString());
				//返回数据
				setResult(RESULT_OK, data);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
