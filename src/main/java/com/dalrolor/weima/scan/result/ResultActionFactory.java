/*
 * Picks the ResultAction subclass for a parsed result by its type. URI, Wi-Fi and text results get
 * their own actions, and any other type is wrapped as a TextParsedResult of its display text, so
 * it is handled as plain text.
 */
package com.dalrolor.weima.scan.result;

import android.content.Context;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.TextParsedResult;

/**
 * 功能描述：按结果类型创建对应的 ResultAction
 */
public final class ResultActionFactory {

	private ResultActionFactory() {
	}

	public static ResultAction makeResultHandler(Context context, ParsedResult result) {
		switch (result.getType()) {
		case URI:
			return new URIResultAction(context, result);
		case WIFI:
			return new WifiResultAction(context, result);
		case TEXT:
			return new TextResultAction(context, result);
		default:
			// 其它类型（商品码等）按文本处理
			return new TextResultAction(context, new TextParsedResult(result.getDisplayResult(), null));
		}
	}
}
