/*
 * Static accessors for the debug flag from BuildConfig and for the server base address, which
 * comes from the weima.server system property with a local default.
 */
package com.dalrolor.weima.common;

import com.dalrolor.weima.activity.BuildConfig;

/**
 * 功能描述：全局配置
 */
public class Configuration {

	/** 是否输出调试日志 */
	public static boolean getDebug() {
		return BuildConfig.DEBUG;
	}

	/** 新浪微博与微码服务器的地址（系统属性 weima.server），默认本机 */
	public static String getServer() {
		return System.getProperty("weima.server", "http://localhost:8090");
	}
}
