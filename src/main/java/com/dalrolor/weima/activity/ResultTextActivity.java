/*
 * Shows the result of one scanned barcode or QR code and loads the server's data about it.
 * onCreate turns the intent's raw text into a ResultAction, which sets the title, text and
 * buttons. getScanResult then either uses a ScanResult passed in the intent or fetches one on a
 * worker thread. Worker threads write shared fields such as likeNum, weiboUser, passUserList and
 * scanResult, then post message codes to MessageHandler, which updates the views on the main
 * thread. Actions that need a login open LoginActivity with a request code, and onActivityResult
 * resumes the same action when the login succeeds.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.adapter.AnyBarcodeCommentAdapter;
import com.dalrolor.weima.adapter.PassGridViewAdapter;
import com.dalrolor.weima.adapter.ResultShareAdapter;
import com.dalrolor.weima.common.Intents;
import com.dalrolor.weima.common.thisApp;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.AnyBarcode;
import com.dalrolor.weima.model.AnyBarcodeComment;
import com.dalrolor.weima.model.AnyBarcodeObject;
import com.dalrolor.weima.model.AnyBarcodeRelativeUser;
import com.dalrolor.weima.model.AnyBarcodeType;
import com.dalrolor.weima.model.AnyBarcodeTypeMark;
import com.dalrolor.weima.model.LocationInfo;
import com.dalrolor.weima.model.ProfileInfo;
import com.dalrolor.weima.model.ScanResult;
import com.dalrolor.weima.model.UserInfo;
import com.dalrolor.weima.model.WeiboStatus;
import com.dalrolor.weima.scan.result.ResultAction;
import com.dalrolor.weima.scan.result.ResultActionFactory;
import com.dalrolor.weima.scan.result.URIResultAction;
import com.dalrolor.weima.util.BitmapUtils;
import com.dalrolor.weima.util.ControlViewUtils;
import com.dalrolor.weima.util.GeoUtils;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.util.ImageLoadItemDownLoad;
import com.dalrolor.weima.util.StringUtils;
import com.dalrolor.weima.util.WeiboUtils;
import com.dalrolor.weima.weibo.android.RetweetDetails;
import com.dalrolor.weima.weibo.android.Status;
import com.dalrolor.weima.weibo.android.User;
import com.dalrolor.weima.weibo.android.Weibo;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ErrorDialog;
import com.dalrolor.weima.widget.LinkTextView;
import com.dalrolor.weima.widget.LoadImageItem;
import com.dalrolor.weima.widget.MyToast;
import com.dalrolor.weima.widget.PassGridView;
import com.dalrolor.weima.widget.ResultInfoListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Also handles WeChat SDK callbacks: onCreate passes the starting intent to the IWXAPI with this
 * activity as the event handler.
 */
public class ResultTextActivity extends Activity implements View.OnClickListener,IWXAPIEventHandler{
	private RelativeLayout resultSignRelativeLayout;
	
	private RelativeLayout resultLoadingRelativeLayout;
	private ImageView resultLoadingSignImageView;
	private ImageView resultLoadingProcessImageView;
	
	private RelativeLayout resultAttachRelativeLayout;
	private ImageView resultAttachImageView;
	private TextView resultAttachInfoTextView;
	
	private ImageView signImageView;
	private TextView signTitleTextView;
	private LinkTextView resultTextView;
	
	private Button actionButton;
	private Button actionSecondearyButton;
	
	private TextView likeTitleTextView;
	private TextView passTitleTextView;
	private TextView commentHeaderTextView;
	
	private ImageView likeMoreImageView;
	private ImageView passMoreImageView;
	
	private LinearLayout mainLinearLayout;

	
	/**
	 * Built in onCreate from the parsed barcode text. Almost every method dereferences it, so the
	 * parser must recognise the intent's raw text for the screen to work.
	 */
	private ResultAction resultAction;
	
	private RelativeLayout weimaInfoRelativeLayout;
	//-----------start-----weima user info holder layout---------------//
	private LinearLayout resultUserInfoLayout;
	private LinearLayout resultWeiboStatusLayout;
	
	private RelativeLayout resultUserIdentifyRelativeLayout;
	private RelativeLayout resultUserDescriptionRelativeLayout;
	
	private ImageView resultUserProfileImageView;
	private TextView resultUserNameTextView;
	private ImageView resultUserIdentifyImageView;
	private ImageView resultUserSexImageView;
	
	private TextView resultUserIdentifyContentTextView;
	private TextView resultUserDescriptionTextView;
	//-----------start-----weima status info holder layout---------------//
	private ImageView resultStatusProfileImageView;
	
	private TextView statusTextView;
	
	private TextView repostStatusTextView;
	
	private ImageView dividerView;
	
	private LoadImageItem statusImageView;
	//--------------end------------------------------------------------//
	private PassGridView likeGridView;
	private PassGridView passGridView;
	private PassGridViewAdapter likeAdapter;
	private PassGridViewAdapter passAdapter;
	
	/**
	 * Likers of the code, filled from the DOWNLOAD_LIKE_USER_OK message. Once set, the same list
	 * object is reused and refilled, so the existing likeAdapter keeps pointing at it.
	 */
	private List<AnyBarcodeRelativeUser> likeUserList;
	/**
	 * Replaced on the worker thread in downloadPassUser and read on the main thread in
	 * refreshPassUser after DOWNLOAD_PASS_USER_OK arrives.
	 */
	private List<AnyBarcodeRelativeUser> passUserList;
	
	private RelativeLayout likeRelativeLayout;
	private RelativeLayout passRelativeLayout;
	
	private ResultInfoListView resultInfoListView;
	private ResultInfoListView resultShareListView;
	
	/**
	 * Full comment list for this code; refreshCommentList shows only its first three entries, and
	 * onActivityResult adds newly written comments to it.
	 */
	private List<AnyBarcodeComment> commentList;
	
	/**
	 * Thumb-up count shown in the like title. It is set from the scan result and again from the
	 * reply to actionThumb.
	 */
	private long likeNum=0;
	
	private ResultShareAdapter resultShareAdapter;
	
	
	/**
	 * Set only when the server marks the QR code as a user code (VCODE_USER). The profile-photo
	 * click and request code 12 both read its user's screen name.
	 */
	private ProfileInfo resultQRCodeProfileInfo=null;
	/**
	 * Set only for a status code (VCODE_STATUS); used to fill the status panel and to open the
	 * poster's timeline.
	 */
	private WeiboStatus resultQRCodeWeiboStatus=null;
	
	
	/**
	 * Shared by every status-image download, so onPause and onResume can stop and restart its
	 * tasks together.
	 */
	private ImageLoadItemDownLoad imageLoadItemDownload=new ImageLoadItemDownLoad(this);
	
	/**
	 * Message codes that worker threads post to mHandler; each value picks one case in
	 * MessageHandler.handleMessage.
	 */
	private final static int DOWNLOAD_USER_RESULT_OK=0;
	private final static int DOWNLOAD_RESULT_FAIL=1;
	private final static int LIKED_OK=2;
	private final static int LIKED_FAIL=3;
	private final static int DOWNLOAD_RESULT_STATUS_OK=4;
	private final static int DOWNLOAD_RESULT_USER_OK=5;
	private final static int DOWNLOAD_RESULT_XINGFUMA_OK=6;
	private final static int LOAD_USER_NUMBER=7;
	private final static int REFRESH_WEIMA_TLTLE_LOGO=7;
	private final static int DOWNLOAD_PASS_USER_OK=8;
	private final static int DOWNLOAD_PASS_USER_FAIL=9;
	
	private final static int DOWNLOAD_LIKE_USER_OK=10;
	private final static int DOWNLOAD_LIKE_USER_FAIL=11;
	private final static int LOAD_WEIBO_USER_OK=12;
	private final static int DOWNLOAD_RESULT_OTHER_OK=13;
	/**
	 * Id of the object behind the code; actionThumb and the comment screen use it. anybarcodeId
	 * below is the barcode's own id, used for the liked-user and scanned-user lists. Both stay 0
	 * until a scan result with an AnyBarcode arrives.
	 */
	private long anyObjectId=0;
	private long anybarcodeId=0;
	
	private IWXAPI api;

	private String signTitle;
	/**
	 * Content sent to the share adapter and to CreateStatusActivity. For QR codes that carry an
	 * object it is the code's content; for other codes it is the server's sharing URL.
	 */
	private String urlForSharing=null;
	
	private ScanResult scanResult=null;
	
	/**
	 * The decoded text from the intent. getScanResult checks it for a Sina user id or a Weixin
	 * link, and loadScanResult uploads it as-is.
	 */
	private String rawResult="";
	private BarcodeFormat barcodeFormat=BarcodeFormat.QR_CODE;
	/**
	 * Sent to the server with the scan. It starts as the intent's value, but getScanResult
	 * switches it to WEIBO or WEIXIN when the raw text matches those link forms.
	 */
	private AnyBarcodeType barcodeType=AnyBarcodeType.TEXT;
	
	/**
	 * The handler holds only a weak reference to this activity, so messages still queued do not
	 * keep a finished activity alive.
	 */
	private MessageHandler mHandler=new MessageHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result_text_info);
		api = WXAPIFactory.createWXAPI(this, thisApp.WX_APP_ID,false);
		api.handleIntent(getIntent(), this); 
		               
		// ZXing classifies the raw text (URL, contact, plain text, and so on), and the factory
		// builds the matching action. If the parser returns null, resultAction stays null, and
		// loadControlData would fail on the first call.
		ParsedResult result = ResultParser.parseResult(new Result(getIntent().getStringExtra("rawResult"), null, null, (BarcodeFormat)getIntent().getSerializableExtra("barcodeFormat")));
		if(result!=null){
			resultAction =ResultActionFactory.makeResultHandler(this, result);
		}
		
		rawResult=getIntent().getStringExtra("rawResult");
		barcodeFormat=(BarcodeFormat)getIntent().getSerializableExtra("barcodeFormat");
		barcodeType=(AnyBarcodeType)getIntent().getSerializableExtra("barcodeType");
		
		
		// Views must be bound first, because loadControlData writes into them and getScanResult
		// changes the action button and title.
		initControl();
		loadControlData();
		
		getScanResult();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(ResultTextActivity.this);
		// Lets status-image downloads run again after onPause told them to stop early.
		imageLoadItemDownload.setExitTasksEarly(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(ResultTextActivity.this);
		// Tells pending status-image downloads to stop early while the screen is hidden; onResume
		// turns this off again.
		imageLoadItemDownload.setExitTasksEarly(true);
	}
	
	private void initControl(){
		signImageView=(ImageView) findViewById(R.id.result_sign_imageview);
		resultInfoListView=(ResultInfoListView) findViewById(R.id.result_info_listview);
		
		// The comment header is added as the list's header view, so it stays above the comment
		// rows and is replaced neither by the empty adapter nor by a full one. A tap on it opens
		// the comment screen, or a login first.
		View headerView = getLayoutInflater().inflate(R.layout.anybarcode_comment_header,null);
		LinearLayout headerLayout = (LinearLayout)headerView.findViewById(R.id.comment_header_layout);
		commentHeaderTextView=(TextView) headerView.findViewById(R.id.comment_header_textview);
		resultInfoListView.addHeaderView(headerView);
		headerLayout.setOnClickListener(this);
		
		ImageView backButton=(ImageView) findViewById(R.id.action_bar_button_back);
		backButton.setOnClickListener(this);
		
		FrameLayout captureLayout=(FrameLayout) findViewById(R.id.action_bar_capture);
		captureLayout.setOnClickListener(this);
		
		resultSignRelativeLayout=(RelativeLayout) findViewById(R.id.result_sign_layout);
		resultLoadingRelativeLayout=(RelativeLayout) findViewById(R.id.result_loading_layout);
		resultAttachRelativeLayout=(RelativeLayout) findViewById(R.id.result_attach_layout);
		
		mainLinearLayout=(LinearLayout) findViewById(R.id.main_layout);
		
		resultLoadingSignImageView=(ImageView) findViewById(R.id.result_loading_sign_imageview);
		resultLoadingProcessImageView=(ImageView) findViewById(R.id.imageview_loading_processing);
		
		actionButton=(Button) findViewById(R.id.button_action);
		actionButton.setOnClickListener(this);
		actionSecondearyButton=(Button) findViewById(R.id.button_action_secondary);
		actionSecondearyButton.setOnClickListener(this);
		
		Button likeButton=(Button) findViewById(R.id.button_like);
		likeButton.setOnClickListener(this);
		
		resultAttachInfoTextView=(TextView) findViewById(R.id.result_attach_info);
		resultAttachImageView=(ImageView) findViewById(R.id.result_attach_icon);
		
		TextView titleTextView=(TextView) findViewById(R.id.action_bar_textview_title);
		// Results that arrive from a shake are titled differently and bring their ScanResult in
		// the intent. getScanResult reads the same flag to skip the network request.
		boolean fromShake=getIntent().getBooleanExtra("fromShake", false);	
		if(fromShake){
			titleTextView.setText(getResources().getString(R.string.scan_shake_result));	
		}else{
			titleTextView.setText(getResources().getString(R.string.scan_result));		
		}
		
		
		signTitleTextView=(TextView) findViewById(R.id.result_sign_title);
		resultTextView=(LinkTextView) findViewById(R.id.result_content);
		
		likeMoreImageView=(ImageView) findViewById(R.id.like_more);
		passMoreImageView=(ImageView) findViewById(R.id.pass_more);
		likeMoreImageView.setOnClickListener(this);
		passMoreImageView.setOnClickListener(this);
		
		setImageViewLayoutParams(likeMoreImageView);
		setImageViewLayoutParams(passMoreImageView);
		
		passGridView=(PassGridView) findViewById(R.id.pass_gridview);
		likeGridView=(PassGridView) findViewById(R.id.like_gridview);
		
		passRelativeLayout=(RelativeLayout) findViewById(R.id.relativelayout_pass);
		likeRelativeLayout=(RelativeLayout) findViewById(R.id.relativelayout_like);
		
		likeTitleTextView=(TextView) findViewById(R.id.like_title);
		passTitleTextView=(TextView) findViewById(R.id.pass_title);
		
		
		weimaInfoRelativeLayout=(RelativeLayout) findViewById(R.id.weima_info_layout);
		resultUserInfoLayout=(LinearLayout) findViewById(R.id.result_userinfo_holder_layout);
		resultWeiboStatusLayout=(LinearLayout) findViewById(R.id.result_weibostatus_holder_layout);
		resultUserIdentifyRelativeLayout=(RelativeLayout) findViewById(R.id.identify_relativeLayout);
		resultUserDescriptionRelativeLayout=(RelativeLayout) findViewById(R.id.description_relativeLayout);

		resultUserProfileImageView=(ImageView) findViewById(R.id.img_user_photo);
		resultUserProfileImageView.setOnClickListener(this);
		
		resultUserNameTextView=(TextView) findViewById(R.id.txt_username);
		resultUserIdentifyImageView=(ImageView) findViewById(R.id.img_identify);
		resultUserSexImageView=(ImageView) findViewById(R.id.img_sex);
		
		resultUserIdentifyContentTextView=(TextView) findViewById(R.id.txt_identify_content);
		resultUserDescriptionTextView=(TextView) findViewById(R.id.txt_content);
		
		resultStatusProfileImageView=(ImageView) findViewById(R.id.img_profile_photo);
		resultStatusProfileImageView.setOnClickListener(this);
		statusTextView=(TextView) findViewById(R.id.txt_weibo);
		repostStatusTextView=(TextView) findViewById(R.id.txt_reposts_weibo);
		dividerView=(ImageView) findViewById(R.id.view_divider);
		statusImageView=(LoadImageItem) findViewById(R.id.loadimageitem_weibo);
		
		resultShareListView=(ResultInfoListView) findViewById(R.id.result_share_listview);
		String[] shareStringList=getResources().getStringArray(R.array.result_share);
		// The share list gets the WeChat API so that sharing can go through WeChat. Its user,
		// status, type mark and URL are filled in later, as the scan result arrives.
		resultShareAdapter=new ResultShareAdapter(this, shareStringList, resultShareListView,api);
		
		resultShareListView.setAdapter(resultShareAdapter);
	}
	
	/**
	 * Sets both height and width to the grid cell size, so the "more" icons line up with the
	 * avatar cells in the like and pass grids.
	 */
	private void setImageViewLayoutParams(ImageView imageview){
		ViewGroup.LayoutParams layoutParams=imageview.getLayoutParams();
		layoutParams.height=ControlViewUtils.getPassGridViewSize();
		layoutParams.width=ControlViewUtils.getPassGridViewSize();
		
		imageview.setLayoutParams(layoutParams);
	}
	
	private void loadControlData(){
		// signTitle keeps the action's own title as a string. handleScanResult and getScanResult
		// may overwrite it, and setSignTitleTextView later shows it in red.
		signTitle=getResources().getString(resultAction.getDisplayTitle());
		signTitleTextView.setText(resultAction.getDisplayTitle());
		
		if(resultAction.getDisplayContents()!=null){
			// Product codes link only web addresses, so other text such as long digit runs is not
			// turned into links; any other type links everything Linkify can find.
			if(barcodeType==AnyBarcodeType.PRODUCT){
				resultTextView.setAutoLinkMask(Linkify.WEB_URLS);
			}else{
				resultTextView.setAutoLinkMask(Linkify.ALL);
			}
			
			resultTextView.setText(resultAction.getDisplayContents());
		}else{
			resultTextView.setText("");
		}
		signImageView.setImageResource(resultAction.getSignResId());
		resultLoadingSignImageView.setImageResource(resultAction.getSignResId());
		
		// setCompoundDrawables draws nothing unless the drawable already has bounds, so
		// getBtnDrawable is expected to return a drawable with bounds set, as the handler does for
		// its own drawables.
		actionButton.setCompoundDrawables(resultAction.getBtnDrawable(), null, null, null);
		
		actionButton.setText(getResources().getString(resultAction.getBtnTextResId()));
		
		Drawable secondDrawable=resultAction.getSecondBtnDrawable();
		// A null second drawable means the action has no second choice, so the secondary button is
		// removed from the layout rather than left empty.
		if(secondDrawable==null){
			actionSecondearyButton.setVisibility(View.GONE);
		}else{
			actionSecondearyButton.setVisibility(View.VISIBLE);
			actionSecondearyButton.setCompoundDrawables(resultAction.getSecondBtnDrawable(), null, null, null);
			actionSecondearyButton.setText(getResources().getString(resultAction.getSecondBtnTextResId()));
		}
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_bar_button_back:
			finish();
			break;
			
		// Sets the capture screen to plain decode mode before starting it, then closes this result
		// so the back button does not come back to it.
		case R.id.action_bar_capture:{
			Intent intent=new Intent(ResultTextActivity.this, CaptureActivity.class);
			CaptureActivity.scanFor=Intents.Scan.SCAN_FOR.DECODE;

			startActivity(intent);
			finish();
		}
			
			break;
		case R.id.comment_header_layout:
			if(Weima.getInstance().islogin()){
				launchAnyBarcodeCommentActivity();	
			}else{
				Intent intent=new Intent(this,LoginActivity.class);
				// Each login request code matches one case in onActivityResult, which repeats the
				// blocked action after a successful login: 8 comments, 5 main action, 7 like, 13
				// status author, 11 scanned users, 10 liked users, 12 code owner.
				startActivityForResult(intent, 8);
			}
			
			break;
		case R.id.button_action:
			if(Weima.getInstance().islogin()){
				resultAction.handleAction();	
			}else{
				// A logged-out user may still run the main action, unless the URL action has been
				// tied to a Weibo status or a Weibo id. In that case the action involves a Weibo
				// account, so login comes first and request code 5 runs the action afterwards.
				if (resultAction instanceof URIResultAction){
					if(((URIResultAction)resultAction).getWeiboStatus()==null&&TextUtils.isEmpty(((URIResultAction)resultAction).getWid())){
						resultAction.handleAction();
					}else{
						Intent intent=new Intent(this,LoginActivity.class);
						startActivityForResult(intent, 5);
					}
				}else{
					resultAction.handleAction();
				}
			}
			
			break;
			
		case R.id.button_action_secondary:
			resultAction.handleSecondAction();
			break;
			
		case R.id.button_like:
			if(Weima.getInstance().islogin()){
				actionThumb();	
			}else{
				Intent intent=new Intent(this,LoginActivity.class);
				startActivityForResult(intent, 7);
			}
			break;
			
		case R.id.img_profile_photo:
			if(Weima.getInstance().islogin()){
				// Every link in the chain is checked, because the status, its user or the screen
				// name may be missing; if any is absent, nothing happens.
				if(resultQRCodeWeiboStatus!=null&&resultQRCodeWeiboStatus.getStatus()!=null&&resultQRCodeWeiboStatus.getStatus().getUser()!=null&&resultQRCodeWeiboStatus.getStatus().getUser().getScreenName()!=null){
					launchUserStatusActivity(resultQRCodeWeiboStatus.getStatus().getUser().getScreenName());
				}
			}else{
				Intent intent=new Intent(this,LoginActivity.class);
				startActivityForResult(intent, 13);
			}
			break;
			
		case R.id.pass_more:
			if(Weima.getInstance().islogin()){
				launchAnyBarcodeScannedUserActivity();	
			}else{
				Intent intent=new Intent(this,LoginActivity.class);
				startActivityForResult(intent, 11);
			}
			break;
		
		case R.id.like_more:
			if(Weima.getInstance().islogin()){
				launchAnyBarcodeLikedUserActivity();	
			}else{
				Intent intent=new Intent(this,LoginActivity.class);
				startActivityForResult(intent, 10);
			}
			
			break;
			
		case R.id.img_user_photo:
			if(Weima.getInstance().islogin()){
				// Prefers the profile from a user QR code. Otherwise it falls back to the Weibo
				// user loaded from a Sina profile link. If neither exists, the tap does nothing.
				if(resultQRCodeProfileInfo!=null&&resultQRCodeProfileInfo.getUser()!=null&&resultQRCodeProfileInfo.getUser().getScreenName()!=null){
					launchUserStatusActivity(resultQRCodeProfileInfo.getUser().getScreenName());
				}else{
					if(weiboUser!=null){
						launchUserStatusActivity(weiboUser.getScreenName());
					}
				}
			}else{
				Intent intent=new Intent(this,LoginActivity.class);
				startActivityForResult(intent, 12);
			}
			
			break;
			
		default:
			break;
		}
	}
	
	private void launchAnyBarcodeLikedUserActivity() {
		Intent intent=new Intent(ResultTextActivity.this, AnyBarcodeLikedUserActivity.class);
		intent.putExtra("anybarcodeId", anybarcodeId);
		startActivity(intent);
	}

	private void launchAnyBarcodeScannedUserActivity() {
		Intent intent=new Intent(ResultTextActivity.this, AnyBarcodeScannedUserActivity.class);
		intent.putExtra("anybarcodeId", anybarcodeId);
		startActivity(intent);
	}

	private void launchAnyBarcodeCommentActivity() {
		Intent intent=new Intent(ResultTextActivity.this, AnyBarcodeCommentActivity.class);
		intent.putExtra("anyObjectId", anyObjectId);
		// Started for a result, so the comments written there come back as request code 6 and are
		// added to the list shown here.
		startActivityForResult(intent,6);
	}
	
	private void launchUserStatusActivity(String screenName){
		Intent intent=new Intent(this,UserStatusActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("screenName", screenName);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void launchCreateStatusActivity(){
		Intent intent=new Intent(this,CreateStatusActivity.class);
		intent.putExtra("fromResultTextActivity", true);
		intent.putExtra("urlForSharing", urlForSharing);
		startActivity(intent);
	}
	
	/**
	 * Sends one thumb-up for anyObjectId on a worker thread. On success it stores the new count,
	 * then starts a fresh liked-user download. LIKED_OK only rewrites the title from likeNum,
	 * which is why likeNum must be set before the message is posted.
	 */
	private void actionThumb() {
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					AnyBarcodeObject object=Weima.getInstance().thumbAnyBarcode(ResultTextActivity.this,anyObjectId, 1);
					
					if(object!=null){
						likeNum=object.getNum_thumb_up();
						downloadLikeUser();
						
						mHandler.sendEmptyMessage(LIKED_OK);
					}else{
						mHandler.sendEmptyMessage(LIKED_FAIL);
					}
					
				} catch (WeiboException e) {
					Message message=mHandler.obtainMessage();
					message.what = LIKED_FAIL;
					message.obj = e.getMessage();
					mHandler.sendMessage(message);
					
				}
			}
		}.start();
	}
	
	private void startLoadingAnim(){
		Animation rotateAnim=AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
		rotateAnim.setInterpolator(new LinearInterpolator());
		resultLoadingProcessImageView.startAnimation(rotateAnim);
	}
	
	private void stopLoadingAnim(){
		resultLoadingProcessImageView.clearAnimation();
	}
	
	/**
	 * Passes the user's scan total from the server to the app's running scan count.
	 */
	private void loadScanInfo(ScanResult retScanResult) {
		UserInfo userInfo= retScanResult.getUserInfo();
		thisApp.addUserScanCount(userInfo.getNum_scan(), ResultTextActivity.this);
	}
	
	/**
	 * Does nothing while signTitle is null; otherwise it replaces the action's title with the
	 * specific one and marks it in the main red colour.
	 */
	private void setSignTitleTextView(){
		if(signTitle!=null){
			signTitleTextView.setText(signTitle);
			signTitleTextView.setTextColor(getResources().getColor(R.color.main_red));
		}
	}
	
	/**
	 * The list was requested with 7 entries per page. With 7 or more, the seventh entry (index 6)
	 * is dropped so six show, and the "more" icon opens the full list; with fewer, the icon is
	 * hidden but keeps its space. For example, 7 likers become 6 shown plus the icon, and 4 likers
	 * show all 4 with no icon. A null list hides the whole section.
	 */
	private void refreshLikeUser(){
		if(likeUserList!=null){
			if(likeUserList.size()<7){
				likeMoreImageView.setVisibility(View.INVISIBLE);
			}else{
				likeUserList.remove(6);
				likeMoreImageView.setVisibility(View.VISIBLE);
			} 
			
			// The adapter is built only once. Later refreshes call notifyDataSetChanged, which
			// works because the handler refills the same list object.
			if(likeAdapter!=null){
				likeAdapter.notifyDataSetChanged();
			}else{
				likeAdapter=new PassGridViewAdapter(this, likeGridView, likeUserList);
				likeGridView.setAdapter(likeAdapter);
			}
			likeRelativeLayout.setVisibility(View.VISIBLE);
		}else{
			likeRelativeLayout.setVisibility(View.GONE);
		}
	}
	
	private void refreshPassUser(){
		if(passUserList!=null){
			if(passUserList.size()<7){
				passMoreImageView.setVisibility(View.INVISIBLE);
			}else{
				// show at most six users; a seventh one only enables the "more" button
				passUserList.remove(6);
				passMoreImageView.setVisibility(View.VISIBLE);
			}
			
			if(passAdapter!=null){
				passAdapter.notifyDataSetChanged();
			}else{
				passAdapter=new PassGridViewAdapter(this, passGridView, passUserList);
				passGridView.setAdapter(passAdapter);
			}
			passRelativeLayout.setVisibility(View.VISIBLE);
		}else{
			passRelativeLayout.setVisibility(View.GONE);
		}
		
	}
	
	
	/**
	 * Asks for page 1 with 7 users per page: one more than the grid shows, so refreshPassUser can
	 * tell whether a "more" icon is needed.
	 */
	private void downloadPassUser() {
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					passUserList=Weima.getInstance().showAnyBarcodeScannedUsers(ResultTextActivity.this,anybarcodeId, 1, 7);
					mHandler.sendEmptyMessage(DOWNLOAD_PASS_USER_OK);
				} catch (WeiboException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(DOWNLOAD_PASS_USER_FAIL);
				}
			}
		}.start();
	}
	
	private void downloadLikeUser() {
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					// The list travels in the message rather than a field, so the handler can copy
					// it into the existing likeUserList that the adapter already holds.
					List<AnyBarcodeRelativeUser> temList=Weima.getInstance().showAnyBarcodeLikedUsers(ResultTextActivity.this,anybarcodeId, 1, 7);
					Message message=mHandler.obtainMessage();
					message.what=DOWNLOAD_LIKE_USER_OK;
					message.obj=temList;
					mHandler.sendMessage(message);
				} catch (WeiboException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(DOWNLOAD_LIKE_USER_FAIL);
				}
			}
		}.start();
	}
	
	/**
	 * Swaps the loading panel for the result panels once the scan result has been handled.
	 */
	private void setControlVisible(){
		resultInfoListView.setVisibility(View.VISIBLE);
		resultSignRelativeLayout.setVisibility(View.VISIBLE);
		resultLoadingRelativeLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds the status image item and recycles its bitmap when the screen closes, so its
		// memory is released.
		BitmapUtils.unbindDrawables(statusImageView);
		BitmapUtils.recyleResource(statusImageView.getImageViewDrawable(LoadImageItem.VIEW_TYPE.IMAGEVIEW));
	}
	
	private void showUserInfoControl(){
		if(resultQRCodeProfileInfo!=null){
			User user=resultQRCodeProfileInfo.getUser();
			refreshUser(user);
		}
	}
	
	/**
	 * Shows the user panel and hides the status panel; the two share weimaInfoRelativeLayout. Used
	 * both for a user QR code's profile and for a Weibo user loaded from a Sina link.
	 */
	private void refreshUser(User user){
		weimaInfoRelativeLayout.setVisibility(View.VISIBLE);
		resultUserInfoLayout.setVisibility(View.VISIBLE);
		resultWeiboStatusLayout.setVisibility(View.GONE);
		
		if(user!=null){
			resultUserNameTextView.setText(user.getScreenName());
			
			BitmapUtils.setProfileVerifiedImage(user.getVerifiedType(), this.resultUserIdentifyImageView, false);
			
			// The description and verification rows are hidden when they have no content, so no
			// empty rows are shown.
			if(TextUtils.isEmpty(user.getDescription())){
				resultUserDescriptionRelativeLayout.setVisibility(View.GONE);
			}else{
				resultUserDescriptionRelativeLayout.setVisibility(View.VISIBLE);
				resultUserDescriptionTextView.setText(user.getDescription());
			}
			
			
			if(user.isVerified()){
				resultUserIdentifyRelativeLayout.setVisibility(View.VISIBLE);
				resultUserIdentifyContentTextView.setText(user.getVerifiedReason()+"");
			}else{
				resultUserIdentifyRelativeLayout.setVisibility(View.GONE);
			}
			
			ImageDownLoad imageDownload=new ImageDownLoad(this);
			ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams("profile");
			// Profile images use a disk cache of 1024 * 1024 * 5 = 5,242,880 bytes under the
			// "profile" cache name, shown with rounded corners and a placeholder until they load.
			imageCacheParams.diskCacheSize = 1024 * 1024 * 5;
			imageDownload.setImageCache(this, imageCacheParams);
			imageDownload.setRoundCornerBitmap(true);
			imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);
			imageDownload.loadImage(user.getProfileImageURL().toString(),resultUserProfileImageView);
			// Only the exact value "m" gets the male icon; any other gender value, empty included,
			// shows the female icon.
			if(user.getGender().equals("m")){
				resultUserSexImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_male));
			}else{
				resultUserSexImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_female));
			}
			
			// The share adapter gets the same user and image view, so a shared card can use the
			// profile picture already loaded here.
			resultShareAdapter.setUser(user);
			resultShareAdapter.setProfileImageView(resultUserProfileImageView);
		}
	}
	
	
	/**
	 * Written by the loadWeiboUser thread and read on the main thread in LOAD_WEIBO_USER_OK and as
	 * the fallback for a profile-photo tap.
	 */
	private User weiboUser;
	/**
	 * The Weibo id comes from the URL action, where getScanResult stores it before calling this.
	 * If the request fails, only a stack trace is printed and no message is posted, so the user
	 * panel stays hidden.
	 */
	private void loadWeiboUser(){
		new Thread(){
			@Override
			public void run() {
				super.run();
				String wid=((URIResultAction)resultAction).getWid();
				try {
					weiboUser = Weibo.getInstance().getUser(ResultTextActivity.this, wid,true);
					mHandler.sendEmptyMessage(LOAD_WEIBO_USER_OK);
				} catch (WeiboException e) {
					e.printStackTrace();
				}
			}
		}.start();
		
	}
	
	private void showWeiboStatusControl(){
		weimaInfoRelativeLayout.setVisibility(View.VISIBLE);
		resultUserInfoLayout.setVisibility(View.GONE);
		resultWeiboStatusLayout.setVisibility(View.VISIBLE);
		Status status=resultQRCodeWeiboStatus.getStatus();
		if(status!=null){
			if(status.getUser()!=null&&status.getUser().getAvatarLarge()!=null){
				resultStatusProfileImageView.setVisibility(View.VISIBLE);
				TextView textHolder=(TextView) findViewById(R.id.text_holder);
				textHolder.setVisibility(View.VISIBLE);
				
				String profileUrl=status.getUser().getAvatarLarge().toString();

				ImageDownLoad profileDownload=new ImageDownLoad(this);
				ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams("profile");
				imageCacheParams.diskCacheSize = 1024 * 1024 * 5; 
				profileDownload.setImageCache(this, imageCacheParams);
				profileDownload.setRoundBitmap(true);
				profileDownload.setLoadingImage(R.drawable.profile_anonymous_user);
				profileDownload.loadImage(profileUrl,resultStatusProfileImageView);
			}
			
			if(status.getText()!=null){
				statusTextView.setText(status.getText());
				statusTextView.setVisibility(View.VISIBLE);
				WeiboUtils.extractMention2Link(statusTextView);
			}else{
				statusTextView.setVisibility(View.GONE);
			}    		
			
			String imageUrl=status.getBmiddle_pic();
			if(!TextUtils.isEmpty(imageUrl)){
				downloadStatusImage(imageUrl, statusImageView);
			}else{
				statusImageView.setHideImageView();
			}
			// For a repost, the reposted text is shown as "@name", a divider string, then the
			// text. The reposted picture is loaded into the same image item after the main
			// picture, so it replaces that picture, and a tap opens the original picture. The
			// image is hidden only when neither the status nor the repost has a middle-size
			// picture.
			RetweetDetails retweetDetails=status.getRetweetDetails();
			if(retweetDetails!=null){
				dividerView.setVisibility(View.VISIBLE);
				if(retweetDetails.getText()!=null){
					if(retweetDetails.getRetweetingUser()!=null){
						String retweetUserName=retweetDetails.getRetweetingUser().getScreenName();
						repostStatusTextView.setText("@"+retweetUserName+this.getResources().getString(R.string.status_name_and_text_divide)+retweetDetails.getText());
					}else{
						repostStatusTextView.setText(retweetDetails.getText());
					}
					repostStatusTextView.setVisibility(View.VISIBLE);
					WeiboUtils.extractMention2Link(repostStatusTextView);
				}
				
				imageUrl=retweetDetails.getBmiddle_pic();
				if(!TextUtils.isEmpty(imageUrl)){
					downloadStatusImage(imageUrl, statusImageView);
					statusImageView.setImageViewOnClick(retweetDetails.getOriginal_pic());
				}
				if(TextUtils.isEmpty(status.getBmiddle_pic())&&TextUtils.isEmpty(retweetDetails.getBmiddle_pic())){
					statusImageView.setHideImageView();
				}
			}else{
				dividerView.setVisibility(View.GONE);
				repostStatusTextView.setVisibility(View.GONE);
			}
			
			resultShareAdapter.setStatus(status);
			resultShareAdapter.setStatusImageView(statusImageView);
		}
	}
	
	/**
	 * Every call reconfigures the shared loader with the "favorit" cache, resized bitmaps and a
	 * default placeholder before loading into the given item.
	 */
	private void downloadStatusImage(String imageUrl,LoadImageItem loadImageItem){
		ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams("favorit");
		imageLoadItemDownload.setImageCache(this, imageCacheParams);
		imageLoadItemDownload.setResizeBitmap(true);
		imageLoadItemDownload.setLoadingImage(R.drawable.default_imageview);
		imageLoadItemDownload.loadImage(imageUrl, loadImageItem);
	}
	/**
	 * Runs on whatever thread calls it: the loadScanResult worker, or the main thread for a result
	 * from a shake. It sets fields and the share adapter directly and sends the view changes
	 * through mHandler. For a QR code that carries a server object, the type mark picks the title,
	 * the panel to fill and the share type; a code with no object keeps the action's own title.
	 */
	private void handleScanResult(ScanResult scanResult){
		if(scanResult!=null){
			
			if(scanResult.isQRCode()){
				if(scanResult.getQrcode().hasObject()){
					if(scanResult.getQrcode().getTypeMark()==AnyBarcodeTypeMark.VCODE_USER){
						signTitle=getResources().getString(R.string.scan_result_weima_userinfo_title);
						resultQRCodeProfileInfo=scanResult.getQrcode().getProfileInfo();
						String wid=String.valueOf(resultQRCodeProfileInfo.getWid());
						((URIResultAction)resultAction).setWid(wid);
						resultShareAdapter.setTypeMark(AnyBarcodeTypeMark.VCODE_USER);
						mHandler.sendEmptyMessage(DOWNLOAD_RESULT_USER_OK);
					}else if(scanResult.getQrcode().getTypeMark()==AnyBarcodeTypeMark.VCODE_STATUS){
						signTitle=getResources().getString(R.string.scan_result_weima_weibostatus_title);
						
						resultQRCodeWeiboStatus=scanResult.getQrcode().getWeiboStatus();
						((URIResultAction)resultAction).setWeiboStatus(resultQRCodeWeiboStatus);
						resultShareAdapter.setTypeMark(AnyBarcodeTypeMark.VCODE_STATUS);
						mHandler.sendEmptyMessage(DOWNLOAD_RESULT_STATUS_OK);
					}else if(scanResult.getQrcode().getTypeMark()==AnyBarcodeTypeMark.VCODE_XINGFUMA){
						signTitle=getResources().getString(R.string.scan_result_weima_xingfuma_title);
						resultShareAdapter.setTypeMark(AnyBarcodeTypeMark.VCODE_XINGFUMA);
						mHandler.sendEmptyMessage(DOWNLOAD_RESULT_XINGFUMA_OK);
					}
					else if(scanResult.getQrcode().getTypeMark()==AnyBarcodeTypeMark.VCODE_OTHER){
						signTitle=getResources().getString(R.string.scan_result_weima_default_title);
						resultShareAdapter.setTypeMark(AnyBarcodeTypeMark.VCODE_OTHER);
						mHandler.sendEmptyMessage(DOWNLOAD_RESULT_OTHER_OK);
					}else if(scanResult.getQrcode().getTypeMark()==AnyBarcodeTypeMark.VCODE_WEBSIT){
						signTitle=getResources().getString(R.string.scan_result_weima_default_title);
						resultShareAdapter.setTypeMark(AnyBarcodeTypeMark.VCODE_WEBSIT);
						mHandler.sendEmptyMessage(DOWNLOAD_RESULT_OTHER_OK);
					}
					
					// Only QR codes that carry an object take their sharing URL from the code's
					// content; a QR code without one leaves urlForSharing unchanged.
					urlForSharing=scanResult.getQrcode().getContent();
				}
			}else{
				resultShareAdapter.setTypeMark(AnyBarcodeTypeMark.OTHER);
				urlForSharing=scanResult.getUrlForSharing();
			}
			resultShareAdapter.setUrlForSharing(urlForSharing);
			
			AnyBarcode anybarcode=scanResult.getAnyBarcode();
			if(anybarcode!=null){
				anyObjectId=anybarcode.getAny_object_id();
				anybarcodeId=anybarcode.getId();
				
				// The scanned-user list is always fetched when a barcode record exists, but the
				// liked-user list only when the thumb count is above 0, so codes with no likes
				// keep likeUserList null and the like section hidden.
				downloadPassUser();
				if(anybarcode.getBarcodeObject()!=null&&anybarcode.getBarcodeObject().getNum_thumb_up()>0){
					downloadLikeUser();
				}
			}
			
			if(anybarcode!=null&&anybarcode.getBarcodeObject()!=null){
				likeNum=anybarcode.getBarcodeObject().getNum_thumb_up();
			}
			
			
			// Posted after any panel-specific message from the branches above, and those come from
			// the same thread, so the handler fills the user or status panel before it shows the
			// results and titles.
			Message message = mHandler.obtainMessage();
			message.what = DOWNLOAD_USER_RESULT_OK;
			message.obj = scanResult;
			mHandler.sendMessage(message);
		}
	}
	
	static class MessageHandler extends Handler {
		
        WeakReference<ResultTextActivity> weakReferenceContext;
        public MessageHandler(ResultTextActivity activity) {
            this.weakReferenceContext = new WeakReference<ResultTextActivity>(activity);
        }

    	/**
    	 * Each case runs on the main thread and uses the activity through the weak reference,
    	 * reading fields that worker threads set before they posted.
    	 */
    	@Override
        public void handleMessage(Message msg) {
    		ResultTextActivity theActivity=weakReferenceContext.get();
    		
    		switch (msg.what) {
			case DOWNLOAD_USER_RESULT_OK:
				theActivity.stopLoadingAnim();
				ScanResult scanResult=(ScanResult)msg.obj;
				if (scanResult != null) {
					theActivity.loadScanInfo(scanResult);
				}
				
				// Comments and both counters come from the barcode object. A barcode with no
				// object leaves commentList as it was, and the scanned count falls back to 0 in
				// the title.
				AnyBarcode anybarcode=scanResult.getAnyBarcode();
				if(anybarcode!=null&&anybarcode.getBarcodeObject()!=null){
					theActivity.commentList=anybarcode.getBarcodeObject().getCommentList();
				}
				theActivity.refreshCommentList(theActivity.commentList);
				
				theActivity.setControlVisible();
				
				String likeTitle=theActivity.getResources().getString(R.string.result_liked_title);
				// The title string is a format pattern that gets the like count; the scanned title
				// below gets the scan count the same way.
				theActivity.likeTitleTextView.setText(String.format(likeTitle, theActivity.likeNum));
				
				String passTitle=theActivity.getResources().getString(R.string.result_scanned_title);
				theActivity.passTitleTextView.setText(String.format(passTitle, anybarcode!=null?anybarcode.getNum_scanned():0));
				
				
				break;
			case DOWNLOAD_RESULT_FAIL:
				theActivity.stopLoadingAnim();
				// The object is the exception text from loadScanResult. The loading panel stays
				// visible, and only the spinner stops.
				if(msg.obj!=null){
					String errormessage=theActivity.getResources().getString(R.string.error_show_qrcode);
					ErrorDialog.showError(theActivity, errormessage, msg.obj.toString());
				}
				break;
				
			case LIKED_OK:
				
				String likeTitle1=theActivity.getResources().getString(R.string.result_liked_title);
				theActivity.likeTitleTextView.setText(String.format(likeTitle1, theActivity.likeNum));
				
				MyToast.makeText(theActivity, R.drawable.toast_like,theActivity.getResources().getString(R.string.toast_like_text), Toast.LENGTH_LONG).show();
				break;
			case LIKED_FAIL:
				if(msg.obj!=null){
					String errorInfo= theActivity.getResources().getString(R.string.error_create_thumb);
					ErrorDialog.showError(theActivity, errorInfo, msg.obj.toString());
				}
				break;	
			case DOWNLOAD_RESULT_STATUS_OK:	
				theActivity.showWeiboStatusControl();
				Drawable drawable = theActivity.getResources().getDrawable(R.drawable.button_weima);
			    // Bounds must be set by hand, because setCompoundDrawables draws a drawable only
			    // within bounds that were set beforehand.
			    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
				theActivity.actionButton.setCompoundDrawables(drawable, null, null, null);
				
				theActivity.actionButton.setText(theActivity.getResources().getString(R.string.result_weima_status_action_btn_title));
				theActivity.setSignTitleTextView();
				break;
				
			case DOWNLOAD_RESULT_OTHER_OK:	
				theActivity.setSignTitleTextView();
				break;
			case DOWNLOAD_RESULT_USER_OK:
				theActivity.showUserInfoControl();
				Drawable drawable1 = theActivity.getResources().getDrawable(R.drawable.button_weima);
			    drawable1.setBounds(0, 0, drawable1.getIntrinsicWidth(),drawable1.getIntrinsicHeight());
				theActivity.actionButton.setCompoundDrawables(drawable1, null, null, null);
				
				theActivity.actionButton.setText(theActivity.getResources().getString(R.string.result_weima_user_action_btn_title));
				theActivity.setSignTitleTextView();
				break;
				
			case DOWNLOAD_RESULT_XINGFUMA_OK:
				theActivity.setSignTitleTextView();
				break;
				
			// Puts the app icon in the attach panel and makes that panel visible.
			case REFRESH_WEIMA_TLTLE_LOGO:
				theActivity.resultAttachRelativeLayout.setVisibility(View.VISIBLE);
				theActivity.resultAttachImageView.setImageResource(R.drawable.icon);
				break;
				
			case DOWNLOAD_PASS_USER_OK:
				theActivity.refreshPassUser();
				break;
			case DOWNLOAD_PASS_USER_FAIL:
				// A failed scanned-user download hides the section and shows a generic error
				// dialog with a fixed detail text.
				theActivity.passRelativeLayout.setVisibility(View.GONE);	
				String errormessage=theActivity.getResources().getString(R.string.result_scanned_title_error);
				ErrorDialog.showError(theActivity,errormessage,"error");
				break;
				
			case DOWNLOAD_LIKE_USER_OK:
				// A null list leaves likeUserList as it was. A new list is copied into the
				// existing list object when there is one, so the current adapter sees the new
				// entries; otherwise the list is stored as-is.
				List<AnyBarcodeRelativeUser> temList=(List<AnyBarcodeRelativeUser>)msg.obj;
				if(temList!=null){
					if(theActivity.likeUserList!=null){
						theActivity.likeUserList.clear();
						for (AnyBarcodeRelativeUser user : temList) {
							theActivity.likeUserList.add(user);
						}
					}else{
						theActivity.likeUserList=temList;
					}
					
				}
				theActivity.refreshLikeUser();
				break;
			case DOWNLOAD_LIKE_USER_FAIL:
				theActivity.likeRelativeLayout.setVisibility(View.GONE);
				String errormessage1=theActivity.getResources().getString(R.string.result_liked_title_error);
				ErrorDialog.showError(theActivity,errormessage1,"error");
				
				break;
			
			// Fills the user panel from the Weibo profile that loadWeiboUser fetched for a Sina
			// link.
			case LOAD_WEIBO_USER_OK:
				theActivity.refreshUser(theActivity.weiboUser );
				break;
				
			default:
				super.handleMessage(msg);
				break;
			}
        }
	}
	
	/**
	 * Shows at most the first three comments, with a header that invites the user to see more. For
	 * example, 5 comments show entries 0, 1 and 2, and 2 comments show both. A null or empty list
	 * gets the "empty" header and an empty adapter, so old rows disappear.
	 */
	public void refreshCommentList(List<AnyBarcodeComment> commentList){
		if(commentList!=null&&commentList.size()>0){
			commentHeaderTextView.setText(getResources().getString(R.string.comment_anybarcode_header_more));
			
			List<AnyBarcodeComment> temCommentList= new ArrayList<AnyBarcodeComment>();
			if(commentList!=null&&commentList.size()>=1){
				if(commentList.size()<=3){
					for (int i=0;i<commentList.size();i++) {
						temCommentList.add(commentList.get(i));
					}
				}else{
					for (int i=0;i<=2;i++) {
						temCommentList.add(commentList.get(i));
					}
				}
				AnyBarcodeCommentAdapter commentAdapter=new AnyBarcodeCommentAdapter(ResultTextActivity.this,temCommentList);
				resultInfoListView.setAdapter(commentAdapter);
			}else{
				AnyBarcodeCommentAdapter commentAdapter=new AnyBarcodeCommentAdapter(ResultTextActivity.this,commentList);
				resultInfoListView.setAdapter(commentAdapter);
			}	
			
		}else if(commentList== null||commentList.size()==0){
			commentHeaderTextView.setText(getResources().getString(R.string.comment_anybarcode_header_empty));
			List<AnyBarcodeComment> emptyCommentList= new ArrayList<AnyBarcodeComment>();
			AnyBarcodeCommentAdapter commentAdapter=new AnyBarcodeCommentAdapter(ResultTextActivity.this,emptyCommentList);
			resultInfoListView.setAdapter(commentAdapter);
		}
	}
	
	/**
	 * Starts the spinner, clears any Weibo id or status left on the URL action, then checks the
	 * raw text for special links. A Sina profile URL sets the id, switches the type to WEIBO and
	 * loads that user; a Weixin link switches the type to WEIXIN and restyles the action button.
	 * The Sina branch casts resultAction to URIResultAction, so it expects the action built for a
	 * URL.
	 */
	private void getScanResult(){
		startLoadingAnim();
		
		if(resultAction instanceof URIResultAction){
			((URIResultAction)resultAction).setWid(null);
			((URIResultAction)resultAction).setWeiboStatus(null);
		}
		String wid=StringUtils.extractSinaUidFromUrl(rawResult);
		if(!TextUtils.isEmpty(wid)){
			signTitle= getResources().getString(R.string.scan_result_sina_title);
			((URIResultAction)resultAction).setWid(wid);
			barcodeType=AnyBarcodeType.WEIBO;
			loadWeiboUser();
			setSignTitleTextView();
		}else{
			if(StringUtils.judgeWeixinFromUrl(rawResult)){
				signTitle= getResources().getString(R.string.scan_result_weixin_title);
				barcodeType=AnyBarcodeType.WEIXIN;
				Drawable drawable = getResources().getDrawable(R.drawable.button_wechat);
			    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
			    actionButton.setCompoundDrawables(drawable, null, null, null);
			    actionButton.setText(getResources().getString(R.string.result_weima_status_action_btn_title));
				setSignTitleTextView();
			}
		}
		
		boolean fromShake=getIntent().getBooleanExtra("fromShake", false);	
		// A shake result arrives with its ScanResult already in the intent and is handled at once
		// on the main thread; any other scan is sent to the server first.
		if(fromShake){
			scanResult=(ScanResult)getIntent().getSerializableExtra("scanResult");
			handleScanResult(scanResult);
		}else{
			loadScanResult();
		}
	}
	
	
	/**
	 * Uploads the scan together with the last known location, which is 0, 0 when there is none. It
	 * sends the format, the type (possibly changed by getScanResult), the raw text, the parsed
	 * content and the first system type. A null parsed content is sent as "".
	 */
	private void loadScanResult() {
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					double longitude=0;
					double latitude=0;
					String contentParsed="";
					LocationInfo locationInfo=GeoUtils.getLocationInfo();
					
					if(resultAction.getContentParsed()==null){
						contentParsed="";
					}else{
						contentParsed=resultAction.getContentParsed();
					}
					
					if(locationInfo!=null){
						longitude=locationInfo.getLongitude();
						latitude=locationInfo.getLatitude();
					}
					
					scanResult=Weima.getInstance().scanAnyBarCode(ResultTextActivity.this,longitude, latitude,
							String.valueOf(barcodeFormat),String.valueOf(barcodeType), 
							rawResult, contentParsed, Weima.SYSTEM_TYPE[0]);
					handleScanResult(scanResult);
					
				} catch (WeiboException e) {
					// The exception text travels with the message, so DOWNLOAD_RESULT_FAIL always
					// has details to show in its error dialog.
					Message message = mHandler.obtainMessage();
					message.what = DOWNLOAD_RESULT_FAIL;
					message.obj = e.toString();
					mHandler.sendMessage(message);
				}
			}
		}.start();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// New comments come back from the comment screen. The old list is reversed, the new ones
		// appended, and the list reversed again, which puts the new comments first in reverse
		// order. For example, [A, B] plus [C, D] becomes [B, A, C, D], then [D, C, A, B]. With no
		// earlier list, the returned list is used as-is.
		if(requestCode==6){
			if(resultCode==RESULT_OK){
				ArrayList<AnyBarcodeComment> resultCommentList=(ArrayList<AnyBarcodeComment>)data.getSerializableExtra("resultCommentList");
				if(resultCommentList!=null){
					if(commentList!=null){
						Collections.reverse(commentList);
						for (AnyBarcodeComment comment : resultCommentList) {
							commentList.add(comment);
						}
						Collections.reverse(commentList);
						refreshCommentList(commentList);
					}else{
						commentList=resultCommentList;
						refreshCommentList(commentList);
					}
					
				}
			}
		}else if(requestCode==5){
			if(resultCode==RESULT_OK){	
				UserInfo userInfo = Weima.getInstance().getUserInfo();
				// Puts the logged-in user's info on the current scanResult before repeating the
				// action the login interrupted.
				scanResult.setUserInfo(userInfo);
				resultAction.handleAction();
			}
		}else if(requestCode==4){
			if(resultCode==RESULT_OK){
				UserInfo userInfo = Weima.getInstance().getUserInfo();
				scanResult.setUserInfo(userInfo);
				launchCreateStatusActivity();
			}
		}else if(requestCode==3){
			if(resultCode==RESULT_OK){
				UserInfo userInfo = Weima.getInstance().getUserInfo();
				scanResult.setUserInfo(userInfo);
				launchUserStatusActivity(userInfo.getName());	
			}
		}else if(requestCode==7){
			if(resultCode==RESULT_OK){	
				// Login is checked again before the like is sent, since it may not have completed
				// even with RESULT_OK.
				if(Weima.getInstance().islogin()){
					actionThumb();
				}
			}
		}else if(requestCode==8){
			if(resultCode==RESULT_OK){	
				launchAnyBarcodeCommentActivity();
			}
		}else if(requestCode==9){
			// This request expects a screen name in the returned extras and opens that user's
			// timeline. Missing data, missing extras or a null name are ignored.
			if(resultCode==RESULT_OK&&data!=null&&data.getExtras()!=null){	
				String screenName=data.getExtras().getString("screenName");
				if(screenName!=null){
					launchUserStatusActivity(screenName);
				}
			}
		}else if(requestCode==11){
			if(resultCode==RESULT_OK){	
				launchAnyBarcodeScannedUserActivity();	
			}
		}else if(requestCode==10){
			if(resultCode==RESULT_OK){	
				launchAnyBarcodeLikedUserActivity();	
			}
		}else if(requestCode==12){
			// Repeats the profile-photo tap after login, but only for a user QR code; the fallback
			// to a Weibo user from a Sina link is not repeated here.
			if(resultCode==RESULT_OK&&resultQRCodeProfileInfo!=null&&resultQRCodeProfileInfo.getUser()!=null&&resultQRCodeProfileInfo.getUser().getScreenName()!=null){
					launchUserStatusActivity(resultQRCodeProfileInfo.getUser().getScreenName());
			}
		}else if(requestCode==13){
			if(resultCode==RESULT_OK&&resultQRCodeWeiboStatus!=null&&resultQRCodeWeiboStatus.getStatus()!=null&&resultQRCodeWeiboStatus.getStatus().getUser()!=null&&resultQRCodeWeiboStatus.getStatus().getUser().getScreenName()!=null){
				launchUserStatusActivity(resultQRCodeWeiboStatus.getStatus().getUser().getScreenName());
			}
		}
	}

	/**
	 * Required by IWXAPIEventHandler; requests from WeChat are not acted on.
	 */
	@Override
	public void onReq(BaseReq req) {
		
	}
	
	/**
	 * Responses from WeChat, such as share results, are ignored as well.
	 */
	@Override
	public void onResp(BaseResp resp) {
		
	}

	
	
}
