/*
 * Shows the comments on one barcode object named by the "anyObjectId" extra, lets the user page in
 * older comments and post new ones, and hands the comments posted here back to the calling screen.
 * Network calls run on plain background threads and report back only through MessageHandler, so
 * every list and view change happens on the main thread. The load-more counter lives in DataUtils:
 * onCreate resets it, the more button raises it, and a failed later page lowers it again. loadData
 * and the handler both read that counter, one to pick the page and the other to decide whether to
 * replace the list or prepend to it. New comments go both into the displayed list and into
 * resultCommentList, which is returned when the screen closes.
 */
package com.dalrolor.weima.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.weima.adapter.AnyBarcodeCommentAdapter;
import com.dalrolor.weima.http.Weima;
import com.dalrolor.weima.model.AnyBarcodeComment;
import com.dalrolor.weima.model.AnyBarcodeObject;
import com.dalrolor.weima.model.UserInfo;
import com.dalrolor.weima.util.DataUtils;
import com.dalrolor.weima.weibo.android.WeiboException;
import com.dalrolor.weima.widget.ErrorDialog;
import com.dalrolor.weima.widget.LoadingProgressDialogBuilder;
import com.dalrolor.weima.widget.WeiboEditTextWatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnyBarcodeCommentActivity extends Activity implements
    View.OnClickListener {
    /**
     * Message codes shared by the worker threads and MessageHandler; handleMessage dispatches on
     * them, so each must stay distinct.
     */
    private static final int DOWNLOAD_OK = 0;
    private static final int DOWNLOAD_FAIL = 1;
    private static final int REFRESH_ANIMATE = 2;
    private static final int CREATED_COMMENT_OK = 3;
    private static final int CREATE_COMMENT_FAIL = 4;
    /**
     * Limit given both to the text watcher and to the send-time check, so the live counter and the
     * validation agree.
     */
    private static final int MAX_COMMENT_SIZE = 140;

    /**
     * Read once in onCreate; a missing extra yields 0, which is still sent with every request.
     */
    private Long anyObjectId;
    private AnyBarcodeCommentAdapter adapter = null;
    private LoadingProgressDialogBuilder dialog = null;
    private View headerView; // 顶部view，显示更多按钮使用
    private Button moreButton; // 更多按钮
    private LinearLayout limitLinearLayout; // 微博输入字数
    private Button sendButton; // 发送按钮
    private EditText commentEditText; // 微博编辑框
    private ListView commentListView; // 评论listview
    /**
     * Null until the first successful post, and holds only comments created on this screen; it is
     * returned as an extra on exit.
     */
    private ArrayList<AnyBarcodeComment> resultCommentList; // 本界面新发表的评论列表
    /**
     * Becomes the adapter's backing list once refreshListView creates the adapter; older pages are
     * inserted at the top and new posts appended at the bottom.
     */
    private List<AnyBarcodeComment> allComments = new ArrayList<AnyBarcodeComment>();

    /**
     * Built by the field initializer, so the Handler binds to the looper of the thread that
     * constructs the activity, the main thread.
     */
    private MessageHandler mHandler = new MessageHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repost_info);
        initControl();
        anyObjectId=getIntent().getLongExtra("anyObjectId", 0);
        // A count of zero marks the first page, so the first DOWNLOAD_OK replaces allComments
        // instead of prepending to it.
        DataUtils.setLoadAnyBarcodeCommentsMoreTimes(0);
        loadData();
        // The watcher receives the limit layout and the send button so it can update both as the
        // text changes.
        commentEditText.addTextChangedListener(new WeiboEditTextWatcher(this, commentEditText,
                MAX_COMMENT_SIZE, limitLinearLayout, sendButton, true));
        // The text is set only after the watcher is attached, so the empty starting text passes
        // through the watcher.
        commentEditText.setText("");
    }

    /**
     * 初始化控件
     */
    private void initControl() {
        // The more button sits in a list header, so older comments are requested from the top of
        // the list.
        headerView = LayoutInflater.from(this).inflate(R.layout.status_item_more_bottom, null);
        moreButton = (Button)headerView.findViewById(R.id.btn_add_more);
        commentListView = (ListView)findViewById(R.id.listview_comment);
        limitLinearLayout = (LinearLayout)findViewById(R.id.text_limit_layout);
        commentEditText = (EditText)findViewById(R.id.commentEditText);
        sendButton = (Button)findViewById(R.id.send_button);
        LinearLayout bottomLinearLayout = (LinearLayout)findViewById(R.id.bottom);
        // The bottom bar of the shared layout is hidden on this screen.
        bottomLinearLayout.setVisibility(View.GONE);
        
        TextView titleTextView = (TextView)findViewById(R.id.action_bar_textview_title);
        titleTextView.setText(this.getResources().getString(R.string.comment_title));
        
        // The header is added before any setAdapter call, an order older ListView versions
        // require.
        commentListView.addHeaderView(headerView);
        dialog = new LoadingProgressDialogBuilder(this);
        dialog.setTitle(R.string.downloading);
        // The download dialog opens before onCreate starts the first load, and each handler result
        // case dismisses it.
        showLoadingDialog();
        ImageButton backImgButton = (ImageButton)findViewById(R.id.action_bar_button_back);
        backImgButton.setOnClickListener(this);
        LinearLayout textLimitlayout = (LinearLayout)findViewById(R.id.text_limit_layout);
        textLimitlayout.setOnClickListener(this);

        sendButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    /**
     * 开启子线程加载数据
     */
    private void loadData() {
        // Puts the header into its loading state before the request starts.
        DataUtils.showLoadingMoreButton(this, moreButton, headerView);
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Weima weima = Weima.getInstance();
                    // The page number comes from the DataUtils counter, and the page size is the
                    // shared default for comments and reposts.
                    List<AnyBarcodeComment> tempList = weima.showAnyBarcodeCommments(AnyBarcodeCommentActivity.this,
                            anyObjectId, DataUtils.getLoadAnyBarcodeCommentsMorePage(), DataUtils.DEFAULT_COMMENTS_OR_REPOST_NUMBER);
                    if(tempList!=null) {
                        // Reversed on the worker thread: a first page is shown in this order,
                        // while later pages are reversed back in the handler before being
                        // prepended.
                        Collections.reverse(tempList);
                        Message message = mHandler.obtainMessage();
                        message.obj = tempList;
                        message.what = DOWNLOAD_OK;
                        mHandler.sendMessage(message);
                    } else {
                        // A null list means there is no data, so the handler only resets the
                        // header.
                        mHandler.sendEmptyMessage(REFRESH_ANIMATE);
                    }
                }
                catch (WeiboException e) {
                    // The exception message becomes the error text shown when the first page
                    // fails.
                    Message message = mHandler.obtainMessage();
                    message.obj=e.getMessage();
                    message.what = DOWNLOAD_FAIL;
                    mHandler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * 更新评论listview的显示内容
     * 
     * @param selectedPosition
     */
    private void refreshListView(int selectedPosition) {
        // An existing adapter already wraps allComments, so a change notice and a scroll to the
        // given position are enough.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            commentListView.setSelection(selectedPosition);

        }
        else {
            adapter = new AnyBarcodeCommentAdapter(this, allComments);
            commentListView.setAdapter(adapter);
            // On first display the list scrolls to its last comment.
            commentListView.setSelection(allComments.size() - 1);
        }
        // The more button state in the header is recomputed from the full list after every
        // refresh.
        DataUtils.showAnyBarcodeCommmentsMoreButtonInfo(headerView, moreButton, this, allComments);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.action_bar_button_back:
            setResultForResultTextActivity();
            break;
        case R.id.send_button:
            // Checks the text against the 140-character limit before any network work; if the
            // check fails, nothing is sent.
            boolean isContentcheck = DataUtils.isChecked(this, commentEditText,
                    MAX_COMMENT_SIZE, false);
            if (isContentcheck) {
                dialog.setTitle(R.string.data_submiting);
                showLoadingDialog();
                // The submit dialog opened just above is dismissed by the handler when this thread
                // posts its result.
                new Thread(new createCommentThread()).start();
            }
            break;
        case R.id.text_limit_layout:
            // Tapping the limit counter clears the draft.
            commentEditText.setText("");
            break;
        case R.id.btn_add_more:
            // The counter goes up before loadData, so the request asks for the next page;
            // DOWNLOAD_FAIL may lower it again.
            DataUtils.incrementLoadAnyBarcodeCommentsMoreTimes();
            loadData();
            break;
        default:
            break;
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Hardware back takes the same exit as the action bar back button, so new comments are
        // returned; returning true stops the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setResultForResultTextActivity();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 返回新发表的评论并关闭界面
     */
    private void setResultForResultTextActivity() {
        Intent intent = new Intent(this, ResultTextActivity.class);
        // With no new comments, the intent carries no extra, but RESULT_OK is still set.
        if (resultCommentList != null) {
            intent.putExtra("resultCommentList", resultCommentList);
        }
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    private void showLoadingDialog() {
        // Avoids stacking a second dialog when one is already showing; a null builder is recreated
        // without a title.
        if (dialog != null && ! dialog.isShowing()) {
            dialog.setCancelable(true).create().show();
        }
        else if (dialog == null) {
            dialog = new LoadingProgressDialogBuilder(this);
            dialog.setCancelable(true).create().show();
        }
    }

    /**
     * 请求码为3且返回成功时跳转到登录用户界面
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 is the only one handled; on success it opens the screen of the user named
        // by Weima's stored UserInfo.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            UserInfo userInfo = Weima.getInstance().getUserInfo();
            launchUserStatusActivity(userInfo.getName());
        }
    }

    /**
     * 跳转到登录用户界面
     * 
     * @param name
     */
    private void launchUserStatusActivity(String name) {
        Intent intent = new Intent(this, UserStatusActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("screenName", name);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    static class MessageHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a finished activity alive.
         */
        WeakReference<AnyBarcodeCommentActivity> weakReferenceContext;

        public MessageHandler(final AnyBarcodeCommentActivity activity) {
            weakReferenceContext = new WeakReference<AnyBarcodeCommentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AnyBarcodeCommentActivity theActivity = weakReferenceContext.get();
            switch (msg.what) {
            case DOWNLOAD_OK:
                if (theActivity.dialog != null) {
                    theActivity.dialog.dismiss();
                }
                List<AnyBarcodeComment> tempList = (List<AnyBarcodeComment>) msg.obj;
                // A count of zero means the initial load: the list is replaced outright, and
                // refreshListView then builds the adapter on it.
                if (DataUtils.getLoadAnyBarcodeCommentsMoreTimes()==0) {
                    theActivity.allComments = tempList;
                }
                else {
                    // Example: a server page [a,b,c] was reversed to [c,b,a] by the loader and is
                    // reversed back to [a,b,c] here; inserting each at index 0 gives [c,b,a]
                    // followed by the existing comments, so the older page sits above them in the
                    // same order a first page would have.
                    Collections.reverse(tempList);
                    for (AnyBarcodeComment comment : tempList) {
                        theActivity.allComments.add(0, comment);
                    }
                }
                // The position captured before the refresh is passed on as the selection to
                // restore.
                int selectPosition = theActivity.commentListView.getFirstVisiblePosition();
                theActivity.refreshListView(selectPosition);
                break;
            
            case DOWNLOAD_FAIL:
                if (theActivity.dialog != null) {
                    theActivity.dialog.dismiss();
                }
                DataUtils.showAnyBarcodeCommmentsMoreButtonInfo(theActivity.headerView,
                        theActivity.moreButton, theActivity,
                        theActivity.allComments);
                // A failed later page rolls the counter back, so the next more tap asks for the
                // same page; only a first-page failure that carries a message shows the error
                // dialog.
                if (DataUtils.getLoadAnyBarcodeCommentsMorePage() > 1) {
                    DataUtils.setLoadAnyBarcodeCommentsMoreTimes(DataUtils.getLoadAnyBarcodeCommentsMoreTimes() - 1);
                }
                else if (DataUtils.getLoadAnyBarcodeCommentsMorePage() == 1 && msg.obj!=null) {
                    ErrorDialog.showError(theActivity,
                            theActivity.getResources().getString(R.string.error_show_comment), msg.obj.toString());
                } 
                break;
            
            case REFRESH_ANIMATE:
                if (theActivity.dialog != null) {
                    theActivity.dialog.dismiss();
                }
                    DataUtils.showAnyBarcodeCommmentsMoreButtonInfo(theActivity.headerView,
                            theActivity.moreButton, theActivity,
                            theActivity.allComments);
                break;
            
            case CREATED_COMMENT_OK:
                if (theActivity.dialog != null) {
                    theActivity.dialog.dismiss();
                }
                theActivity.commentEditText.setText("");
                AnyBarcodeObject object=(AnyBarcodeObject) msg.obj;  
                // Only the first entry of the returned comment list is taken as the new comment;
                // if that list is missing or empty, nothing changes except the cleared text.
                if(object!=null && object.getCommentList()!=null && object.getCommentList().size()>0) {
                    AnyBarcodeComment newComment = object.getCommentList().get(0);
                    if (theActivity.resultCommentList == null) {
                        theActivity.resultCommentList = new ArrayList<AnyBarcodeComment>();
                        theActivity.resultCommentList.add(newComment);
                    }
                    else {
                        theActivity.resultCommentList.add(newComment);
                    }
                    // Appended at the end and scrolled to, matching the position passed to
                    // refreshListView.
                    theActivity.allComments.add(newComment);
                    theActivity.refreshListView(theActivity.allComments.size()-1);
                }
                break;
                
            case CREATE_COMMENT_FAIL:
                if (theActivity.dialog != null) {
                    theActivity.dialog.dismiss();
                }
                // The text comes from the exception message and may be null.
                String errorMessage = (String) msg.obj;
                ErrorDialog.showError(theActivity, theActivity.getResources().getString(R.string.error_create_comment),
                        errorMessage);
                break;
            default:
                super.handleMessage(msg);
                break;
            }

        }
    }

    /**
     * 子线程，负责发表评论
     */
    class createCommentThread implements Runnable {
        @Override
        public void run() {
            try {
                Weima weima = Weima.getInstance();
                // The comment text is read from the EditText on this worker thread when it runs; a
                // null result posts no message.
                AnyBarcodeObject commentObject = weima.createAnyBarcodeCommment(AnyBarcodeCommentActivity.this,
                        anyObjectId, commentEditText.getText().toString());
                if (commentObject != null) {
                    Message message = mHandler.obtainMessage();
                    message.obj = commentObject;
                    message.what = CREATED_COMMENT_OK;
                    mHandler.sendMessage(message);
                }
            }
            catch (Exception e) {
                // Any exception, not only WeiboException, is reported as CREATE_COMMENT_FAIL.
                Message message = mHandler.obtainMessage();
                message.obj = e.getMessage();
                message.what = CREATE_COMMENT_FAIL;
                mHandler.sendMessage(message);
            }
        }
    }
    
}
