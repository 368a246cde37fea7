/*
 * Adapter for a share menu whose labels come from a string array; it also serves as that list's
 * item-click listener, which the constructor registers. A click is handled by comparing the tapped
 * label with entries 0 to 3 of R.array.result_share. Entry 2 opens the status composer, or the
 * login screen when not logged in. Entry 3 opens the system share chooser. Entries 0 and 1 send a
 * webpage message through IWXAPI, to a chat session or to the timeline. The setters supply the
 * URL, barcode type, status, user and image views that the message builder reads, so they must be
 * called before a click. isTimelineCb is set on each click and then read while the message is
 * built.
 */
package com.dalrolor.weima.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.dalrolor.weima.activity.CreateStatusActivity;
import com.dalrolor.weima.activity.LoginActivity;
import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.AnyBarcodeTypeMark;
import com.dalrolor.weima.util.BitmapUtils;
import com.dalrolor.weima.weibo.android.Status;
import com.dalrolor.weima.weibo.android.User;
import com.dalrolor.weima.widget.LoadImageItem;
import com.dalrolor.weima.widget.ResultInfoListView;

public class ResultShareAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	private LayoutInflater mInflater;
	private String[] list = null;
	private Context context = null;
	/**
	 * True selects the timeline scene and the title forms with body text appended; false selects
	 * the session scene with a bare title.
	 */
	private boolean isTimelineCb = false;
	private AnyBarcodeTypeMark typeMark = null;
	private Status status = null;
	private User user = null;
	/**
	 * First choice for the thumbnail of user and status shares.
	 */
	private ImageView profileImageView;
	/**
	 * Fallback thumbnail source when the profile view or its drawable is absent.
	 */
	private LoadImageItem statusImageView;
	private String urlForSharing;
	private IWXAPI api;

	/**
	 * shareListView is used only to register this adapter as its click listener.
	 */
	public ResultShareAdapter(Context context, String[] list,
			ResultInfoListView shareListView,IWXAPI api) {
		this.context = context;
		this.list = list;
		mInflater = LayoutInflater.from(context);
		shareListView.setOnItemClickListener(this);
		this.api = api;
	}
	
	/**
	 * The same URL goes into the composer intent extra, the plain-text share and the webpage
	 * message.
	 */
	public void setUrlForSharing(String url){
	    this.urlForSharing = url;
	}
	
	public void setTypeMark(AnyBarcodeTypeMark typeMark){
		this.typeMark = typeMark;
	}
	
	public void setStatus(Status status){
		this.status = status;
	}
	
	public void setUser(User user){
		this.user = user;
	}
	
	public void setProfileImageView(ImageView profileImageview){
		this.profileImageView = profileImageview;
	}
	
	public void setStatusImageView(LoadImageItem statusImageview){
		this.statusImageView = statusImageview;
	}

	public void setList(String[] resultlist) {
		this.list = resultlist;
	}

	// 获取列表项的数量
	@Override
	public int getCount() {
		return list.length;
	}

	// 获取列表项
	@Override
	public Object getItem(int position) {
		return list[position];
	}

	// 获取列表项的标识
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.anybarcode_relative_user_item, null);
			viewHolder = new ViewHolder(
					(ImageView) convertView.findViewById(R.id.profile_imageview),
					(TextView) convertView.findViewById(R.id.profile_name_textview));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.contentTextView.setText(list[position]);
		// The icon depends only on position, so the array order must match these four drawables;
		// positions above 3 get no icon set here.
		if(position == 0){
		    viewHolder.logoImage.setImageDrawable(context.getResources().getDrawable(R.drawable.wx_friend));
		}else if(position == 1){
		    viewHolder.logoImage.setImageDrawable(context.getResources().getDrawable(R.drawable.wx_friendster));
		} else if(position == 2){
			viewHolder.logoImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sina));
		} else if(position == 3){
			viewHolder.logoImage.setImageDrawable(context.getResources().getDrawable(R.drawable.share));
	    }
		return convertView;
	}

	/**
	 * 启动发微博的activity
	 * */
	private void launchCreateStatusActivity() {
		// The context is cast to Activity to start the composer, so this adapter must be built
		// with an Activity context.
		Intent intent = new Intent(context, CreateStatusActivity.class);
		intent.putExtra("fromResultTextActivity", true);
		intent.putExtra("urlForSharing", urlForSharing);
		((Activity) context).startActivity(intent);
	}
	
	/**
	 * 分享扫描信息和URL
	 * **/
	private void share(){
	    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		String scanInfoForSharing = null;
		// With no URL, both format arguments are empty; otherwise the first takes the url_null
		// string and the second the URL itself.
		if(TextUtils.isEmpty(urlForSharing)){
		    scanInfoForSharing = String.format(context.getResources().getString(R.string.status_scan_result_default_content),"","");
		}else{
		    scanInfoForSharing = String.format(context.getResources().getString(R.string.status_scan_result_default_content),context.getResources().getString(R.string.status_scan_result_url_null),urlForSharing);
		}
		intent.putExtra(android.content.Intent.EXTRA_TEXT,scanInfoForSharing);
		((Activity)context).startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share_name)));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Matches by label text rather than by position, so a click works no matter where that
		// label sits in the shown array.
		if (context.getResources().getStringArray(R.array.result_share)[2].equals(list[position])) {
			// When not logged in, LoginActivity starts with request code 4, and the result goes
			// back to the host activity.
			if (Weima.getInstance().islogin()) {
				launchCreateStatusActivity();
			} else {

				Intent intent = new Intent(context, LoginActivity.class);
				((Activity) context).startActivityForResult(intent, 4);
			}
		} else if(context.getResources().getStringArray(R.array.result_share)[3].equals(list[position])){
			share();
		} else if (context.getResources().getStringArray(R.array.result_share)[0].equals(list[position])) {
			boolean isWXAppInstalled = api.isWXAppInstalled();
			if(isWXAppInstalled){
    			// Reset explicitly because the field keeps the value left by an earlier timeline
    			// click.
    			isTimelineCb = false;
    			shareScanInfoToWX();
	        }else{
				Toast.makeText(context, context.getResources().getString(R.string.wx_uninstall), Toast.LENGTH_LONG).show();
	        }
		} else if (context.getResources().getStringArray(R.array.result_share)[1].equals(list[position])) {
			boolean isWXAppInstalled = api.isWXAppInstalled();
		    if(isWXAppInstalled){
		        // Timeline posting requires the installed client to report a high enough API
		        // level; if it is too low, a warning toast is shown and nothing is sent.
		        isTimelineCb = checkSceneTimeline();
		        if(isTimelineCb){
		            shareScanInfoToWX();
	            }else{
	                Toast.makeText(context, context.getResources().getString(R.string.wx_version_low), Toast.LENGTH_LONG).show();
	            }
		    }else{
                Toast.makeText(context, context.getResources().getString(R.string.wx_uninstall), Toast.LENGTH_LONG).show();
		    }
		}
	}

	private void shareScanInfoToWX() {
		// Registers the app id each time, before any request is sent.
		api.registerApp(com.dalrolor.weima.common.thisApp.WX_APP_ID);
		// Only the three VCODE types get a thumbnail; every other type sends a message without
		// one.
		if (typeMark == AnyBarcodeTypeMark.VCODE_STATUS 
				|| typeMark == AnyBarcodeTypeMark.VCODE_USER 
				|| typeMark == AnyBarcodeTypeMark.VCODE_XINGFUMA) {
			shareToWXTimeLineByStatus(true);
		} else {
			shareToWXTimeLineByStatus(false);
		}
	}

    private void shareToWXTimeLineByStatus(boolean isNeedThumb) {
		// 初始化一个WXWebpageObject，填写url
    	WXWebpageObject webpage = new WXWebpageObject();
	    webpage.webpageUrl = urlForSharing;
	
		// 用 WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		String title = "";
		if (isNeedThumb) {
			try {
				Bitmap bmp = null;
				// User and status shares prefer the profile drawable and fall back to the status
				// image; XINGFUMA uses a bundled drawable.
				if (typeMark == AnyBarcodeTypeMark.VCODE_USER || typeMark == AnyBarcodeTypeMark.VCODE_STATUS){
					if(profileImageView != null && profileImageView.getDrawable() != null){
						bmp = BitmapUtils.drawableToBitmap(profileImageView.getDrawable());
					}else if(statusImageView != null){
						bmp = BitmapUtils.drawableToBitmap(statusImageView.getImageViewDrawable(LoadImageItem.VIEW_TYPE.IMAGEVIEW));
					}
				} else if (typeMark == AnyBarcodeTypeMark.VCODE_XINGFUMA) {
					bmp = BitmapUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.xingfuma));
				}

				Bitmap thumbBmp = null;// 设置缩略图
				// Example: a 300x200 bitmap is scaled to exactly 150x150, so the aspect ratio is
				// not kept; a 120x90 bitmap is used unchanged.
				if (bmp.getWidth() > 150 || bmp.getHeight() > 150) {
					thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
				} else {
					thumbBmp = bmp;
				}
				byte[] thumbArray = BitmapUtils.compressImageToByteArray(thumbBmp, true);
				// If compression returns null, thumbData stays unset and the message is sent
				// without a thumbnail.
				if (thumbArray != null) {
					msg.thumbData = thumbArray;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		} 
		// The title resource takes one format argument: the timeline puts "\n" plus the name, and
		// the description when present, into it, while the session passes "" and carries the text
		// in description.
		if (typeMark == AnyBarcodeTypeMark.VCODE_USER && user != null) {
			title = context.getResources().getString(R.string.wx_share_weima);
			if (TextUtils.isEmpty(user.getDescription())) {
				String tempTitle = null;
				if (isTimelineCb) {
					tempTitle = "\n" + user.getScreenName(); 
					msg.title = String.format(title, tempTitle);
				} else {
					tempTitle = "";
					msg.title = String.format(title, tempTitle);
				}
				msg.description = user.getScreenName();
			} else {
				String tempTitle = null;
				if (isTimelineCb) {
					tempTitle = "\n" + user.getScreenName() + "\n" + user.getDescription(); 
					msg.title = String.format(title, tempTitle);
				} else {
					tempTitle = "";
					msg.title = String.format(title, tempTitle);
				}
				msg.description = user.getScreenName() + "\n" + user.getDescription();
			}

		} else if (typeMark == AnyBarcodeTypeMark.VCODE_STATUS && status != null) {
			title = context.getResources().getString(R.string.wx_share_weima);
	 		if (!TextUtils.isEmpty(status.getText())) {
	 			String tempTitle = null;
				if (isTimelineCb) {
					tempTitle = "\n" + status.getText(); 
					msg.title = String.format(title, tempTitle);
					
				} else {
					tempTitle = "";
					msg.title = String.format(title, tempTitle);
				}
	 			msg.description = status.getText();
			} else {
				String tempTitle = context.getResources().getString(R.string.wx_share_weibo_null);
				msg.title = String.format(title, "\n" + tempTitle);
				msg.description = context.getResources().getString(R.string.wx_share_weibo_null);
			}

		} else if(typeMark == AnyBarcodeTypeMark.VCODE_XINGFUMA){
			title = context.getResources().getString(R.string.wx_share_xingfuma_title);
			if(isTimelineCb){
				String tempTitle = "\n" + context.getResources().getString(R.string.wx_share_xingfuma_des);
				msg.title = String.format(title, tempTitle);
			}else{
				String tempTitle = "";
				msg.title = String.format(title, tempTitle);
			}
			msg.description = context.getResources().getString(R.string.wx_share_xingfuma_des);
		} else {
			title = context.getResources().getString(R.string.wx_share_weima);
			String scanInfoForSharing = null;
			if(TextUtils.isEmpty(urlForSharing)){
			    scanInfoForSharing = String.format(context.getResources().getString(R.string.status_scan_result_wx_default_content),"","");
			}else{
			    scanInfoForSharing = String.format(context.getResources().getString(R.string.status_scan_result_wx_default_content),context.getResources().getString(R.string.status_scan_result_url_null),urlForSharing);
			}
			if(isTimelineCb){
				msg.title = String.format(title, "\n" + scanInfoForSharing);
			}else{
				String tempTitle = "";
				msg.title = String.format(title, tempTitle);
			}
			msg.description = scanInfoForSharing;
		}
		// The webpage object holding urlForSharing is attached only after all the text fields are
		// filled.
		msg.mediaObject = webpage;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// The scene follows isTimelineCb, which onItemClick set before calling this method.
		req.scene =  isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);

    }

    private String buildTransaction(String type) {
		// Returns "webpage" followed by the current millisecond count; a null type gives the
		// digits alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
	}
    
	/**
	 * 测试当前客户端版本是否支持发送到朋友圈
	 */
	private boolean checkSceneTimeline() {
		// 判断当前版本是否支持api 调用
		int wxSdkVersion = api.getWXAppSupportAPI();
		// The client's reported API level is compared with the WX_TIMELINE_SUPPORTED_VERSION
		// constant; an equal value counts as supported.
		if (wxSdkVersion >= com.dalrolor.weima.common.thisApp.WX_TIMELINE_SUPPORTED_VERSION) {
			return true;
		}
		return false;
	}

	/**
	 * Caches the icon and label views of one menu row.
	 */
	class ViewHolder {
		public ImageView logoImage;
		public TextView contentTextView;

		public ViewHolder(ImageView imageView,
				TextView contentTextView) {
			this.logoImage = imageView;
			this.contentTextView = contentTextView;
		}
	}
}
