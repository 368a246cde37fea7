/*
 * Generates a chosen number of empty codes. Each one is created on the server through Weima with
 * the xingfuma tag, drawn as a 400-pixel QR bitmap and saved as <id>.jpg under the app folder on
 * external storage. Input and storage are checked on the UI thread, and the loop runs on a
 * background thread that reports through showProgress and showResult, which post back to the UI
 * thread. The submit button stays disabled until showResult re-enables it. The first failure stops
 * the batch, and files already written stay on disk.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.QRCode;
import com.dalrolor.weima.util.BitmapUtils;
import com.dalrolor.weima.util.DataUtils;
import com.dalrolor.weima.util.SDCardUtils;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ErrorDialog;
import com.dalrolor.weima.zxing.android.EncodeFormatManager;

import java.io.File;

/**
 * 批量生成空码，保存成图片到SD卡
 */
public class PatchCreateEmptyQRcodeActivity extends Activity implements View.OnClickListener {

	/** 空码的标签 */
	private static final String XINGFUMA_TAG = "xingfuma";

	private EditText patchNumberEditText;
	private View submitButton;
	private View progressLayout;
	private TextView progressTextView;
	private ProgressBar patchProgressBar;
	private TextView savePathTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patch_create_qrcode);

		patchNumberEditText = (EditText) findViewById(R.id.patch_number_edittext);
		submitButton = findViewById(R.id.send_button);
		progressLayout = findViewById(R.id.progress_layout);
		progressTextView = (TextView) findViewById(R.id.progress_textview);
		patchProgressBar = (ProgressBar) findViewById(R.id.patch_progressBar);
		savePathTextView = (TextView) findViewById(R.id.patch_savepath_textview);

		submitButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		String number = patchNumberEditText.getText().toString();
		// The format rules live in DataUtils.checkPatchNumber; parseInt below relies on it having
		// accepted the text.
		if (!DataUtils.checkPatchNumber(number)) {
			Toast.makeText(this, getResources().getString(R.string.patch_create_qrcode_number_error),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Checked up front because every file goes to external storage.
		if (!SDCardUtils.judgeExternalStorageState()) {
			Toast.makeText(this, getResources().getString(R.string.patch_create_qrcode_sdcard_error),
					Toast.LENGTH_SHORT).show();
			return;
		}
		final int count = Integer.parseInt(number);
		// For example <sdcard>/<app_alias>/xingfuma; each code is then written to
		// <savePath>/<id>.jpg.
		final String savePath = SDCardUtils.getSDCardPath() + File.separator
				+ getResources().getString(R.string.app_alias) + "/" + XINGFUMA_TAG;

		submitButton.setEnabled(false);
		// Progress is counted in codes, so max equals count and each saved code adds one.
		patchProgressBar.setMax(count);
		patchProgressBar.setProgress(0);
		progressTextView.setText("");
		savePathTextView.setText("");
		progressLayout.setVisibility(View.VISIBLE);

		new Thread() {
			public void run() {
				try {
					// Counts from 1, so after each step i equals the number of codes finished, as
					// the progress text shows.
					for (int i = 1; i <= count; i++) {
						QRCode qrcode = Weima.getInstance().createQRCode(PatchCreateEmptyQRcodeActivity.this,
								0, Weima.SYSTEM_TYPE[0], "", XINGFUMA_TAG, "");
						Bitmap bitmap = EncodeFormatManager.Create2DCodeByPx(qrcode.getContent(), 400, true);
						if (bitmap == null || !BitmapUtils.saveBitmapToLocal(bitmap,
								savePath + "/" + qrcode.getId() + ".jpg")) {
							// A null message shows the error dialog without detail text.
							showResult(false, null);
							return;
						}
						showProgress(i, count);
					}
					showResult(true, savePath);
				} catch (WeiboException e) {
					showResult(false, e.getMessage());
				}
			}
		}.start();
	}

	/** 显示进度：第i个/共count个 */
	private void showProgress(final int i, final int count) {
		runOnUiThread(new Runnable() {
			public void run() {
				patchProgressBar.setProgress(i);
				progressTextView.setText(String.format(
						getResources().getString(R.string.patch_create_qrcode_progress), i, count));
			}
		});
	}

	/** 完成时显示保存路径，失败时显示错误 */
	private void showResult(final boolean isOK, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				submitButton.setEnabled(true);
				if (isOK) {
					// On success the message is the save path, appended to the ok text.
					savePathTextView.setText(getResources().getString(R.string.patch_create_qrcode_ok) + message);
				} else {
					ErrorDialog.showError(PatchCreateEmptyQRcodeActivity.this,
							getResources().getString(R.string.patch_create_qrcode_fail), message);
				}
			}
		});
	}
}
