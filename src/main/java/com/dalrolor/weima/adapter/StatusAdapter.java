/*
 * Binds a list of Status objects to rows built from the status_item layout, and keeps each row's
 * looked-up child views in a ViewHolder stored as the row's tag so recycled rows skip
 * findViewById. The constructor sets up two ImageDownLoad loaders: one with an "image" cache for
 * status pictures, and one with a 5 MB "profile" cache for round-cornered avatars. It also starts
 * a background pass that prunes old picture-cache entries. getView fills a row from
 * getItem(position) and sets click listeners that open the user page, image viewer, comment,
 * repost and scan-info activities; each listener reads the item again when clicked.
 */
package com.dalrolor.weima.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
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
import com.dalrolor.weima.util.BitmapUtils;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.util.WeiboUtils;
import com.dalrolor.weima.weibo.android.Status;
import com.dalrolor.weima.weibo.android.User;
import com.dalrolor.weima.widget.ErrorDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 微博Adapter
 */

public class StatusAdapter extends BaseAdapter {
	/**
	 * Backing list read by getCount, getItem, getView and every click listener; setStatusList
	 * swaps it.
	 */
	private List<Status> all = null;
	private Context context = null;
	// 图片下载
	ImageDownLoad imageDownload;
	// 头像下载
	ImageDownLoad profileDownload;

	public StatusAdapter(Context context, List<Status> all,
			boolean fromNews) {
		this.context = context;
		this.all = all;
		imageDownload = new ImageDownLoad(context);
		final ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams(
				"image");
		// The picture cache must be attached before clear7DaysAgoExpireCaches runs, because the
		// background thread calls clearExpireCaches on imageDownload. Only this loader's cache is
		// pruned.
		imageDownload.setImageCache(context, imageCacheParams);
		clear7DaysAgoExpireCaches();
		profileDownload = new ImageDownLoad(context);
		ImageCache.ImageCacheParams profileCacheParams = new ImageCache.ImageCacheParams("profile");
		// 1024 * 1024 * 5 = 5,242,880 bytes of disk cache for avatars.
		profileCacheParams.diskCacheSize = 1024 * 1024 * 5;

		profileDownload.setImageCache(context, profileCacheParams);
		// Rounded corners and the anonymous placeholder apply only to the avatar loader, not to
		// status pictures.
		profileDownload.setRoundCornerBitmap(true);
		profileDownload.setLoadingImage(R.drawable.profile_anonymous_user);
	}
	
	// 在后台线程中清除比上次更新时间早7天以上的图片缓存
	private void clear7DaysAgoExpireCaches() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				// A missing key reads as 0, and then nothing is cleared. With a stored time T,
				// entries older than T minus 604,800,000 ms (one week) are removed.
				long expireTimemillis = prefs.getLong("update_weibo_time", 0);
				if(expireTimemillis > 0){
					expireTimemillis = expireTimemillis - DateUtils.WEEK_IN_MILLIS;
					imageDownload.clearExpireCaches(expireTimemillis);
				}
			}
		};
		// The thread is not joined, so pruning runs alongside the rest of the constructor and the
		// first getView calls.
		thread.start();
	}

	@Override
	public int getCount() {
		return all.size();
	}

	@Override
	public Status getItem(int i) {
		return all.get(i);
	}

	/**
	 * Replaces only the reference and sends no change notification here.
	 */
	public void setStatusList(List<Status> all) {
		this.all = all;
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids follow list order rather than the status.
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated only when there is no recycled view; the holder is then attached
		// with setTag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.status_item, null);
			// The argument order matches the constructor, so btn_liked is stored as collectsButton
			// and btn_add_scan as scanInfoButton.
			viewHolder = new ViewHolder(
					(ImageView) convertView
							.findViewById(R.id.row_feed_photo_location_glyph),
					(ImageView) convertView
							.findViewById(R.id.identify_imageview),
					(TextView) convertView
							.findViewById(R.id.row_feed_photo_profile_name),
					(LinearLayout) convertView
							.findViewById(R.id.linearlayout_repost_content),
					(ImageView) convertView.findViewById(R.id.img_weibo),
					(ImageView) convertView.findViewById(R.id.img_repost),
					(TextView) convertView.findViewById(R.id.txt_comments_count),
					(TextView) convertView.findViewById(R.id.txt_reposts_count),
					(TextView) convertView
							.findViewById(R.id.row_feed_photo_profile_timeago),
					(TextView) convertView.findViewById(R.id.txt_weibo),
					(TextView) convertView.findViewById(R.id.txt_reposts_weibo),
					(Button) convertView.findViewById(R.id.btn_liked),
					(Button) convertView.findViewById(R.id.btn_comment),
					(Button) convertView.findViewById(R.id.btn_add_scan),
					(Button) convertView.findViewById(R.id.btn_repost));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		User user = getItem(position).getUser();
		// ---头像---Begin---
		ImageView profileImageView = viewHolder.profileImageView;
		// The name, avatar and verified badge are set only when the status has a user.
		if(user!=null){
			viewHolder.screenNameTextView.setText(user.getScreenName());
			if (user.getProfileImageURL() != null) {
				profileDownload.loadImage(user.getProfileImageURL().toString(),
						profileImageView);
			} else {
				profileImageView.setImageResource(R.drawable.profile_anonymous_user);
			}
			// 认证标识
			BitmapUtils.setProfileVerifiedImage(user.getVerifiedType(), viewHolder.identifyImageView, true);
		}
		// Listeners are set again on every call because the same row view serves different
		// positions. The click handler re-reads the item and checks for a null user before
		// starting the user page with the id as a string.
		profileImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击头像，进入该用户的微博页面
				User user = getItem(position).getUser();
				if (user !=null) {
					Intent intent = new Intent(context,
							UserStatusActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("wUserId", String.valueOf(getItem(position).getUser().getId()));
					intent.putExtras(bundle);
					context.startActivity(intent);
				}

			}
		});
		String text = getItem(position).getText();
		// TextUtils.isEmpty covers both null and "", and either case hides the text view.
		if (!TextUtils.isEmpty(text)) {
			viewHolder.weiboTextView.setVisibility(View.VISIBLE);
			viewHolder.weiboTextView.setText(text);
			WeiboUtils.extractMention2Link(viewHolder.weiboTextView);
		} else {
			viewHolder.weiboTextView.setVisibility(View.GONE);
		}
		// ---微博中的图片---Begin---
		ImageView repostImageView = viewHolder.repostImageView;
		// Clearing both bitmaps keeps a recycled row from showing its previous picture while the
		// new load is pending.
		repostImageView.setImageBitmap(null);

		ImageView weiboImageView = viewHolder.weiboImageView;
		weiboImageView.setImageBitmap(null);
		String img_url=null;
		
		boolean isRepostImage = false;

		// Picture choice: a retweet with text uses the retweet's thumbnail. A retweet with empty
		// text uses the status's own thumbnail. A status with no retweet also uses its own
		// thumbnail.
		if (getItem(position).getRetweetDetails() != null) {
			viewHolder.repost_contentLinearLayout.setVisibility(View.VISIBLE);
			String retweetText = getItem(position).getRetweetDetails().getText();
			if (!TextUtils.isEmpty(retweetText)) {
				viewHolder.reposts_weiboTextView.setVisibility(View.VISIBLE);
				if(getItem(position).getRetweetDetails().getRetweetingUser()!=null){
					String screenName = getItem(position).getRetweetDetails().getRetweetingUser().getScreenName();
					// Built as "@" + screen name + the status_name_and_text_divide string +
					// retweet text.
					viewHolder.reposts_weiboTextView.setText("@" +screenName
							+ context.getResources().getString(R.string.status_name_and_text_divide)
							+ retweetText);
				}else{
					viewHolder.reposts_weiboTextView.setText(retweetText);
				}
				WeiboUtils.extractMention2Link(viewHolder.reposts_weiboTextView);
				img_url = getItem(position).getRetweetDetails().getThumbnail_pic();
				// isRepostImage becomes true only when the retweet has text and a non-null
				// thumbnail. It decides which of the two image views is shown and loaded.
				if(img_url!=null)isRepostImage = true;
			}else{
				viewHolder.reposts_weiboTextView.setVisibility(View.GONE);
				img_url = getItem(position).getThumbnail_pic();
			}
			
		} else {
			viewHolder.repost_contentLinearLayout.setVisibility(View.GONE);
			img_url = getItem(position).getThumbnail_pic();

		}

		// An empty URL is treated the same as null and hides both image views.
		if (img_url != null && img_url.length() > 0) {
			final String imageURL = img_url;
			if(isRepostImage){
				repostImageView.setVisibility(View.VISIBLE);
				weiboImageView.setVisibility(View.GONE);
			}else{
				repostImageView.setVisibility(View.GONE);
				weiboImageView.setVisibility(View.VISIBLE);
			}
			if(isRepostImage){
				// The view's tag holds the URL being loaded into it.
				repostImageView.setTag(imageURL);
				imageDownload.loadImage(imageURL, repostImageView);
			}else{
				weiboImageView.setTag(imageURL);
				imageDownload.loadImage(imageURL, weiboImageView);
			}
			
			if(isRepostImage){
				// A click opens the full original_pic instead of the thumbnail, read from the
				// retweet or the status to match the view that is shown.
				repostImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String imageURL = getItem(position).getRetweetDetails().getOriginal_pic();
						startLookImageActivity(imageURL);
					}
				});
			}else{
				weiboImageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String imageURL = getItem(position).getOriginal_pic();
						startLookImageActivity(imageURL);
					}
				});
			}
			
		} else {

			repostImageView.setVisibility(View.GONE);
			weiboImageView.setVisibility(View.GONE);
			// With no picture, both tags hold the position as a string instead of a URL.
			weiboImageView.setTag(position+"");
			repostImageView.setTag(position+"");
			
		}

		int comments_count = getItem(position).getComments_count();// 评论的个数
		int reposts_count = getItem(position).getReposts_count();// 被转发的个数

		// A count of -1 is shown as "0".
		if (comments_count != -1)
			viewHolder.comments_countTextView.setText(comments_count+"");
		else
			viewHolder.comments_countTextView.setText("0");
		
		// Both -1 and 0 display "0"; other values are shown as they are.
		if (reposts_count != -1 && reposts_count != 0)
			viewHolder.reposts_countTextView.setText(reposts_count+"");
		else
			viewHolder.reposts_countTextView.setText("0");

		/********** ****评论*****Begin*****/
		viewHolder.commentsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// "wid" carries the status id, used the same way by the repost button below.
				Intent intent = new Intent(context, CommentActivity.class);
				intent.putExtra("wid", getItem(position).getId());
				context.startActivity(intent);
			}
		});
		/********** ****评论*****End*****/
		viewHolder.scanInfoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ScanInfoActivity.class);
				intent.putExtra("wid", getItem(position).getId());
				// The status travels as its toString() text, and fromWeiboStatus is fixed to false
				// for this adapter.
				intent.putExtra("status",getItem(position).toString());
				intent.putExtra("fromWeiboStatus",false);
				context.startActivity(intent);
				
			}
		});
		//取消收藏功能
		viewHolder.collectsButton.setVisibility(View.GONE);
		/********** ****转发*****Begin*****/
		viewHolder.repostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, RepostActivity.class);
				intent.putExtra("wid", getItem(position).getId());
				context.startActivity(intent);
			}
		});
		/********** ****转发*****End*****/
		/* 时间 */
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
		// Only the month-day part (the first 5 characters) of "MM-dd HH:mm" is compared with
		// today, so the year is not considered.
		Long time = System.currentTimeMillis();
		String currentTime = sdf.format(new Date(time));
		String currentDate = currentTime.substring(0, 5);// 当前日期
		String statusTime = sdf.format(getItem(position).getCreatedAt())
				.substring(0, 5);// 微博发送日期
		// Example: created "03-14 09:05" and today "03-14" gives substring(5) = " 09:05", with the
		// leading space kept. On any other day the full "03-14 09:05" is shown.
		if (currentDate.equals(statusTime)) {
			viewHolder.timeTextView.setText(sdf.format(getItem(position)
					.getCreatedAt()).substring(5));
		} else {
			viewHolder.timeTextView.setText(sdf.format(
					getItem(position).getCreatedAt()));
		}
		return convertView;
	}

	private void startLookImageActivity(String imageURL) {
		// A non-null URL containing a '/' opens ShowImageActivity. Otherwise the status_url_error
		// message is shown in an ErrorDialog.
		if(imageURL!=null
				&&imageURL.lastIndexOf("/")>=0
				&&imageURL.lastIndexOf("/")<imageURL.length()){
			Intent intent = new Intent(context, ShowImageActivity.class);
			intent.putExtra("url", imageURL);
			context.startActivity(intent);
		}else{
			ErrorDialog.showError(context, context.getResources().getString(R.string.status_url_error), null);
		}
	}

	/**
	 * Holds the row's child views so getView reuses them; it is created once per inflated row.
	 */
	class ViewHolder {
		private ImageView profileImageView;
		private ImageView identifyImageView;
		private TextView  screenNameTextView;
		// 转发微博内容
		private LinearLayout repost_contentLinearLayout;
		private ImageView repostImageView;
		private ImageView weiboImageView;
		private TextView  comments_countTextView;
		private TextView  reposts_countTextView;
		private TextView timeTextView;
		private TextView weiboTextView;
		private TextView reposts_weiboTextView;
		// 评论按钮
		private Button commentsButton;
		//收藏
		private Button collectsButton;
		// 转发按钮
		private Button repostButton;
		private Button scanInfoButton;

		public ViewHolder(ImageView profileImageView,
				ImageView identifyImageView,TextView  screenNameTextView,
				LinearLayout repost_contentLinearLayout, 
				ImageView weiboImageView,
				ImageView repostImageView,
				TextView comments_countTextView,
				TextView reposts_countTextView,
				TextView timeTextView,
				TextView weiboTextView,
				TextView reposts_weiboTextView,
				Button collectsButton,
				Button commentsButton,
				Button scanInfoButton,
				Button repostButton) {
			this.profileImageView = profileImageView;
			this.identifyImageView = identifyImageView;
			this.screenNameTextView = screenNameTextView;
			this.repost_contentLinearLayout = repost_contentLinearLayout;
			this.weiboImageView = weiboImageView;
			this.repostImageView = repostImageView;
			this.comments_countTextView = comments_countTextView;
			this.reposts_countTextView = reposts_countTextView;
			this.timeTextView = timeTextView;
			this.weiboTextView = weiboTextView;
			this.reposts_weiboTextView = reposts_weiboTextView;
			this.collectsButton = collectsButton;
			this.commentsButton = commentsButton;
			this.scanInfoButton = scanInfoButton;
			this.repostButton = repostButton;
		}
	}
}
