/*
 * Wraps the Umeng analytics error hook and the app-update check. autoUpdate configures the update
 * agent, registers a listener that turns the status code into either the update dialog or a toast,
 * and then starts the check on a new thread. The "no update" toast appears only when the caller
 * asks for it. Status codes other than 0 to 3 produce no response.
 */
package com.dalrolor.weima.util;

import android.content.Context;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.dalrolor.weima.activity.R;

public class UmengUtils {
	
	public static void onError(Context context){
		MobclickAgent.onError(context);
	}
	
	public static void autoUpdate(final Context context,final boolean showNoUpdatePrompt){
		// The check may run on any network, and the automatic popup is off so the listener below
		// decides what is shown.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateListener updateListener = new UmengUpdateListener(){
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(context, updateInfo);
					break;
				case 1: // has no update
					// Skipped unless the caller asked, for example on a silent startup check. The
					// other statuses always show a toast.
					if (showNoUpdatePrompt) {
						Toast.makeText(context,
								context.getResources().getString(R.string.umeng_no_update),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 2: // none wifi
					Toast.makeText(context,
							context.getResources().getString(R.string.umeng_no_wifi),
							Toast.LENGTH_SHORT).show();
					break;
				case 3: // time out
					Toast.makeText(context,
							context.getResources().getString(R.string.umeng_timeout),
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		// The listener is registered before update starts so that the result reaches it.
		UmengUpdateAgent.setUpdateListener(updateListener);
		new Thread(){
			public void run() {
				super.run();
				UmengUpdateAgent.update(context);
			}
		}.start();
	}

}
