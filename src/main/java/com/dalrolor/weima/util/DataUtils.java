/*
 * Keeps the paging state and "load more" footer logic shared by the app's list screens, plus a few
 * input checks and a screen-metrics helper. Each list kind has a static counter of extra pages
 * loaded, with set, get and next-page getters and mostly an increment, so every caller shares one
 * value per list. After a page arrives, a show...MoreButtonInfo method takes the accumulated list
 * and decides from its size whether more may exist. A size that is not a whole multiple of that
 * list's page size means the last page came back short and everything is loaded.
 * showLoadingMoreButton puts the button into a disabled downloading state while a request runs,
 * and the show methods set it back.
 */
package com.dalrolor.weima.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.model.AnyBarcodeComment;
import com.dalrolor.weima.model.AnyBarcodeRelativeUser;
import com.dalrolor.weima.model.ProfileInfo;
import com.dalrolor.weima.model.WeiboStatus;
import com.dalrolor.weima.weibo.android.Comment;
import com.dalrolor.weima.weibo.android.RetweetDetails;
import com.dalrolor.weima.weibo.android.Status;
import com.dalrolor.weima.weibo.android.User;

import java.util.List;

public class DataUtils {

	public static final String TAG = DataUtils.class.getSimpleName();
	
	public static final boolean SHOW_MORE_BUTTON_FOREVER = true;
	
	/**每页的条目*/
	public static final int DEFAULT_STATUS_NUMBER = 15;
	/**每页的人气*/
	public static final int DEFAULT_HOT_NUMBER = 24;
	/**每页的条目*/
	public static final int DEFAULT_FAVORITE_NUMBER = 10;
	/**微博内容最多字数*/
	public static final int MAX_STATUS_OR_COMMENT_SIZE = 140;
	/**默认页码*/
	public static final int DEFAULT_PAGE_NUMBER = 1;
	/**默认用户评论或转发数最多条数*/
	public static final int DEFAULT_COMMENTS_OR_REPOST_NUMBER = 25;
	/**默认用户关注数或粉丝最多条数*/
	public static final int DEFAULT_FOLLOWERS_OR_ATTENTIONS_NUMBER = 20;
	/**每页二维码取出个数*/
	public static final int DEFAULT_QRCODE_NUMBER = 20;

	/**
	 * Paging cursor for the followers list, stored by setLoadFollowersCursor and handed back
	 * unchanged by getLoadFollowersCursor; nothing in this class derives or advances it.
	 */
	private static int followersNextCursor;
	
	/**
	 * Each counter records how many extra pages one list has loaded, and the matching ...MorePage
	 * getter turns it into the page to request next. They start at 0 and, being static, are shared
	 * by every screen of that list kind until a setter resets them.
	 */
	private static int loadNewsMoreTimes = 0;
	private static int loadNewsAttentionMoreTimes = 0;
	private static int loadNewsOwnMoreTimes = 0;
	private static int loadFeedMoreTimes = 0;
	private static int loadCommentsMoreTimes = 0;
	private static int loadRepostsMoreTimes = 0;
	private static int loadFollowersMoreTimes = 0;
	private static int loadAttentionsMoreTimes = 0;
	private static int loadProfileMoreTimes = 0;
	private static int loadProfileWeiboStatusQRcodeMoreTimes = 0;
	private static int loadProfileQRCodeMoreTimes = 0;
	
	private static int loadStatusMoreTimes = 0;
	
	/**取得人气*/
	private static int hotStatusMoreTimes = 0;
	
	/**任意二维码评论分页*/
	private static int loadAnyBarcodeCommentsMoreTimes = 0;
	/**任意二维码喜欢用户分页*/
	private static int loadAnyBarcodeLikedMoreTimes = 0;
	/**任意二维码访问用户分页*/
	private static int loadAnyBarcodeScannedMoreTimes = 0;
	
	/**
	 * The news counter has no increment method here, so it moves only through this setter.
	 */
	public static void setLoadNewsMoreTimes(int newsMoreTimes) {
		loadNewsMoreTimes = newsMoreTimes;
	}

	public static int getLoadNewsMoreTimes() {
		return loadNewsMoreTimes;
	}

	/**
	 * The next page is the counter plus one: with 2 extra pages already loaded, page 3 is
	 * requested. The same rule holds for every ...MorePage getter except the attentions and
	 * followers ones.
	 */
	public static int getLoadNewsMorePage() {
		int nextPage = loadNewsMoreTimes+1;
		return nextPage;
	}
	
	/**
	 * Each call moves the page returned by getLoadNewsAttentionMorePage up by one.
	 */
	public static void incrementLoadNewsAttentionMoreTimes() {
		loadNewsAttentionMoreTimes++;
	}

	public static void setLoadNewsAttentionMoreTimes(int newsAttentionMoreTimes) {
		loadNewsAttentionMoreTimes = newsAttentionMoreTimes;
	}

	public static int getLoadNewsAttentionMoreTimes() {
		return loadNewsAttentionMoreTimes;
	}

	public static int getLoadNewsAttentionMorePage() {
		int nextPage = loadNewsAttentionMoreTimes+1;
		return nextPage;
	}
	
	public static void incrementLoadNewsOwnMoreTimes() {
		loadNewsOwnMoreTimes++;
	}
	
	public static void setLoadNewsOwnMoreTimes(int newsOwnMoreTimes) {
		loadNewsOwnMoreTimes = newsOwnMoreTimes;
	}

	public static int getLoadNewsOwnMoreTimes() {
		return loadNewsOwnMoreTimes;
	}

	public static int getLoadNewsOwnMorePage() {
		int nextPage = loadNewsOwnMoreTimes+1;
		return nextPage;
	}
	
	public static void incrementLoadCommentsMoreTimes() {
		loadCommentsMoreTimes++;
	}

	public static void setLoadCommentsMoreTimes(int commentsMoreTimes) {
		loadCommentsMoreTimes = commentsMoreTimes;
	}

	public static int getLoadCommentsMoreTimes() {
		return loadCommentsMoreTimes;
	}

	public static int getLoadCommentsMorePage() {
		int nextPage = loadCommentsMoreTimes+1;
		return nextPage;
	}
	
	public static void incrementLoadAnyBarcodeCommentsMoreTimes() {
		loadAnyBarcodeCommentsMoreTimes++;
	}

	/**
	 * The parameter shadows the static field, so the class name is needed to assign the field; the
	 * same holds for the other setters written with DataUtils.
	 */
	public static void setLoadAnyBarcodeCommentsMoreTimes(int loadAnyBarcodeCommentsMoreTimes) {
		DataUtils.loadAnyBarcodeCommentsMoreTimes = loadAnyBarcodeCommentsMoreTimes;
	}

	public static int getLoadAnyBarcodeCommentsMoreTimes() {
		return loadAnyBarcodeCommentsMoreTimes;
	}

	public static int getLoadAnyBarcodeCommentsMorePage() {
		int nextPage = loadAnyBarcodeCommentsMoreTimes+1;
		return nextPage;
	}
	
	public static void incrementLoadAnyBarcodeLikedMoreTimes() {
		loadAnyBarcodeLikedMoreTimes++;
	}

	public static void setLoadAnyBarcodeLikedMoreTimes(int loadAnyBarcodeLikedMoreTimes) {
		DataUtils.loadAnyBarcodeLikedMoreTimes = loadAnyBarcodeLikedMoreTimes;
	}

	public static int getLoadAnyBarcodeLikedMoreTimes() {
		return loadAnyBarcodeLikedMoreTimes;
	}

	public static int getLoadAnyBarcodeLikedMorePage() {
		int nextPage = loadAnyBarcodeLikedMoreTimes+1;
		return nextPage;
	}
	
	public static void incrementLoadAnyBarcodeScannedMoreTimes() {
		loadAnyBarcodeScannedMoreTimes++;
	}

	public static void setLoadAnyBarcodeScannedMoreTimes(int loadAnyBarcodeScannedMoreTimes) {
		DataUtils.loadAnyBarcodeScannedMoreTimes = loadAnyBarcodeScannedMoreTimes;
	}

	public static int getLoadAnyBarcodeScannedMoreTimes() {
		return loadAnyBarcodeScannedMoreTimes;
	}

	public static int getLoadAnyBarcodeScannedMorePage() {
		int nextPage = loadAnyBarcodeScannedMoreTimes+1;
		return nextPage;
	}
	
	public static void incrementLoadRepostsMoreTimes() {
		loadRepostsMoreTimes++;
	}

	public static void setLoadRepostsMoreTimes(int repostsMoreTimes) {
		loadRepostsMoreTimes = repostsMoreTimes;
	}

	public static int getLoadRepostsMoreTimes() {
		return loadRepostsMoreTimes;
	}

	public static int getLoadRepostsMorePage() {
		int nextPage = loadRepostsMoreTimes+1;
		return nextPage;
	}
	
	public static void incrementLoadAttentionsMoreTimes() {
		loadAttentionsMoreTimes++;
	}
	
	public static void setLoadAttentionsMoreTimes(int attentionsMoreTimes) {
		loadAttentionsMoreTimes = attentionsMoreTimes;
	}

	public static int getLoadAttentionsMoreTimes() {
		return loadAttentionsMoreTimes;
	}

	/**
	 * Unlike most page getters, this adds DEFAULT_FOLLOWERS_OR_ATTENTIONS_NUMBER rather than 1: a
	 * counter of 0 yields 20 and a counter of 3 yields 23.
	 */
	public static int getLoadAttentionsMorePage() {
		int nextPage = loadAttentionsMoreTimes+DEFAULT_FOLLOWERS_OR_ATTENTIONS_NUMBER;
		return nextPage;
	}
	
	public static void incrementLoadFollowersMoreTimes() {
		loadFollowersMoreTimes++;
	}
	
	public static void setLoadFollowersMoreTimes(int followersMoreTimes) {
		loadFollowersMoreTimes = followersMoreTimes;
	}

	public static int getLoadFollowersMoreTimes() {
		return loadFollowersMoreTimes;
	}

	/**
	 * Returns the last value given to setLoadFollowersCursor, or 0 if none has been set.
	 */
	public static int getLoadFollowersCursor() {
		return followersNextCursor;
	}

	public static void setLoadFollowersCursor(int nextCursor) {
		followersNextCursor = nextCursor;
	}
	
	/**
	 * Same rule as the attentions getter: the followers counter plus 20, so 0 gives 20 and 1 gives
	 * 21.
	 */
	public static int getLoadFollowersMorePage() {
		int nextPage = loadFollowersMoreTimes+DEFAULT_FOLLOWERS_OR_ATTENTIONS_NUMBER;
		return nextPage;
	}
		
	public static void incrementLoadFeedMoreTimes() {
		loadFeedMoreTimes++;
	}
	
	public static void setLoadFeedMoreTimes(int feedMoreTimes) {
		loadFeedMoreTimes = feedMoreTimes;
	}

	public static int getLoadFeedMoreTimes() {
		return loadFeedMoreTimes;
	}
	
	public static int getLoadFeedMorePage() {
		int nextPage = loadFeedMoreTimes+1;
		return nextPage;
	}
	
    public static void incrementLoadProfileWeiboStatusQRcodeMoreTimes() {
    	loadProfileWeiboStatusQRcodeMoreTimes++;
    }

	public static void setLoadProfileWeiboStatusQRcodeMoreTimes(
			int loadProfileWeiboStatusQRcodeMoreTimes) {
		DataUtils.loadProfileWeiboStatusQRcodeMoreTimes = loadProfileWeiboStatusQRcodeMoreTimes;
	}
	
	public static int getLoadProfileWeiboStatusQRcodeMoreTimes() {
		return loadProfileWeiboStatusQRcodeMoreTimes;
	}
	
	public static int getLoadProfileWeiboStatusQRcodeMorePage() {
		int nextPage = loadProfileWeiboStatusQRcodeMoreTimes+1;
		return nextPage;
	}
	
	public static void incrementLoadProfileQRcodeMoreTimes() {
		loadProfileQRCodeMoreTimes++;
	}
	
	public static void setLoadProfileQRcodeMoreTimes(int loadProfileQRCodeMoreTimes) {
		DataUtils.loadProfileQRCodeMoreTimes = loadProfileQRCodeMoreTimes;
	}

	public static int getLoadProfileQRcodeMoreTimes() {
		return loadProfileQRCodeMoreTimes;
	}

	public static int getLoadProfileQRcodeMorePage() {
		int nextPage = loadProfileQRCodeMoreTimes+1;
		return nextPage;
	}

	/**
	 * The profile counter, like the news one, has no increment method and changes only here.
	 */
	public static void setLoadProfileMoreTimes(int loadProfileMoreTimes) {
		DataUtils.loadProfileMoreTimes = loadProfileMoreTimes;
	}

	public static int getLoadProfileMoreTimes() {
		return loadProfileMoreTimes;
	}
	
	public static int getLoadProfileMorePage() {
		int nextPage = loadProfileMoreTimes+1;
		return nextPage;
	}
	
	public static void incrementLoadStatusMoreTimes() {
		loadStatusMoreTimes++;
	}
	
	public static void setLoadStatusMoreTimes(int statusMoreTimes) {
		loadStatusMoreTimes = statusMoreTimes;
	}

	public static int getLoadStatusMoreTimes() {
		return loadStatusMoreTimes;
	}

	public static int getLoadStatusMorePage() {
		int nextPage = loadStatusMoreTimes+1;
		return nextPage;
	}
	
	public static void incrementHotStatusMoreTimes() {
		hotStatusMoreTimes++;
	}
	
	public static void setHotStatusMoreTimes(int hotStatusMoreTimes) {
		DataUtils.hotStatusMoreTimes = hotStatusMoreTimes;
	}

	public static int getHotStatusMoreTimes() {
		return hotStatusMoreTimes;
	}

	public static int getHotStatusMorePage() {
		int nextPage = hotStatusMoreTimes+1;
		return nextPage;
	}

    /**----取出微博---*/
	private static boolean judgeLoadedAllWeiboStatus(List<WeiboStatus> weiboStatusList) {
		// A null list leaves the result false, so the caller treats it as possibly having more.
		boolean isLoadedAll = false;
		if (weiboStatusList != null) {
			// The list holds every page loaded so far, so a remainder means the last page held
			// fewer than DEFAULT_STATUS_NUMBER items. With 15 per page, 30 items gives remainder 0
			// and more may follow, while 37 gives 7 and all are loaded. An empty list also gives 0
			// and counts as not fully loaded.
			if (weiboStatusList.size() % DEFAULT_STATUS_NUMBER > 0) {
				isLoadedAll = true;
			} else {
				isLoadedAll = false;
			}
		}
		return isLoadedAll;
	}
	
	/**----判断是否已读取所有收藏---*/
	private static boolean judgeLoadedAllFavorite(List<WeiboStatus> weiboStatusList) {
		boolean isLoadedAll = false;
		if (weiboStatusList != null) {
			// Same remainder test with 10 per page: 20 favorites keep the button, 23 hide it.
			if (weiboStatusList.size() % DEFAULT_FAVORITE_NUMBER > 0) {
				isLoadedAll = true;
			} else {
				isLoadedAll = false;
			}
		}
		return isLoadedAll;
	}

	/**----取出微博---*/
    public static void showWeiboStatusMoreButtonInfo(View moreButton, Context context, List<WeiboStatus> weiboStatusList) {
		// When everything is loaded the button leaves the layout with GONE; otherwise
		// setButtonEnable makes it visible, clickable and labelled for loading more. The View must
		// be a Button or the cast throws ClassCastException.
		boolean isLoadedAll = judgeLoadedAllWeiboStatus(weiboStatusList);
		if (isLoadedAll) {
			//已经无可加载
			moreButton.setVisibility(View.GONE);
		} else {
			//有可能还可以继续加载
			setButtonEnable((Button)moreButton, true, context);
		}
	}

	/**----判断是否已读取所有微博---*/
    private static boolean judgeLoadedAllStatus(List<Status> statusList) {
		boolean isLoadedAll = false;
		if (statusList != null) {
			if (statusList.size() % DEFAULT_STATUS_NUMBER > 0) {
				isLoadedAll = true;
			} else {
				isLoadedAll = false;
			}
		}
		return isLoadedAll;
	}
	
	public static void showStatusMoreButtonInfo(View moreButton, Context context, List<Status> statusList) {
		// Same flow as showWeiboStatusMoreButtonInfo, but for Status items with the same page size
		// of 15.
		boolean isLoadedAll = judgeLoadedAllStatus(statusList);
		if (isLoadedAll) {
			//已经无可加载
			moreButton.setVisibility(View.GONE);
		} else {
			//有可能还可以继续加载
			setButtonEnable((Button)moreButton, true, context);
		}
	}
	
	/**----显示收藏的load more按钮---*/
	public static void showFavoriteMoreButtonInfo(Button moreButton, 
			Context context, List<WeiboStatus> weiboStatusList) {
		// Takes a Button directly, so no cast is needed; the test uses the favorite page size of
		// 10.
		boolean isLoadedAll = judgeLoadedAllFavorite(weiboStatusList);
		if (isLoadedAll) {
			//已经无可加载
			moreButton.setVisibility(View.GONE);
		} else {
			//有可能还可以继续加载
			setButtonEnable(moreButton, true, context);
		}
	}
	
	/**显示load more的View*/
	public static void  showQRCodeMoreButtonInfo(View moreButton, 
			Context context, List<ProfileInfo> qrcodeList) {
        boolean isLoadedAll = judgeLoadedAllQRCodes(qrcodeList);
        if (isLoadedAll) {
        	moreButton.setVisibility(View.GONE);
        } else {
			//有可能还可以继续加载
			setButtonEnable((Button)moreButton, true, context);
        }
	}

	/**判断是否已读取所有二维码，是否还有下一页的数据*/
	private static boolean judgeLoadedAllQRCodes(List<ProfileInfo> qrcodeList) {
		boolean isLoadedAll = false;
		if (qrcodeList != null) {
			// QR-code lists are paged by 20, so 40 codes keep the button and 45 hide it.
			if (qrcodeList.size() % DEFAULT_QRCODE_NUMBER > 0) {
				isLoadedAll = true;
			} else {
				isLoadedAll = false;
			}
		}
		return isLoadedAll;
	}
	
	/**
	 * Focusable, clickable and enabled are set together so touch and focus follow one state. The
	 * button is always made VISIBLE, so with isEnable false it shows the all-loaded text in light
	 * gray instead of disappearing.
	 */
	private static void setButtonEnable(Button moreButton, 
			boolean isEnable, Context context) {
		moreButton.setFocusable(isEnable);
		moreButton.setClickable(isEnable);
		moreButton.setEnabled(isEnable);
		moreButton.setVisibility(View.VISIBLE);
		if (isEnable) {
			//按钮文字改为“更多内容”
			moreButton.setText(context.getResources().getString(R.string.load_more_item));
			moreButton.setTextColor(context.getResources().getColor(R.color.black));
		} else {
			//按钮文字改为“没有更多内容”
			moreButton.setText(context.getResources().getString(R.string.all_item_loaded));
			moreButton.setTextColor(context.getResources().getColor(R.color.light_gray));
		}
	}

	//------------------------------------------------评论-------------------------------------------------
	private static boolean judgeBlankComments(List<Comment> comments) {
		// Blank means a non-null empty list. Null returns false, so the show methods go on to the
		// loaded-all test, which also returns false for null, and the footer ends up shown.
		boolean isBlank = false;
		if (comments != null) {
			if (comments.size() == 0) {
				isBlank = true;
			} else {
				isBlank = false;
			}
		}
		return isBlank;
	}

	public static boolean judgeLoadedAllComments(List<Comment> allComments) {
		boolean isLoadedAll = false;
		if (allComments != null) {
			// Comments and reposts share a page size of 25: 50 comments keep the button, 51 hide
			// it.
			if (allComments.size() % DEFAULT_COMMENTS_OR_REPOST_NUMBER > 0) {
				isLoadedAll = true;
			} else {
				isLoadedAll = false;
			}
		}
		return isLoadedAll;
	}
	
	/**显示评论的load more的View*/
	public static void  showCommmentsMoreButtonInfo(
			View footer, View moreButton, Context context, List<Comment> commentList) {
		// An empty list hides the footer as a whole and leaves the button's own state as it was.
		if (judgeBlankComments(commentList)) {
			//如果没有附加的评论，则隐藏"更多条目"按钮
			footer.setVisibility(View.GONE);
		} else {
	        boolean isLoadedAll = judgeLoadedAllComments(commentList);
	        // When all is loaded the button is also made INVISIBLE and disabled, so if the footer
	        // is shown again later the button stays inactive until the other branch re-enables it.
	        if (isLoadedAll) {
	        	//没有更多评论，则更正按钮状态，并隐藏按钮
	        	footer.setVisibility(View.GONE);
        		((Button)moreButton).setVisibility(View.INVISIBLE);
        		((Button)moreButton).setEnabled(false);
	        } else {
	        	// Resetting the text to the load-more string replaces the downloading label set by
	        	// showLoadingMoreButton; only visibility, text and enabled state are set in this
	        	// branch.
	        	footer.setVisibility(View.VISIBLE);
	    		((Button)moreButton).setVisibility(View.VISIBLE);
	    		((Button)moreButton).setText(context.getResources().getString(R.string.load_more_item));
	    		((Button)moreButton).setEnabled(true);
	        }
		}
	}

	//------------------------------------------------任意二维码评论-------------------------------------------------
	private static boolean judgeBlankAnyBarcodeComments(List<AnyBarcodeComment> comments) {
		boolean isBlank = false;
		if (comments != null) {
			if (comments.size() == 0) {
				isBlank = true;
			} else {
				isBlank = false;
			}
		}
		return isBlank;
	}

	public static boolean judgeLoadedAllAnyBarcodeComments(List<AnyBarcodeComment> allComments) {
		boolean isLoadedAll = false;
		if (allComments != null) {
			if (allComments.size() % DEFAULT_COMMENTS_OR_REPOST_NUMBER > 0) {
				isLoadedAll = true;
			} else {
				isLoadedAll = false;
			}
		}
		return isLoadedAll;
	}
	
	/**显示任意条码评论的load more的View */
	public static void  showAnyBarcodeCommmentsMoreButtonInfo(
			View footer, View moreButton, Context context, List<AnyBarcodeComment> commentList) {
		// Same flow as showCommmentsMoreButtonInfo, applied to any-barcode comments with the same
		// page size of 25.
		if (judgeBlankAnyBarcodeComments(commentList)) {
			//如果没有附加的评论，则隐藏"更多条目"按钮
			footer.setVisibility(View.GONE);
		} else {
	        boolean isLoadedAll = judgeLoadedAllAnyBarcodeComments(commentList);
	        if (isLoadedAll) {
	        	//没有更多评论，则更正按钮状态，并隐藏按钮
	        	footer.setVisibility(View.GONE);
        		((Button)moreButton).setVisibility(View.INVISIBLE);
        		((Button)moreButton).setEnabled(false);
	        } else {
	        	footer.setVisibility(View.VISIBLE);
	    		((Button)moreButton).setVisibility(View.VISIBLE);
	    		((Button)moreButton).setText(context.getResources().getString(R.string.load_more_item));
	    		((Button)moreButton).setEnabled(true);
	        }
		}
	}

	//------------------------------------------------任意二维码喜欢用户-------------------------------------------------
	private static boolean judgeBlankAnyBarcodeLikedUser(List<AnyBarcodeRelativeUser> userList) {
		boolean isBlank = false;
		if (userList != null) {
			if (userList.size() == 0) {
				isBlank = true;
			} else {
				isBlank = false;
			}
		}
		return isBlank;
	}

	public static boolean judgeLoadedAllAnyBarcodeLikedUser(List<AnyBarcodeRelativeUser> userList) {
		boolean isLoadedAll = false;
		if (userList != null) {
			// Liked users use the follower page size of 20, so 40 users keep the footer and 41
			// remove it.
			if (userList.size() % DEFAULT_FOLLOWERS_OR_ATTENTIONS_NUMBER > 0) {
				isLoadedAll = true;
			} else {
				isLoadedAll = false;
			}
		}
		return isLoadedAll;
	}
	
	/**显示任意条码喜欢用户的load more的View */
	public static void  showAnyBarcodeLikedMoreButtonInfo(
			View footer, View moreButton, Context context, 
			List<AnyBarcodeRelativeUser> userList, ListView userListView) {
		// This helper needs the ListView because its all-loaded case detaches the footer rather
		// than hiding it.
		if (judgeBlankAnyBarcodeLikedUser(userList)) {
			//如果没有附加的用户，则隐藏"更多条目"按钮
			footer.setVisibility(View.GONE);
		} else {
	        boolean isLoadedAll = judgeLoadedAllAnyBarcodeLikedUser(userList);
	        if (isLoadedAll) {
	        	//没有更多用户，则移除footer
	        	userListView.removeFooterView(footer);
	        } else {
	        	footer.setVisibility(View.VISIBLE);
	    		((Button)moreButton).setVisibility(View.VISIBLE);
	    		((Button)moreButton).setText(context.getResources().getString(R.string.load_more_item));
	    		((Button)moreButton).setEnabled(true);
	        }
		}
	}
	
	/**
	 * Same blank rule as the comment check: true only for a non-null empty list.
	 */
	private static boolean judgeBlankReposts(List<RetweetDetails> reposts) {
		boolean isBlank = false;
		if (reposts != null) {
			if (reposts.size() == 0) {
				isBlank = true;
			} else {
				isBlank = false;
			}
		}
		return isBlank;
	}
	
	private static boolean judgeBlankFollowers(List<User> users) {
		boolean isBlank = false;
		if (users != null) {
			if (users.size() == 0) {
				isBlank = true;
			} else {
				isBlank = false;
			}
		}
		return isBlank;
	}

	public static boolean judgeLoadedAllReposts(List<RetweetDetails> allReposts) {
		boolean isLoadedAll = false;
		if (allReposts != null) {
			if (allReposts.size() % DEFAULT_COMMENTS_OR_REPOST_NUMBER > 0) {
				isLoadedAll = true;
			} else {
				isLoadedAll = false;
			}
		}
		return isLoadedAll;
	}
	
	public static boolean judgeLoadedAllFollowers(List<User> allFollowers) {
		boolean isLoadedAll = false;
		if (allFollowers != null) {
			// Followers and attentions are paged by 20, so 60 users keep the button and 61 hide
			// it.
			if (allFollowers.size() % DEFAULT_FOLLOWERS_OR_ATTENTIONS_NUMBER > 0) {
				isLoadedAll = true;
			} else {
				isLoadedAll = false;
			}
		}
		return isLoadedAll;
	}
	
    public static void showRepostStatusMoreButtonInfo(View footer, View moreButton, 
    		Context context, List<RetweetDetails> repostList) {
		// Same footer-and-button flow as the comments helper, for reposts paged by 25.
		if (judgeBlankReposts(repostList)) {
			//如果没有直接转发的微博，则隐藏"更多条目"按钮
			footer.setVisibility(View.GONE);
		} else {
	        boolean isLoadedAll = judgeLoadedAllReposts(repostList);
	        if (isLoadedAll) {
	        	//没有更多转发，则更正按钮状态，并隐藏按钮
	        	footer.setVisibility(View.GONE);
        		((Button)moreButton).setVisibility(View.INVISIBLE);
        		((Button)moreButton).setEnabled(false);
	        } else {
	        	footer.setVisibility(View.VISIBLE);
	    		((Button)moreButton).setVisibility(View.VISIBLE);
	    		((Button)moreButton).setText(context.getResources().getString(R.string.load_more_item));
	    		((Button)moreButton).setEnabled(true);
	        }
		}
	}
	
    public static void showFollowersMoreButtonInfo(View footer, View moreButton, 
    		Context context, List<User> usersList) {
		// Same flow for user lists paged by 20.
		if (judgeBlankFollowers(usersList)) {
			//如果没有用户，则隐藏"更多条目"按钮
			footer.setVisibility(View.GONE);
		} else {
	        boolean isLoadedAll = judgeLoadedAllFollowers(usersList);
	        if (isLoadedAll) {
	        	//没有更多用户，则更正按钮状态，并隐藏按钮
	        	footer.setVisibility(View.GONE);
        		((Button)moreButton).setVisibility(View.INVISIBLE);
        		((Button)moreButton).setEnabled(false);
	        } else {
	        	footer.setVisibility(View.VISIBLE);
	    		((Button)moreButton).setVisibility(View.VISIBLE);
	    		((Button)moreButton).setText(context.getResources().getString(R.string.load_more_item));
	    		((Button)moreButton).setEnabled(true);
	        }
		}
	}
	
	/**
	 * Makes the footer visible first, so the downloading state shows even if an earlier call had
	 * hidden the footer.
	 */
	public static void showLoadingMoreButton(Context context, View moreButton, View footer) {
		footer.setVisibility(View.VISIBLE);
		showLoadingMoreButton(context, moreButton);
	}

	/**
	 * Sets the downloading text, disables the button and grays it; it stays so until a
	 * show...MoreButtonInfo or showMoreButton call sets it back.
	 */
	public static void showLoadingMoreButton(Context context, View moreButton) {
		((Button)moreButton).setText(
						context.getResources().getString(R.string.downloading));
		((Button)moreButton).setEnabled(false);
		((Button)moreButton).setTextColor(
				context.getResources().getColor(R.color.gray));
	}
	
	public static boolean checkEmail(String email) {
		// matches needs the whole string to fit: a letter, then 1 to 15 word characters, '@',
		// either at least two lowercase letters or at least three digits, one dot, and at least
		// two lowercase letters. A single-character name fails, and so does a domain with two dots
		// after '@'.
		String regEx = "\\p{Alpha}\\w{1,15}[@]([a-z]{2,}|[0-9]{3,})[.]\\p{Lower}{2,}";
		return email.matches(regEx);
    }
	
	/**
	 * Returns true only when the text passes both checks; each failure shows a short toast and
	 * returns false, so the caller needs only the result.
	 */
	public static boolean isChecked(Context context, EditText editText, 
			int maxsize, boolean isPermitBlank) {
		boolean isOK = false;
		// Blank is tested only when blanks are not permitted; with isPermitBlank true an empty
		// field goes straight to the length check and passes.
		if (!isPermitBlank && StringUtils.isBlank(editText.getText().toString())) {
			Toast.makeText(context, 
					context.getResources().getString(R.string.comment_blank), 
					Toast.LENGTH_SHORT).show();
		} else {
			if (editText.getText().toString().length() > maxsize) {
				int currentLength = editText.getText().toString().length();
				// The message gets the limit and the excess: with maxsize 140 and 150 characters
				// it is formatted with 140 and 10.
				String content = String.format(context.getResources().getString(R.string
						.comment_max_size), maxsize, currentLength-maxsize);
				Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
			} else {
				isOK = true;
			}
		}
		return isOK;
	}

	/**
	 * Takes the current text, optionally updates an action button, then either shows how many
	 * characters remain or warns about the excess.
	 */
	public static void editTextCountSize(Context context, String text, int maxsize, 
			TextView textView, Button disabledButton, boolean isChangeActionButton) {
		int currentLength;
		if (isChangeActionButton) {
			//改变Action按钮的状态
			changeActionButtonState(context, disabledButton, text);
		}
		currentLength = text.length();
		// At exactly maxsize the counter shows 0; with 140 allowed and 100 typed it shows 40. A
		// null textView skips the counter.
		if (currentLength <= maxsize) {
			Log.d("EditTextWatcher", "currentLength**" + currentLength);
			if (textView != null) {
				textView.setText(String.valueOf(maxsize-text.length()));
			}
		} else {
			// Over the limit the counter is not updated, so it keeps its last value, and the same
			// message as in isChecked reports the excess.
			String content = String.format(context.getResources().getString(R.string
					.comment_max_size), maxsize, currentLength-maxsize);
			Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * A null button is ignored; otherwise the button is enabled only when StringUtils.isBlank
	 * finds the text non-blank.
	 */
	public static void changeActionButtonState(Context context, Button disabledButton, String text) {
		if (disabledButton != null) {
			if (StringUtils.isBlank(text)) {
				disabledButton.setEnabled(false);
			} else {
				disabledButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Reads the default display's metrics through the activity's window manager and passes width,
	 * height, density class and both axis densities to ControlViewUtils's setters.
	 */
	public static void getScreenParameter(Activity activity) {
		DisplayMetrics mDM = new DisplayMetrics();
		activity.getWindowManager()
				.getDefaultDisplay().getMetrics(
						mDM);
		int width = mDM.widthPixels;
		int heigth = mDM.heightPixels;
		int dpi = mDM.densityDpi;
		float xdpi = mDM.xdpi;
		float ydpi = mDM.ydpi;
		ControlViewUtils.setDisplayWidthHeigth(width, heigth);
		ControlViewUtils.setDPI(dpi);
		ControlViewUtils.setXDPI(xdpi);
		ControlViewUtils.setYDPI(ydpi);
	}
	
	//--------------------------二维码的生成或修改--------------------------------
	public static boolean checkPatchNumber(String number) {
		// Accepts only text that parses as an int greater than zero: "12" passes, while "0", "-3",
		// "abc" and a value too large for an int all fail.
		boolean isChecked = false;
		if (StringUtils.isBlank(number)) {
			isChecked = false;
		} else {
			int n;
			try {
				n = Integer.parseInt(number);
			} catch (NumberFormatException e) { // 不是数字或超出 int
				// Any unparsable input falls back to 0, which the next test rejects.
				n = 0;
			}
			if (n>0) {
				isChecked = true;
			} else {
				isChecked = false;
			}
		}
		return isChecked;
	}

	/**
	 * Unlike setButtonEnable, hiding uses INVISIBLE, so the button keeps its space in the layout,
	 * and its text and color are left as they were.
	 */
	public static void showMoreButton(Context context, Button moreButton, boolean show) {
		moreButton.setFocusable(show);
		moreButton.setClickable(show);
		moreButton.setEnabled(show);
		if (show) {
			moreButton.setVisibility(View.VISIBLE);
			//按钮文字改为“更多内容”
			moreButton.setText(context.getResources().getString(R.string.load_more_item));
			moreButton.setTextColor(context.getResources().getColor(R.color.black));
		} else {
			moreButton.setVisibility(View.INVISIBLE);
		}
	}
}
