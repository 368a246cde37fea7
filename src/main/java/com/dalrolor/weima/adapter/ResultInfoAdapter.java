/*
 * Fills a list with title and content rows: each row shows one title from the string array and the
 * text the map holds for that title. Both setList and setMap must be called before the list asks
 * for rows, because getCount and getView read them directly. Rows are recycled, and a ViewHolder
 * kept in each row's tag saves repeated view lookups.
 */
package com.dalrolor.weima.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;

import java.util.Map;

public class ResultInfoAdapter extends BaseAdapter{

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Sets the row count and order; each entry is also the key for the map.
	 */
	private String[] resultTitleList;
	private Map<String, String> resultIntoMap;
	
	public ResultInfoAdapter(Context context){
		this.mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return resultTitleList.length;
	}

	@Override
	public Object getItem(int position) {
		return resultTitleList[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder =null;
		// Only a new row needs inflating and view lookups; a recycled row already has its holder
		// in its tag.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.result_text_info_item, null);
			viewHolder = new ViewHolder(
					(TextView) convertView.findViewById(R.id.result_item_sign_title),
					(TextView) convertView.findViewById(R.id.result_item_sign_content));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.titleTextView.setText(resultTitleList[position]);
		// Content is looked up by title, so duplicate titles show the same text.
		viewHolder.contentTextView.setText(resultIntoMap.get(resultTitleList[position]));
		return convertView;
	}

	public void setList(String[] resultlist){
		this.resultTitleList = resultlist;
	}

	public void setMap(Map<String, String> resultInfoMap){
		this.resultIntoMap = resultInfoMap;
	}
	/**
	 * Holds the two text views of one row.
	 */
	class ViewHolder {
		public TextView titleTextView;
		public TextView contentTextView;

		public ViewHolder(TextView titleTextView,
				TextView contentTextView) {
			this.titleTextView = titleTextView;
			this.contentTextView = contentTextView;
		}
	}
}
