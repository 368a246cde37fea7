package com.umeng.update;

/**
 * 替身：友盟自动更新 SDK 的更新信息，应用只把它传回 SDK。
 */
public class UpdateResponse {
}
