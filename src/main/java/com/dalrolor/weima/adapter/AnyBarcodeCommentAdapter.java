/*
 * Shows barcode comments in a list: the constructor sets up an image loader with a 5 MB disk cache
 * and a placeholder avatar, and getView fills one reused row per comment with the author, text,
 * time and avatar. Authors whose name matches the anonymous string get no "@" prefix and no
 * mention links. Tapping an avatar sends a logged-out user to the login screen, and otherwise
 * opens the author's status screen unless the author is anonymous.
 */
package com.dalrolor.weima.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolor.weima.activity.LoginActivity;
import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.activity.UserStatusActivity;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.AnyBarcodeComment;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.util.WeiboUtils;
import com.dalrolor.weima.widget.ErrorDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/***
 * anybarcode 评论 Adapter
 */
public class AnyBarcodeCommentAdapter extends BaseAdapter {

	private List<AnyBarcodeComment> list = new ArrayList<AnyBarcodeComment>();
	/**
	 * Used for resources, error dialogs and starting activities; the avatar click handler casts it
	 * to Activity, so it must be one.
	 */
	private Context context = null;
	private LayoutInflater mInflater;
	/**
	 * Gives two-digit year, month, day, then 24-hour hours and minutes, with no seconds; one
	 * instance serves every row, so it must only be used from one thread.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm");
	private ImageDownLoad imageDownload;


	public AnyBarcodeCommentAdapter(Context context, List<AnyBarcodeComment> list) {
		this.context = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
		
		// set Image Load Config
		imageDownload = new ImageDownLoad(context);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("profile");
		// 5242880 is 5 × 1024 × 1024 bytes.
		cacheParams.diskCacheSize = 5242880; //5M
		imageDownload.setImageCache(context, cacheParams);
		imageDownload.setRoundCornerBitmap(true);
		imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);
	}

	/**
	 * Replaces the list that getCount and getView read; it does not notify observers itself.
	 */
	public void setList(List<AnyBarcodeComment> list) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AnyBarcodeComment comment = list.get(position);
		ViewHolder viewHolder;
		// A null convertView means there is no row to reuse, so one is inflated and its four child
		// views are stored in a ViewHolder tag, and later reuse skips findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_comment, null);
			viewHolder = new ViewHolder(
					(ImageView) convertView.findViewById(R.id.img_comment_listview), 
					(TextView) convertView.findViewById(R.id.txt_comment_name), 
					(TextView) convertView.findViewById(R.id.txt_comment), 
					(TextView) convertView.findViewById(R.id.txt_comment_time));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The trimmed anonymous name must match exactly; a null user name fails this test and is
		// shown as "@null".
		if(context.getResources().getString(R.string.anonymous_name).trim().equals(comment.getUser_name())){
			viewHolder.commentNameTextView.setText(comment.getUser_name());
			viewHolder.commentTextView.setText(comment.getContent());
		}else{
			viewHolder.commentNameTextView.setText("@" + comment.getUser_name());
			viewHolder.commentTextView.setText(comment.getContent());

			WeiboUtils.extractMention2Link(viewHolder.commentNameTextView);
			WeiboUtils.extractMention2Link(viewHolder.commentTextView);
		}
		// SimpleDateFormat.format throws on a null date; the error dialog is shown, and the time
		// view keeps any text from the row's earlier use.
		try {
			String createTimeString = dateFormat.format(comment.getCreated_at());
			viewHolder.commentTimeTextView.setText(createTimeString);
		} catch (Exception e) {
			ErrorDialog.showError(context, context.getResources().getString(R.string.error_format_date),e.getMessage());
		}
		final ImageView profileImageView = viewHolder.commentImageView;
		String profileURL = comment.getUser_avatar_url();
		imageDownload.loadImage(profileURL, viewHolder.commentImageView);
		imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);

		// A new listener is set on every bind and replaces the one from the row's earlier use, so
		// a tap acts on this position's comment.
		profileImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 3 is passed to startActivityForResult on the hosting Activity.
				if( !Weima.getInstance().islogin()) {
					Intent intent = new Intent(context,LoginActivity.class);
					((Activity)context).startActivityForResult(intent, 3);
				}
				else {
					String inProfileScreenName = comment.getUser_name();
					// Compares against a different resource, ignoring case, unlike the exact match
					// used for display in getView.
					if(inProfileScreenName.equalsIgnoreCase(context.getResources().getString(R.string.title_user_anonymous))){
						ErrorDialog.showError(context, context.getResources().getString(R.string.error_anonymous), null);
					}else{
						Intent intent = new Intent(context,UserStatusActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("screenName",inProfileScreenName);
						intent.putExtras(bundle);
						context.startActivity(intent);
						}
					}
				}	
		});
		return convertView;
	}

	class ViewHolder {
		public ImageView commentImageView;
		public TextView commentNameTextView;
		public TextView commentTextView;
		public TextView commentTimeTextView;

		public ViewHolder(ImageView commentImageView, TextView commentNameTextView, TextView commentTextView, TextView commentTimeTextView) {
			this.commentImageView = commentImageView;
			this.commentNameTextView = commentNameTextView;
			this.commentTextView = commentTextView;
			this.commentTimeTextView = commentTimeTextView;
		}
	}


}
