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
}
