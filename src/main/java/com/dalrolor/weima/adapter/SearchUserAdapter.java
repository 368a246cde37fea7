/*
 * Lists users from a search, each row showing the screen name, a follower count filled into
 * title_followers_count, and a profile picture. Users who already have an image URL load it
 * through an image downloader that uses a 5 MB "profile" disk cache, round corners and an
 * anonymous-user placeholder. Users without one are fetched again on a background thread. If the
 * in-memory map holds a drawable for the fetched URL, it is set on the image view in the ListView
 * that carries that URL as its tag.
 */
package com.dalrolor.weima.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.weibo.android.User;
import com.dalrolor.weima.weibo.android.Weibo;
import com.dalrolor.weima.weibo.android.WeiboException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchUserAdapter extends BaseAdapter {

	private List<User> userList = new ArrayList<User>();
	/**
	 * Maps profile image URLs to weakly held drawables; the background lookup in getView reads it
	 * by URL.
	 */
	private HashMap<String, WeakReference<Drawable>> imageCache = null;
	private Context context = null;
	private LayoutInflater mInflater;
	private ListView mListView;
	private ImageDownLoad imageDownload;
	public SearchUserAdapter(Context context, List<User> userList,
			ListView mListView) {
		this.context = context;
		this.userList = userList;
		mInflater = LayoutInflater.from(context);
		imageCache = new HashMap<String, WeakReference<Drawable>>();
		this.mListView = mListView;
		imageDownload = new ImageDownLoad(context);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				"profile");
		// 1024 * 1024 * 5 = 5,242,880 bytes of disk cache.
		cacheParams.diskCacheSize = 1024 * 1024 * 5;
		imageDownload.setImageCache(context, cacheParams);
		imageDownload.setRoundCornerBitmap(true);
		imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);
	}

	/**
	 * Only swaps the reference; the caller must refresh the adapter.
	 */
	public void setList(List<User> userList) {
		this.userList = userList;
	}

	public int getCount() {
		// The list must not be null, since its size is read directly.
		return userList.size();
	}

	/**
	 * Always returns null, so callers must read users from their own list.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final User user = userList.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_search_user, null);
			viewHolder = new ViewHolder(
					(ImageView) convertView
							.findViewById(R.id.profile_imageview),
					(TextView) convertView.findViewById(R.id.name_texview),
					(TextView) convertView
							.findViewById(R.id.followers_textview));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.nameTextView.setText(user.getScreenName());
		String followersCount = String.format(context.getResources().getString(
				R.string.title_followers_count), user.getFollowersCount());
		viewHolder.followersCountTextView.setText(followersCount);
		// The placeholder is set first so a recycled row does not keep showing the previous user's
		// picture.
		viewHolder.profileImageView
				.setImageResource(R.drawable.profile_anonymous_user);
		if (user.getProfileImageURL() == null) {
			final ImageView profileImage = viewHolder.profileImageView;
			// The user lookup is a network call, so it runs off the UI thread.
			new Thread() {
				public void run() {
					super.run();
					try {
						User temUser = Weibo.getInstance().getUser(
								context,
								String.valueOf(user.getId()), true);
						if (temUser.getProfileImageURL() != null) {
							// Tagging the view with the URL lets findViewWithTag find it again
							// below.
							profileImage.setTag(temUser.getProfileImageURL());
							if (imageCache.containsKey(temUser
									.getProfileImageURL())) {
								WeakReference<Drawable> reference = imageCache
										.get(temUser.getProfileImageURL());
								BitmapDrawable bitmapDrawble = (BitmapDrawable) reference
										.get();
								// Searching the ListView by tag sets the image only on a view that
								// still carries this URL.
								ImageView imageViewByTag = (ImageView) mListView
										.findViewWithTag(temUser
												.getProfileImageURL());
								if (imageViewByTag != null) {
									imageViewByTag
											.setImageDrawable(bitmapDrawble);
								}
							}
						}
					} catch (WeiboException e) {
						// Errors are only printed, and the row keeps the placeholder.
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			imageDownload.loadImage(user.getProfileImageURL(), viewHolder.profileImageView);
		}
		return convertView;
	}

	class ViewHolder {
		public ImageView profileImageView;
		public TextView nameTextView;
		public TextView followersCountTextView;

		public ViewHolder(ImageView profileImageView, TextView nameTextView,
				TextView followersCountTextView) {
			this.profileImageView = profileImageView;
			this.nameTextView = nameTextView;
			this.followersCountTextView = followersCountTextView;
		}
	}
}
