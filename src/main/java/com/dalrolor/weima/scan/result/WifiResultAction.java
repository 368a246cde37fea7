/*
 * Serves the Wi-Fi network kind of scan result, giving the result screen its resources, a readable
 * summary and a connect action. The summary, the connect call and the JSON export all use the same
 * three values in the same order: SSID, password, encryption type. Labels come from
 * result_wifi_info by index, so that array's first three entries must follow this order.
 * handleAction shows a toast and then passes the values with the system WifiManager to
 * WifiConfigManager.configure.
 */
package com.dalrolor.weima.scan.result;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.dalrolor.weima.activity.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dalrolor.weima.zxing.wifi.WifiConfigManager;

/**
 * ResultAction for Wi-Fi network.
 * 
 */
public class WifiResultAction extends ResultAction {

	/**
	 * Log tag used when the name and label arrays disagree in length.
	 */
	private final String TAG = WifiResultAction.class.getSimpleName();

	private final Context context;

	private final ParsedResult result;

	WifiResultAction(final Context context, final ParsedResult result) {
		super(context, result);
		this.context = context;
		this.result = result;
	}

	@Override
	public int getDisplayTitle() {
		return R.string.result_wifi;
	}

	@Override
	public CharSequence getDisplayContents() {

		final WifiParsedResult wifiResult = (WifiParsedResult) getResult();
		final StringBuilder contents = new StringBuilder(50);

		String wifiLabel = context.getResources().getStringArray(R.array.result_wifi_info)[0];
		// Appends label and value pairs in the order SSID, password, encryption, using indices 0,
		// 1 and 2 of result_wifi_info.
		maybeAppend(wifiLabel,wifiResult.getSsid(), contents);
		String pwdLabel = context.getResources().getStringArray(R.array.result_wifi_info)[1];
		maybeAppend(pwdLabel,wifiResult.getPassword(), contents);
		String typeLabel = context.getResources().getStringArray(R.array.result_wifi_info)[2];
		maybeAppend(typeLabel,wifiResult.getNetworkEncryption(), contents);
		return contents.toString();
	}

	@Override
	public void handleAction() {

		final WifiParsedResult wifiResult = (WifiParsedResult) result;
		final String ssid = wifiResult.getSsid();
		final String password = wifiResult.getPassword();
		final String networkType = wifiResult.getNetworkEncryption();

		final WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		// The toast is shown before configure is called, so it appears as the network change
		// begins.
		Toast.makeText(context, R.string.wifi_changing_network, Toast.LENGTH_LONG)
				.show();
		WifiConfigManager.configure(wifiManager, ssid, password, networkType);

	}

	@Override
	public Drawable getBtnDrawable() {
		final Drawable drawable = context.getResources().getDrawable(
				R.drawable.button_wifi);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		return drawable;
	}

	@Override
	public Drawable getSecondBtnDrawable() {
		return null;
	}

	@Override
	public int getBtnTextResId() {
		return R.string.result_wifi_action_btn_title;
	}

	@Override
	public int getSecondBtnTextResId() {
		return 0;
	}

	@Override
	public int getSignResId() {
		return R.drawable.wifi_big;
	}

	@Override
	public String getContentParsed() {

		String[] nameArray = context.getResources().getStringArray(R.array.result_wifi_name);
		String[] infoArray = context.getResources().getStringArray(R.array.result_wifi_info);

		// Both arrays are read with the same index below, so their lengths must match; on a
		// mismatch null is returned and nothing is built.
		if(nameArray.length != infoArray.length){
			Log.e(TAG,"array resources doesn't match");
			return null;
		}

		final WifiParsedResult wifiResult = (WifiParsedResult) result;
		// Values are in fixed order and must line up with the array entries by index: entry 0
		// pairs with the SSID, entry 1 with the password and entry 2 with the encryption.
		String valueArray[] = {wifiResult.getSsid(), wifiResult.getPassword(),
				wifiResult.getNetworkEncryption()};
		
		final JSONObject json = new JSONObject();
		final JSONArray jsonArray = new JSONArray();

		try {
			// With three-entry arrays this makes three field objects, one each for SSID, password
			// and encryption, in that order.
			for(int i=0;i<infoArray.length;i++){
				JSONObject tempJson = new JSONObject();
				tempJson.put("name", nameArray[i]);
				tempJson.put("label", infoArray[i]);
				tempJson.put("value", valueArray[i]);
				jsonArray.put(tempJson);
			}
			json.put("fields", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSON failure yields null rather than a partial field list.
			return null;
		}
		return json.toString();
	}
}
