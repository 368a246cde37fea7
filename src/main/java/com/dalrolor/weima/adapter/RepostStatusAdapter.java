/*
 * Adapter that fills a list with reposts of a status: each row shows "@name", a divider string and
 * the repost text with mentions turned into links, the repost time, and the reposting user's
 * avatar. The constructor sets up one ImageDownLoad with a rounded-corner, disk-cached loader that
 * every row shares. getView reuses recycled rows through a ViewHolder stored in the view tag and
 * resets every field on each call, so a recycled row never keeps stale content. setList swaps the
 * backing list but does not refresh the list by itself.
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
import com.dalrolor.weima.weibo.android.RetweetDetails;
import com.dalrolor.weima.widget.ErrorDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RepostStatusAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Starts as an empty list but is replaced by the constructor argument, and again by setList.
     */
    private List<RetweetDetails> list =new ArrayList<RetweetDetails>();
    private Context context = null;
    /**
     * Produces a two-digit year and a 24-hour clock, with seconds, for the time column.
     */
    private SimpleDateFormat dateFormat =new SimpleDateFormat("yy-MM-dd HH:mm:ss");
    private ImageDownLoad imageDownload;

    public RepostStatusAdapter(Context context,List<RetweetDetails> list,ListView listview) {
        this.context = context;
        this.list = list;
        this.mInflater = LayoutInflater.from(context);

        imageDownload = new ImageDownLoad(context);
        ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams("profile");
        // 5 * 1024 * 1024 gives a 5,242,880-byte disk cache for the cache named "profile".
        imageCacheParams.diskCacheSize = 5 * 1024 * 1024;
        imageDownload.setImageCache(context, imageCacheParams);
        imageDownload.setRoundCornerBitmap(true);
        // Placeholder drawable shown while an avatar is still downloading.
        imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);

    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged for the new rows to
     * appear.
     */
    public void setList(List<RetweetDetails> list){
        this.list = list;
    }

    // 获取列表项的数量
    @Override
    public int getCount() {
        return list.size();
    }

    // 获取列表项
    @Override
    public Object getItem(int position) {
        return null;
    }

    // 获取列表项的标识
    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across setList calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RetweetDetails retweetDetails = list.get(position);
        ViewHolder viewHolder = null;
        // A row is inflated only when there is no recycled view; otherwise the holder saved in its
        // tag is reused.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_comment, null);
            viewHolder = new ViewHolder(
                    (ImageView) convertView.findViewById(R.id.img_comment_listview),
                    (TextView) convertView.findViewById(R.id.txt_comment),
                    (TextView) convertView.findViewById(R.id.txt_comment_time));
            // Storing the holder in the tag lets later calls skip the findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Reposts without a reposting user take the else branch, which blanks the row instead of
        // leaving a recycled row's old data.
        if(retweetDetails.getRetweetingUser() != null){
            // 设置列表项要显示的数据
            viewHolder.repostStatusNameTextView.setText("@" + retweetDetails.getRetweetingUser().getName() + context.getResources().getString(R.string.status_name_and_text_divide)+ retweetDetails.getText());
            // Must run after setText, because it turns the "@..." mentions already in the view's
            // text into links.
            WeiboUtils.extractMention2Link(viewHolder.repostStatusNameTextView);
            // A date that fails to format shows an error dialog instead of throwing out of
            // getView.
            try{
                String createTimeString = dateFormat.format(retweetDetails.getRetweetedAt());
                viewHolder.repostStatusTimeTextView.setText(createTimeString);
            } catch(Exception e){
                ErrorDialog.showError(context, context.getResources().getString(R.string.error_format_date), e.getMessage());
            }
            if (retweetDetails.getRetweetingUser().getProfileImageURL() != null) {
                String repostURL = retweetDetails.getRetweetingUser().getProfileImageURL().toString();

                // Tags the avatar view with the URL it should display, so the view records which
                // image belongs to it.
                viewHolder.repostStatusImageView.setTag(repostURL);
                // 加载图片，使用缓存
                imageDownload.loadImage(repostURL, viewHolder.repostStatusImageView);
                // Sets the same placeholder again after each load request, matching the one set in
                // the constructor.
                imageDownload.setLoadingImage(R.drawable.profile_anonymous_user);
            } else {
                // With no avatar URL the default image is set explicitly, so a recycled row does
                // not keep another user's avatar.
                viewHolder.repostStatusImageView.setImageResource(R.drawable.profile_anonymous_user);
            }
        } else {
            viewHolder.repostStatusNameTextView.setText("");
            viewHolder.repostStatusTimeTextView.setText("");
            viewHolder.repostStatusImageView.setImageResource(R.drawable.profile_anonymous_user);
        }
        return convertView;
    }

    /**
     * Holds the three child views of one row so they are found once per inflated view.
     */
    class ViewHolder {
        public ImageView repostStatusImageView;
        public TextView repostStatusNameTextView;
        public TextView repostStatusTimeTextView;

        public ViewHolder(ImageView repostStatusImageView,TextView repostStatusNameTextView,TextView repostStatusTimeTextView) {
            this.repostStatusImageView = repostStatusImageView;
            this.repostStatusNameTextView = repostStatusNameTextView;
            this.repostStatusTimeTextView = repostStatusTimeTextView;
        }
    }
}
