/*
 * Returns the first last-known position found among the enabled providers, in the order
 * getProviders lists them, as a LocationInfo. It never asks for a fresh fix, and returns null when
 * no provider holds a position.
 */
package com.dalrolor.weima.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dalrolor.weima.common.thisApp;
import com.dalrolor.weima.model.LocationInfo;

/**
 * 定位工具
 */
public class GeoUtils {

	/** 系统最后一次已知的位置；没有可用的定位来源或位置时返回 null */
	public static LocationInfo getLocationInfo() {
		LocationManager locationManager = (LocationManager) thisApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				return new LocationInfo(location.getLongitude(), location.getLatitude());
			}
		}
		return null;
	}
}
