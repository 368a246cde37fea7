/*
 * Builds a QR code for either a weibo status or a blogger user, tagged with a use label, and
 * submits it through Weima. onCreate reads which subject was passed in, and onResume refills the
 * label suggestions from the "used" preferences. Taps open helper screens for the repost text
 * (request 2) or for scanning an existing code to reuse (request 1). Network and bitmap work run
 * on plain threads that post Message codes to MessageHandler. The handler dismisses the loading
 * dialog, then shows errors, updates the scanned-code preview, or sets the result and finishes.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.common.Intents;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.QRCode;
import org.json.JSONException;
import com.dalrolor.weima.util.ErrorUtils;
import com.dalrolor.weima.util.LoginUtils;
import com.dalrolor.weima.util.StringUtils;
import com.dalrolor.weima.weibo.android.Status;
import com.dalrolor.weima.weibo.android.User;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ConfirmDialogBuilder;
import com.dalrolor.weima.widget.EditTextWatcher;
import com.dalrolor.weima.widget.ErrorDialog;
import com.dalrolor.weima.widget.LoadingProgressDialogBuilder;
import com.dalrolor.weima.zxing.android.EncodeFormatManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddEncodeActivity extends Activity implements View.OnClickListener{
	/**
	 * Limit handed to EditTextWatcher for the use label, together with the create button.
	 */
	private static final int MAX_TAG_SIZE = 25;
	private static final int CREATE_ENCODE_OK = 0;//上传完成
	private static final int CREATE_ENCODE_FAIL = 1;//上传失败
	/**
	 * These codes and the two above are msg.what values handled in MessageHandler; code 4 expects
	 * a QRCode in msg.obj and opens a reuse confirmation.
	 */
	public static final int SCAN_EXISTS_QECODE_CREATE_OK = 2;
	public static final int SCAN_EXISTS_QECODE_CREATE_FAIL = 3;
	public static final int SCAN_EXISTS_QECODE_SHOW_CONFIRM_DIALOG = 4;
	/**
	 * Replaced by the action editor's result and sent with every create or modify request; a null
	 * value is turned into empty text before sending.
	 */
	public String repostTextString = "";//转发文本
	private RelativeLayout scanActionRelativeLayout;
	RelativeLayout scanExistQRCodeRelativeLayout;
	LinearLayout scanExistQRCodeImageLayout;
	private LinearLayout scanActionContentLinearLayout;
	private TextView scanActionContentTextView;
	private AutoCompleteTextView useAutoCompleteTextView;
	private ImageView scanExistQRCodeImageView;
	private Button createEncodeButton;
	private LoadingProgressDialogBuilder dialog = null;
	private Status status;
	/**
	 * The "used" preference file stores each past use label as both key and value, and its keys
	 * feed the auto-complete list.
	 */
	private SharedPreferences saveUsedSharedPreferences;
	private SharedPreferences.Editor saveUsedEditor;
	private boolean isBlogger = false;//是否是博主
	private User user;//博主
	private ArrayAdapter<String> useAdapter;
	private List<String> usedList;
	/**
	 * Set true when a scan result is accepted in onActivityResult; from then on send_button issues
	 * a modify request with modifyExistEncodeUrl instead of a create.
	 */
	private boolean modifyExistEncode = false;//是否是已有二维条码修改生成
	private String modifyExistEncodeUrl = null;
	/**
	 * Created along with the activity on the UI thread, so messages from the worker threads are
	 * handled there.
	 */
	MessageHandler mHandler = new MessageHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_encode);
		saveUsedSharedPreferences = getSharedPreferences("used",Activity.MODE_PRIVATE);
		saveUsedEditor = saveUsedSharedPreferences.edit();
		//接收传过来的数据
		isBlogger = getIntent().getBooleanExtra("isBloggers",false);
		// The extra key is "isBloggers": when true a User parcelable is read, otherwise a Status
		// is built from the "status" string extra.
		if(!isBlogger){
			String statusString = getIntent().getStringExtra("status");
			if(statusString != null){
				try {
					status = new Status(statusString);	
				} catch (WeiboException e) {
					// A parse failure only shows an error dialog and status stays null, so a later
					// submit posts CREATE_ENCODE_OK with no QRCode and the screen stays open.
					ErrorDialog.showError(this, getResources().getString(R.string.error_parameter), e.getMessage());
				}
			}
		}else{
			user = (User)getIntent().getExtras().getParcelable("user");
		}
		initControl();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Rebuilt on every resume so labels saved by earlier submits appear; only the keys are
		// used, since each label is stored under itself.
		Map<String,Integer> allUsedMap = (Map<String,Integer>)saveUsedSharedPreferences.getAll();
		if(allUsedMap != null){
			Set<String> useKeySet = allUsedMap.keySet();
			usedList = new ArrayList<String>();
			for(String use : useKeySet){
				if(use != null){
					usedList.add(use);
				}
			}
			useAdapter = new ArrayAdapter<String>(AddEncodeActivity.this,
					R.layout.layout_nodata_title_item,R.id.nodata_textView, usedList);
			useAutoCompleteTextView.setAdapter(useAdapter);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void initControl(){
		createEncodeButton = (Button)findViewById(R.id.send_button);
		useAutoCompleteTextView = (AutoCompleteTextView)findViewById(R.id.encode_use_autocompletetextview);
		scanActionRelativeLayout = (RelativeLayout)findViewById(R.id.scan_action_layout);
		//已存在的二维条码
		scanExistQRCodeRelativeLayout = (RelativeLayout)findViewById(R.id.scan_exist_qrcode_layout);
		scanActionContentLinearLayout = (LinearLayout)findViewById(R.id.scan_action_content_layout);
		scanActionContentTextView = (TextView)findViewById(R.id.scan_action_content_textview);
		scanExistQRCodeImageLayout = (LinearLayout)findViewById(R.id.scan_exist_qrcode_image_layout);
		scanExistQRCodeImageView = (ImageView)findViewById(R.id.scan_exist_qrcode_imageview);
		dialog = new LoadingProgressDialogBuilder(this);  
		useAutoCompleteTextView.addTextChangedListener(new EditTextWatcher(this,useAutoCompleteTextView,
				MAX_TAG_SIZE,null,createEncodeButton));
		useAutoCompleteTextView.setText("");
		createEncodeButton.setText(getResources().getString(R.string.encode_button_create));
		TextView titleText = (TextView)findViewById(R.id.action_bar_textview_title);
		titleText.setText(getResources().getString(R.string.encode_title));
		scanActionRelativeLayout.setOnClickListener(this);
		scanExistQRCodeRelativeLayout.setOnClickListener(this);
		createEncodeButton.setOnClickListener(this);
		ImageButton backImgButton = (ImageButton)findViewById(R.id.action_bar_button_back);
		backImgButton.setOnClickListener(this);
	}
	
	/**
	 * Shows the loading dialog unless it is already showing, making a new builder if none exists;
	 * package-private so the static MessageHandler can call it from its confirmation callback.
	 */
	final void showLoadingDialog() {
		if (dialog != null && !dialog.isShowing()) {
			dialog.setCancelable(true).create().show();
		} else if (dialog == null) {
			dialog = new LoadingProgressDialogBuilder(this);  
			dialog.setCancelable(true).create().show();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.action_bar_button_back://返回按钮点击事件
				finish();
				break;
			case R.id.send_button://生成二维条码点击事件
				dialog.setTitle(R.string.data_submiting);
				showLoadingDialog();
				// A code taken from a scan is modified at its URL; otherwise a new one is created.
				// Either request runs off the UI thread and reports back through mHandler.
				if(modifyExistEncode){
					new Thread(new CreateEncodeThread(false,modifyExistEncodeUrl)).start(); 
				}else{
					new Thread(new CreateEncodeThread(true,null)).start(); 
				}
				break;
			case R.id.scan_action_layout://添加操作的点击事件
				Intent addEncodeActionIntent = new Intent(AddEncodeActivity.this,AddEncodeActionActivity.class);
				// Current text is passed only while its content row is visible, so the editor
				// starts empty before any text has been added.
				if(scanActionContentLinearLayout.isShown()){
					addEncodeActionIntent.putExtra("repostTextString", scanActionContentTextView.getText().toString());
				}else{
					addEncodeActionIntent.putExtra("repostTextString", "");
				}
				startActivityForResult(addEncodeActionIntent, 2);
				break;
			case R.id.scan_exist_qrcode_layout://已存在的二维条码点击事件
				Intent scanExistQrCodeIntent = new Intent(AddEncodeActivity.this,CaptureActivity.class);
				// Set before startActivityForResult because it is a static field on
				// CaptureActivity, not an intent extra.
				CaptureActivity.scanFor = Intents.Scan.SCAN_FOR.ENCODE;
				startActivityForResult(scanExistQrCodeIntent, 1);
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1){//已存在的二维条码的生成
			if(resultCode == RESULT_OK){
				final Bundle bundle = data.getExtras(); 
				// The flag comes from the "isError" extra: when it is false the "result" string is
				// shown as an error message; when it is true that string is taken as the scanned
				// content.
				boolean isValid = bundle.getBoolean("isError");
				if(!isValid){
					String resultString = bundle.getString("result");
					ErrorDialog.showError(AddEncodeActivity.this,resultString, null);
				}else{
					modifyExistEncode = true;
					// Renders the scanned content on a worker thread and posts either the bitmap
					// as SCAN_EXISTS_QECODE_CREATE_OK or an error string as
					// SCAN_EXISTS_QECODE_CREATE_FAIL.
					new Thread(){
						@Override
						public void run() {
							super.run();
							try {
								String uri = bundle.getString("result");
								modifyExistEncodeUrl = uri;
								Message msg = mHandler.obtainMessage();
								final Bitmap bmp = EncodeFormatManager.Create2DCodeByDip(uri,100);
								msg.obj = bmp;
								msg.what = SCAN_EXISTS_QECODE_CREATE_OK;
								mHandler.sendMessage(msg);
							} catch (Exception e) {
								Message msg = mHandler.obtainMessage();
								msg.obj = getResources().getString(R.string.error_create_encode);
								msg.what = SCAN_EXISTS_QECODE_CREATE_FAIL;
								mHandler.sendMessage(msg);
							}
						}
					}.start(); 
				}
			}
		}else if(requestCode == 2){//添加操作
			if (resultCode == RESULT_OK) {
				repostTextString = data.getStringExtra("repostTextString");
				// The editor returns RESULT_OK only with non-blank text, so this shows the text in
				// the content row below the action row and swaps the row's background.
				if(!StringUtils.isBlank(repostTextString)){
					scanActionRelativeLayout.setBackgroundResource(R.drawable.list_above_nor);
					scanActionContentLinearLayout.setVisibility(View.VISIBLE);
					scanActionContentTextView.setText(repostTextString);
				}
			}
		}
	}
	
	/**
	 * Worker body for send_button: it reads the use label, saves it to the "used" preferences, and
	 * sends a create request (isCreateEncode true) or a modify request for urlStr, reporting the
	 * outcome through mHandler.
	 */
	class CreateEncodeThread implements Runnable{
		private boolean isCreateEncode = false;
		private String urlStr = null;
		public CreateEncodeThread(boolean isCreateEncode,String urlStr){
			this.isCreateEncode = isCreateEncode;
			this.urlStr = urlStr;
		}
		public void run() {
			// 在这里进行 http request.网络请求相关操作
			try {
				String useTag = useAutoCompleteTextView.getText().toString();
				// With a blank label no request is made and no message is posted.
				if(!StringUtils.isBlank(useTag)){
					saveUsedToPreference(useTag);
					QRCode qrcode = null;
					// Read again from the same "isBloggers" extra that onCreate used for the
					// field.
					boolean isBlogger = getIntent().getBooleanExtra("isBloggers",false);
					if(repostTextString == null){
						repostTextString = "";
					}
					// The second argument is 2 for a user and 1 for a status; the subject is sent
					// as its toString() text along with the first SYSTEM_TYPE entry.
					if(isBlogger){
						if(user != null){
							if(isCreateEncode){
								qrcode = Weima.getInstance().createQRCode(AddEncodeActivity.this,2,
										Weima.SYSTEM_TYPE[0], user.toString(), useTag,repostTextString);
							}else{
								qrcode = Weima.getInstance().modifyQRCode(AddEncodeActivity.this,urlStr,2,
										Weima.SYSTEM_TYPE[0],user.toString(), useTag,repostTextString);
							}
						}
					}else{
						// If the chosen subject is null, qrcode stays null but CREATE_ENCODE_OK is
						// still posted, and the handler then only closes the dialog.
						if(status != null){
							if(isCreateEncode){
								qrcode = Weima.getInstance().createQRCode(AddEncodeActivity.this,1,
										Weima.SYSTEM_TYPE[0],status.toString(), useTag,repostTextString);
							}else{
								qrcode = Weima.getInstance().modifyQRCode(AddEncodeActivity.this,urlStr,1,
										Weima.SYSTEM_TYPE[0],status.toString(), useTag,repostTextString);
							}
						}
					}
					Message msg = mHandler.obtainMessage();
					msg.obj = qrcode;
					msg.what = CREATE_ENCODE_OK;
					mHandler.sendMessage(msg);
				}
			} catch (WeiboException e) {
				Message msg = mHandler.obtainMessage();
				try {
					// Only WeiboException is caught; ErrorUtils parses its message into readable
					// text, and if that parse throws JSONException the generic encode_create_fail
					// string is used.
					msg.obj = ErrorUtils.parseErroeMessage(AddEncodeActivity.this, e.getMessage());
				} catch (JSONException e1) {
					e1.printStackTrace();
					msg.obj = getResources().getString(R.string.encode_create_fail);
				}
				msg.what = CREATE_ENCODE_FAIL;
				mHandler.sendMessage(msg);
			}
		}
    };
    
    /**
     * Static handler that holds the activity through a WeakReference, so a pending message does
     * not keep the activity alive; every message first dismisses the loading dialog.
     */
    static class MessageHandler extends Handler{   
        WeakReference<AddEncodeActivity> weakReferenceContext;   
        public MessageHandler(AddEncodeActivity activity) {   
        	weakReferenceContext = new WeakReference<AddEncodeActivity>(activity);   
        } 
        public void handleMessage(Message msg) {
        	final AddEncodeActivity theActivity = weakReferenceContext.get();
        	if(theActivity.dialog != null && theActivity.dialog.isShowing()){
				theActivity.dialog.dismiss();
			}
            switch (msg.what) {
            	case CREATE_ENCODE_FAIL://上传失败
            		String errorMore = (String)msg.obj;
            		ErrorDialog.showError(theActivity,theActivity.getResources().getString(R.string.error_create_encode), errorMore);
            		break;
            	case CREATE_ENCODE_OK://数据加载成功
            		// Blogger codes set the account refresh flag, show a toast and finish without
            		// a result; status codes set the status refresh flag and return the QRCode to
            		// the caller under "qrcode".
            		if(msg.obj != null){
            			QRCode qrcode = (QRCode)msg.obj;
            			Intent data = new Intent();
            			data.putExtra("qrcode", qrcode);
            			if(theActivity.isBlogger){//博主个人条码刷新
            				LoginUtils.setProfileRefreshAccount(true);
            				Toast.makeText(theActivity, theActivity.getResources().getString(R.string.add_qrcode_ok), Toast.LENGTH_LONG).show();
            			}else{//微博动态条码刷新
            				LoginUtils.setProfileRefreshStatus(true);
                			//返回数据
            				theActivity.setResult(RESULT_OK, data);
            			}
            			theActivity.finish();
            		}
            		break;
            	case SCAN_EXISTS_QECODE_CREATE_OK:
            		if(msg.obj != null){
        				theActivity.scanExistQRCodeImageLayout.setVisibility(View.VISIBLE);
        				theActivity.scanExistQRCodeImageView.setImageBitmap((Bitmap)msg.obj);
        				theActivity.scanExistQRCodeRelativeLayout.setBackgroundResource(R.drawable.list_above_nor);
            		}
            		break;
            	case SCAN_EXISTS_QECODE_CREATE_FAIL:
            		// Failure resets the row to its standalone background and hides the preview; a
            		// null msg.obj skips the error dialog.
            		theActivity.scanExistQRCodeRelativeLayout.setBackgroundResource(R.drawable.list_alone_nor);
            		theActivity.scanExistQRCodeImageLayout.setVisibility(View.GONE);
					if(msg.obj != null){
						ErrorDialog.showError(theActivity,theActivity.getResources().getString(R.string.error_create_encode),(String)msg.obj);
					}
            		break;
            	case SCAN_EXISTS_QECODE_SHOW_CONFIRM_DIALOG:
            		// Asks whether to reuse the scanned code: confirming renders qrCode's content
            		// on a new thread and posts the outcome with the same two codes, while
            		// cancelling hides the preview.
            		final QRCode qrCode = (QRCode)msg.obj;   
                    ConfirmDialogBuilder confirmDialog = new ConfirmDialogBuilder(theActivity, new ConfirmDialogBuilder.ConfirmDialogCallBack() {
                        @Override
                        public void confirm(boolean isConfirm) {
                        	if(isConfirm){//确定
                        		theActivity.showLoadingDialog();
                        		new Thread(){
                    					@Override
                    					public void run(){
                            				super.run();
                            				final Bitmap bmp = EncodeFormatManager.Create2DCodeByDip(qrCode.getContent(),100);
                                			if(bmp != null){
                                				Message msg = theActivity.mHandler.obtainMessage();
                                    			msg.obj = bmp;
                                    			msg.what = SCAN_EXISTS_QECODE_CREATE_OK;
                                				theActivity.mHandler.sendMessage(msg);
                                			}else{
                                				Message msg = theActivity.mHandler.obtainMessage();
                                    			msg.obj = theActivity.getResources().getString(R.string.error_create_encode);
                                    			msg.what = SCAN_EXISTS_QECODE_CREATE_FAIL;
                                				theActivity.mHandler.sendMessage(msg);
                                			}
                        				}
                                }.start(); 
                        		}else{//取消
                        			theActivity.scanExistQRCodeRelativeLayout.setBackgroundResource(R.drawable.list_alone_nor);
                            		theActivity.scanExistQRCodeImageLayout.setVisibility(View.GONE);
                        		}
                          }
                    });
                    confirmDialog.setDialogTitle(theActivity.getResources().getString(R.string.scan_exist_qrcode_reuse));
                    // Not cancelable, so the user must choose confirm or cancel before the preview
                    // state is decided.
                    confirmDialog.setCancelable(false);
                    confirmDialog.create().show();
            		break;
                default:
                    super.handleMessage(msg);
            }
        }  
	}
    
    /**
	 * 保存曾经使用过的数据到列表中
	 * @param useValue
	 */
	private void saveUsedToPreference(String useValue){
    	// Each label is its own key, so saving a duplicate overwrites it and the suggestion list
    	// holds every label once; commit still runs when the value is null.
    	if(useValue != null){
    		saveUsedEditor.putString(useValue, useValue);
    	}
    	saveUsedEditor.commit();
	}
}
