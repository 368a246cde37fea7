/*
 * Works out what the action button does for a scanned URI, and loads extra display data for the
 * result screen. handleAction first uses a WeiboStatus set from outside, then a user id, then the
 * URI itself. A URI that StringUtils flags as Weixin goes to the Weixin app, and any other URI
 * goes to openURL. loadResultAttach loads the favicon from the URL's scheme-and-host prefix. It
 * also starts a worker thread that downloads the page, extracts the head's title and posts it to a
 * Handler, which sets the TextView on the thread that created the handler.
 */
package com.dalrolor.weima.scan.result;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.activity.ResultStatusActivity;
import com.dalrolor.weima.activity.UserStatusActivity;
import com.dalrolor.weima.model.WeiboStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dalrolor.weima.util.CleanUtils;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.util.StringUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * ResultAction for URLs.
 * 
 */
public class URIResultAction extends ResultAction {

	private static final String TAG = URIResultAction.class.getSimpleName();

	private final Context context;

	private final ParsedResult result;

	/**
	 * Set through setWeiboStatus before handleAction runs; when non-null it takes precedence over
	 * wid and the URI.
	 */
	private WeiboStatus weiboStatus = null;

	/**
	 * Consulted only when weiboStatus is null; null and the empty string both count as absent.
	 */
	private String wid = null;

	private String screenName = null;

	/**
	 * Message.what code that MessageHandler recognises; any other code falls to the default
	 * branch.
	 */
	private static final int LOAD_HTML_TITLE_OK = 1;

	URIResultAction(final Context context, final ParsedResult result) {
		super(context, result);
		this.context = context;
		this.result = result;
	}

	@Override
	public int getDisplayTitle() {
		return R.string.result_website;
	}

	@Override
	public void handleAction() {

		// Precedence is status, then user id, then URI; changing this order changes which screen
		// the button opens.
		if (weiboStatus != null) {
			launchWeiboStatus(context);
		} else if (!TextUtils.isEmpty(wid)) {
			launchUserStatus(context, wid);
		} else {

			final String uri = ((URIParsedResult) result).getURI();

			if (StringUtils.judgeWeixinFromUrl(uri)) {
				launchWeixin(context);
			} else {
				openURL(uri);
			}
		}

	}

	private void launchWeiboStatus(Context context) {
		if (weiboStatus != null) {
			final Intent intent = new Intent(context, ResultStatusActivity.class);
			// putExtra stores the status as a Serializable or Parcelable extra, so WeiboStatus
			// must be one of those for this call to compile.
			intent.putExtra("isFromScan", true);
			intent.putExtra("weiboStatus", weiboStatus);
			context.startActivity(intent);
		}
	}

	private void launchUserStatus(Context context, String wid) {
		if (!TextUtils.isEmpty(wid)) {
			final Intent intent = new Intent(context, UserStatusActivity.class);
			Bundle bundle = new Bundle();
			// The user id travels under the key wUserId in a Bundle rather than as a direct extra.
			bundle.putString("wUserId", wid);
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}

	private void launchWeixin(final Context context) {

		Uri uri = Uri.parse(((URIParsedResult) result).getURI());
		Intent intentWeixin = new Intent(Intent.ACTION_VIEW, uri);
		// Restricting the intent to the Weixin package makes startActivity throw
		// ActivityNotFoundException when that app is absent, which triggers the openURL fallback.
		intentWeixin.setPackage("com.tencent.mm");
		try {
			context.startActivity(intentWeixin);
		} catch (ActivityNotFoundException e) {
			// 若没安装微信，则改用openURL打开
			openURL(((URIParsedResult) result).getURI());
		}
	}

	@Override
	public Drawable getBtnDrawable() {
		final Drawable drawable = context.getResources().getDrawable(
				R.drawable.button_net);
		// Bounds are set to the intrinsic size so the drawable has a drawable area without the
		// caller sizing it.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		return drawable;
	}

	@Override
	public Drawable getSecondBtnDrawable() {
		// This action has no second button: no drawable here and resource id 0 below.
		return null;
	}

	@Override
	public int getBtnTextResId() {
		return R.string.result_uri_action_btn_title;
	}

	@Override
	public int getSecondBtnTextResId() {
		return 0;
	}

	@Override
	public int getSignResId() {
		return R.drawable.net_big;
	}

	public void loadResultAttach(final ImageView resultAttachImageView,
			final TextView resultAttachInfoTextView) {

		final String url = ((URIParsedResult) getResult()).getURI();
		String parentPathUrl = getParentPathURL(url);
		String imageUrl = parentPathUrl + "/favicon.ico";

		final ImageDownLoad attachDownload = new ImageDownLoad(context);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("image");
		// 1024 * 1024 * 5 = 5,242,880 bytes of disk cache.
		cacheParams.diskCacheSize = 1024 * 1024 * 5;
		attachDownload.setImageCache(context, cacheParams);
		// Clears the previous icon so a stale one isn't shown while the new one loads
		// asynchronously.
		resultAttachImageView.setImageBitmap(null);
		attachDownload.loadImage(imageUrl, resultAttachImageView);

		getHTMLThread(url, resultAttachInfoTextView);

	}

	/**
	 * Static and holding only a weak reference, so a queued message does not keep the TextView
	 * alive.
	 */
	static class MessageHandler extends Handler {

		WeakReference<TextView> weakReferenceTextView;

		public MessageHandler(TextView textview) {
			weakReferenceTextView = new WeakReference<TextView>(textview);
		}

		@Override
		public void handleMessage(Message msg) {
			final TextView resultAttachInfoTextView = weakReferenceTextView.get();
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_HTML_TITLE_OK:
				final String htmlTitle = (String) msg.obj;
				// the view may already have been garbage collected
				if (resultAttachInfoTextView != null) {
					resultAttachInfoTextView.setText(htmlTitle);
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}

	}

	private void getHTMLThread(final String url,
			final TextView resultAttachInfoTextView) {

		// Created on the calling thread before the worker starts, so it uses that thread's looper;
		// the worker only posts to it.
		final MessageHandler mHandler = new MessageHandler(resultAttachInfoTextView);

		new Thread() {
			@Override
			public void run() {
				super.run();
				String result = getHTML(url);
				// getHTML returns null on any network failure or when no title is found; nothing
				// is posted in that case.
				if (result == null) {
					return;
				} else {
					result = StringUtils.replaceHtmlChar(result);
					if(result==null){
						return;
					}
				}
				// obtainMessage takes a pooled Message already targeted at mHandler.
				final Message message = mHandler.obtainMessage();
				message.obj = result;
				message.what = LOAD_HTML_TITLE_OK;
				mHandler.sendMessage(message);
			}
		}.start();

	}

	private String getHTML(String url) {
		String title = null;
		BufferedReader in = null;
		try {

			URL newUrl = new URL(url);
			URLConnection connect = newUrl.openConnection();
			connect.setRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");

			// Decoding as ISO-8859-1 maps each byte to one char, so getBytes("ISO-8859-1") later
			// recovers the raw bytes for re-decoding in the page's real charset.
			DataInputStream dis = new DataInputStream(connect.getInputStream());
			in = new BufferedReader(new InputStreamReader(dis,
					"ISO-8859-1"));
			title = getTitleFromIns(in);

		} catch (MalformedURLException me) {
			me.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			CleanUtils.closeStream(in);
		}
		return title;
	}

	/**
	 * 此函数从输入流中提取head标签中相关信息。 并返回title标签中信息.(ISO-8859-1>utf-8)
	 * 
	 * @param in
	 *            BufferedReader输入流对象。
	 * @return title标签中信息。
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	private String getTitleFromIns(BufferedReader in)
			throws UnsupportedEncodingException, IOException {

		String title = null;
		String charset = null;
		// 读取HTML head 部分
		StringBuilder head = new StringBuilder();
		int bufSize = 512;// 每次读取的部分head
		char[] buffer = new char[bufSize];
		int count;
		// Reads 512 chars at a time, accumulating until a case-sensitive </head> appears or the
		// stream ends.
		while ((count = in.read(buffer)) != -1) {
			head.append(buffer, 0, count);

			// Checked after every chunk, so a page whose first 512 chars lack "!doctype html"
			// (case-insensitive) gives no title at all.
			if (!head.toString().trim().toLowerCase().contains("!doctype html")) {
				return null;
			}

			if (head.toString().trim().contains("</head>")) {

				break;
			}
		}

		// 从head中得到当前网页的使用的byte编码格式
		if (head.toString().contains("charset")
				&& head.toString().contains("meta")) {

			// Two forms are handled. For content="text/html; charset=GBK", '=' + 1 lands on G and
			// the next quote ends the value, giving GBK. For charset="utf-8", the first substring
			// is empty, so the fallback takes the text between the quotes, giving utf-8.
			int start0 = head.toString().indexOf("charset");
			try {
				charset = head.toString().substring(
						head.toString().indexOf("=", start0) + 1,
						head.toString().indexOf("\"", start0));
				if (charset == null || charset.length() == 0) {
					// charset="GBK"
					int start1 = head.toString().indexOf("\"", start0) + 1;
					charset = head.toString().substring(start1,
							head.toString().indexOf("\"", start1));
				}

			} catch (IndexOutOfBoundsException e) {
				// A failed index lookup is only logged; charset stays null and the title is still
				// extracted.
				Log.e(TAG, e.getMessage() + ";parse charset head is:" + head.toString());
			}
		}

		/*
		 * 提取当前html的 <title></title> 中间的部分内容
		 */

		if (head.toString().contains("</title>")) {
			String titleRaw = null;
			try {
				// Takes the text between the first lowercase <title> and the first </title>;
				// uppercase tags are not matched.
				titleRaw = head
						.toString()
						.substring(head.toString().indexOf("<title>")	+ "<title>".length(),
								head.toString().indexOf("</title>"));
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, e.getMessage() + ";parse <title> head is:" + head.toString());
				return null;
			}

			// Undoes the ISO-8859-1 decoding to get the title's original bytes.
			byte[] dataBytes = titleRaw.getBytes("ISO-8859-1");

			// Only a declared utf-8 is used directly; any other declared charset is ignored and
			// zxing's guessEncoding picks one from the bytes.
			if (charset != null && charset.trim().equalsIgnoreCase("utf-8")) {
				title = new String(dataBytes, "utf-8");
			} else {
				// 判断byte数组的编码格式
				String guessEncode = com.google.zxing.common.StringUtils.guessEncoding(dataBytes, null);
				title = new String(dataBytes, guessEncode);
			}
		}

		return title;
	}

	private String getParentPathURL(String urlString) {
		// cut the URL at the first "/" after the scheme separator
		int hostStart = urlString.indexOf("://");
		hostStart = hostStart < 0 ? "http://".length() : hostStart + "://".length();
		int pathStart = urlString.indexOf("/", hostStart);
		if (pathStart >= 0) {
			urlString = urlString.substring(0, pathStart);
		}

		return urlString;
	}

	public WeiboStatus getWeiboStatus() {
		return weiboStatus;
	}

	public void setWeiboStatus(WeiboStatus weiboStatus) {
		this.weiboStatus = weiboStatus;
	}

	public String getWid() {
		return wid;
	}

	public void setWid(String wid) {
		this.wid = wid;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	@Override
	public String getContentParsed() {

		// Builds {"fields":[{"name":…,"label":…,"value":uri}]}, using the first entry of each
		// string array resource; it returns null if JSON building fails.
		final JSONObject json = new JSONObject();
		final JSONArray jsonArray = new JSONArray();

		try {
			JSONObject tempJson = new JSONObject();
			tempJson.put("name",
					context.getResources().getStringArray(R.array.result_uri_name)[0]);
			tempJson.put("label",
					context.getResources().getStringArray(R.array.result_uri_info)[0]);
			tempJson.put("value", ((URIParsedResult) result).getURI());
			jsonArray.put(tempJson);
			json.put("fields", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json.toString();
	}
}
