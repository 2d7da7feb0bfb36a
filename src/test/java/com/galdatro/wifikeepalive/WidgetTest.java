/*
 * Checks the home-screen widget under Robolectric with two widget instances: an update broadcast
 * redraws every instance from the system Wi-Fi sleep setting and saves it as the policy, a tap on
 * any instance steps the policy and redraws all of them, and a toggle with an invalid id is logged
 * and ignored.
 */
package com.galdatro.wifikeepalive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	Context context = RuntimeEnvironment.getApplication();
	AppWidgetManager awm = AppWidgetManager.getInstance(context);
	/**
	 * JUnit builds a new test object for each test, so each test gets two fresh widget ids.
	 */
	int[] ids = shadowOf(awm).createWidgets(Widget.class, R.layout.widget_layout, 2);

	int systemPolicy() {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, -1);
	}

	void assertIcons(int icon) {
		for (int id : ids) {
			ImageView img = shadowOf(awm).getViewFor(id).findViewById(R.id.img);
			assertEquals(icon, shadowOf(img.getDrawable()).getCreatedFromResId());
		}
	}

	void tap(int id) {
		shadowOf(awm).getViewFor(id).findViewById(R.id.img).performClick();
		// The click sends a broadcast; idling the main looper delivers it before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void updateDrawsSystemPolicyOnEveryWidget() {
		Settings.System.putInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, 1);
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setPackage(context.getPackageName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		shadowOf(Looper.getMainLooper()).idle();
		assertIcons(R.drawable.widget_1);
		assertEquals(1, WiFiKeepAlive.getPrefsPolicy(context));
	}

	@Test
	public void tapMovesEveryWidgetToNextPolicyAndWraps() {
		// Taps alternate between the two ids to show that either one drives both icons; the policy
		// goes 1, 2 and then wraps to 0.
		tap(ids[0]);
		assertEquals(1, systemPolicy());
		assertIcons(R.drawable.widget_1);
		tap(ids[1]);
		assertEquals(2, systemPolicy());
		assertIcons(R.drawable.widget_2);
		tap(ids[0]);
		assertEquals(0, systemPolicy());
		assertIcons(R.drawable.widget_0);
	}

	@Test
	public void tapWithInvalidIdChangesNothing() {
		Settings.System.putInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, 2);
		// Calls onReceive directly with INVALID_APPWIDGET_ID; the system setting must stay at 2.
		new Widget().onReceive(context, new Intent(Widget.ACTION_TOGGLE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
		assertEquals(2, systemPolicy());
		assertIcons(R.drawable.widget_2);
		assertEquals("Received toggling for invalid widget id", ShadowLog.getLogsForTag(Widget.TAG).get(0).msg);
	}
}
