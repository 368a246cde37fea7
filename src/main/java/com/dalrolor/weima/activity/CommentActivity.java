/*
 * Shows the comments on one status, identified by the "wid" intent extra, and lets the user add a
 * comment or repost it with a comment. Every network call runs on a new background thread built on
 * the Weibo singleton. Results come back as Message objects to MessageHandler on the UI thread,
 * which merges them into allComments and redraws the list through refreshListView. The DataUtils
 * load counter must be reset before the first load, because the handler reads it to decide whether
 * a page replaces the list or goes in front of it. showMoreButton is written by the worker threads
 * before they post, and it is read when the button is redrawn.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.weima.adapter.CommentAdapter;
import com.dalrolor.weima.util.DataUtils;
import com.dalrolor.weima.weibo.android.Comment;
import com.dalrolor.weima.weibo.android.RetweetDetails;
import com.dalrolor.weima.weibo.android.Weibo;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ErrorDialog;
import com.dalrolor.weima.widget.LoadingProgressDialogBuilder;
import com.dalrolor.weima.widget.WeiboEditTextWatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 微博评论Activity
 */
public class CommentActivity extends Activity implements View.OnClickListener{
	
	/**
	 * These are message codes shared by the worker threads and MessageHandler, and they only need
	 * to be distinct from each other.
	 */
	private static final int REFRESH_ANIMATE = 2;  //载入数据+等待动画
	private static final int DOWNLOAD_OK = 0;   //下载完成标志
	private static final int DOWNLOAD_FAIL = 1;   //下载失败标志
	private static final int CREATED_COMMENT_OK = 3;   //评论或转发微博成功
	private static final int CREATE_COMMENT_FAIL = 4;   //评论或转发微博失败
	/**
	 * The same limit goes to the text watcher and to DataUtils.isChecked, so the live counter and
	 * the check on send agree.
	 */
	private static final int MAX_COMMENT_SIZE = 140;    //限制输入字数
	
	//controlbar 
	private LinearLayout limitLinearLayout; 
	private EditText commentEditText;
	private CheckBox repostToMyStatusCheckBox;  //标记是否点击了同时转发
	private Button sendButton;
	
	//list
	private ListView commentListView; //评论ListView
	/**
	 * This layout is added as a list header, so the "more" button sits above the comments, where
	 * earlier pages are inserted.
	 */
	private View headerView;
	private Button moreButton;
	/**
	 * The adapter is created on the first refreshListView call; while it is null, no page has been
	 * shown yet.
	 */
	private CommentAdapter adapter = null;
	private LoadingProgressDialogBuilder dialog = null;
	
	/** 微博WID **/
	private Long wid;  
	
	//存放所有评论数据（重要）
	private List<Comment> allComments = new ArrayList<Comment>();
	
	/**
	 * A background thread sets this before posting a message, and refreshListView or the
	 * REFRESH_ANIMATE branch then applies it to moreButton.
	 */
	private boolean showMoreButton = true; //是否显示更多按钮
	
	//后台线程结果回到UI线程处理
	private MessageHandler mHandler = new MessageHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.repost_info);

		initControl();
		
		// If the extra is missing, the default is 0.
		wid = this.getIntent().getLongExtra("wid", 0);
		// The counter is reset to 0 so that the first DOWNLOAD_OK replaces allComments instead of
		// going in front of it.
		DataUtils.setLoadCommentsMoreTimes(0);
		//显示更多评论，参数次数设为0
		loadData();
		
		commentEditText.addTextChangedListener(new WeiboEditTextWatcher(this, commentEditText,
				MAX_COMMENT_SIZE, limitLinearLayout, sendButton, true));
		// setText notifies the watcher attached just above, so the limit display starts from an
		// empty box.
		commentEditText.setText("");
		
		commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	/**
	 * 界面初始化
	 */
	private void initControl(){
		headerView = LayoutInflater.from(CommentActivity.this).inflate(R.layout.status_item_more_bottom, null);
		moreButton = (Button) headerView.findViewById(R.id.btn_add_more);
		commentListView = (ListView) findViewById(R.id.listview_comment);
		limitLinearLayout = (LinearLayout) findViewById(R.id.text_limit_layout);
		commentEditText = (EditText) findViewById(R.id.commentEditText);
		sendButton = (Button) findViewById(R.id.send_button);
		repostToMyStatusCheckBox = (CheckBox) findViewById(R.id.comment_checkbox);
		TextView checkbox_hintTextView = (TextView) findViewById(R.id.checkbox_hint_textview);
		checkbox_hintTextView.setText(getResources().getString(R.string.comment_checkbox_hint));
		TextView titleTextView = (TextView) findViewById(R.id.action_bar_textview_title);
		titleTextView.setText(getResources().getString(R.string.comment_title));
		
		// The header is added here, before refreshListView first calls setAdapter.
		commentListView.addHeaderView(headerView);
		dialog = new LoadingProgressDialogBuilder(CommentActivity.this);
		dialog.setTitle(R.string.downloading);
		// The dialog opens during setup so that the first loadData runs behind a waiting dialog;
		// every handler branch except the default one dismisses it.
		showLoadingDialog();
		
		ImageButton backImgButton = (ImageButton) findViewById(R.id.action_bar_button_back);
		backImgButton.setOnClickListener(this);
		LinearLayout textLimitlayout = (LinearLayout) findViewById(R.id.text_limit_layout);
		textLimitlayout.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
	}
	
	/**
	 * 从服务器获取数据事件处理
	 */
	private void loadData() {
		DataUtils.showLoadingMoreButton(CommentActivity.this, moreButton, headerView);
		// The network call must stay off the UI thread, and the result goes back only through
		// mHandler.
		new Thread() {
			public void run() {
				super.run();
				try {
					List<Comment> tempList = Weibo.getInstance()
							.getCommentsByStatusID(CommentActivity.this,
									wid, DataUtils.getLoadCommentsMorePage());
					if (tempList != null) {
						// An empty page still posts DOWNLOAD_OK, but it hides the "more" button. A
						// null result skips list handling entirely and posts REFRESH_ANIMATE.
						if (tempList.size() == 0) { 
							showMoreButton = false;
						} else {
							showMoreButton = true; 
						}
						// The page is reversed here, and the handler reverses it again only when
						// it goes in front of the existing comments.
						Collections.reverse(tempList);
						Message message= mHandler.obtainMessage();
						message.obj = tempList;
						message.what = DOWNLOAD_OK;
						mHandler.sendMessage(message);
					} else {
						showMoreButton = false;
						mHandler.sendEmptyMessage(REFRESH_ANIMATE);
					}
				} catch (WeiboException e) {
					// After a failure the button stays available so the user can retry.
					showMoreButton = true;
					
					Message message= mHandler.obtainMessage();
					message.obj = e.getMessage();
					message.what = DOWNLOAD_FAIL;
					mHandler.sendMessage(message);
				}
			}
		}.start();
	}
	
	/**
	 * 刷新listview
	 */
	private void refreshListView(int selectedPosition) {
		// With an existing adapter, the list contents are redrawn and scrolled to the given
		// position. On the first call, an adapter is built around allComments and the list jumps
		// to the last comment.
		if(adapter != null){
			//此处是数据出现变化时，刷新的操作 
			adapter.notifyDataSetChanged();
			
			//定位到指定的位置
			commentListView.setSelection(selectedPosition);
		} else {
			//初始化数据
			adapter = new CommentAdapter(this, allComments, commentListView);
			commentListView.setAdapter(adapter);
			
			//定位到最后一条评论
    		commentListView.setSelection(allComments.size() - 1);
		}
		DataUtils.showMoreButton(CommentActivity.this, moreButton, showMoreButton);
	}
	
	/**
	 * The handler is static and holds only a weak reference, so pending messages do not keep a
	 * finished activity alive; messages that arrive after it is collected are dropped.
	 */
	static class MessageHandler extends Handler{
    	
        WeakReference<CommentActivity> weakReferenceContext;   
        
        public MessageHandler(CommentActivity activity){
        	weakReferenceContext = new WeakReference<CommentActivity>(activity);
        }   
   
        @Override
        public void handleMessage(Message msg){
        	CommentActivity theActivity = weakReferenceContext.get();
        	if (theActivity == null) {
        		return;
        	}
        	
        	switch (msg.what) {
			case DOWNLOAD_OK: //数据加载完成，ListView数据适配
				if(theActivity.dialog != null){
					theActivity.dialog.dismiss();
				}
				List<Comment> tempList = (List<Comment>) msg.obj;
				// When the counter is above 0, the page is reversed back and each item is inserted
				// at index 0. For example, a worker list [a,b,c] becomes [c,b,a], and inserting c,
				// then b, then a gives [a,b,c,...old comments].
				if (DataUtils.getLoadCommentsMoreTimes() == 0) {
					theActivity.allComments = tempList;
				} else {
					Collections.reverse(tempList);
					for (Comment comment : tempList) {
						theActivity.allComments.add(0, comment);
					}
				}
				// The first visible index is reused as is, so after inserting N rows in front,
				// that index now shows one of the new rows.
				int selectPosition = theActivity.commentListView.getFirstVisiblePosition();
				theActivity.refreshListView(selectPosition);
				break;
			case DOWNLOAD_FAIL: //数据加载失败
				if(theActivity.dialog != null){
					theActivity.dialog.dismiss();
				}
				
				// The button is forced visible so the failed page can be requested again.
				DataUtils.showMoreButton(theActivity, theActivity.moreButton, true);

				// For pages after the first, the counter increment made by the "more" click is
				// undone. On page 1 an error dialog is shown, but only if the exception carried a
				// message.
				if (DataUtils.getLoadCommentsMorePage() > 1) {
					DataUtils.setLoadCommentsMoreTimes(DataUtils.getLoadCommentsMoreTimes()-1);
				} else if (DataUtils.getLoadCommentsMorePage() == 1){
					if (msg.obj != null) {
						ErrorDialog.showError(theActivity,
								theActivity.getResources().getString(R.string.error_show_comment), msg.obj.toString());
					}
				}
				break;
			case REFRESH_ANIMATE: //无数据，关闭等待框并刷新更多按钮
				if(theActivity.dialog != null){
					theActivity.dialog.dismiss();
				}
				// This uses the value the worker set, which is false for a null result.
				DataUtils.showMoreButton(theActivity, theActivity.moreButton, theActivity.showMoreButton);
				break;
			case CREATED_COMMENT_OK: //评论或转发成功
				if(theActivity.dialog != null){
					theActivity.dialog.dismiss();
				}
				theActivity.commentEditText.setText("");
				
				Comment newComment = (Comment) msg.obj;
				// A new comment is appended at the end, the newest position, and the list scrolls
				// to it below.
				theActivity.allComments.add(newComment);
				
				// The button's current visibility is copied into showMoreButton because
				// refreshListView re-applies that flag to the button.
				if(theActivity.moreButton.getVisibility() == View.VISIBLE){
					theActivity.showMoreButton = true;
				} else {
					theActivity.showMoreButton = false;
				}
				theActivity.refreshListView(theActivity.allComments.size()-1);
				break;
			case CREATE_COMMENT_FAIL: //评论或转发失败
				if(theActivity.dialog != null){
					theActivity.dialog.dismiss();
				}
				String errorMessage = (String) msg.obj;
				ErrorDialog.showError(theActivity,
						theActivity.getResources().getString(R.string.error_create_comment), errorMessage);
				break;
			default:
        		super.handleMessage(msg);
				break;
			}
        }
	}

	/** 
	 * 组件的单击事件
	 */
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.action_bar_button_back: //返回
			this.finish();
			break;
		case R.id.send_button: //评论或同时转发
			// Nothing is sent unless DataUtils.isChecked accepts the text against
			// MAX_COMMENT_SIZE.
			boolean isContentcheck = DataUtils.isChecked(
					CommentActivity.this, commentEditText, MAX_COMMENT_SIZE, false); 
			if(isContentcheck){
				//内容检查合格，提交数据
				dialog.setTitle(R.string.data_submiting);
				showLoadingDialog();
				// The checkbox chooses between the repost call and a plain comment; both report
				// back through CREATED_COMMENT_OK or CREATE_COMMENT_FAIL.
				if(repostToMyStatusCheckBox.isChecked()){
					new Thread(new createCommentAndRepostThread()).start();
				}
				else{
					new Thread(new createCommentThread(0)).start();
				}
			} 
			break;
		case R.id.text_limit_layout: //限制字数布局，设置清空文本
			// Tapping the limit area clears the input.
			commentEditText.setText("");
			break;
		case R.id.btn_add_more: //按钮更多
			// The counter goes up before loading, and DOWNLOAD_FAIL lowers it again for pages
			// after the first.
			DataUtils.incrementLoadCommentsMoreTimes();
			loadData();
			break;
		}
	}
	
	/**
	 * 显示读取数据等待对话框
	 */
	private void showLoadingDialog() {
		// A dialog that is already showing is not shown again. A null builder is rebuilt, without
		// the title set elsewhere.
		if (dialog != null && !dialog.isShowing()) {
			dialog.setCancelable(true).create().show();
		} else if (dialog == null) {
			dialog = new LoadingProgressDialogBuilder(CommentActivity.this);
			dialog.setCancelable(true).create().show();
		}
	}
	
	/**
	 * 转发微博和评论微博方法
	 */
	class createCommentAndRepostThread implements Runnable{

		@Override
		public void run() {
			String statusString = commentEditText.getText().toString();
			try {
				//转发微博获取转发后的信息
				Weibo weibo = Weibo.getInstance();
				RetweetDetails retweetDetailsObj = weibo.repostStatusById(CommentActivity.this, 
						wid, statusString, 1);
				// The repost result is mapped onto a Comment with its time, user and text, so the
				// handler can append it like an ordinary comment.
				if(retweetDetailsObj != null){
					Comment commentObj = new Comment();
					
					commentObj.setCreatedAt(retweetDetailsObj.getRetweetedAt());
					commentObj.setUser(retweetDetailsObj.getRetweetingUser());
					commentObj.setText(retweetDetailsObj.getText());
					
					Message message= mHandler.obtainMessage();
					message.obj = commentObj;
					message.what = CREATED_COMMENT_OK;
					mHandler.sendMessage(message);
				}
			} catch (WeiboException e) {
				Message message= mHandler.obtainMessage();
				message.obj = e.getMessage();
				message.what = CREATE_COMMENT_FAIL;
				mHandler.sendMessage(message);
			}
		}
	}
	
	/**
	 * 评论微博方法
	 */
	class createCommentThread implements Runnable{
		/**
		 * This value is passed unchanged as the last argument of createCommentForStatusById, and
		 * onClick always supplies 0.
		 */
		int comment_ori = 0;
		
		public createCommentThread(int commentOri){
			comment_ori = commentOri;
		}
		
		@Override
		public void run() {
			try {
				Weibo weibo = Weibo.getInstance();
				Comment comment = weibo.createCommentForStatusById(CommentActivity.this, 
						wid, commentEditText.getText().toString(), comment_ori);
				if(comment != null){
					Message message= mHandler.obtainMessage();
					message.obj = comment;
					message.what = CREATED_COMMENT_OK;
					mHandler.sendMessage(message);
				}
			} catch (Exception e) {
				Message message= mHandler.obtainMessage();
				message.obj = e.getMessage();
				message.what = CREATE_COMMENT_FAIL;
				mHandler.sendMessage(message);
			}
		}
	}
}
