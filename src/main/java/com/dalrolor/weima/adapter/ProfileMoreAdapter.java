/*
 * Renders a grouped menu of labels and turns taps into navigation. getView inflates
 * profile_more_item rows and picks a background by position so the rows look like one rounded
 * group. It also stores the row position as the container's tag. The click handler matches the
 * tapped label against several string arrays from resources in a fixed order. The match decides
 * whether to open a screen, the Umeng feedback UI, an update check, or an external URL through
 * openURL and launchIntent. Dispatch is by text, so a row does something only when its label
 * equals one of the compared entries.
 */
package com.dalrolor.weima.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.fb.UMFeedbackService;
import com.dalrolor.weima.activity.AboutActivity;
import com.dalrolor.weima.activity.LoginActivity;
import com.dalrolor.weima.activity.PatchCreateEmptyQRcodeActivity;
import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.activity.TabNewsActivity;
import com.dalrolor.weima.activity.TabPopularActivity;
import com.dalrolor.weima.activity.TabProfileActivity;
import com.dalrolor.weima.common.thisApp;
import com.dalrolor.weima.util.UmengUtils;

public class ProfileMoreAdapter extends BaseAdapter {

	/** 保存列表信息 */
	String[] list = null;
	/** 上下文 */
	Context context = null;
 
	LayoutInflater mInflater;
	/*
	 * 构造函数
	 * 
	 * @param context 上下文
	 * 
	 * @param list 列表信息
	 */
	public ProfileMoreAdapter(Context context, String[] list) {
		this.context = context;
		this.list = list;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the array without calling notifyDataSetChanged, so the caller must notify the list
	 * before it redraws with the new labels.
	 */
	public void setList(String[] list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// The array must be non-null; a null list throws here as soon as the list asks for its
		// size.
		return list.length;
	}

	@Override
	public Object getItem(int position) {
		return list[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.profile_more_item, null);
			viewHolder = new ViewHolder(
					(ImageView) convertView
							.findViewById(R.id.row_simple_text_disclosure),
					(TextView) convertView
							.findViewById(R.id.row_simple_text_textview),
					(RelativeLayout) convertView
							.findViewById(R.id.row_simple_text_container));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.contentTextView.setText(list[position]);
		// A single-row list gets the "alone" shape; otherwise the first row gets the top shape,
		// the last the bottom and the rest the middle. For three labels, positions 0, 1 and 2 get
		// above, mid and below.
		if (list.length == 1) {
			viewHolder.itemLayout.setBackgroundResource(R.drawable.list_alone_nor);
		} else if (position == 0) {
			viewHolder.itemLayout.setBackgroundResource(R.drawable.list_above_nor);
		} else if (position == (list.length - 1)) {
			viewHolder.itemLayout.setBackgroundResource(R.drawable.list_below_nor);
		} else {
			viewHolder.itemLayout.setBackgroundResource(R.drawable.list_mid_nor);
		}
		// The position tag is how the shared click handler finds the tapped label. The listener is
		// set again on every bind, so a recycled row always refers to the current array.
		viewHolder.itemLayout.setTag(position);
		viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The arrays are checked in order: action, help, auth, user action, then product,
				// and the first matching entry wins. A label present in two arrays therefore goes
				// to the earlier one. Each array reached must hold at least as many entries as the
				// indices compared, or indexing throws.
				String []actionArray=context.getResources().getStringArray(R.array.profile_more_action_array);
				if(actionArray[0].equals(list[(Integer) v.getTag()])){
					Intent intent = new Intent(context, PatchCreateEmptyQRcodeActivity.class);
					context.startActivity(intent);
				}else{
					String []helpArray=context.getResources().getStringArray(R.array.profile_more_help_array);
					if(helpArray[0].equals(list[(Integer) v.getTag()])){
						UMFeedbackService.setGoBackButtonVisible();
						UMFeedbackService.openUmengFeedbackSDK(context);
					}else if(helpArray[1].equals(list[(Integer) v.getTag()])){
						UmengUtils.autoUpdate(context, true);
					}else if(helpArray[2].equals(list[(Integer) v.getTag()])){
						Intent intent = new Intent(context, AboutActivity.class);
						context.startActivity(intent);
					}else{
						String []authArray=context.getResources().getStringArray(R.array.profile_more_auth);
						if(authArray[0].equals(list[(Integer) v.getTag()])){
							Intent intent = new Intent(context, LoginActivity.class);
							context.startActivity(intent);
						}else{
							String []userActionArray=context.getResources().getStringArray(R.array.profile_more_user_action_array);
							if(userActionArray[0].equals(list[(Integer) v.getTag()])){
								// The casts in this group require the context to be an Activity,
								// or they throw ClassCastException.
								Intent intent = new Intent(context,TabNewsActivity.class);
								((Activity) context).startActivity(intent);
							}else if(userActionArray[1].equals(list[(Integer) v.getTag()])){
								Intent intent = new Intent(context,TabProfileActivity.class);
								((Activity) context).startActivity(intent);
							}else if(userActionArray[2].equals(list[(Integer) v.getTag()])){
								Intent intent = new Intent(context,TabPopularActivity.class);
								((Activity) context).startActivity(intent);
							}else{
								// Last group: a label matching no compared entry in any array
								// falls through and the tap does nothing.
								String []productArray=context.getResources().getStringArray(R.array.profile_more_product_array);
								if(productArray[0].equals(list[(Integer) v.getTag()])){
									openURL(context.getResources().getString(R.string.url_platform));
								}else if(productArray[1].equals(list[(Integer) v.getTag()])){
									openURL(context.getResources().getString(R.string.url_taobao));
								}
							}
						}
						
					}
				}
			}
		});
		return convertView;
	}

	/**
	 * Caches the row's child views, found once when the row is inflated, so recycled rows skip the
	 * lookups.
	 */
	class ViewHolder {
		public ImageView nextImageView;
		public TextView contentTextView;
		public RelativeLayout itemLayout;

		public ViewHolder(ImageView nextImageView, TextView contentTextView,
				RelativeLayout itemLayout) {
			this.nextImageView = nextImageView;
			this.contentTextView = contentTextView;
			this.itemLayout = itemLayout;
		}
	}
	/**
	 * Uri.parse does not validate the string; if no installed app can handle the resulting view
	 * intent, launchIntent catches the failure.
	 */
	public void openURL(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		launchIntent(intent);
	}
	void launchIntent(Intent intent) {
		// A null intent is ignored. ActivityNotFoundException shows a long toast joining the app
		// name and the failure message, built from the application context rather than the
		// activity.
		try {
			if (intent != null) {
				((Activity) context).startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			Toast.makeText(
					thisApp.getAppContext(),
					thisApp.getAppContext().getResources()
							.getString(R.string.app_name)
							+ "\n"
							+ thisApp.getAppContext().getResources()
									.getString(R.string.msg_intent_failed),
					Toast.LENGTH_LONG).show();
		}
	}
}
