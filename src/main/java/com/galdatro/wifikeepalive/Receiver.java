/*
 * Tracks power and WiFi state from broadcasts, and on each one reloads the policy and workaround
 * flags and passes them, with that state, to BGService.checkWorkArounds.
 */
package com.galdatro.wifikeepalive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class Receiver extends BroadcastReceiver {
	final static String TAG="WiFiKeepAlive-Receiver";
	/**
	 * Static, so both BGService receivers share the state between broadcasts, and the device
	 * counts as unplugged until a power-connected broadcast arrives.
	 */
	static boolean pluggedIn=false,wifiEnabled=false;

	@Override
	public void onReceive(Context context, Intent intent) {
		LogManager.Log(TAG,"Received intent"+intent.toString(),context);
		if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED))
			pluggedIn=true;
		else if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED))
			pluggedIn=false;
		else if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			// Any state other than enabled, including enabling, disabling or a missing extra,
			// counts as off.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			if(WifiManager.WIFI_STATE_ENABLED==wifiState)
				wifiEnabled=true;
			else
				wifiEnabled=false;
		}
		
		int policy = WiFiKeepAlive.getPrefsPolicy(context);
		boolean wa1 = WiFiKeepAlive.getPrefsWA(context,1);
		boolean wa2 = WiFiKeepAlive.getPrefsWA(context,2);
		boolean wa3 = WiFiKeepAlive.getPrefsWA(context,3);
		boolean wa4 = WiFiKeepAlive.getPrefsWA(context,4);
		
		BGService.checkWorkArounds(context,policy,wa1,wa2,wa3,wa4,pluggedIn,wifiEnabled);
	}
}
