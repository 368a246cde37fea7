/*
 * Turns a list of WeiboStatus items into list rows showing author, text, an optional reposted
 * block, one thumbnail, counters and a posting time. getView inflates a row layout once, caches
 * its child views in a ViewHolder stored as the row's tag, and on each reuse resets every view
 * from the item at that position. Two ImageDownLoad instances, built in the constructor, load
 * content thumbnails and avatar images separately. Click listeners capture the row position and
 * look the item up again when clicked, so they read whatever list setStatusList last installed.
 * Clicks start other activities, passing the item's ids, the item itself or image URLs.
 */
package com.dalrolor.weima.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrolor.weima.activity.CommentActivity;
import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.activity.RepostActivity;
import com.dalrolor.weima.activity.ScanInfoActivity;
import com.dalrolor.weima.activity.ShowImageActivity;
import com.dalrolor.weima.activity.UserStatusActivity;
import com.dalrolor.weima.model.WeiboStatus;
import com.dalrolor.weima.util.BitmapUtils;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.util.WeiboUtils;
import com.dalrolor.weima.weibo.android.User;
import com.dalrolor.weima.widget.ErrorDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The isFromTabFeed flag only decides whether each row shows the scan-info button.
 */
public class WeiboStatusAdapter extends BaseAdapter {
	private List<WeiboStatus> all = null;
	private Context context = null;
	private boolean isFromTabFeed;
	private ImageDownLoad imageLoadItemDownload;
	private ImageDownLoad profileDownload;

	/**
	 * Status thumbnails and avatars use separate downloaders with separate cache parameters; the
	 * avatar one also rounds corners, has its own placeholder and a 5 MB disk cache.
	 */
	public WeiboStatusAdapter(Context context, List<WeiboStatus> allList,
			boolean isFromTabFeed) {
		this.context = context;
		this.all = allList;
		this.isFromTabFeed = isFromTabFeed;
		this.imageLoadItemDownload = new ImageDownLoad(context);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("favorit");
		imageLoadItemDownload.setImageCache(context,cacheParams);
		
		profileDownload = new ImageDownLoad(context);
		ImageCache.ImageCacheParams cacheParamsProfile = new ImageCache.ImageCacheParams("profile");
		cacheParamsProfile.diskCacheSize = 1024 * 1024 * 5; // 5MB
		profileDownload.setImageCache(context,cacheParamsProfile);
		profileDownload.setRoundCornerBitmap(true);
		profileDownload.setLoadingImage(R.drawable.profile_anonymous_user);
	}

	/**
	 * Both count and item lookup read the current list directly, so a null list passed in here or
	 * to setStatusList fails on first use.
	 */
	public int getCount() {
		return all.size();
	}

	public WeiboStatus getItem(int position) {
		return all.get(position);
	}
	
	/**
	 * Only swaps the reference and does not call notifyDataSetChanged, so the caller has to
	 * trigger a refresh after replacing the list.
	 */
	public void setStatusList(List<WeiboStatus> allList){
		this.all = allList;
	}

	/**
	 * The id is just the position, so it is not stable across list replacements.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A null convertView means no recycled row is available: inflate one and cache its
		// children in a ViewHolder. Otherwise reuse the holder saved in the tag, which is why
		// every branch below must reset the views it touches.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.weibostatus_item, null);
			viewHolder = new ViewHolder(
					(ImageView) convertView
							.findViewById(R.id.row_feed_photo_location_glyph),
					(ImageView) convertView.findViewById(R.id.identify_imageview),
					(TextView) convertView.findViewById(R.id.row_feed_photo_profile_name),
					(LinearLayout) convertView.findViewById(R.id.linearlayout_repost_content),
					(ImageView) convertView.findViewById(R.id.img_weibo),
					(ImageView) convertView.findViewById(R.id.img_repost),
					(TextView) convertView.findViewById(R.id.txt_scans_count),
					(TextView) convertView.findViewById(R.id.txt_favorite_count),
					(TextView) convertView.findViewById(R.id.row_feed_photo_profile_timeago),
					(TextView) convertView.findViewById(R.id.txt_weibo),
					(TextView) convertView.findViewById(R.id.txt_reposts_weibo),
					(Button) convertView.findViewById(R.id.btn_comment),
					(Button) convertView.findViewById(R.id.btn_add_scan),
					(Button) convertView.findViewById(R.id.btn_repost)
											);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The user is read into a local variable so the avatar click listener can capture it,
		// while the null check below re-reads it from the item.
		User user = getItem(position).getStatus().getUser();
		if(getItem(position).getStatus().getUser()!=null){
			viewHolder.screenNameTextView.setText(getItem(position).getStatus().getUser().getScreenName());
			
			BitmapUtils.setProfileVerifiedImage(user.getVerifiedType(), viewHolder.identifyImageView, true);
			
			if(user.getProfileImageURL()!=null){
				String profileURL = user.getProfileImageURL().toString();
				// The avatar placeholder is applied again before each load, even though the
				// constructor already set it.
				profileDownload.setLoadingImage(R.drawable.profile_anonymous_user);
				profileDownload.loadImage(profileURL, viewHolder.profileImageView);
			}else{
				viewHolder.profileImageView.setImageResource(R.drawable.profile_anonymous_user);
			}
			//头像事件处理
			viewHolder.profileImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context,UserStatusActivity.class);
					android.os.Bundle bundle = new Bundle();
					bundle.putString("wUserId", String.valueOf(user.getId()));
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
		}else{
			// Without a user, the row clears name, badge and avatar and removes the avatar
			// listener, so a recycled row cannot open the previous author's page.
			viewHolder.screenNameTextView.setText("");
			viewHolder.identifyImageView.setVisibility(View.GONE);
			viewHolder.profileImageView.setImageResource(R.drawable.profile_anonymous_user);
			viewHolder.profileImageView.setOnClickListener(null);
		}
		
		String  curWeiboText = getItem(position).getStatus().getText();
		if(!TextUtils.isEmpty(curWeiboText)){
			viewHolder.weiboTextView.setVisibility(View.VISIBLE);
			viewHolder.weiboTextView.setText(curWeiboText);
			WeiboUtils.extractMention2Link(viewHolder.weiboTextView);
		}else{
			viewHolder.weiboTextView.setVisibility(View.GONE);
		}
		
		//微博图片初始状态
		viewHolder.repostImageView.setImageBitmap(null);
		viewHolder.weiboImageView.setImageBitmap(null);
		
		boolean hasRepostImage = false;
		String imgURL = null;
		//转发
		if(getItem(position).getStatus().getRetweetDetails()!=null){
			viewHolder.repost_contentLinearLayout.setVisibility(View.VISIBLE);
			String repostText = getItem(position).getStatus().getRetweetDetails().getText();
			if(!TextUtils.isEmpty(repostText)){
				viewHolder.reposts_weiboTextView.setVisibility(View.VISIBLE);
				User repostingUser = getItem(position).getStatus().getRetweetDetails().getRetweetingUser();
				if(repostingUser!=null){
					String repostingName = repostingUser.getScreenName();
					// Text becomes "@name" + divider string + repost text, and the mention link
					// extraction then runs over the combined string.
					viewHolder.reposts_weiboTextView.setText("@" + repostingName + context.getResources().getString(R.string.status_name_and_text_divide) + repostText);
				}else{
					viewHolder.reposts_weiboTextView.setText(repostText);
				}
				WeiboUtils.extractMention2Link(viewHolder.reposts_weiboTextView);
				imgURL = getItem(position).getStatus().getRetweetDetails().getThumbnail_pic();
				if(imgURL!=null){
					hasRepostImage = true;
				}
			}else{
				viewHolder.reposts_weiboTextView.setVisibility(View.GONE);
				imgURL = getItem(position).getStatus().getThumbnail_pic();
			}
		}else{
			viewHolder.repost_contentLinearLayout.setVisibility(View.GONE);
			imgURL = getItem(position).getStatus().getThumbnail_pic();
		}
		//当 imgURL 为空时，隐藏图片
		if(!TextUtils.isEmpty(imgURL)){
			if(hasRepostImage){
				viewHolder.repostImageView.setVisibility(View.VISIBLE);
				viewHolder.weiboImageView.setVisibility(View.GONE);
			}else{
				viewHolder.weiboImageView.setVisibility(View.VISIBLE);
				viewHolder.repostImageView.setVisibility(View.GONE);
			}
			
			if(hasRepostImage){
				viewHolder.repostImageView.setTag(imgURL);
				imageLoadItemDownload.loadImage(imgURL, viewHolder.repostImageView);
			}else{
				viewHolder.weiboImageView.setTag(imgURL);
				imageLoadItemDownload.loadImage(imgURL, viewHolder.weiboImageView);
			}
			
			if(hasRepostImage){
				viewHolder.repostImageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The full-size URL is looked up at click time from the item at the
						// captured position, not from the thumbnail URL.
						String url=getItem(position).getStatus().getRetweetDetails().getOriginal_pic();
						startLookImageActivity(url);
					}
				});
			}else{
				viewHolder.weiboImageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						String url=getItem(position).getStatus().getOriginal_pic();
						startLookImageActivity(url);
					}
				});
			}
		}else{
			viewHolder.weiboImageView.setVisibility(View.GONE);
			viewHolder.repostImageView.setVisibility(View.GONE);
		}
		
		// The counts are converted to strings before setText so they are not taken as string
		// resource ids.
		long favorite_count = getItem(position).getNum_Watched();
		long scanned_count = getItem(position).getNum_scanned();
		viewHolder.favorite_countTextView.setText(favorite_count + "");
		viewHolder.scans_countTextView.setText(scanned_count + "");
		//评论按钮
		viewHolder.commentsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,CommentActivity.class);
				intent.putExtra("wid", getItem(position).getWid());
				context.startActivity(intent);
			}
		});
		//扫描信息按钮，来自动态页时隐藏
		if(isFromTabFeed){
			viewHolder.scanInfoButton.setVisibility(View.GONE);
		}else{
			viewHolder.scanInfoButton.setVisibility(View.VISIBLE);
			viewHolder.scanInfoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context,ScanInfoActivity.class);
					intent.putExtra("weibo_id", getItem(position).getId());
					intent.putExtra("wid", getItem(position).getStatus().getId());
					intent.putExtra("status", getItem(position).getStatus().toString());
					intent.putExtra("weiboStatus", getItem(position)); 
					intent.putExtra("fromWeiboStatus", true);
					context.startActivity(intent);
				}
			});
		}	
		//转发按钮
		viewHolder.repostButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context,RepostActivity.class);
				intent.putExtra("wid", getItem(position).getWid());
				context.startActivity(intent);
			}
		});
		
		// Both dates use "MM-dd HH:mm", so the first five characters are month and day. If they
		// match, the text from index 5 on is shown. For example, created "03-14 09:30" viewed on
		// "03-14 18:00" shows " 09:30", including the leading space. Any other day shows "03-14
		// 09:30". The year is not part of the comparison.
		SimpleDateFormat sdf=new SimpleDateFormat("MM-dd HH:mm");
		Long timeNow=System.currentTimeMillis();
		String curDate = sdf.format(new Date(timeNow));
		//同一天只显示时间
		if(curDate.substring(0,5).equals(sdf.format(getItem(position).getStatus().getCreatedAt()).substring(0,5)))
			viewHolder.timeTextView.setText(sdf.format(getItem(position).getStatus().getCreatedAt()).substring(5));
		else
			viewHolder.timeTextView.setText(sdf.format(getItem(position).getStatus().getCreatedAt()));
		
		return convertView;
	}

	/**
	 * Holds the row's child views so findViewById runs only when a row is inflated. The
	 * constructor's argument order differs from the field order, so calls must match parameter
	 * names rather than position.
	 */
	class ViewHolder {
		private ImageView profileImageView,identifyImageView,repostImageView,weiboImageView;
		private TextView screenNameTextView,weiboTextView,reposts_weiboTextView,scans_countTextView,favorite_countTextView,timeTextView;
		private Button commentsButton,repostButton,scanInfoButton;
		private LinearLayout repost_contentLinearLayout;

		public ViewHolder(ImageView profileImageView,ImageView identifyImageView,
				TextView screenNameTextView,LinearLayout repost_contentLinearLayout,
				ImageView weiboImageView,ImageView repostImageView,
				TextView scans_countTextView,TextView favorite_countTextView,TextView timeTextView,
				TextView weiboTextView,TextView reposts_weiboTextView,
				Button commentsButton,Button scanInfoButton,Button repostButton) {
			super();
			this.profileImageView =  profileImageView;
			this.identifyImageView =  identifyImageView;
			this.screenNameTextView =  screenNameTextView;
			this.repost_contentLinearLayout = repost_contentLinearLayout;
			this.weiboImageView =  weiboImageView;
			this.repostImageView =  repostImageView;
			this.scans_countTextView =  scans_countTextView;
			this.favorite_countTextView =  favorite_countTextView;
			this.timeTextView =  timeTextView;
			this.weiboTextView =  weiboTextView;
			this.reposts_weiboTextView =  reposts_weiboTextView;
			this.commentsButton =  commentsButton;
			this.scanInfoButton =  scanInfoButton;
			this.repostButton =  repostButton;
		}
	}
	
	/**
	 * 启动大图查看Activity
	 * @param url
	 */
	private void startLookImageActivity(String url){
		// A null URL or one with no "/" shows an error dialog instead of opening the viewer. Any
		// URL with a slash, such as "a/b", is passed to ShowImageActivity under the "url" extra.
		if (url==null||url.lastIndexOf("/")<0||url.lastIndexOf("/")>=url.length()) {
			ErrorDialog.showError(context,context.getResources().getString(R.string.status_url_error),null);
		}else{
			Intent intent = new Intent(context, ShowImageActivity.class);
			intent.putExtra("url", url);
			context.startActivity(intent);
		}
	}
}
