/*
 * Turns each entry of a title array into a colored grid tile whose color, icon, texts and profile
 * area depend on its position. The constructor prepares one image downloader with a disk cache
 * named "profile", set to round images with the shared edge width. getView recycles tile views
 * through a ViewHolder kept in the view tag, sets the title, then lets positions 0 to 3 restyle
 * the tile. Position 0 shows the profile block and scan count, and shows either the logged-in
 * user's avatar or a rounded default through setImageView. Any position above 3 changes only the
 * title and keeps what the recycled view last showed.
 */
package com.dalrolor.weima.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.common.thisApp;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.util.BitmapUtils;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.weibo.android.WeiboException;

public class MainGridViewAdapter extends BaseAdapter {
	/* 头像边缘宽度 */
	private int EDGE_WIDTH = 5;

	private Context context;
	private LayoutInflater mLayoutInflater;
	private String[] titleList;
	/* 头像管理 */
	private ImageDownLoad profileDownload;

	public MainGridViewAdapter(Context context, String[] title) {
		this.context = context;
		this.titleList = title;
		this.mLayoutInflater = LayoutInflater.from(context);
		profileDownload = new ImageDownLoad(context);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				"profile");
		// 1024 * 1024 * 5 = 5,242,880 bytes, a 5 MB disk limit for cached avatars.
		cacheParams.diskCacheSize = 1024 * 1024 * 5;

		// The cache, rounding and edge width are all set on the one downloader that setImageView
		// later uses for every avatar load.
		profileDownload.setImageCache(this.context, cacheParams);
		profileDownload.setRoundBitmap(true);
		profileDownload.setEdgeWidth(EDGE_WIDTH);
	}

	@Override
	public int getCount() {
		// One tile per title, so an empty array gives an empty grid.
		return titleList.length; // 返回数组的长度
	}

	@Override
	public Object getItem(int position) {
		return titleList[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, which stays stable because the title array is not
		// changed here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.main_profile_item, null);
			viewHolder = new ViewHolder(
					(RelativeLayout) convertView.findViewById(R.id.layout),
					(LinearLayout) convertView
							.findViewById(R.id.profile_info_layout),
					(ImageView) convertView.findViewById(R.id.item_imageview),
					(TextView) convertView.findViewById(R.id.item_textview),
					(TextView) convertView
							.findViewById(R.id.profile_scan_textview),
					(TextView) convertView
							.findViewById(R.id.item_shake_textview));
			// Storing the holder in the tag lets recycled views skip the findViewById lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Set before the switch, so position 0 can still clear the title when a user is logged in.
		viewHolder.titleTextView.setText(titleList[position]);
		// Views are recycled across positions, so each case resets the parts that another case
		// changes, such as hiding profileInfoLayout that position 0 made visible.
		switch (position) {
		case 0:
			viewHolder.blockLayout.setBackgroundColor(Color.rgb(236, 83, 63));
			viewHolder.profileInfoLayout.setVisibility(View.VISIBLE);
			// Joining with "" turns the count into a string, because setText with an int would
			// treat it as a resource id.
			viewHolder.profileScanTextView.setText("" + thisApp.getUserScanCount(context));
			viewHolder.tabImageView.setBackgroundColor(Color.TRANSPARENT);
			setImageView(viewHolder.tabImageView, R.drawable.profile_anonymous_user);
			// When logged in, the title and hint are cleared so the avatar and profile info stand
			// alone.
			if (Weima.getInstance().islogin()) {
				viewHolder.titleTextView.setText("");
				viewHolder.shakeTextView.setText("");
			} else {
				viewHolder.shakeTextView.setText(context.getResources().getString(R.string.main_userinfo_text));
			}
			break;
		case 1:
			viewHolder.blockLayout.setBackgroundColor(Color.rgb(57, 189, 76));
			viewHolder.profileInfoLayout.setVisibility(View.GONE); 
			viewHolder.profileScanTextView.setText("");
			viewHolder.tabImageView.setBackgroundColor(Color.TRANSPARENT);
			viewHolder.tabImageView.setImageDrawable(context.getResources().getDrawable(
					R.drawable.setting));
			viewHolder.shakeTextView.setText("");
			break;
		case 2:
			viewHolder.shakeTextView.setText("");
			viewHolder.profileInfoLayout.setVisibility(View.GONE);
			viewHolder.profileScanTextView.setText("");
			viewHolder.tabImageView.setBackgroundColor(Color.TRANSPARENT);
			viewHolder.blockLayout.setBackgroundColor(Color.rgb(255, 201, 14));
			viewHolder.titleTextView.setText(titleList[2]);
			viewHolder.tabImageView.setImageDrawable(context.getResources().getDrawable(
					R.drawable.shaking));
			viewHolder.shakeTextView
					.setText(context.getResources().getString(R.string.main_shake_text));
			break;
		case 3:
			viewHolder.profileInfoLayout.setVisibility(View.GONE);
			viewHolder.profileScanTextView.setText("");
			viewHolder.tabImageView.setBackgroundColor(Color.TRANSPARENT);
			viewHolder.blockLayout.setBackgroundColor(Color.rgb(0, 162, 232));
			viewHolder.tabImageView.setImageDrawable(context.getResources().getDrawable(
					R.drawable.scan));
			viewHolder.shakeTextView.setText("");
			break;
		default:
			break;
		}
		return convertView;
	}

	/**
	 * Holds the six child views found once when a tile is inflated.
	 */
	class ViewHolder {
		private RelativeLayout blockLayout;
		private LinearLayout profileInfoLayout;
		private ImageView tabImageView;
		private TextView titleTextView;
		private TextView profileScanTextView;
		private TextView shakeTextView;

		public ViewHolder(RelativeLayout blockLayout, LinearLayout profileInfoLayout,
				ImageView tabImageView, TextView titleTextView,
				TextView profileScanTextView, TextView shakeTextView) {
			this.blockLayout = blockLayout;
			this.profileInfoLayout = profileInfoLayout;
			this.tabImageView = tabImageView;
			this.titleTextView = titleTextView;
			this.profileScanTextView = profileScanTextView;
			this.shakeTextView = shakeTextView;

		}

	}

	/**
	 * 已登录时加载用户头像，否则显示圆形的默认头像
	 * 
	 * @param imageView
	 * @param rid
	 */
	private void setImageView(ImageView imageView, int rid) {
		// A logged-in user's avatar URL goes through the caching, rounding downloader, while
		// otherwise the given drawable is rounded here.
		if (Weima.getInstance().islogin()) {
			String imageUrl = Weima.getInstance().getUserInfo().getAvatar_url();
			profileDownload.loadImage(imageUrl, imageView);
		} else {
			try {
				// If the drawable is missing or the conversion throws WeiboException, the error is
				// printed and the image view keeps its previous content.
				Bitmap bitmap = BitmapUtils.drawableToBitmap(context.getResources().getDrawable(rid));
				bitmap = BitmapUtils.getRoundBitmap(bitmap, EDGE_WIDTH); // 个人主页头像
				imageView.setImageBitmap(bitmap);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (WeiboException e) {
				e.printStackTrace();
			}
		}
	}
}
