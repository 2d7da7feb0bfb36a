/*
 * Drives the advanced-options screen through Robolectric and checks what each row tap saves and
 * triggers. Rows 0 to 2 set workarounds 1 to 3, row 3 sets workaround 4 and row 4 sets logging.
 * Results are read back from the preference getters, the list's checked rows, started services,
 * toasts and ShadowLog.
 */
package com.galdatro.wifikeepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdvancedOptionsTest {
	Context context = RuntimeEnvironment.getApplication();
	ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	static ListView rows(Activity activity) {
		return activity.findViewById(R.id.l_advOptionsChoice);
	}

	static void tap(Activity activity, int row) {
		// Goes through the list's item-click listener, so the screen's own tap handling runs.
		shadowOf(rows(activity)).performItemClick(row);
	}

	@Test
	public void linkOpensOptionsWhoseRowsSaveAndUpdateService() {
		WiFiKeepAlive.setPrefsPolicy(context, 2);
		Activity main = Robolectric.buildActivity(WiFiKeepAlive.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		main.findViewById(R.id.t_configAdvOptionsLink).performClick();
		// The main screen opens the options screen for a result, and that same intent builds the
		// options activity here.
		Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity options = Robolectric.buildActivity(AdvancedOptions.class, opened).setup().get();

		ListView list = rows(options);
		assertEquals(5, list.getCount());
		assertEquals("Reassociate on failed pings", list.getItemAtPosition(3));
		// Row r saves workaround r + 1, e.g. row 2 saves workaround 3, and each tap is expected to
		// start BGService.
		for (int row = 0; row < 3; row++) {
			tap(options, row);
			assertTrue(WiFiKeepAlive.getPrefsWA(context, row + 1));
			assertTrue(list.isItemChecked(row));
			assertEquals(BGService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		}
		// Row 3 is accepted here because the last loop pass switched workaround 3 on.
		tap(options, 3);
		assertTrue(WiFiKeepAlive.getPrefsWA(context, 4));
		assertTrue(list.isItemChecked(3));
		tap(options, 0);
		assertFalse(WiFiKeepAlive.getPrefsWA(context, 1));
		assertFalse(list.isItemChecked(0));

		options.findViewById(R.id.b_advOptionsbutton).performClick();
		assertTrue(options.isFinishing());
	}

	@Test
	public void workaround4DependsOnWorkaround3() {
		ActivityController<AdvancedOptions> controller = Robolectric.buildActivity(AdvancedOptions.class).setup();
		Activity options = controller.get();
		// Fresh preferences leave workaround 3 off, so this tap is refused with a toast and
		// nothing is saved.
		tap(options, 3);
		assertFalse(WiFiKeepAlive.getPrefsWA(context, 4));
		assertFalse(rows(options).isItemChecked(3));
		assertEquals(options.getString(R.string.wa4_wa3_dep_notify), ShadowToast.getTextOfLatestToast());

		// Switches 3 on, 4 on, then 3 off; clearing 3 must also clear 4 and show the reverse
		// dependency toast.
		tap(options, 2);
		tap(options, 3);
		tap(options, 2);
		assertFalse(WiFiKeepAlive.getPrefsWA(context, 3));
		assertFalse(WiFiKeepAlive.getPrefsWA(context, 4));
		assertFalse(rows(options).isItemChecked(3));
		assertEquals(options.getString(R.string.wa3_wa4_dep_notify), ShadowToast.getTextOfLatestToast());

		// Saves the invalid pair directly, so pause and resume must re-read it and clear
		// workaround 4.
		WiFiKeepAlive.setPrefsWA(context, 4, true);
		controller.pause().resume();
		assertFalse(WiFiKeepAlive.getPrefsWA(context, 4));
		assertFalse(rows(options).isItemChecked(3));
	}

	@Test
	public void loggingRowTurnsLogOutputOnAndOff() {
		Activity options = Robolectric.buildActivity(AdvancedOptions.class).setup().get();
		tap(options, 4);
		assertTrue(WiFiKeepAlive.getPrefsLogging(context));
		assertTrue(rows(options).isItemChecked(4));
		// Logging is off before the second call, so only the "on" message should reach ShadowLog,
		// at DEBUG.
		LogManager.Log("T", "on", context);
		tap(options, 4);
		LogManager.Log("T", "off", context);

		assertEquals(1, ShadowLog.getLogsForTag("T").size());
		assertEquals("on", ShadowLog.getLogsForTag("T").get(0).msg);
		assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("T").get(0).type);
	}
}
