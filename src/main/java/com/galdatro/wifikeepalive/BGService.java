package com.galdatro.wifikeepalive;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Started service that holds the WiFi lock, the partial wake lock and the gateway pinger according
 * to the stored policy. All of its state is static, so Receiver can drive it through static calls.
 */
public class BGService extends Service {
	final static String TAG="WiFiKeepAlive-BGService";

	// Ping Operation Parameters
	final static int pingInterval = 5000; // In msecs.
	final static int pingTimeOut  = 5000; // In msecs.
	final static int reassociateAfterNumUnreachablePings = 3;

	// Intent Receivers
	final static Receiver pluggedRcvr = new Receiver();
	final static Receiver wifiRcvr = new Receiver();
	
	// Intent Filters
	final static IntentFilter  filter_pwr_connect = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
	final static IntentFilter  filter_pwr_disconnect = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
	final static IntentFilter  filter_wifi_changed = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
	
	// Pinging Workaround Parameters
	static boolean enableReassociation = false;
	static int unreachablePingCnt=0;
	static WifiManager wm=null;
	
	// Wifi Lock Workaround Parameters and PowerManager
	static WifiManager.WifiLock wifiLock=null; 
	static PowerManager pm = null;
	
	// Partial Wake Lock Workaround Parameters
	static PowerManager.WakeLock wakeLock=null;	
	
	public void onCreate() {
	}
	
    public void onStart(Intent intent, int uniqueStartId) {
        Log.i(TAG, "onStart");                      
        handleCommand(intent); 
    }
 
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");        
        handleCommand(intent);
        // START_STICKY asks the system to restart the service after it is killed, and
        // handleCommand then runs again.
        return START_STICKY;
    }
 
	public void handleCommand(Intent intent) {
		Log.i(TAG, "Received "+intent);
		int policy = WiFiKeepAlive.getPrefsPolicy(this);
		
		// Policy 0 stops the service, and onDestroy releases everything. Policy 1 keeps
		// workarounds off until Receiver sees power connected, and policy 2 runs them whenever
		// WiFi is enabled. Other values change nothing.
		switch (policy) {
	        case 0:
	        	stopSelf();
		    	break;
		    case 1: // On when plugged in
				// Workarounds are dropped first so nothing stays held while unplugged; a later
				// power broadcast brings them back.
				stopWorkArounds(this);
				registerOnPlugged(this); // Begin monitoring for when power is plugged in.
				registerForWifiState(this); // Begin monitoring for WiFi State
				break;
		    case 2: // Always ON when enabled
				deRegisterOnPlugged(this); // Stop monitoring for power plugged in.
				registerForWifiState(this); // Begin monitoring for WiFi State				
	        	break;
			default:
				break;
		}
	}
	
	/**
	 * Called by Receiver on every broadcast. WiFi off stops everything, whatever the policy.
	 */
	public static void checkWorkArounds(Context context, int policy,boolean wa1,boolean wa2,boolean wa3,boolean wa4, boolean pluggedIn, boolean wifiEnabled) {
		LogManager.Log(TAG, "checkWorkArounds",context);
		if(wifiEnabled) {
			switch (policy) {
			case 1:
				if(pluggedIn) {
					doWorkArounds(context,wa1,wa2,wa3,wa4);
				}
				else {
					stopWorkArounds(context);
				}
				break;
			case 2:
				doWorkArounds(context,wa1,wa2,wa3,wa4);
				break;
			default:
				break;
			}
		}
		else {
			stopWorkArounds(context);	
		}
	}

	static synchronized void doWorkArounds(Context context,boolean wa1,boolean wa2,boolean wa3,boolean wa4) {
		LogManager.Log(TAG, "doWorkArounds",context);
		if(wa1) {
			LogManager.Log(TAG, "Acquiring WiFi Lock",context);
			// Lock objects are created once and then reused; wm is cached here for the pinger too.
			if(wifiLock==null) {
				wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,"WiFiKeepAlive-BGServicewifilock");
			}
			if(wifiLock.isHeld()==false) {
				// The lock is not reference counted, so the single release in stopWorkArounds
				// frees it.
				wifiLock.setReferenceCounted(false);
				wifiLock.acquire();
			}
		}
		if(wa2) {
			LogManager.Log(TAG, "Acquiring Partial Wake Lock",context);
			if(wakeLock==null) {
				pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"WiFiKeepAlive-BGServicewakelock");
			}
			// The wake lock stays reference counted. Acquiring only when it is not held keeps the
			// count at one, so one release frees it.
			if(wakeLock.isHeld()==false) {
				wakeLock.acquire();
			}	
		}
		if(wa3) {
			LogManager.Log(TAG, "Setting Ping timer on",context);
			// The flag stops repeated calls from queueing a second pinger chain.
			if(pingTimerOn==false) {
				if(wm==null) {
					wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				}
				pingTimerOn=true;
				handler.postDelayed(pinger,pingInterval);
			}
		}
		// Read by the pinger on each failure, so it has no effect unless workaround 3 runs the
		// pinger.
		if(wa4)
			enableReassociation = true;
		else
			enableReassociation = false;
	}

	static synchronized void stopWorkArounds(Context context) {
		LogManager.Log(TAG, "stopWorkArounds",context);
		if(wifiLock!=null && wifiLock.isHeld()==true) {
			LogManager.Log(TAG, "Releasing WiFi Lock",context);
			wifiLock.release();
		}
		if(wakeLock!=null && wakeLock.isHeld()==true) {
			LogManager.Log(TAG, "Releasing Partial Wake Lock",context);
			wakeLock.release();
		}
		// Cancels the next queued run, and clearing the flag stops a running one from reposting.
		// It also lets doWorkArounds start a new chain later.
		if(pingTimerOn)  {
			handler.removeCallbacks(pinger); // Cancel pinger if there.
			pingTimerOn = false;
		}
		enableReassociation = false;
	}
	
	static boolean pingTimerOn=false;
	// The pinger waits on ping, so it runs on its own thread and not on the main one.
	static HandlerThread pingThread = new HandlerThread(TAG);
	static { pingThread.start(); }
	static Handler handler = new Handler(pingThread.getLooper());
	static Runnable pinger = new Runnable() {
		public void run(){
			if(wm!=null) {
				// A null context makes LogManager use its cached logging flag instead of reading
				// prefs.
				Context context=null;
				int rssi = wm.getConnectionInfo().getRssi();
				LogManager.Log(TAG, "RSSI"+rssi,context);
				int gw = wm.getDhcpInfo().gateway;
		
				String gatewayIpString= String.valueOf(gw & 0xff) + "." +
				(gw >> 8 & 0xff) + "." +
				(gw >> 16 & 0xff) + "." +
				(gw >> 24 & 0xff);
				LogManager.Log(TAG, "Pinging gateway "+gatewayIpString,context);
		
				Runtime runtime = Runtime.getRuntime();
				// Sends one echo request, and exit code 0 means a reply came back. waitFor blocks
				// the pinger's thread until ping ends, at the latest after pingTimeOut.
				String pingString="ping -c 1 -W "+pingTimeOut/1000+" "+gatewayIpString;
				try {
					Process proc = runtime.exec(pingString);
					proc.waitFor();
					int exit = proc.exitValue();
					proc.destroy(); // Closes the process's streams.
					if (exit == 0) {
						unreachablePingCnt=0;
						LogManager.Log(TAG, "pinged",context);
					} else {
						LogManager.Log(TAG, "Unreachable",context);
						unreachablePingCnt++;
						// Failures are counted even when reassociation is off, and any reply
						// resets the count. After 3 in a row (about 15 s at 5 s intervals, plus
						// ping time) the count resets and one reassociation is tried.
						if(enableReassociation==true && unreachablePingCnt>=reassociateAfterNumUnreachablePings) {
							unreachablePingCnt=0;
							if(wm.reassociate()==true) {
								LogManager.Log(TAG, "Reassociated", context);
							}
							else
								LogManager.Log(TAG, "Reassociation failed",context);
						}
					}
				} catch (Exception e) {
					LogManager.Log(TAG, "Exception "+e.getLocalizedMessage()+" while pinging gateway",context);
				}
			}
			else {
				LogManager.Log(TAG, "WiFiManager Object is null. Not pinging",null);
			}
			// Reposted after every run, including failures, exceptions and a null wm. Only
			// stopWorkArounds ends the chain. Removing first keeps one chain when doWorkArounds
			// started another while this run was pinging.
			synchronized(BGService.class) {
				if(pingTimerOn) {
					handler.removeCallbacks(pinger);
					handler.postDelayed(pinger,pingInterval);
				}
			}
		}
	};
	
	static boolean pluggedReceiverRegistered=false;
	/**
	 * One receiver serves both power filters, so the single unregisterReceiver in
	 * deRegisterOnPlugged removes both.
	 */
	void registerOnPlugged(Context context) {
		LogManager.Log(TAG, "registerOnPlugged",context);
		if(pluggedReceiverRegistered==false) {
			// Register for Power Plugged
			registerReceiver(pluggedRcvr,filter_pwr_connect);
			registerReceiver(pluggedRcvr,filter_pwr_disconnect);
			pluggedReceiverRegistered = true;
		}
	}
	
	void deRegisterOnPlugged(Context context) {
		LogManager.Log(TAG, "deRegisterOnPlugged",context);
		if(pluggedReceiverRegistered==true) {
			unregisterReceiver(pluggedRcvr);
			pluggedReceiverRegistered = false;
		}
	}

	static boolean wifiReceiverRegistered=false;
	void registerForWifiState(Context context) {
		LogManager.Log(TAG, "registerForWifiState",context);
		if(wifiReceiverRegistered==false) {
			registerReceiver(wifiRcvr,filter_wifi_changed);
			wifiReceiverRegistered = true;
		}
	}

	void deRegisterForWifiState(Context context) {
		LogManager.Log(TAG, "deRegisterForWifiState",context);
		if(wifiReceiverRegistered==true) {
			unregisterReceiver(wifiRcvr);
			wifiReceiverRegistered = false;
		}
	}

	/**
	 * Receivers are unregistered before the workarounds are released, so later broadcasts don't
	 * call checkWorkArounds.
	 */
	public void onDestroy() {
		Log.i(TAG, "Stopped ");
		deRegisterOnPlugged(this);
		deRegisterForWifiState(this);
		stopWorkArounds(this);
	}
	
	public IBinder onBind(Intent intent) { return null; }
}
