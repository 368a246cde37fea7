/*
 * On each shake this screen vibrates, clears the previous result, animates the two halves apart
 * and fetches a barcode from the Weima service on a worker thread. The barcode content is parsed
 * locally with ZXing's ResultParser into a ResultAction. A second worker thread then sends it,
 * with the device location, to the service to obtain a ScanResult. Both threads write the shared
 * barcode and result fields and report through MessageHandler, which runs on the main thread to
 * show the result card or an error toast and to reset the listener's refresh flag. Tapping the
 * card opens ResultTextActivity with those same fields.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.AnyBarcode;
import com.dalrolor.weima.model.AnyBarcodeType;
import com.dalrolor.weima.model.AnyBarcodeTypeMark;
import com.dalrolor.weima.model.LocationInfo;
import com.dalrolor.weima.model.ProfileInfo;
import com.dalrolor.weima.model.ScanResult;
import com.dalrolor.weima.model.WeiboStatus;
import com.dalrolor.weima.scan.result.ResultAction;
import com.dalrolor.weima.scan.result.ResultActionFactory;
import com.dalrolor.weima.util.BitmapUtils;
import com.dalrolor.weima.util.GeoUtils;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.weibo.android.Status;
import com.dalrolor.weima.weibo.android.User;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.zxing.android.BeepManager;

import java.lang.ref.WeakReference;

public class ShakeActivity extends Activity implements View.OnClickListener {

	private LinearLayout shakeLeft;
	private LinearLayout shakeRight;

	private TranslateAnimation leftAnim;
	private TranslateAnimation rightAnim;

	private RelativeLayout loadingProgressLayout;
	private RelativeLayout resultLayout;

	private TextView contentTextView;
	private TextView passCountTextView;

	private ImageView profileImageView;
	private ImageView backImageView;

	/**
	 * Recreated by initShake on every onResume and stopped in onPause; each handler outcome branch
	 * calls setRefresh(false) on it.
	 */
	private ShakeListener mShakeListener = null;

	/**
	 * The fields from here to resultAction are written by the worker threads in loadData and
	 * loadScanResult. They are read on the main thread once the matching handler message arrives.
	 */
	private ScanResult scanResult;
	private AnyBarcode anyBarcode = null;
	private ParsedResult parsedResult;

	private BarcodeFormat barcodeFormat;
	private AnyBarcodeType barcodeType;
	private String rawResult;
	private BeepManager beepManager;
	private ResultAction resultAction;

	/**
	 * DOWNLOAD_FAIL means the barcode arrived but could not be turned into complete request data.
	 * DOWNLOAD_SHAKE_FAIL means the service returned no barcode or threw.
	 */
	private static final int DOWNLOAD_OK = 0;
	private static final int DOWNLOAD_FAIL = 1;
	private static final int DOWNLOAD_SCANRESULT_OK = 2;
	private static final int DOWNLOAD_SCANRESULT_FAIL = 3;
	private static final int DOWNLOAD_SHAKE_FAIL = 4;

	/**
	 * Built during field initialisation on the main thread, so its messages are handled there; it
	 * holds the activity only weakly.
	 */
	private MessageHandler mHandler = new MessageHandler(this);

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shake);

		beepManager = new BeepManager(this);
		initControl();
	}

	private void initControl() {
		shakeLeft = (LinearLayout) findViewById(R.id.shakeLeft);
		shakeRight = (LinearLayout) findViewById(R.id.shakeRight);

		resultLayout = (RelativeLayout) findViewById(R.id.result_layout);

		profileImageView = (ImageView) findViewById(R.id.profile_imageview);
		contentTextView = (TextView) findViewById(R.id.content_name_textview);
		passCountTextView = (TextView) findViewById(R.id.pass_count_textview);

		backImageView = (ImageView) findViewById(R.id.action_bar_button_back);
		loadingProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);

		resultLayout.setOnClickListener(this);
		backImageView.setOnClickListener(this);
	}

	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);

		// A fresh listener is installed each time the screen returns to the foreground, matching
		// the stop in onPause.
		initShake();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mShakeListener.stop();
		MobclickAgent.onPause(this);
	}

	/** 摇一摇特效 */
	private void loadingAnim() {
		// The left half slides 100 px left and the right half 100 px right over 2 s. Without
		// fillAfter, both snap back when the animation ends, while the progress overlay stays
		// until a handler message hides it.
		leftAnim = new TranslateAnimation(0.0f, -100.0f, 0.0f, 0.0f);
		leftAnim.setDuration(2000);
		shakeLeft.startAnimation(leftAnim);

		rightAnim = new TranslateAnimation(0.0f, 100.0f, 0.0f, 0.0f);
		rightAnim.setDuration(2000);
		shakeRight.startAnimation(rightAnim);

		loadingProgressLayout.setVisibility(View.VISIBLE);
	}

	/** 结果特效：淡入 */
	private void fadeInAnim() {
		// The shared-interpolator set drops the card 80 px from above while fading alpha from 0 to
		// 1 over 1 s; the progress overlay is hidden at the same moment.
		AnimationSet animSet = new AnimationSet(true);
		TranslateAnimation anim = new TranslateAnimation(0f, 0f, -80f, 0f);
		anim.setDuration(1000);
		AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
		alphaAnim.setDuration(1000);
		animSet.addAnimation(anim);
		animSet.addAnimation(alphaAnim);
		resultLayout.setAnimation(animSet);
		resultLayout.setVisibility(View.VISIBLE);
		loadingProgressLayout.setVisibility(View.GONE);
	}

	private void loadData() {
		new Thread() {
			public void run() {
				try {
					// A logged-in user's id is passed to the service; otherwise the anonymous
					// overload is used.
					if (Weima.getInstance().getUserInfo() != null) {
						anyBarcode = Weima.getInstance().getShakeAnybarcode(
								ShakeActivity.this, Weima.getInstance()
										.getUserInfo().getId());
					} else {
						anyBarcode = Weima.getInstance().getShakeAnybarcode(
								ShakeActivity.this);
					}

					if (anyBarcode != null) {
						// Sent before parsing starts; the handler takes no action for it, so the
						// loading state stays until a later message.
						mHandler.sendEmptyMessage(DOWNLOAD_OK);

						parsedResult = getResult();
						if (parsedResult != null) {
							resultAction = ResultActionFactory
									.makeResultHandler(ShakeActivity.this,
											parsedResult);
						}

						barcodeFormat = anyBarcode.getFormat();
						barcodeType = anyBarcode
								.getAnyBarcodeType(anyBarcode);
						rawResult = anyBarcode.getContent();

						// All four values feed scanAnyBarCode, so if any is missing the second
						// request is skipped and DOWNLOAD_FAIL is reported instead.
						if (resultAction != null && barcodeFormat != null
								&& barcodeType != null && rawResult != null) {
							// Hands off to a second thread; this one ends here without sending
							// another message.
							loadScanResult();
						} else {
							mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
						}
					} else {
						mHandler.sendEmptyMessage(DOWNLOAD_SHAKE_FAIL);
					}
				} catch (WeiboException e) {
					// A service exception is reported the same way as an empty response.
					mHandler.sendEmptyMessage(DOWNLOAD_SHAKE_FAIL);
				}
			}
		}.start();
	}

	/**
	 * Called only from the handler on the main thread after a non-null scanResult arrives; only QR
	 * code results fill in the text and images.
	 */
	private void showResult() {
		fadeInAnim(); // 结果特效：淡入

		ImageDownLoad imageDownload = new ImageDownLoad(this);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("profile");
		cacheParams.diskCacheSize = 5 * 1024 * 1024; // 设置磁盘缓存大小为5M
		imageDownload.setImageCache(this, cacheParams);
		imageDownload.setRoundCornerBitmap(true);
		imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);
		boolean isSetProfileImage = false;
		if (scanResult.isQRCode()) {
			if (scanResult.getQrcode().hasObject()) {
				// A user code shows the screen name and starts an avatar download into
				// profileImageView.
				if (scanResult.getQrcode().getTypeMark() == AnyBarcodeTypeMark.VCODE_USER) {
					/** 用户微码 */
					ProfileInfo resultQRCodeProfileInfo = scanResult.getQrcode()
							.getProfileInfo();
					if (resultQRCodeProfileInfo != null) {
						User user = resultQRCodeProfileInfo.getUser();
						if (user != null) {
							if (user.getScreenName() != null) {
								contentTextView.setText(user.getScreenName());
							}
							// Records that a download was started so the anonymous fallback below
							// is not applied over it.
							isSetProfileImage = true;
							imageDownload.loadImage(user.getProfileImageURL()
									.toString(), profileImageView);
						}
					}
					contentTextView.setVisibility(View.VISIBLE);
				} else if (scanResult.getQrcode().getTypeMark() == AnyBarcodeTypeMark.VCODE_STATUS) {
					/** 微博微码 */
					WeiboStatus resultQRCodeWeiboStatus = scanResult.getQrcode()
							.getWeiboStatus();
					// A status code shows the poster's avatar and the status text, or a
					// placeholder string when the text is empty.
					Status status = resultQRCodeWeiboStatus.getStatus();
					if (status.getUser() != null) {
						isSetProfileImage = true;
						imageDownload.loadImage(status.getUser()
								.getProfileImageURL().toString(),
								profileImageView);
					}
					if (TextUtils.isEmpty(status.getText())) {
						contentTextView.setText(getResources().getString(
								R.string.shake_result_weibo_content_image));
					} else {
						contentTextView.setText(status.getText());
					}
					contentTextView.setVisibility(View.VISIBLE);
				} else {
					contentTextView.setVisibility(View.GONE);
				}
			} else {
				contentTextView.setVisibility(View.GONE);
			}

			// If no avatar download began, the bundled anonymous image is shown; when rounding
			// throws, the unrounded bitmap is kept.
			if (!isSetProfileImage) {
				Bitmap loadingBitmap = BitmapFactory.decodeResource(
						getResources(), R.drawable.profile_anonymous_user);
				try {
					loadingBitmap = BitmapUtils
							.getRoundedCornerBitmap(loadingBitmap);
				} catch (WeiboException e) {
				}
				profileImageView.setImageBitmap(loadingBitmap);
			}

			AnyBarcode anybarcode = scanResult.getAnyBarcode();
			if (anybarcode != null) {
				// The resource string is a format pattern filled with the code's scan count.
				String passString = String.format(getResources().getString(
						R.string.shake_result_pass_count),
						anybarcode.getNum_scanned());
				passCountTextView.setText(passString);
			}
		}
	}

	/**
	 * Run at the start of each shake so a stale result never shows while the next one loads.
	 */
	private void clearResult() {
		resultLayout.setVisibility(View.GONE);
		passCountTextView.setText("");
		contentTextView.setText("");
		profileImageView.setImageDrawable(null);
	}

	private void loadScanResult() {
		new Thread() {
			public void run() {
				super.run();
				try {
					LocationInfo locationInfo = GeoUtils.getLocationInfo();
					// Without a location fix, the request is sent with longitude and latitude 0.0.
					double longitude = 0.0;
					double latitude = 0.0;
					if (locationInfo != null) {
						longitude = locationInfo.getLongitude();
						latitude = locationInfo.getLatitude();
					}
					scanResult = Weima.getInstance().scanAnyBarCode(
							ShakeActivity.this,
							longitude,
							latitude,
							String.valueOf(barcodeFormat),
							String.valueOf(barcodeType),
							rawResult,
							resultAction.getContentParsed(),
							Weima.SYSTEM_TYPE[0]);
					// A null result is treated as a failure rather than shown.
					mHandler.sendEmptyMessage(scanResult != null ? DOWNLOAD_SCANRESULT_OK : DOWNLOAD_SCANRESULT_FAIL);
				} catch (WeiboException e) {
					Message message = mHandler.obtainMessage();
					message.what = DOWNLOAD_SCANRESULT_FAIL;
					// The exception text travels in the message's obj field.
					message.obj = e.toString();
					mHandler.sendMessage(message);
				}
			}
		}.start();
	}

	/**
	 * Wraps the server-supplied content and format in a ZXing Result with no raw bytes or points.
	 * ResultParser then picks the parsed type from the content alone.
	 */
	private ParsedResult getResult() {
		// 不使用本地解码库来识别，将使用后台服务接口返回结果
		BarcodeFormat format = anyBarcode.getFormat();
		Result retResult = new Result(anyBarcode.getContent(), null, null,
				format);
		return ResultParser.parseResult(retResult);
	}

	private void initShake() {
		mShakeListener = new ShakeListener(this, false);
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {

					public void onShake() {
						// Vibrate, clear, animate, then fetch: the old card is gone before the
						// loading animation starts.
						beepManager.playVibrate();

						clearResult();
						loadingAnim(); // 摇一摇特效
						loadData();
					}
				});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_bar_button_back:
			finish();
			break;
		case R.id.result_layout:
			launchResultTextActivity();
			break;
		default:
			break;
		}
	}

	/**
	 * Passes the raw text, format, type and ScanResult of the last shake; fromShake tells the next
	 * screen where it was opened from.
	 */
	private void launchResultTextActivity() {
		Intent intent = new Intent(this, ResultTextActivity.class);
		intent.putExtra("rawResult", anyBarcode.getContent());
		intent.putExtra("barcodeFormat", anyBarcode.getFormat());
		intent.putExtra("barcodeType", barcodeType);
		intent.putExtra("scanResult", scanResult);
		intent.putExtra("fromShake", true);

		startActivity(intent);
	}

	static class MessageHandler extends Handler {
		WeakReference<ShakeActivity> weakReferenceContext;

		public MessageHandler(ShakeActivity context) {
			weakReferenceContext = new WeakReference<ShakeActivity>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			ShakeActivity theActivity = weakReferenceContext.get();

			switch (msg.what) {
			case DOWNLOAD_OK:
				break;
			case DOWNLOAD_FAIL:
				theActivity.mShakeListener.setRefresh(false);
				Toast.makeText(
						theActivity,
						theActivity.getResources().getString(
								R.string.error_shake), Toast.LENGTH_LONG)
						.show();
				theActivity.loadingProgressLayout.setVisibility(View.GONE);
				break;
			case DOWNLOAD_SCANRESULT_OK:
				theActivity.mShakeListener.setRefresh(false);
				if (theActivity.scanResult != null) {
					theActivity.showResult();
				}
				break;
			case DOWNLOAD_SCANRESULT_FAIL:
				theActivity.mShakeListener.setRefresh(false);
				Toast.makeText(
						theActivity,
						theActivity.getResources().getString(
								R.string.error_shake), Toast.LENGTH_LONG)
						.show();
				theActivity.loadingProgressLayout.setVisibility(View.GONE);
				break;
			case DOWNLOAD_SHAKE_FAIL:
				theActivity.mShakeListener.setRefresh(false);
				Toast.makeText(
						theActivity,
						theActivity.getResources().getString(
								R.string.error_shake_false), Toast.LENGTH_LONG)
						.show();
				theActivity.loadingProgressLayout.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}
}
