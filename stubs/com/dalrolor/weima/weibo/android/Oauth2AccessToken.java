package com.dalrolor.weima.weibo.android;

/**
 * 替身：新浪微博 Android SDK v2 的 Oauth2AccessToken。
 * 过期时间是绝对时间（毫秒），0 表示永不过期。
 */
public class Oauth2AccessToken {
	private String token = "";
	private long expiresTime = 0;

	public Oauth2AccessToken() {
	}

	/** expiresIn：有效期（秒，字符串），换成绝对过期时间；0 或空为永不过期 */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		long seconds = expiresIn == null || expiresIn.length() == 0 ? 0 : Long.parseLong(expiresIn);
		expiresTime = seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}
}
