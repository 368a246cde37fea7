/*
 * Binds User objects to followers_item rows showing screen name, status text, a round-cornered
 * avatar and a verified badge. Rows are recycled through ViewHolder, and one ImageDownLoad with a
 * 5 MiB "profile" disk cache fetches every avatar. setList swaps the backing list; the ListView
 * shows the change after notifyDataSetChanged.
 */
package com.dalrolor.weima.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.util.BitmapUtils;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.weibo.android.User;

import java.util.ArrayList;
import java.util.List;

public class FollowersAdapter extends BaseAdapter {

	/**
	 * The empty list is replaced by the caller's list in the constructor; the field then holds
	 * that list itself.
	 */
	private List<User> userList = new ArrayList<User>();
	private LayoutInflater mInflater;
	private ImageDownLoad imageDownload;

	public FollowersAdapter(Context context, List<User> userList,
			ListView mListView) {
		this.userList = userList;
		mInflater = LayoutInflater.from(context);
		imageDownload = new ImageDownLoad(context);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				"profile");
		// 1024 * 1024 * 5 = 5,242,880 bytes, the same size the favorites adapter gives its
		// "profile" cache.
		cacheParams.diskCacheSize = 1024 * 1024 * 5;
		imageDownload.setImageCache(context, cacheParams);
		imageDownload.setRoundCornerBitmap(true);
		imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);
	}

	public void setList(List<User> userList) {
		this.userList = userList;

	}

	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public User getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// No stable ids; the id is the position.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		User user = userList.get(position);
		ViewHolder holder;
		// A new row inflates followers_item and finds its four views once; recycled rows take the
		// holder from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.followers_item, null);

			holder = new ViewHolder(
					(ImageView) convertView
							.findViewById(R.id.profile_imageview),
					(ImageView) convertView
							.findViewById(R.id.identify_imageview),
					(TextView) convertView
							.findViewById(R.id.profile_name_textview),
					(TextView) convertView
							.findViewById(R.id.status_content_textview));
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (user.getScreenName() != null) {
			holder.userNameTextView.setText(user.getScreenName());
		}

		// A null status text writes an empty string so a recycled row does not keep the previous
		// user's text.
		if (user.getStatusText() != null) {
			holder.statusTextView.setText(user.getStatusText());
		} else {
			holder.statusTextView.setText("");
		}

		if (user.getProfileImageURL() != null) {
			String profileURL = user.getProfileImageURL().toString();

			holder.profileImageView.setTag(profileURL);

			// Round corners and the loading image are set on the shared loader around each load,
			// so they hold for every row.
			imageDownload.setRoundCornerBitmap(true);
			
			imageDownload.loadImage(profileURL, holder.profileImageView);
			imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);
		} else {
			// Without a URL the anonymous picture is set directly, bypassing the loader.
			holder.profileImageView.setImageResource(R.drawable.profile_anonymous_user);
		}

		// 设置认证图标
		
		BitmapUtils.setProfileVerifiedImage(user.getVerifiedType(),holder.identifyImageView,true);

		
		
		return convertView;
	}

	class ViewHolder {
		public ImageView profileImageView;
		public ImageView identifyImageView;
		public TextView userNameTextView;
		public TextView statusTextView;

		public ViewHolder(ImageView profileImageView,
				ImageView identifyImageView, TextView userNameTextView,
				TextView statusTextView) {
			this.profileImageView = profileImageView;
			this.identifyImageView = identifyImageView;
			this.userNameTextView = userNameTextView;
			this.statusTextView = statusTextView;
		}

	}

}
