/*
 * Plain mutable holder for a status time, screen name and URL, all strings that start null and
 * change only through the setters.
 */
package com.dalrolor.weima.model;

public class StatusTitle {
	private String statusTime;
	private String statusScreenName;
	private String url;
	public String getStatusTime() {
		return statusTime;
	}
	public void setStatusTime(String statusTime) {
		this.statusTime = statusTime;
	}
	public String getStatusScreenName() {
		return statusScreenName;
	}
	public void setStatusScreenName(String statusScreenName) {
		this.statusScreenName = statusScreenName;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
