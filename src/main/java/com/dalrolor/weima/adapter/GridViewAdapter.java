/*
 * Shows each Status's thumbnail as a square, center-cropped cell in a grid. Cells are plain
 * ImageViews reused across positions, and one ImageDownLoad with an "image" cache fetches the
 * pictures.
 */
package com.dalrolor.weima.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.util.ControlViewUtils;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.weibo.android.Status;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter {
	List<Status> status = new ArrayList<Status>();
	/**
	 * The cell side is read once when the adapter is built; zero or less falls back to 80 below.
	 */
	int width = ControlViewUtils.getGridViewSize();
	Context context;
	ImageDownLoad imageDownload;

	public GridViewAdapter(Context context, List<Status> status) {
		this.context = context;
		this.status = status;
		imageDownload = new ImageDownLoad(context);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				"image");
		imageDownload.setImageCache(context, cacheParams);
	}

	@Override
	public int getCount() {
		return status.size();
	}

	@Override
	public Object getItem(int position) {
		return status.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Only a new cell gets its size, scaling and gray background; a recycled cell keeps them.
		if (convertView == null) {
		  // if it's not recycled, initialize some attributes
	       imageView = new ImageView(context);
	       // Square cell of width by width pixels, or 80 by 80 when no positive size was given.
	       if(width>0){
		        imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));
	       }else{
		        imageView.setLayoutParams(new AbsListView.LayoutParams(80, 80));
	       }
	       imageView.setAdjustViewBounds(false);
	       imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	       imageView.setBackgroundResource(R.color.gray);
	 	} else {
			imageView = (ImageView) convertView;
		} 

		String thumbnail_pic = ((Status) getItem(position)).getThumbnail_pic();
		
		if (thumbnail_pic != null) {
			
			// The cell is tagged with its thumbnail URL before the load starts.
			imageView.setTag(thumbnail_pic);
			imageDownload.loadImage(((Status) getItem(position)).getThumbnail_pic(), imageView);
			
		} else {
			// No thumbnail clears the bitmap so a reused cell does not show another status's
			// picture.
			imageView.setImageBitmap(null);
		}

		return imageView;
	}
	
}
