/*
 * Lists profiles, each with a header (avatar and screen name) and a nested ListView of its QR
 * codes. The list is sorted with Collections.sort in both the constructor and setList, so
 * ProfileInfo's ordering decides row order and the caller's list is reordered in place. For each
 * row, getView builds a new ScanInfoQRcodeAdapter for the nested list. Its delete callback removes
 * the whole profile once its last code is gone and then refreshes this adapter. The nested list's
 * height is then set through ControlViewUtils from its children.
 */
package com.dalrolor.weima.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.activity.UserStatusActivity;
import com.dalrolor.weima.model.ProfileInfo;
import com.dalrolor.weima.model.QRCode;
import com.dalrolor.weima.util.ControlViewUtils;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.weibo.android.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileQRcodeAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<ProfileInfo> qrcodeProfileInfoList = new ArrayList<ProfileInfo>();
	/**
	 * Only stored and returned here; callers set it through setSendStatusImageViewState and read
	 * it back.
	 */
	private boolean isSelectedSendStatusImageView = false;
	private ImageDownLoad imageDownload;
	/**
	 * Holds only the nested adapter created by the most recent getView call; each bind overwrites
	 * it.
	 */
	private ScanInfoQRcodeAdapter scanInfoQRcodeAdapter;
	 
	public ProfileQRcodeAdapter(Context context,
			List<ProfileInfo> qrcodeProfileInfoList) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageDownload=new ImageDownLoad(context);
		 
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				"qr");
		imageDownload.setImageCache(this.context,cacheParams); 
		this.qrcodeProfileInfoList = qrcodeProfileInfoList;

		// Sorting in place reorders the caller's list as well; a null list throws here.
		Collections.sort(this.qrcodeProfileInfoList);
	}

	public void setSendStatusImageViewState(boolean state) {
		isSelectedSendStatusImageView = state;
	}

	public boolean isSelectedSendStatusImageView() {
		return isSelectedSendStatusImageView;
	}

	public void setList(List<ProfileInfo> qrcodeProfileInfoList) {
		this.qrcodeProfileInfoList = qrcodeProfileInfoList;
		// Sorts the new list in place but does not call notifyDataSetChanged; the caller must do
		// that.
		Collections.sort(this.qrcodeProfileInfoList);
	}

	@Override
	public int getCount() {
		return qrcodeProfileInfoList.size();
	}

	@Override
	public ProfileInfo getItem(int position) {
		return qrcodeProfileInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tab_profile_header_qrcode_list, null);
			viewHolder = new ViewHolder(
					(RelativeLayout) convertView.findViewById(R.id.relativeLayout_header),
					(ImageView) convertView.findViewById(R.id.row_feed_photo_location_glyph),
					(TextView) convertView.findViewById(R.id.row_feed_photo_profile_name),
					(ListView) convertView.findViewById(R.id.qrcode_item_listview));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Reset on every bind so a recycled header opens the profile at the current position. The
		// profile's wid is passed as a string under "wUserId".
		viewHolder.headerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserStatusActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("wUserId",
						String.valueOf(getItem(position).getWid()));
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		// Placeholder and empty name are set first, so a recycled row never shows the previous
		// profile's data when the user or its fields are null.
		viewHolder.profileImageView
				.setImageResource(R.drawable.profile_anonymous_user);
		viewHolder.nameTextView.setText("");
		if (getItem(position) != null) {
			User user = getItem(position).getUser();
			if (user != null) {
				if (user.getScreenName() != null) {
					viewHolder.nameTextView.setText(user.getScreenName());
				}
				if (user.getAvatarLarge() != null) {
					viewHolder.profileImageView.setTag(user.getAvatarLarge());
					imageDownload.loadImage(user.getAvatarLarge(), viewHolder.profileImageView);
					imageDownload.setRoundCornerBitmap(true);
					imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);
				}
			}
		}

		ListView qrCodeListView = viewHolder.qrcodeListView;
		// The item is used here without the null check above, so every item must be non-null by
		// this point.
		List<QRCode> qrcodeList = getItem(position).getQRCodeList();
		if (qrcodeList != null) {
			
			// The ProfileInfo is handed to the nested adapter so that its callback can say which
			// profile to drop.
			scanInfoQRcodeAdapter = new ScanInfoQRcodeAdapter(context,
					qrcodeList, qrcodeProfileInfoList.get(position),new ScanInfoQRcodeAdapter.DelQRCodeCallBack() {	
						@Override
						public void delQRCode(boolean isDel,List<QRCode> qrcodeList,ProfileInfo pi) {
							if (isDel) {	 
								// A null or empty list after a delete removes the profile row. For
								// example, deleting a profile's only code drops it and the count
								// falls by one. Any delete refreshes the outer list.
								if (qrcodeList==null||qrcodeList.size() == 0) {
									qrcodeProfileInfoList.remove(pi);
								} 
								ProfileQRcodeAdapter.this.notifyDataSetChanged();
							}
						}
					}); 
					qrCodeListView.setAdapter(scanInfoQRcodeAdapter);
					scanInfoQRcodeAdapter.setListView(qrCodeListView);
					ControlViewUtils.setListViewHeightBasedOnChildren(qrCodeListView);
		} else {
			// A profile without a code list clears the nested adapter, so a recycled row does not
			// keep another profile's codes.
			qrCodeListView.setAdapter(null);
		}
	 
		return convertView;
	}

	/**
	 * Holds the header and nested-list views found once per inflated row, reused through the row's
	 * tag.
	 */
	class ViewHolder {
		// relativeLayout_header
			public RelativeLayout headerLayout;
			public ImageView profileImageView;
			public TextView nameTextView;
			public ListView qrcodeListView;

			public ViewHolder(RelativeLayout headerLayout,
					ImageView profileImageView, TextView nameTextView,
					ListView qrcodeListView) {
				this.headerLayout = headerLayout;
				this.profileImageView = profileImageView;
				this.nameTextView = nameTextView;
				this.qrcodeListView = qrcodeListView;
			}
	}
}
