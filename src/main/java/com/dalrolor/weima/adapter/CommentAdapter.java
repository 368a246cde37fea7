/*
 * Shows Comment objects in a list, one reused row each: "@" plus the author name, the comment
 * text, the creation time and the author's avatar. Mentions in the name and text views are turned
 * into links. The constructor sets up an image loader with a 5 MB disk cache and a placeholder;
 * its ListView argument is not stored.
 */
package com.dalrolor.weima.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.util.WeiboUtils;
import com.dalrolor.weima.weibo.android.Comment;
import com.dalrolor.weima.widget.ErrorDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter {

	private List<Comment> list = new ArrayList<Comment>();
	private Context context = null;
	private LayoutInflater mInflater;
	/**
	 * Unlike the barcode comment list, this pattern includes seconds; one instance serves every
	 * row, so it must only be used from one thread.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
	private ImageDownLoad imageDownload;
	

	public CommentAdapter(Context context, List<Comment> list,ListView listview) {
		this.context = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
		
		// set Image Load Config
		imageDownload = new ImageDownLoad(context);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("profile");
		cacheParams.diskCacheSize = 5242880; //5M
		imageDownload.setImageCache(context, cacheParams);
		imageDownload.setRoundCornerBitmap(true);
		imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);
	}

	/**
	 * Replaces the list that getCount and getView read; it does not notify observers itself.
	 */
	public void setList(List<Comment> list) {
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
		Comment comment = list.get(position);
		ViewHolder viewHolder;
		// Child views are looked up only when a new row is inflated; a reused row gets its holder
		// back from the tag.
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
		// There is no anonymous case here: every name gets "@" and both views get mention links.
		// getUser must not return null, or this line throws.
		viewHolder.commentNameTextView.setText("@" + comment.getUser().getName());
		viewHolder.commentTextView.setText(comment.getText());

		WeiboUtils.extractMention2Link(viewHolder.commentNameTextView);
		WeiboUtils.extractMention2Link(viewHolder.commentTextView);
		// A null date makes format throw; the error dialog is shown, and the time view keeps its
		// earlier text.
		try {
			String createTimeString = dateFormat.format(comment.getCreatedAt());
			viewHolder.commentTimeTextView.setText(createTimeString);
		} catch (Exception e) {
			ErrorDialog.showError(context, context.getResources().getString(R.string.error_format_date),e.getMessage());
		}
		// Neither the user nor its profile image URL may be null, since toString is called on the
		// URL directly.
		String profileURL = comment.getUser().getProfileImageURL().toString();
		viewHolder.commentImageView.setTag(profileURL);
		imageDownload.loadImage(profileURL, viewHolder.commentImageView);
		imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);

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
