/*
 * Immutable coordinate pair; the constructor takes longitude first, then latitude.
 */
package com.dalrolor.weima.model;

/**
 * 位置信息（经纬度）
 */
public class LocationInfo {
	private double longitude;
	private double latitude;

	public LocationInfo(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}
}
