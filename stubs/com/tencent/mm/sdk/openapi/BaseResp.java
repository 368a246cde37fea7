package com.tencent.mm.sdk.openapi;

/**
 * 替身：微信开放 SDK 的回应基类。
 */
public abstract class BaseResp {
}
