/*
 * Stateless static helpers for blank checks, whitespace removal, image-path suffix stripping, URL
 * cleanup and prefix matching of links; replaceHtmlChar is the only one that calls another,
 * finishing with replaceBlank.
 */
package com.dalrolor.weima.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * 判断字符串是否是空、是空字符串或者由空格组成的字符串
	 * @param input 字符参数
	 * @return 是或否
	 */
	public static boolean isBlank(String input) {
		
		if (input == null || "".equals(input)) {
			return true;
		}
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			// Only these four characters count as blank, so a form feed or non-breaking space
			// makes the string non-blank.
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
				return false;
			}
		}
		return true;
	}
	
    /**
     * 去掉路径中的图片后缀
     * @param imageAbsPath 图片路径
     * @return 路径
     */
    public static String trimImageSuffix(String imageAbsPath) {
    
        int pos;
        
        if (!TextUtils.isEmpty(imageAbsPath)) {
            // The last dot may sit in a directory name: "dir.v/file" gives suffix "v/file", which
            // matches nothing, so the path is returned unchanged.
            pos = imageAbsPath.lastIndexOf(".");
            if (pos != -1) {
                String suffix = imageAbsPath.substring(pos + 1, imageAbsPath.length());
                // Case-insensitive, so "a/b.PNG" becomes "a/b", while "a.jpeg" is returned
                // unchanged.
                if (suffix.equalsIgnoreCase("jpg") ||
                    suffix.equalsIgnoreCase("png") ||
                    suffix.equalsIgnoreCase("gif")) {
                        imageAbsPath = imageAbsPath.substring(0, pos);
                }
            }
        }
        return imageAbsPath;
        
    }

	/**
	 * 替换URL里的HTML字符实体,如&quot;,&gt;,&lt;,&times;,&divide;,&nbsp;等,并去除空白字符
	 * @param oldUrl
	 * @return 新的URL
	 */
	public static String replaceHtmlChar(String oldUrl){
		String url = oldUrl;
		// oldUrl must not be null. For example, "a&gt;b&nbsp;c" becomes "a>b c" here and "a>bc"
		// after replaceBlank.
		if (oldUrl.contains("&quot;") || oldUrl.contains("&gt;") || oldUrl.contains("&lt;")
				|| oldUrl.contains("&times;") || oldUrl.contains("&divide;") || oldUrl.contains("&nbsp;")) {
			url = oldUrl.replaceAll("&quot;", "\"");
			url = url.replaceAll("&gt;", ">");
			url = url.replaceAll("&lt;", "<");
			url = url.replaceAll("&times;", "*");
			url = url.replaceAll("&divide;", "/");
			url = url.replaceAll("&nbsp;", " ");
		}
		url = replaceBlank(url);
		return url;
	}

	/**
	 * 去除字符串里的空白字符（空格、制表符、回车、换行）
	 * @param str
	 * @return
	 */
	public static String replaceBlank(String str) {
		String dest = "";
		if (str!=null) {
			// The \s* branch also matches empty spans and already covers tab, CR and LF, so every
			// whitespace run is dropped: "a b\tc" becomes "abc".
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/**
	 * 从微博链接中获取用户的新浪ID
	 * @param url
	 * @return
	 */
	public static String extractSinaUidFromUrl(String url){
		String uid = "";
		if (TextUtils.isEmpty(url)) {
			uid = "";
		}else {
			String formatStr = String.format("%s?%s=", "http://weibo.cn/qr/userinfo","uid");
			if (url.startsWith(formatStr)) {
				// Everything after the prefix is returned, including any later query parameters;
				// the prefix followed by "123" yields "123".
				uid = url.substring(formatStr.length());
			}
		}
		return uid;
	}

	/**
	 * @description 判断是否微信链接
	 * @param url 需要判断的微信链接
	 * @return 是或否
	 */
	public static boolean judgeWeixinFromUrl(String url){
		boolean isWeixinUrl = false;
		if (!TextUtils.isEmpty(url)){
			String formatStr = "http://weixin.qq.com/r";
			// The prefix match is case-sensitive, so an https link returns false.
			if(url.startsWith(formatStr)){
				isWeixinUrl = true;
			}
		}
		return isWeixinUrl;
	}
	
	/**
	 * 替换URL里的+和*
	 * @param str
	 * @return 替换之后的URL
	 */
	public static String replaceSpaceAsteriskToEncode(String str){
		// Both patterns are escaped because + and * are regex quantifiers; "a+b*c" becomes
		// "a%20b%2Ac".
		return str.replaceAll("\\+", "%20").replaceAll("\\*", "%2A");
	}
	
}
