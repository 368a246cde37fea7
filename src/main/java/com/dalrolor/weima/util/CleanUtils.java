/*
 * Null-tolerant close helper that swallows IOException, meant for finally blocks such as the one
 * in DiskLruCache.put.
 */
package com.dalrolor.weima.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * 功能描述：资源清理工具
 */
public class CleanUtils {

	/** 关闭流，可为空，忽略关闭异常 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// 忽略
			}
		}
	}
}
