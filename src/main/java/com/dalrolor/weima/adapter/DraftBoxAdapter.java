/*
 * Feeds a list view with saved drafts, each held as an Intent whose extras carry a creation time,
 * the post text and an error message. getView reads those extras for a row and writes them into
 * three text views cached in a ViewHolder on the row view. setList only swaps the backing list, so
 * the list view needs notifying before it shows the change.
 */
package com.dalrolor.weima.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.widget.ErrorDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DraftBoxAdapter extends BaseAdapter {

	private List<Intent> list = new ArrayList<Intent>();
	private Context context = null;
	private LayoutInflater mInflater;
	/**
	 * The two-digit year pattern is shared by every row and is only used from getView.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
	
	public DraftBoxAdapter(Context context, List<Intent> list) {
		this.context = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
	}

	public void setList(List<Intent> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position must lie between zero and getCount() minus one.
		Intent intentItem = list.get(position);
		ViewHolder viewHolder;
		// A fresh row is inflated only when there is no recycled view. Otherwise the holder stored
		// in its tag saves repeated findViewById lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.draftbox_item, null);
			viewHolder = new ViewHolder(
					(TextView) convertView.findViewById(R.id.row_feed_photo_profile_timeago), 
					(TextView) convertView.findViewById(R.id.status_content_textview), 
					(TextView) convertView.findViewById(R.id.status_error_textview));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Date createTime = (Date) intentItem.getSerializableExtra("createTime");
		String error = intentItem.getStringExtra("failReason");
		String statusContent = intentItem.getStringExtra("statusContent");
		if(statusContent != null){
			viewHolder.contentTextView.setText(statusContent);
		}
		// The error text is cleared explicitly, so a recycled row does not keep an earlier draft's
		// message.
		if(error != null){
			viewHolder.errorTextView.setText(error);
		}else{
			viewHolder.errorTextView.setText("");
		}
		// A formatting failure is shown in an error dialog instead of propagating, and the time
		// text keeps whatever it held before.
		try {
			String createTimeString = dateFormat.format(createTime);
			viewHolder.timeTextView.setText(createTimeString);
		} catch (Exception e) {
			ErrorDialog.showError(context, context.getResources().getString(R.string.error_format_date),e.getMessage());
		}
		return convertView;
	}

	class ViewHolder {
		public TextView timeTextView;
		public TextView contentTextView;
		public TextView errorTextView;
		
		public ViewHolder(TextView timeTextView, TextView contentTextView, TextView errorTextView) {
			this.timeTextView = timeTextView;
			this.contentTextView = contentTextView;
			this.errorTextView = errorTextView;
		}
	}


}
