/*
 * Binds a list of WeiboStatus items to tab_favorite_item rows: status text with linked mentions,
 * retweeted text, a picture, an avatar, two counts, the time and three action buttons. getView
 * reuses rows through ViewHolder. It reads the current item by position each time, including
 * inside click handlers, so it follows whatever list setStatusList last set. The favorite button
 * runs the remote call on a new thread and posts the result to MessageHandler, which repaints the
 * button or shows an error on the thread that built the adapter. Ids of statuses switched off are
 * kept in noFavoriteWeiboStatusList for callers to read and clear.
 */
package com.dalrolor.weima.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.weima.activity.CommentActivity;
import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.activity.RepostActivity;
import com.dalrolor.weima.activity.UserStatusActivity;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.WeiboStatus;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.util.ImageLoadItemDownLoad;
import com.dalrolor.weima.util.WeiboUtils;
import com.dalrolor.weima.weibo.android.User;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ErrorDialog;
import com.dalrolor.weima.widget.LoadImageItem;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FavoriteWeiboStatusAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	private List<WeiboStatus> allWeiboStatusList = null;
	private Context context = null;
	private MessageHandler mHandler;
	/**
	 * Message codes for MessageHandler: CREATE_FAVORITE_OK carries the button view in obj and the
	 * new state under the Bundle key "isFavorite"; CREATE_FAVORITE_FAIL carries the exception
	 * message in obj.
	 */
	private static final int CREATE_FAVORITE_OK = 1;
	private static final int CREATE_FAVORITE_FAIL=2;
	private ImageDownLoad profileDownload;
	private ImageLoadItemDownLoad imageLoadItemDownload;
	/**
	 * String forms of status ids whose favorite was switched off here and not switched back on; it
	 * is filled by the worker thread of the favorite click handler.
	 */
	private List<String> noFavoriteWeiboStatusList = new ArrayList<String>();

	public FavoriteWeiboStatusAdapter(Context context, List<WeiboStatus> allWeiboStatusList, boolean fromFeed,
			ListView listView) {
		this.context = context;
		this.allWeiboStatusList = allWeiboStatusList;
		// A Handler built with no Looper argument binds to the constructing thread's Looper, so
		// the adapter must be created on a thread that has one (normally the UI thread) for button
		// repaints to run there.
		mHandler = new MessageHandler(context);
		imageLoadItemDownload = new ImageLoadItemDownLoad(context);
		// The picture loader shows default_imageview until a load finishes, resizes bitmaps, and
		// keeps its cache under the "favorit" label, apart from the avatar cache.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("favorit");
		imageLoadItemDownload.setImageCache(context, cacheParams);
		imageLoadItemDownload.setLoadingImage(R.drawable.default_imageview);
		imageLoadItemDownload.setResizeBitmap(true);

		profileDownload = new ImageDownLoad(context);
		ImageCache.ImageCacheParams profilecacheParams = new ImageCache.ImageCacheParams("profile");
		// 1024 * 1024 * 5 = 5,242,880 bytes of disk cache; avatars are drawn round, with the
		// anonymous-user drawable shown while loading.
		profilecacheParams.diskCacheSize = 1024 * 1024 * 5;
		profileDownload.setImageCache(context, profilecacheParams);
		profileDownload.setRoundBitmap(true);
		profileDownload.setLoadingImage(R.drawable.profile_anonymous_user);

	}

	@Override
	public int getCount() {
		return allWeiboStatusList.size();
	}

	@Override
	public WeiboStatus getItem(int position) {
		return allWeiboStatusList.get(position);
	}

	/**
	 * Only the reference changes; the ListView redraws after notifyDataSetChanged, and click
	 * handlers already bound then resolve their position against the new list.
	 */
	public void setStatusList(List<WeiboStatus> statusList) {
		this.allWeiboStatusList = statusList;
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids; the id is the position itself.
		return position;
	}

	/**
	 * Static so MessageHandler can call it without an adapter instance; true gives the favorited
	 * background, false the plain one.
	 */
	private static void setFavoriteButtonStatus(View favoriteButton, boolean isFavorite) {
		if (isFavorite) {
			favoriteButton.setBackgroundResource(R.drawable.stream_photo_activity_button_favorited_default);
		} else {
			favoriteButton.setBackgroundResource(R.drawable.stream_photo_activity_button_favorite_default);
		}

	}

	/**
	 * Returns the field itself, not a copy, so the caller sees later additions and removals.
	 */
	public List<String> getNoFavoriteWeiboStatusList() {

		return noFavoriteWeiboStatusList;
	}

	public void clearNoFavoriteWeiboStatusList() {
		noFavoriteWeiboStatusList.clear();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;

		// Only a new row inflates the layout and finds its views once; a recycled row reuses the
		// ViewHolder from its tag, so each branch below must set or hide every view, or the
		// previous row's content stays.
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(context);
			convertView = mInflater.inflate(R.layout.tab_favorite_item, null);
			// Arguments are positional: the second becomes profileImageView, the fifth the
			// favorite count, the sixth the scans count; keep this call in step with the
			// ViewHolder constructor's order.
			viewHolder = new ViewHolder((LoadImageItem) convertView.findViewById(R.id.loadimageitem_weibo),
					(ImageView) convertView.findViewById(R.id.row_feed_photo_location_glyph),
					(ImageView) convertView.findViewById(R.id.img_scans),
					(ImageView) convertView.findViewById(R.id.img_favorite),
					(TextView) convertView.findViewById(R.id.txt_favorite_count),
					(TextView) convertView.findViewById(R.id.txt_scans_count),
					(TextView) convertView.findViewById(R.id.row_feed_photo_profile_name),
					(TextView) convertView.findViewById(R.id.row_feed_photo_profile_timeago),
					(TextView) convertView.findViewById(R.id.txt_weibo),
					(TextView) convertView.findViewById(R.id.txt_reposts_weibo),
					(Button) convertView.findViewById(R.id.btn_liked),
					(Button) convertView.findViewById(R.id.btn_comment),
					(Button) convertView.findViewById(R.id.btn_repost),
					convertView.findViewById(R.id.view_divider),
					(TextView) convertView.findViewById(R.id.padding_textview));

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();

		}

		// 载入微博文字内容
		String weiboText = getItem(position).getStatus().getText();
		if (!TextUtils.isEmpty(weiboText)) {
			viewHolder.weiboTextView.setVisibility(View.VISIBLE);
			viewHolder.weiboTextView.setText(weiboText);
			// 将用户名链接起来
			WeiboUtils.extractMention2Link(viewHolder.weiboTextView);
		} else {
			viewHolder.weiboTextView.setVisibility(View.GONE);
		}
		// 载入转发的微博文字内容
		if (getItem(position).getStatus().getRetweetDetails() != null) {
			
			// The divider is shown only when retweet details exist; without them both the divider
			// and the retweet text are hidden.
			viewHolder.viewDivider.setVisibility(View.VISIBLE);
			String reposts_weiboText = getItem(position).getStatus().getRetweetDetails().getText();
			if (!TextUtils.isEmpty(reposts_weiboText)) {
				viewHolder.reposts_weiboTextView.setVisibility(View.VISIBLE);

				com.dalrolor.weima.weibo.android.User user=getItem(position).getStatus().getRetweetDetails().getRetweetingUser();
				
				// With a retweeting user the text is "@", the screen name, the
				// status_name_and_text_divide string, then the text; without a user only the text
				// is shown.
				if(user!=null){
					String repostsScreenName=user.getScreenName();
					
					viewHolder.reposts_weiboTextView.setText("@"+repostsScreenName+context.
							getResources().getString(R.string.status_name_and_text_divide)+reposts_weiboText);
					
					
				}else{
					viewHolder.reposts_weiboTextView.setText(reposts_weiboText);
				}
				
				
				// 将用户名链接起来
				WeiboUtils.extractMention2Link(viewHolder.reposts_weiboTextView);

			} else {
				viewHolder.reposts_weiboTextView.setVisibility(View.GONE);
			}

		} else {
			viewHolder.viewDivider.setVisibility(View.GONE);
			viewHolder.reposts_weiboTextView.setVisibility(View.GONE);
		}

		// 载入微博图片

		String bmpurl = this.getItem(position).getStatus().getBmiddle_pic();
		String originalurl = this.getItem(position).getStatus().getOriginal_pic();

		// When the status has no bmiddle picture, both URLs come from the retweet, so the shown
		// picture and the original-size URL always belong to the same status.
		if (TextUtils.isEmpty(bmpurl) && getItem(position).getStatus().getRetweetDetails() != null) {
			bmpurl = this.getItem(position).getStatus().getRetweetDetails().getBmiddle_pic();
			originalurl = this.getItem(position).getStatus().getRetweetDetails().getOriginal_pic();
		}

		if (!TextUtils.isEmpty(bmpurl)) {
			loadWeiboImage(bmpurl, viewHolder.loadImageItem);
			// The original-size URL is handed to the item for its own click handling; with no
			// picture the item's image view is hidden instead.
			viewHolder.loadImageItem.setImageViewOnClick(originalurl);

		} else {
			viewHolder.loadImageItem.setHideImageView();

		}
		// 载入用户头像
		loadProfileImage(position, viewHolder.profileImageView);
		// getNum_Watched feeds the favorite count view and getNum_scanned the scans count view.
		long favoriteCount = this.getItem(position).getNum_Watched();
		long scansCount = this.getItem(position).getNum_scanned();
		viewHolder.favorite_countTextView.setText(String.valueOf(favoriteCount));
		viewHolder.scans_countTextView.setText(String.valueOf(scansCount));

		// Listeners are replaced on every bind and capture only the position; getItem runs at
		// click time, so the "wid" extra comes from whatever list is current then.
		viewHolder.commentsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CommentActivity.class);

				intent.putExtra("wid", getItem(position).getWid());

				context.startActivity(intent);
			}

		});

		setFavoriteButtonStatus(viewHolder.favoriteButton, getItem(position).isFavorite());

		viewHolder.favoriteButton.setTag(String.valueOf(position));

		viewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The remote toggle runs off the UI thread; its outcome reaches views only through
				// mHandler.
				new Thread() {
					@Override
					public void run() {
						super.run();
						// The flag is read before the call and flipped only after the call returns
						// without WeiboException, so a failure leaves the item and the id list
						// unchanged.
						boolean isFavorite = getItem(position).isFavorite();
						try {
							Weima.getInstance().destroyOrCreateFavorite(context,
									getItem(position).getId());
							isFavorite = !isFavorite;
							// Example: a favorited item (true) becomes false and its id string is
							// added; toggled again it becomes true and that id is removed if
							// present.
							if (!isFavorite) {
								noFavoriteWeiboStatusList.add(String.valueOf(getItem(position).getId()));
							} else {
								if (noFavoriteWeiboStatusList.contains(String.valueOf(getItem(position).getId()))) {
									noFavoriteWeiboStatusList.remove(String.valueOf(getItem(position).getId()));

								}
							}

							allWeiboStatusList.get(position).setFavorite(isFavorite);
							Message message = mHandler.obtainMessage();
							// The clicked button travels in obj so the handler repaints that exact
							// view.
							message.obj = v;
							Bundle data = new Bundle();
							data.putBoolean("isFavorite", isFavorite);
							message.setData(data);

							message.what = CREATE_FAVORITE_OK;
							mHandler.sendMessage(message);
						} catch (WeiboException e) {
							Message message = mHandler.obtainMessage();
							message.obj = e.getMessage();

							message.what = CREATE_FAVORITE_FAIL;
							mHandler.sendMessage(message);
						}

					}
				}.start();

			}

		});

		viewHolder.repostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, RepostActivity.class);

				intent.putExtra("wid", getItem(position).getWid());

				context.startActivity(intent);
			}

		});
		// "MM-dd HH:mm" puts the date in the first five characters; when the current and created
		// MM-dd parts match, substring(5) keeps only " HH:mm" with its leading space, otherwise
		// the full string is shown.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
		Long time = System.currentTimeMillis();
		String curData = sdf.format(new Date(time));

		String curday = curData.substring(0, 5);

		String sday = sdf.format(this.getItem(position).getStatus().getCreatedAt()).substring(0, 5);

		if (curday.equals(sday)) {
			viewHolder.timeTextView
					.setText(sdf.format(this.getItem(position).getStatus().getCreatedAt()).substring(5));
		} else {
			viewHolder.timeTextView.setText(sdf.format(this.getItem(position).getStatus().getCreatedAt()));
		}

		if (this.getItem(position).getStatus() != null) {
			if (this.getItem(position).getStatus().getUser() != null) {
				viewHolder.profileNameTextView.setText(this.getItem(position).getStatus().getUser().getScreenName());

			}

		}

		return convertView;
	}

	/**
	 * Static with a WeakReference so queued messages hold no strong reference to the Context.
	 */
	static class MessageHandler extends Handler {
		WeakReference<Context> weakReferenceContext;

		public MessageHandler(Context activity) {
			weakReferenceContext = new WeakReference<Context>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Context theContext = weakReferenceContext.get();
			super.handleMessage(msg);
			switch (msg.what) {
			// Repaints only when a button view came with the message; the state is read from the
			// Bundle, not from the item.
			case CREATE_FAVORITE_OK:
				if (msg.obj != null) {
					boolean isFavorite = msg.getData().getBoolean("isFavorite");

					setFavoriteButtonStatus((View) msg.obj, isFavorite);
				}
				break;
			case CREATE_FAVORITE_FAIL:
				
				
				if(msg.obj!=null){
					// The error dialog uses the error_create_favorite string as its title text,
					// with the exception message or an empty string as detail.
					ErrorDialog.showError(theContext,theContext.getResources().getString(R.string.error_create_favorite) , msg.obj.toString());
				}else{
					ErrorDialog.showError(theContext,theContext.getResources().getString(R.string.error_create_favorite) , "");
				}
				
				
				break;
			default:
				super.handleMessage(msg);
			}

		}
	}

	/**
	 * Holds the looked-up views of one row so a rebind needs no findViewById.
	 */
	class ViewHolder {
		private LoadImageItem loadImageItem;
		private ImageView profileImageView;

		private TextView scans_countTextView;
		private TextView favorite_countTextView;
		private TextView profileNameTextView;
		private TextView timeTextView;
		private TextView weiboTextView;
		private TextView reposts_weiboTextView;

		private Button favoriteButton;
		private Button commentsButton;
		private Button repostButton;

		private View viewDivider;

		public ViewHolder(LoadImageItem loadImageItem, ImageView profileImageView, ImageView imageViewscan_Count,
				ImageView imageViewFavorite_Count, TextView textViewFovorite_count, TextView textViewscan_count,
				TextView profileNameTextView, TextView timeTextView, TextView weiboTextView, TextView repostTextView,
				Button favoriteButton, Button commentsButton, Button repostButton, View viewDivider,
				TextView paddingTextView) {

			this.loadImageItem = loadImageItem;
			this.profileImageView = profileImageView;

			this.scans_countTextView = textViewscan_count;
			this.favorite_countTextView = textViewFovorite_count;
			this.profileNameTextView = profileNameTextView;
			this.timeTextView = timeTextView;
			this.weiboTextView = weiboTextView;
			this.reposts_weiboTextView = repostTextView;

			this.favoriteButton = favoriteButton;
			this.commentsButton = commentsButton;
			this.repostButton = repostButton;

			this.viewDivider = viewDivider;

		}

	}

	private void loadWeiboImage(String url, final LoadImageItem view) {

		imageLoadItemDownload.loadImage(url, view);
		view.setTag(null);

	}

	/**
	 * The avatar load and the click listener are set only when both status and user exist; the
	 * listener reads the user id at click time and sends it as a string under "wUserId" to
	 * UserStatusActivity.
	 */
	private void loadProfileImage(final int position, ImageView imageView) {

		if (this.getItem(position).getStatus() != null) {
			if (this.getItem(position).getStatus().getUser() != null) {

				String url = this.getItem(position).getStatus().getUser().getAvatarLarge().toString();

				profileDownload.loadImage(url, imageView);

				imageView.setTag(null);

				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, UserStatusActivity.class);
						Bundle bundle = new Bundle();
						
						
						bundle.putString("wUserId", String.valueOf(getItem(position).getStatus().getUser().getId()));
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				});

			}

		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

}
