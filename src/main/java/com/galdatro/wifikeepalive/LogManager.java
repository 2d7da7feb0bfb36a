/*
 * Writes debug logs only when logging is enabled, and fills that switch lazily from the stored
 * preference.
 */
package com.galdatro.wifikeepalive;

import android.content.Context;
import android.util.Log;

public class LogManager {
	public static boolean logManagerInitialized=false;
	public static boolean enableLog=false;
	
	public static void Log(String TAG, String msg,Context context) {
		// A null context skips the read and keeps the current enableLog value.
		if(logManagerInitialized==false && context!=null) {
			enableLog = WiFiKeepAlive.getPrefsLogging(context);
		}
		if(enableLog==true)
			Log.d(TAG, msg);
	}
}
