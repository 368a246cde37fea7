/*
 * Joins the Wi-Fi network described by a scanned Wi-Fi code, on a new thread so the caller never
 * blocks. The thread switches Wi-Fi on and waits for it, then builds a WifiConfiguration for the
 * given network type. updateNetwork then replaces any saved network with the same SSID, adds and
 * enables the new one, and saves. Success or failure is only written to the log.
 */
package com.dalrolor.weima.zxing.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * 功能描述：按 Wi-Fi 码加入网络（在后台线程里做）
 */
public final class WifiConfigManager {

	private static final String TAG = WifiConfigManager.class.getSimpleName();

	private WifiConfigManager() {
	}

	/**
	 * @param networkType
	 *            WEP、WPA 或 nopass
	 */
	public static void configure(final WifiManager wifiManager, final String ssid,
			final String password, final String networkType) {
		new Thread() {
			@Override
			public void run() {
				// 先打开 Wi-Fi
				if (!wifiManager.isWifiEnabled()) {
					if (!wifiManager.setWifiEnabled(true)) {
						Log.w(TAG, "Wi-fi could not be enabled!");
						return;
					}
					// count goes 0 to 10, so at most ten one-second sleeps happen before the
					// eleventh check gives up. An interrupt only ends the current sleep early.
					int count = 0;
					while (!wifiManager.isWifiEnabled()) {
						if (count++ >= 10) {
							Log.i(TAG, "Took too long to enable wi-fi, quitting");
							return;
						}
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
							// 继续等
						}
					}
				}

				WifiConfiguration config = new WifiConfiguration();
				// SSID 是网络名称的原文，不按十六进制看，总要加引号（全是数字的名称也是）
				config.SSID = quoteNonHex(ssid, "");
				// Any type other than empty, "nopass" or "WEP" falls through to the WPA branch.
				if (networkType == null || networkType.length() == 0 || "nopass".equals(networkType)) {
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				} else if ("WEP".equals(networkType)) {
					// A key of 10, 26 or 58 hex digits is used raw. Anything else is quoted as
					// text, so abc12 becomes "abc12" in quotes.
					config.wepKeys[0] = quoteNonHex(password, "[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}");
					config.wepTxKeyIndex = 0;
					config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
					config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
					config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
					config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				} else {
					// WPA / WPA2：64 位十六进制的密码不加引号
					config.preSharedKey = quoteNonHex(password, "[0-9A-Fa-f]{64}");
					config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
					config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
					config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
					config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
					config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
					config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				}
				updateNetwork(wifiManager, config);
			}
		}.start();
	}

	/** 去掉同名的旧配置，加入并连接 */
	private static void updateNetwork(WifiManager wifiManager, WifiConfiguration config) {
		// Every saved entry whose quoted SSID equals the new one is removed first, so a new
		// password replaces the old one instead of sitting next to it.
		for (WifiConfiguration existingConfig : wifiManager.getConfiguredNetworks()) {
			if (config.SSID.equals(existingConfig.SSID)) {
				wifiManager.removeNetwork(existingConfig.networkId);
			}
		}
		int networkId = wifiManager.addNetwork(config);
		// addNetwork returns -1 on failure. Passing true to enableNetwork asks the system to
		// disable the other networks while connecting to this one.
		if (networkId >= 0 && wifiManager.enableNetwork(networkId, true)) {
			Log.i(TAG, "Associating to network " + config.SSID);
			wifiManager.saveConfiguration();
		} else {
			Log.w(TAG, "Unable to add network " + config.SSID);
		}
	}

	/** 合 hexPattern 的十六进制串与已加引号的原样用，其它加引号；空值为 null */
	private static String quoteNonHex(String value, String hexPattern) {
		if (value == null || value.length() == 0) {
			return null;
		}
		// && binds tighter than ||. The value is kept as is if it matches the pattern, or if it
		// starts and ends with a quote. A lone quote character passes that test too, since its
		// first and last characters are the same one.
		if (value.matches(hexPattern) || value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
			return value;
		}
		return '"' + value + '"';
	}
}
