/*
 * Runs the service update once the device finishes booting, and only logs any other broadcast
 * delivered here.
 */
package com.galdatro.wifikeepalive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntentReceiver extends BroadcastReceiver {
	final static String TAG="WiFiKeepAlive-BootReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		LogManager.Log(TAG,"Received intent"+intent.toString(),context);
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			LogManager.Log(TAG,"Updating Service",context);
			WiFiKeepAlive.updateService(context);
			LogManager.Log(TAG,"Updating Service Done",context);
		}
	}
}
