/*
 * Fills a GridView with one square, center-cropped image tile per WeiboStatus, each showing the
 * large avatar of the status's user. The constructor configures one shared ImageDownLoad with a
 * "profile" image cache, fade-in and rounded corners. getView reuses tiles by keeping each tile's
 * ImageView in its tag, then passes the avatar URL to that downloader. setList swaps the backing
 * list in place.
 */
package com.dalrolor.weima.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.model.WeiboStatus;
import com.dalrolor.weima.util.ControlViewUtils;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.weibo.android.Status;

import java.util.ArrayList;
import java.util.List;

public class WeiboStatusGridViewAdapter extends BaseAdapter {
	private List<WeiboStatus> weiboStatusList = new ArrayList<WeiboStatus>();
	private LayoutInflater mLayoutInflater;
	ImageDownLoad imageDownload;
	/**
	 * Read once when the adapter is built; if it is zero or negative, getView uses an 80 by 80
	 * pixel tile instead.
	 */
	private int width = ControlViewUtils.getGridViewSize();

	public WeiboStatusGridViewAdapter(Context context, List<WeiboStatus> status,
			GridView gridview) {
		this.weiboStatusList = status;
		this.mLayoutInflater = LayoutInflater.from(context);
		this.imageDownload = new ImageDownLoad(context);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("profile");
		imageDownload.setImageCache(context,cacheParams);
		imageDownload.setImageFadeIn(true);
		imageDownload.setRoundCornerBitmap(true);
	}
	
	/**
	 * Only the reference changes, so getCount and getItem read from the new list on their next
	 * call.
	 */
	public void setList(List<WeiboStatus> list){
		this.weiboStatusList = list;
	}

	@Override
	public int getCount() {
		return weiboStatusList.size();
	}

	@Override
	public Object getItem(int position) {
		return weiboStatusList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageview = null;
		// A new tile is sized here once; storing the ImageView as the tag lets reused tiles skip
		// findViewById.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.tab_popular_item,
					null);
			imageview = (ImageView) convertView
					.findViewById(R.id.item_imageview);
			if(width>0){
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
				imageview.setLayoutParams(params);
			}else{
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(80, 80);
				imageview.setLayoutParams(params);
			}
			imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageview.setBackgroundResource(R.color.gray);
			convertView.setTag(imageview);
		} else {
			imageview = (ImageView) convertView.getTag();
		}
		// Set on both new and reused tiles, so every tile has a gray background as its starting
		// state.
		imageview.setBackgroundResource(R.color.gray);
		WeiboStatus weiboStatus = (WeiboStatus) getItem(position);
		// If the status, its Status or its user is null, no load starts and the tile keeps its
		// gray background.
		if (weiboStatus != null) {
			Status status = weiboStatus.getStatus();
			if (status != null) {
				if (status.getUser() != null) {
					String profileURL = status.getUser().getAvatarLarge().toString();
					if (profileURL != null){
						imageDownload.loadImage(profileURL, imageview);
					}
				}
			}
		}

		return convertView;
	}

}
