package com.umeng.update;

/**
 * 替身：友盟自动更新 SDK 的检查结果回调。updateStatus：0 有更新，1 没有更新，2 不是 Wi-Fi，3 超时。
 */
public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
