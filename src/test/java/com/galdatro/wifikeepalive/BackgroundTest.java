/*
 * Exercises BGService, its receivers and the boot receiver under Robolectric. Each test saves a
 * policy and workaround flags, starts the service through start(), then feeds Wi-Fi state and
 * power broadcasts and drains the main looper so receivers act before the assertions. Results are
 * read from the service's static lock, timer and counter fields, the latest wake lock, registered
 * receivers and the service's log lines; because those statics outlive a test, freshStatics resets
 * them first.
 */
package com.galdatro.wifikeepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	Context context = RuntimeEnvironment.getApplication();
	ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	@Before
	public void freshStatics() {
		// The service and receiver keep their state in statics, which outlive one test.
		BGService.wifiLock = null;
		BGService.wakeLock = null;
		BGService.wm = null;
		BGService.pingTimerOn = false;
		// Drops any pinger still queued on the handler, so a ping scheduled by an earlier test
		// cannot run in this one.
		BGService.handler.removeCallbacks(BGService.pinger);
		BGService.unreachablePingCnt = 0;
		BGService.pluggedReceiverRegistered = false;
		BGService.wifiReceiverRegistered = false;
		Receiver.pluggedIn = false;
		Receiver.wifiEnabled = false;
	}

	void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		// Broadcasts are delivered on the main looper, so idling it lets every receiver run before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void wifi(int state) {
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
	}

	ServiceController<BGService> start(int policy, boolean... workarounds) {
		WiFiKeepAlive.setPrefsPolicy(context, policy);
		// Flag i sets workaround i + 1; workarounds past the end of the array keep their saved
		// values.
		for (int i = 0; i < workarounds.length; i++)
			WiFiKeepAlive.setPrefsWA(context, i + 1, workarounds[i]);
		return Robolectric.buildService(BGService.class).create().startCommand(0, 1);
	}

	boolean held() {
		return BGService.wifiLock != null && BGService.wifiLock.isHeld()
				&& ShadowPowerManager.getLatestWakeLock().isHeld() && BGService.pingTimerOn;
	}

	boolean released() {
		// Dereferences wifiLock, so it is only called after held() has seen the lock created.
		return !BGService.wifiLock.isHeld() && !ShadowPowerManager.getLatestWakeLock().isHeld() && !BGService.pingTimerOn;
	}

	@Test
	public void bootStartsOrStopsServiceAsSaved() {
		WiFiKeepAlive.setPrefsPolicy(context, 1);
		WiFiKeepAlive.setPrefsWA(context, 2, true);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(BGService.class.getName(), app.getNextStartedService().getComponent().getClassName());

		WiFiKeepAlive.setPrefsPolicy(context, 0);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(BGService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

		// A power event on its own is expected to neither start nor stop the service.
		new IntentReceiver().onReceive(context, new Intent(Intent.ACTION_POWER_CONNECTED));
		assertNull(app.getNextStartedService());
		assertNull(app.getNextStoppedService());
	}

	@Test
	public void serviceRegistersForPolicyAndReleasesAllOnDestroy() {
		Intent connected = new Intent(Intent.ACTION_POWER_CONNECTED);
		Intent disconnected = new Intent(Intent.ACTION_POWER_DISCONNECTED);
		Intent wifiState = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);

		ServiceController<BGService> service = start(1, true, true, true);
		assertTrue(app.hasReceiverForIntent(connected));
		assertTrue(app.hasReceiverForIntent(disconnected));
		assertTrue(app.hasReceiverForIntent(wifiState));
		wifi(WifiManager.WIFI_STATE_ENABLED);
		broadcast(connected);
		assertTrue(held());

		service.destroy();
		assertFalse(app.hasReceiverForIntent(connected));
		assertFalse(app.hasReceiverForIntent(wifiState));
		assertTrue(released());

		// Policy 2 registers for Wi-Fi state only, not power events; policy 0 makes the service
		// stop itself.
		service = start(2);
		assertFalse(app.hasReceiverForIntent(connected));
		assertTrue(app.hasReceiverForIntent(wifiState));
		service.destroy();

		assertTrue(shadowOf(start(0).get()).isStoppedBySelf());
	}

	@Test
	public void workaroundsFollowWifiUnderPolicy2() {
		// With only workaround 2, enabled Wi-Fi takes the wake lock but no Wi-Fi lock or ping
		// timer; adding 1 and 3 and resending the state makes all three held.
		start(2, false, true, false);
		wifi(WifiManager.WIFI_STATE_ENABLED);
		assertNull(BGService.wifiLock);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(BGService.pingTimerOn);

		WiFiKeepAlive.setPrefsWA(context, 1, true);
		WiFiKeepAlive.setPrefsWA(context, 3, true);
		wifi(WifiManager.WIFI_STATE_ENABLED);
		assertTrue(held());
		wifi(WifiManager.WIFI_STATE_DISABLING);
		assertTrue(released());
	}

	@Test
	public void workaroundsFollowPowerUnderPolicy1() {
		start(1, true, true, true);
		wifi(WifiManager.WIFI_STATE_ENABLED);
		// Under policy 1, enabled Wi-Fi alone takes no Wi-Fi lock; power connected does.
		assertNull(BGService.wifiLock);
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertTrue(held());
		broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertTrue(released());
	}

	void pingGateway(String gateway, boolean reassociate) throws Exception {
		WiFiKeepAlive.setPrefsLogging(context, true);
		DhcpInfo dhcp = new DhcpInfo();
		byte[] ip = java.net.InetAddress.getByName(gateway).getAddress();
		dhcp.gateway = (ip[0] & 0xff) | (ip[1] & 0xff) << 8 | (ip[2] & 0xff) << 16 | (ip[3] & 0xff) << 24;
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// Workaround 3 is on, as the ping timer needs, and the fourth flag sets workaround 4.
		start(2, false, false, true, reassociate);
		wifi(WifiManager.WIFI_STATE_ENABLED);
		for (int i = 0; i < 3; i++) {
			// Each pass advances the clock one ping interval, then drains the handler's own
			// looper, which runs on another thread; three passes give three pings.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BGService.pingInterval));
			shadowOf(BGService.handler.getLooper()).idle();
		}
	}

	boolean logged(String msg) {
		return ShadowLog.getLogsForTag(BGService.TAG).stream().anyMatch(l -> l.msg.equals(msg));
	}

	@Test
	public void answeredPingKeepsFailureCountAtZero() throws Exception {
		pingGateway("127.0.0.1", true);
		assertTrue(logged("Pinging gateway 127.0.0.1"));
		assertTrue(logged("pinged"));
		assertNotEquals(Looper.getMainLooper().getThread(), BGService.handler.getLooper().getThread());
		assertEquals(0, BGService.unreachablePingCnt);
	}

	@Test
	public void threeFailedPingsReassociateOnlyWithWorkaround4() throws Exception {
		// The broadcast address is expected to go unanswered, so three passes leave three failures
		// and, without workaround 4, no reassociation.
		pingGateway("255.255.255.255", false);
		assertEquals(3, BGService.unreachablePingCnt);
		assertFalse(logged("Reassociation failed"));

		// Statics are reset only before each test, so the second run needs the workarounds stopped
		// and the counter cleared here.
		BGService.stopWorkArounds(context);
		BGService.unreachablePingCnt = 0;
		pingGateway("255.255.255.255", true);
		// With workaround 4 the third failure is expected to log a failed reassociation and reset
		// the counter.
		assertTrue(logged("Reassociation failed"));
		assertEquals(0, BGService.unreachablePingCnt);
	}
}
