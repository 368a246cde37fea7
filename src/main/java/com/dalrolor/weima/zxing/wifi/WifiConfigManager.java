package com.dalrolor.weima.zxing.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.regex.Pattern;

/**
 * 功能描述：按 Wi-Fi 码加入网络（在后台线程里做）
 */
public final class WifiConfigManager {

	private static final String TAG = WifiConfigManager.class.getSimpleName();

	private static final Pattern HEX_DIGITS = Pattern.compile("[0-9A-Fa-f]+");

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
				// ASCII 的 SSID 要加引号
				config.SSID = quoteNonHex(ssid);
				if (networkType == null || networkType.length() == 0 || "nopass".equals(networkType)) {
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				} else if ("WEP".equals(networkType)) {
					config.wepKeys[0] = quoteNonHex(password, 10, 26, 58);
					config.wepTxKeyIndex = 0;
					config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
					config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
					config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
					config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
					config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				} else {
					// WPA / WPA2：64 位十六进制的密码不加引号
					config.preSharedKey = quoteNonHex(password, 64);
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
		for (WifiConfiguration existingConfig : wifiManager.getConfiguredNetworks()) {
			if (config.SSID.equals(existingConfig.SSID)) {
				wifiManager.removeNetwork(existingConfig.networkId);
			}
		}
		int networkId = wifiManager.addNetwork(config);
		if (networkId >= 0 && wifiManager.enableNetwork(networkId, true)) {
			Log.i(TAG, "Associating to network " + config.SSID);
			wifiManager.saveConfiguration();
		} else {
			Log.w(TAG, "Unable to add network " + config.SSID);
		}
	}

	private static String quoteNonHex(String value, int... allowedLengths) {
		return isHexOfLength(value, allowedLengths) ? value : convertToQuotedString(value);
	}

	private static String convertToQuotedString(String string) {
		if (string == null || string.length() == 0) {
			return null;
		}
		if (string.charAt(0) == '"' && string.charAt(string.length() - 1) == '"') {
			return string;
		}
		return '\"' + string + '\"';
	}

	private static boolean isHexOfLength(CharSequence value, int... allowedLengths) {
		if (value == null || !HEX_DIGITS.matcher(value).matches()) {
			return false;
		}
		if (allowedLengths.length == 0) {
			return true;
		}
		for (int length : allowedLengths) {
			if (value.length() == length) {
				return true;
			}
		}
		return false;
	}
}
