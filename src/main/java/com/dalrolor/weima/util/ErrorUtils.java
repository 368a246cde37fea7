/*
 * Turns a JSON error response into a localized message: when "error_code" is present and not null,
 * its text is matched against a fixed set of codes and the matching string resource is read
 * through the given context.
 */
package com.dalrolor.weima.util;

import android.content.Context;

import com.dalrolor.weima.activity.R;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorUtils {

	public static String parseErroeMessage(Context context, String result) throws JSONException {
		String errorMsg = null;
		JSONObject json = new JSONObject(result);
		// A missing or null "error_code", or an unrecognized code, leaves the result null; text
		// that is not a JSON object makes the constructor throw JSONException.
		if (json.has("error_code") && !json.isNull("error_code")) {
			String errorMsgCode = json.getString("error_code");
			if ("1001".equals(errorMsgCode)) {
				errorMsg = context.getResources().getString(R.string.encode_create_error_code_1001);
			} else if ("1002".equals(errorMsgCode)) {
				errorMsg = context.getResources().getString(R.string.encode_create_error_code_1002);
			} else if ("1003".equals(errorMsgCode)) {
				errorMsg = context.getResources().getString(R.string.encode_create_error_code_1003);
			} else if ("1004".equals(errorMsgCode)) {
				errorMsg = context.getResources().getString(R.string.encode_create_error_code_1004);
			} else if ("1005".equals(errorMsgCode)) {
				errorMsg = context.getResources().getString(R.string.encode_create_error_code_1005);
			} else if ("10000".equals(errorMsgCode)) {
				errorMsg = context.getResources().getString(R.string.encode_create_error_code_10000);
			}
		}
		return errorMsg;
	}
}
