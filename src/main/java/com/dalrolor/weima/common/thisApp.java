/*
 * An Application subclass that holds process-wide static state. onCreate stores the instance and
 * calls init, which caches the context, a private "weimaInfo" preferences file, the telephony
 * service and the device model; the static getters that use these fields depend on init having run
 * first. The per-version help flags and the shortcut flag are kept in "weimaInfo", but the scan
 * count is kept in the default shared preferences of whatever context the caller passes. It also
 * keeps an in-memory list of intents for failed status sends and a selected position, both shared
 * by every caller through static fields.
 */
package com.dalrolor.weima.common;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalrolor.weima.activity.R;
import com.dalrolor.weima.util.LoginUtils;

import java.util.ArrayList;
import java.util.List;

public class thisApp extends Application {
    private static final String TAG = "thisApp";

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final int WX_TIMELINE_SUPPORTED_VERSION=0x21020001;

    /** Context */
    private static Context context;

    /**
     * Assigned only by init; getDeviceClientID dereferences it, so calling that before init throws
     * NullPointerException.
     */
    private static TelephonyManager tm;

    private static String deviceClientType;

    private static thisApp thisAppInstance;

    /**
     * Starts at -1 and changes only through setSelectedPosition; it lives in memory only and is
     * not saved to preferences.
     */
    private static int selectedPosition = -1;

    /** 状态成功发送失败集合列表 */
    private static List<Intent> failSendStatusList = new ArrayList<Intent>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published before init runs, so getAppInstance returns it as soon as
        // onCreate has started.
        thisAppInstance = this;
        init(getApplicationContext());
    }

    /** 偏好设置 */
    private static SharedPreferences weimaSharedPreferences;

    /**
     * Public and static, so code can fill the shared fields from any context; a second call
     * replaces all four cached values.
     */
    public static void init(Context context) {
        thisApp.context = context;
        weimaSharedPreferences = context.getSharedPreferences("weimaInfo", Context.MODE_PRIVATE);
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceClientType = android.os.Build.MODEL;
    }

    public static Context getAppContext() {
        return context;
    }

    public static thisApp getAppInstance() {
        return thisAppInstance;
    }

    /**
     * Returns the device id of the phone.
     * Requires the android.permission.READ_PHONE_STATE permission in the
     * manifest.
     */
    public static String getDeviceClientID() {
        return tm.getDeviceId();
    }

    public static String getDeviceClientType() {
        return deviceClientType;
    }

    /** * 获取版本名称 */
    public static String getVersion() {

        // Stays empty if the package lookup fails, so callers get "" rather than null in that
        // case.
        String versionName = "";
        PackageManager pm = getAppContext().getPackageManager();

        try {
            PackageInfo pi = pm.getPackageInfo(getAppContext().getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException", e);
        }

        return versionName;
    }

    public static int getMemoryClass(Context context) {
        // 通过该语句获取到系统分配给每个app的内存大小
        int mem = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        if (Configuration.getDebug()) {
            Log.d("memoryCache-size", "memory class size is:" + mem);
        }
        return mem;
    }

    /** 检查是否显示过帮助文档，每个版本只显示一次 */
    public static boolean getIsShowHelp() {
        String version = weimaSharedPreferences.getString("show_help_version", "");
        // A help page shows once per app version. With "1.0" stored and a current version of
        // "1.1", the values differ and this returns true; once saveShowHelpVersion stores "1.1",
        // it returns false until the version changes.
        if (version.equals("") || !version.equals(getVersion())) {
            return true;
        }
        return false;
    }

    /** 将版本号保存到偏好设置 */
    public static void saveShowHelpVersion() {
        SharedPreferences.Editor editor = weimaSharedPreferences.edit();
        editor.putString("show_help_version", getVersion());
        editor.commit();
    }

    /** 检查是否显示过“长按弹出扫描界面帮助文档”，每个版本只显示一次 */
    public static boolean getIsPopHelp() {
        String version = weimaSharedPreferences.getString("pop_scan_help_version", "");
        // Same once-per-version check as getIsShowHelp, but keyed on pop_scan_help_version, which
        // savePopHelpVersion writes.
        if (version.equals("") || !version.equals(getVersion())) {
            return true;
        }
        return false;
    }

    /**
     * 
     * <p>
     * Description:说明是否已经创建了桌面快捷方式
     * </p>
     * 
     * @param isCreate
     */
    public static void saveShortcut(boolean isCreate) {
        SharedPreferences.Editor editor = weimaSharedPreferences.edit();
        editor.putBoolean("shortcut", isCreate);
        editor.commit();
    }

    /**
     * Reads the cached weimaInfo preferences rather than the passed context, and returns false
     * until saveShortcut has stored a value.
     */
    public static boolean getIsCreateShortcut(Context context) {
        return weimaSharedPreferences.getBoolean("shortcut", false);
    }

    public static boolean hasShortCut() {
        boolean hasInstall = false;
        Uri CONTENT_URI;
        // Below API level 8 the query goes to the older launcher settings provider; from that
        // level on it goes to the launcher2 provider.
        if (getSystemVersion() < Build.VERSION_CODES.FROYO) {
            CONTENT_URI = Uri.parse("content://com.android.launcher.settings/favorites?notify=true");
        } else {
            CONTENT_URI = Uri.parse("content://com.android.launcher2.settings/favorites?notify=true");
        }
        // Looks for favorites rows whose title equals the app's name string. Any matching row
        // counts as an existing shortcut, and a null cursor leaves the result false.
        Cursor cursor = getAppContext().getContentResolver().query(CONTENT_URI, new String[] { "title", "iconResource" }, "title=?", new String[] { getAppContext().getString(R.string.app_name) }, null);
        if (cursor != null && cursor.getCount() > 0) {

            hasInstall = true;
        }
        // The cursor is closed whether or not any rows matched.
        if (cursor != null) {
            cursor.close();
        }
        return hasInstall;
    }

    private static int getSystemVersion() {

        return android.os.Build.VERSION.SDK_INT;

    }

    /** 将版本号保存到偏好设置 */
    public static void savePopHelpVersion() {
        SharedPreferences.Editor editor = weimaSharedPreferences.edit();
        editor.putString("pop_scan_help_version", getVersion());
        editor.commit();
    }

    /**
     * 
     * <p>
     * Description:保存用户扫码的次数，用户扫码后便储存当前已扫的数量，记录用户的扫码偏好
     * </p>
     * 
     * @param scanCount
     * @param context
     */
    public static void saveUserScanCount(long scanCount, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("user_scan_count", scanCount);
        editor.commit();
    }

    /**
     * Writes the same user_scan_count key as saveUserScanCount and replaces the stored value with
     * count; the only difference is the LoginUtils.setRefreshMain(true) call made first.
     */
    public static void addUserScanCount(long count, Context context) {
        LoginUtils.setRefreshMain(true);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("user_scan_count", count);
        editor.commit();
    }

    /**
     * 
     * <p>
     * Description:获取用户扫码的次数
     * </p>
     * 
     * @param context
     * @return
     */
    public static Long getUserScanCount(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when nothing has been saved under this key in the given context's default
        // preferences.
        Long scanCount = sharedPreferences.getLong("user_scan_count", 0);
        return scanCount;
    }

    /**
     * 获得状态成功发送失败集合列表
     * 
     * @return the failSendStatusList
     */
    public static List<Intent> getFailSendStatusList() {
        return failSendStatusList;
    }

    /**
     * 
     * <p>
     * Description:添加状态
     * </p>
     * 
     * @param intentItem
     */
    public static void add(Intent intentItem) {
        // Recreates the list after clear has set it to null, so add keeps working after a clear.
        if (null == failSendStatusList) {
            failSendStatusList = new ArrayList<Intent>();
        }
        failSendStatusList.add(intentItem);
    }

    /**
     * 
     * <p>
     * Description:根据下标删除数据
     * </p>
     * 
     * @param position
     */
    public static void delete(int position) {
        if (null != failSendStatusList) {
            // remove(int) throws IndexOutOfBoundsException for a position outside 0 to size-1.
            // After clear the list is null and the call does nothing.
            failSendStatusList.remove(position);
        }
    }

    /**
     * 
     * <p>
     * Description:清空所有的数据
     * </p>
     */
    public static void clear() {
        if (null != failSendStatusList) {
            // The list is emptied and then dropped. getFailSendStatusList returns null until the
            // next add recreates it, and any reference a caller kept sees an empty list.
            failSendStatusList.clear();
            failSendStatusList = null;
        }
    }

    public static void setSelectedPosition(int selectedPosition) {
        thisApp.selectedPosition = selectedPosition;
    }

    public static int getSelectedPosition() {
        return selectedPosition;
    }

    /** 释放内存 */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // This only requests a garbage collection, which the runtime may ignore.
        System.gc();
    }

}
