/*
 * Lists users related to a barcode, each row showing a name and a rounded avatar. The avatar comes
 * from an image loader that the constructor sets up with a 5 MB disk cache and a placeholder.
 * getView reuses rows through a ViewHolder kept in the row's tag.
 */
package com.dalrolor.weima.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.model.AnyBarcodeRelativeUser;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;

import java.util.ArrayList;
import java.util.List;

/***
 * anybarcode 相关用户 Adapter
 */
public class AnyBarcodeRelativeUserAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<AnyBarcodeRelativeUser> userList = new ArrayList<AnyBarcodeRelativeUser>();
	private ImageDownLoad imageDownload;

	public AnyBarcodeRelativeUserAdapter(Context context, List<AnyBarcodeRelativeUser> list) {
		super();
		this.userList = list;
		this.mInflater = LayoutInflater.from(context);

		// set Image Load Config
		imageDownload = new ImageDownLoad(context);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("profile");
		cacheParams.diskCacheSize = 5242880; // 5M
		imageDownload.setImageCache(context, cacheParams);
		imageDownload.setRoundCornerBitmap(true);
		imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);
		
	}

	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public AnyBarcodeRelativeUser getItem(int position) {
		// Unlike the comment adapters, this returns the real element; an out-of-range position
		// throws from List.get.
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AnyBarcodeRelativeUser user = userList.get(position);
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

		// A null name leaves the text view untouched, so a reused row keeps the previous user's
		// name.
		if (user.getName() != null) {
			viewHolder.userNameTextView.setText(user.getName());
		}
		
		// getAvatar_url must not return null, because toString is called on it directly.
		String profileURL = user.getAvatar_url().toString();
		viewHolder.profileImageView.setTag(profileURL);
		// Sets rounding again on the loader before each load; the constructor has already set it
		// once.
		imageDownload.setRoundCornerBitmap(true);
		imageDownload.loadImage(profileURL, viewHolder.profileImageView);
		imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);
		return convertView;
	}

	class ViewHolder {
		public ImageView profileImageView;
		public TextView userNameTextView;

		public ViewHolder(ImageView profileImageView, TextView userNameTextView) {
			super();
			this.profileImageView = profileImageView;
			this.userNameTextView = userNameTextView;
		}
	}

}
