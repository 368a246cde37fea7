/*
 * Shows one saved microblog post with its author, relative time, text, image, reposted original
 * and counters, and lets the user favourite, comment on, repost or re-send it. The post arrives in
 * the launching Intent. onCreate starts a background check of its favourite state, then binds the
 * views and fills them. Background threads hand results to the main thread through MessageHandler.
 * The shared isFavorite flag is returned to the caller as the activity result when the screen is
 * left by the back arrow or the back key.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.WeiboStatus;
import com.dalrolor.weima.util.BitmapUtils;
import com.dalrolor.weima.util.ImageCache;
import com.dalrolor.weima.util.ImageDownLoad;
import com.dalrolor.weima.util.ImageLoadItemDownLoad;
import com.dalrolor.weima.util.LoginUtils;
import com.dalrolor.weima.util.WeiboUtils;
import com.dalrolor.weima.weibo.android.RetweetDetails;
import com.dalrolor.weima.weibo.android.Status;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ErrorDialog;
import com.dalrolor.weima.widget.LoadImageItem;
import com.dalrolor.weima.widget.MyToast;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ResultStatusActivity extends Activity implements View.OnClickListener
{
   
   /**
    * Message codes sent to mHandler. Each case in MessageHandler.handleMessage reacts to one of
    * them on the main thread.
    */
   private static final int DOWNLOAD_STATUS_OK = 1;
   private static final int CREATE_FAVORITE_OK = 2;
   private static final int CREATE_FAVORITE_FAIL = 3;
   private static final int JUDGE_FAVORITE_OK = 4;
   private static final int JUDGE_FAVORITE_FAIL = 5;
   private View viewDivider;
   
   private ImageView profileImageView;
   private TextView timeTextView;
   private TextView nameTextView;
   private TextView favoriteCountTextView;
   private TextView scanCountTextView;
   private TextView weiboTextView;
   private TextView repostsWeiboTextView;
   private Button favoriteButton;
   
   private String imageUrl;
   private String profileUrl;
   /**
    * Set from the "isFromScan" extra. When true, a repost is pre-filled with the post's extra
    * text.
    */
   private boolean isFromScan;
   
   private WeiboStatus weiboStatus;
   /**
    * Written by background threads (judgeFavorite and the favourite toggle) and read on the main
    * thread. It is also the value sent back to the caller as "isFavorite".
    */
   private boolean isFavorite;
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.result_status);
      
      // Both extras must be read before judgeFavorite and updateControl, since both use
      // weiboStatus.
      isFromScan = getIntent().getBooleanExtra("isFromScan", false);
      weiboStatus = (WeiboStatus) getIntent().getSerializableExtra("weiboStatus");
      // The check runs on its own thread, but its result reaches the handler on the main thread.
      // So it is processed only after onCreate returns, when initControl has already bound
      // favoriteButton.
      judgeFavorite();
      initControl();
      updateControl();
   }
   
   @Override
   protected void onResume()
   {
      super.onResume();
      MobclickAgent.onResume(this);
      // Lets the status image loader run tasks again after onPause told it to exit early.
      imageLoadItemDownload.setExitTasksEarly(false);
   }
   
   @Override
   protected void onPause()
   {
      super.onPause();
      MobclickAgent.onPause(this);
      imageLoadItemDownload.setExitTasksEarly(true);
   }
   
   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      
      // Frees bitmap memory held by the imageview_load view when the screen is destroyed.
      ImageView imageview = (ImageView) findViewById(R.id.imageview_load);
      BitmapUtils.unbindDrawables(imageview);
      BitmapUtils.recyleResource(imageview.getDrawable());
   }
   
   private void initControl()
   {
      profileImageView = (ImageView) findViewById(R.id.row_feed_photo_location_glyph);
      timeTextView = (TextView) findViewById(R.id.row_feed_photo_profile_timeago);
      nameTextView = (TextView) findViewById(R.id.row_feed_photo_profile_name);
      favoriteCountTextView = (TextView) findViewById(R.id.txt_favorite_count);
      scanCountTextView = (TextView) findViewById(R.id.txt_scans_count);
      weiboTextView = (TextView) findViewById(R.id.txt_weibo);
      repostsWeiboTextView = (TextView) findViewById(R.id.txt_reposts_weibo);
      favoriteButton = (Button) findViewById(R.id.btn_liked);
      viewDivider = findViewById(R.id.view_divider);
      
      // onClickListener
      ImageView backImageView = (ImageView) findViewById(R.id.action_bar_button_back);
      backImageView.setOnClickListener(this);
      Button sendWeiboButton = (Button) findViewById(R.id.btn_send_weibo);
      sendWeiboButton.setOnClickListener(this);
      Button commentButton = (Button) findViewById(R.id.btn_comment);
      commentButton.setOnClickListener(this);
      Button repostButton = (Button) findViewById(R.id.btn_repost);
      repostButton.setOnClickListener(this);
      favoriteButton.setOnClickListener(this);
      profileImageView.setOnClickListener(this);
   }
   
   private void setFavoriteButtonStatus()
   {
      // Chooses the filled or the outline favourite background from the current isFavorite value.
      if (isFavorite)
      {
         favoriteButton.setBackgroundResource(R.drawable.stream_photo_activity_button_favorited_default);
      }
      else
      {
         favoriteButton.setBackgroundResource(R.drawable.stream_photo_activity_button_favorite_default);
      }
   }
   
   /**
    * Created during construction on the main thread, so it posts to the main looper. Worker
    * threads use it to update views safely.
    */
   private MessageHandler mHandler = new MessageHandler(this);
   
   /**
    * Holds the activity only through a WeakReference, so queued messages do not keep a finished
    * activity in memory.
    */
   static class MessageHandler extends Handler
   {
      WeakReference<ResultStatusActivity> weakReferenceContext;
      
      public MessageHandler(ResultStatusActivity activity)
      {
         weakReferenceContext = new WeakReference<ResultStatusActivity>(activity);
      }
      
      @Override
      public void handleMessage(Message msg)
      {
         ResultStatusActivity theActivity = weakReferenceContext.get();
         
         switch (msg.what)
         {
            case DOWNLOAD_STATUS_OK:
            {
               theActivity.updateControl();
               break;
            }
            case CREATE_FAVORITE_OK:
            {
               // isFavorite has already been flipped by the worker. The toast appears only when
               // the post became a favourite, not when it was removed.
               if (theActivity.isFavorite)
               {
                  MyToast.makeText(theActivity,
                        R.drawable.toast_favorite,
                        theActivity.getResources().getString(R.string.toast_favorite_text),
                        Toast.LENGTH_LONG).show();
               }
               theActivity.setFavoriteButtonStatus();
               LoginUtils.setFeedFromLogoutToIn(true);
               break;
            }
            case CREATE_FAVORITE_FAIL:
            {
               // msg.obj carries the WeiboException message when the worker set one. Otherwise the
               // dialog gets an empty detail string.
               if (null != msg.obj)
               {
                  ErrorDialog.showError(theActivity, theActivity.getResources().getString(R.string.error_create_favorite),
                        msg.obj.toString());
               }
               else
               {
                  ErrorDialog.showError(theActivity, theActivity.getResources()
                        .getString(R.string.error_create_favorite), "");
               }
               break;
            }
            case JUDGE_FAVORITE_OK:
            {
               theActivity.setFavoriteButtonStatus();
               break;
            }
            case JUDGE_FAVORITE_FAIL:
            {
               // On a failed check the button keeps whatever background it already had.
               break;
            }
            default:
            {
               super.handleMessage(msg);
            }
         }
      }
      
   };
   
   private void updateControl()
   {
      Status status = weiboStatus.getStatus();
      if (null != status)
      {
         // Formats both dates as "MM-dd HH:mm" and compares the first five characters, i.e. month
         // and day only. For example, now "03-14 09:00" and created "03-14 08:30" match, so
         // substring(5) gives " 08:30". A post from "03-12 08:30" shows the full string.
         SimpleDateFormat simple = new SimpleDateFormat("MM-dd HH:mm");
         Long currentTime = System.currentTimeMillis();
         String currentDate = simple.format(new Date(currentTime));
         if (null != status.getCreatedAt())
         {
            if (currentDate.substring(0, 5).equals(simple.format(status.getCreatedAt()).substring(0, 5)))
            {
               timeTextView.setText(simple.format(status.getCreatedAt()).substring(5));
            }
            else
            {
               timeTextView.setText(simple.format(status.getCreatedAt()));
            }
         }
         
         // The avatar loader uses a "profile" disk cache of 5 × 1024 × 1024 = 5,242,880 bytes. It
         // rounds the bitmap and shows the anonymous-user drawable until the image arrives.
         if ((null != status.getUser()) && (null != status.getUser().getAvatarLarge()))
         {
            profileUrl = status.getUser().getAvatarLarge().toString();
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("profile");
            cacheParams.diskCacheSize = 5 * 1024 * 1024;
            profileDownload.setImageCache(this, cacheParams);
            profileDownload.setRoundBitmap(true);
            profileDownload.setLoadingImage(R.drawable.profile_anonymous_user);
            profileDownload.loadImage(profileUrl, profileImageView);
         }
         if (null != status.getUser())
         {
            nameTextView.setText(status.getUser().getScreenName());
         }
         
         if (null != status.getText())
         {
            weiboTextView.setText(status.getText());
            weiboTextView.setVisibility(View.VISIBLE);
            // Applied after setText, because it works on the text already in the view.
            WeiboUtils.extractMention2Link(weiboTextView);
         }
         else
         {
            weiboTextView.setVisibility(View.GONE);
         }
         
         // set image
         imageUrl = status.getBmiddle_pic();
         LoadImageItem loadImageItem = (LoadImageItem) findViewById(R.id.loadimageitem_weibo);
         if (!TextUtils.isEmpty(imageUrl))
         {
            downloadStatusImage(imageUrl, loadImageItem);
            loadImageItem.setImageViewOnClick(status.getOriginal_pic());
         }
         else
         {
            loadImageItem.setHideImageView();
         }
         
         // set retweet status
         RetweetDetails retweetDetails = status.getRetweetDetails();
         if (null != retweetDetails)
         {
            
            viewDivider.setVisibility(View.VISIBLE);
            if (null != retweetDetails.getText())
            {
               if (null != retweetDetails.getRetweetingUser())
               {
                  String retweetUserName = retweetDetails.getRetweetingUser().getScreenName();
                  repostsWeiboTextView.setText("@" + retweetUserName
                        + getResources().getString(R.string.status_name_and_text_divide) + retweetDetails.getText());
               }
               else
               {
                  repostsWeiboTextView.setText(retweetDetails.getText());
               }
               repostsWeiboTextView.setVisibility(View.VISIBLE);
               
               WeiboUtils.extractMention2Link(repostsWeiboTextView);
            }
            
            // When the reposted original has a picture, it is loaded into the same item after the
            // post's own picture. Its original-size URL then replaces the click target.
            imageUrl = retweetDetails.getBmiddle_pic();
            if (!TextUtils.isEmpty(imageUrl))
            {
               downloadStatusImage(imageUrl, loadImageItem);
               loadImageItem.setImageViewOnClick(retweetDetails.getOriginal_pic());
            }
            
            // The item is hidden only when neither the post nor the reposted original has a
            // medium-size picture.
            if (TextUtils.isEmpty(status.getBmiddle_pic()) && TextUtils.isEmpty(retweetDetails.getBmiddle_pic()))
            {
               loadImageItem.setHideImageView();
            }
            
         }
         else
         {
            viewDivider.setVisibility(View.GONE);
            repostsWeiboTextView.setVisibility(View.GONE);
         }
         // set num
         favoriteCountTextView.setText(String.valueOf(weiboStatus.getNum_Watched()));
         scanCountTextView.setText(String.valueOf(weiboStatus.getNum_scanned()));
         favoriteCountTextView.setVisibility(View.VISIBLE);
         scanCountTextView.setVisibility(View.VISIBLE);
      }
   }
   
   /**
    * Both loaders are built at construction time with this activity. imageLoadItemDownload must
    * exist before onResume and onPause call setExitTasksEarly.
    */
   private ImageLoadItemDownLoad imageLoadItemDownload = new ImageLoadItemDownLoad(this);
   private ImageDownLoad profileDownload = new ImageDownLoad(this);
   
   /**
    * Sets the "favorit" cache, bitmap resizing and placeholder again on every call, then loads the
    * URL into the given item.
    */
   private void downloadStatusImage(String imageUrl, LoadImageItem loadImageItem)
   {
      
      ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("favorit");
      imageLoadItemDownload.setImageCache(this, cacheParams);
      imageLoadItemDownload.setResizeBitmap(true);
      imageLoadItemDownload.setLoadingImage(R.drawable.default_imageview);
      imageLoadItemDownload.loadImage(imageUrl, loadImageItem);
   }
   
   @Override
   public void onClick(View view)
   {
      switch (view.getId())
      {
         // The back arrow returns isFavorite with RESULT_OK so the caller can update its own copy,
         // then closes the screen.
         case R.id.action_bar_button_back:
         {
            Intent intent = new Intent();
            intent.putExtra("isFavorite", isFavorite);
            setResult(RESULT_OK, intent);
            finish();
            break;
         }
         default:
         {
            // Every other button needs a logged-in user. Without one, LoginActivity opens and the
            // tap does nothing else.
            if (!Weima.getInstance().islogin())
            {
               Intent intent = new Intent(this, LoginActivity.class);
               startActivity(intent);
               break;
            }
            switch (view.getId())
            {
               case R.id.row_feed_photo_location_glyph:
               {
                  // Nothing happens when the post has no user. Otherwise the user id goes as a
                  // string under "wUserId".
                  if (null == weiboStatus.getStatus().getUser())
                     break;
                  // enter user weibo status activity
                  Intent intent = new Intent(this, UserStatusActivity.class);
                  Bundle bundle = new Bundle();
                  bundle.putString("wUserId", String.valueOf(weiboStatus.getStatus().getUser().getId()));
                  intent.putExtras(bundle);
                  startActivity(intent);
                  break;
               }
               case R.id.btn_liked:
               {
                  // Runs the network call off the main thread. isFavorite is first reset from
                  // weiboStatus, then flipped only when destroyOrCreateFavorite returns without an
                  // exception. So after a failure it still holds the state from before the tap.
                  new Thread()
                  {
                     public void run()
                     {
                        super.run();
                        isFavorite = weiboStatus.isFavorite();
                        try
                        {
                           Weima.getInstance().destroyOrCreateFavorite(ResultStatusActivity.this,
                                 weiboStatus.getId());
                           isFavorite = !isFavorite;
                           weiboStatus.setFavorite(isFavorite);
                           // The handler then shows the toast if needed, redraws the button and
                           // sets the LoginUtils feed flag.
                           mHandler.sendEmptyMessage(CREATE_FAVORITE_OK);
                        }
                        catch (WeiboException e)
                        {
                           Message message = mHandler.obtainMessage();
                           message.what = CREATE_FAVORITE_FAIL;
                           message.obj = e.getMessage();
                           mHandler.sendMessage(message);
                        }
                     }
                     
                  }.start();
                  break;
               }
               case R.id.btn_repost:
               {
                  if (!Weima.getInstance().islogin())
                     break;
                  
                  Intent intent = new Intent(this, RepostActivity.class);
                  intent.putExtra("wid", weiboStatus.getWid());
                  // Only posts reached by a scan pre-fill the repost editor with getExtra.
                  if (isFromScan)
                  {
                     intent.putExtra("editcontent", weiboStatus.getExtra());
                  }
                  
                  startActivity(intent);
                  break;
               }
               case R.id.btn_comment:
               {
                  Intent intent = new Intent(this, CommentActivity.class);
                  intent.putExtra("wid", weiboStatus.getWid());
                  startActivity(intent);
                  break;
               }
               case R.id.btn_send_weibo:
               {
                  Intent intent = new Intent(this, CreateStatusActivity.class);
                  // Passes the post text so CreateStatusActivity can start from it.
                  intent.putExtra("status", weiboStatus.getStatus().getText());
                  startActivity(intent);
                  break;
               }
               default:
               {
                  break;
               }
            }
         }
      }
   }
   
   private void judgeFavorite()
   {
      new Thread()
      {
         public void run()
         {
            super.run();
            try
            {
               // A missing post skips the network call, and no message is sent, so the button
               // stays as laid out.
               if (null != weiboStatus)
               {
                  // The remote answer overwrites both isFavorite and the post's own flag. A later
                  // toggle reads that flag as its starting state.
                  isFavorite = Weima.getInstance().judgeOneItemFavorite(ResultStatusActivity.this, weiboStatus.getId());
                  weiboStatus.setFavorite(isFavorite);
                  mHandler.sendEmptyMessage(JUDGE_FAVORITE_OK);
               }
            }
            catch (WeiboException e)
            {
               mHandler.sendEmptyMessage(JUDGE_FAVORITE_FAIL);
               e.printStackTrace();
            }
         }
      }.start();
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // Mirrors the back arrow: the result is set before finish so the caller receives isFavorite.
      // The event is then still passed to the superclass.
      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
         Intent intent = new Intent();
         intent.putExtra("isFavorite", isFavorite);
         setResult(RESULT_OK, intent);
         finish();
      }
      return super.onKeyDown(keyCode, event);
   }
   
}
