/*
 * Supplies square avatar tiles for a PassGridView and handles taps on them. The constructor
 * registers the adapter as the grid's item click listener. It also sets up one shared
 * ImageDownLoad with an "image" cache, rounded corners and a placeholder. getView reuses or builds
 * an ImageView sized from ControlViewUtils and loads the user's avatar through that downloader. A
 * tap on a named user opens UserStatusActivity when Weima reports a login, and otherwise starts
 * LoginActivity for a result through the hosting ResultTextActivity.
 */
package com.dalrolor.weima.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalrolor.weima.activity.LoginActivity;
import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.activity.ResultTextActivity;
import com.dalrolor.weima.activity.UserStatusActivity;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.AnyBarcodeRelativeUser;
import com.dalrolor.weima.util.ControlViewUtils;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.widget.PassGridView;

import java.util.ArrayList;
import java.util.List;

public class PassGridViewAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {
	private int width;
	private List<AnyBarcodeRelativeUser> userList = new ArrayList<AnyBarcodeRelativeUser>();
	private Context context;
	private PassGridView gridview;
	private ImageDownLoad imageDownload;
	public PassGridViewAdapter(Context context, PassGridView gridview,
			List<AnyBarcodeRelativeUser> userList) {
		this.context = context;
		// 获取图片大小
		width = ControlViewUtils.getPassGridViewSize();
		this.userList = userList;
		this.gridview=gridview;
		// Registering here means taps reach onItemClick without the caller wiring a listener, so
		// the grid passed in must not be null.
		this.gridview.setOnItemClickListener(this);
		imageDownload=new ImageDownLoad(context);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				"image");
		imageDownload.setImageCache(this.context,cacheParams);
		imageDownload.setRoundCornerBitmap(true);
		imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);
	}

	@Override
	public int getCount() {
		return userList.size(); // 返回数组的长度
	}

	@Override
	public AnyBarcodeRelativeUser getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ImageView imageView = null;
		if (convertView == null) {
			imageView = new ImageView(context);
			// A computed size of zero or less falls back to a 20x20 tile, so a cell never gets an
			// empty or negative size.
			if (width > 0) {
				imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));
			} else {
				imageView.setLayoutParams(new AbsListView.LayoutParams(20, 20));
			}
			imageView.setAdjustViewBounds(false);
			// 设置边框存放图片
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			imageView = (ImageView) convertView;
		}
		String url=getItem(position).getAvatar_url();
		// A null avatar URL sets the placeholder directly, so a recycled tile does not keep the
		// previous user's picture.
		if (null!=url) {
			imageDownload.loadImage(url, imageView);
		} else {
			imageView.setImageResource(R.drawable.profile_anonymous_user);
		}
		return imageView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (Weima.getInstance().islogin()) {
			// Items without a name are ignored whether or not the user is logged in, since the
			// name is the only value passed on.
			if(getItem(pos).getName()!=null){
				launchUserStatusActivity(getItem(pos).getName());
			}
		} else {
			if(getItem(pos).getName()!=null){
				// Request code 9 lets the host recognise the login result; the cast below requires
				// the context to be a ResultTextActivity, or it throws ClassCastException.
				Intent intent = new Intent(context,
						LoginActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("screenName", getItem(pos).getName());
				intent.putExtras(bundle);
				((ResultTextActivity) context).startActivityForResult(intent, 9);
			}
		}
	}
	private void launchUserStatusActivity(String screenName) {
		Intent intent = new Intent(context, UserStatusActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("screenName", screenName);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
}
