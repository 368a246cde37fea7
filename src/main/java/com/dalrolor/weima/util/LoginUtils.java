/*
 * Static flags, shared across the process, record that the user went from logged out to logged in,
 * so each tab can tell it should refresh. setAllTabLogin raises every per-tab flag at once, and
 * setNewsFromLogoutToIn(true) also raises the news refresh flag. All flags start false except
 * newsTabRefreshState, which starts true so the news tab refreshes on first use. The fields are
 * plain statics with no synchronization, so reads and writes are expected to happen on one thread.
 */
package com.dalrolor.weima.util;

/**
 * @description：微博登录状态，用于在登录成功后刷新各个TAB
 */
public class LoginUtils {

    // 流行tab状态，从未登录到已登录
    private static boolean popularLogoutToInState = false;

    // 订阅tab状态，从未登录到已登录
    private static boolean feedLogoutToInState = false;

    // 消息状态，从未登录到已登录
    private static boolean newsLogoutToInState = false;

    // 消息页面刷新
    private static boolean newsTabRefreshState = true;

    // 个人页面刷新微博列表
    private static boolean profileRefreshStatus = false;

    // 个人页面刷新用户信息
    private static boolean profileRefreshAccount = false;

    /**
     * Set and read only through setRefreshMain and isRefreshMain. It starts false and
     * setAllTabLogin does not touch it.
     */
    private static boolean refreshMain = false;

    /**
     * 流行TAB状态，
     * @return true|false
     */
    public static boolean isPopularFromLogoutToIn() {

        return popularLogoutToInState;
    }

    /**
     * 流行TAB状态
     * @param state
     *            状态：从未登录到成功登录为true
     */
    public static void setPopularFromLogoutToIn(boolean state) {

        LoginUtils.popularLogoutToInState = state;

    }

    /**
     * 订阅TAB状态
     * @param state true|false
     */
    public static void setFeedFromLogoutToIn(boolean state) {

        LoginUtils.feedLogoutToInState = state;

    }

    /**
     * 订阅TAB状
     * @return 状态，true|false
     */
    public static boolean isFeedFromLogoutToIn() {

        return LoginUtils.feedLogoutToInState;
    }

    /**
     * 消息TAB状态
     * @return 状态，true|false
     */
    public static boolean isNewsFromLogoutToIn() {

        return newsLogoutToInState;
    }

    /**
     * 消息TAB状态
     * @param state 状态，true|false
     *            状态：从未登录到成功登录为true
     */
    public static void setNewsFromLogoutToIn(boolean state) {

        newsLogoutToInState = state;
        // Only true cascades to the refresh flag. Passing false leaves newsTabRefreshState as it
        // was, so a pending refresh survives clearing the login flag.
        if (state) {
            setNewsTabRefresh(true);
        }

    }

    /**
     * 消息TAB刷新状态，登录完成后刷新
     * @return 状态，true|false
     */
    public static boolean isNewsTabRefresh() {

        return newsTabRefreshState;
    }

    /**
     * 消息TAB刷新状态
     * @param state
     *            状态，true|false
     */
    public static void setNewsTabRefresh(boolean state) {

        newsTabRefreshState = state;
    }

    /**
     * 个人TAB刷新状态
     * @return 状态，true|false
     */
    public static boolean isProfileRefreshStatus() {

        return profileRefreshStatus;
    }

    /**
     * 个人TAB刷新状态
     * @param state
     *            状态，true|false
     */
    public static void setProfileRefreshStatus(boolean state) {

        LoginUtils.profileRefreshStatus = state;
    }

    /**
     * 个人TAB用户刷新状态
     * @return 状态，true|false
     */
    public static boolean isProfileRefreshAccount() {

        return profileRefreshAccount;
    }

    /**
     * 个人TAB用户刷新状态
     * @param state
     *            状态，true|false
     */
    public static void setProfileRefreshAccount(boolean state) {

        LoginUtils.profileRefreshAccount = state;
    }

    /**
     * 设置所有TAB登录状态
     */
    public static void setAllTabLogin() {
        // Raises all six per-tab flags to true. Readers are left to lower them again through the
        // matching setters.
        setPopularFromLogoutToIn(true);
        setFeedFromLogoutToIn(true);
        setNewsFromLogoutToIn(true);
        setNewsTabRefresh(true);
        setProfileRefreshStatus(true);
        setProfileRefreshAccount(true);

    }

    /**
     * 需要刷新主程序,例如退出
     */
    public static void setRefreshMain(boolean refresh) {
        refreshMain = refresh;

    }

    /**
     * 是否需要刷新主程序, 例如退出
     */
    public static boolean isRefreshMain() {
        return refreshMain;

    }

}
