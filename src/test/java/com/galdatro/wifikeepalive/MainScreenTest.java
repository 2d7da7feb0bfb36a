/*
 * Checks the policy screen, its widget-configuration mode and its menu dialogs under Robolectric.
 * List positions 0 to 2 are the three policies, and choosing one is expected to write both the
 * system Wi-Fi sleep setting and the saved policy, start or stop BGService from the saved
 * workarounds, and finish. updateSettings and updateService are also tested directly, with results
 * read from Settings.System, the shadow application, toasts, activity results and the shadow
 * AppWidgetManager.
 */
package com.galdatro.wifikeepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	Context context = RuntimeEnvironment.getApplication();
	ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	int systemPolicy() {
		// Returns -1 when the setting was never written, so a missing write cannot pass for policy
		// 0.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, -1);
	}

	Activity launch() throws Exception {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The main activity comes from the launcher intent, so the test follows the manifest's
		// launcher entry rather than a named class.
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(main, launch).setup().get();
	}

	static void choose(Activity activity, int position) {
		shadowOf((ListView) activity.findViewById(R.id.l_policyChoice)).performItemClick(position);
	}

	@Test
	public void launcherIntentOpensMainScreen() throws Exception {
		Settings.System.putInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, 2);
		Activity activity = launch();

		ListView list = activity.findViewById(R.id.l_policyChoice);
		assertEquals(3, list.getCount());
		assertEquals("Default", list.getItemAtPosition(0));
		assertEquals("Never sleep while plugged in", list.getItemAtPosition(1));
		assertEquals("Never sleep", list.getItemAtPosition(2));
		// The checked row mirrors the system setting of 2 written above.
		assertEquals(2, list.getCheckedItemPosition());
		assertEquals(activity.getString(R.string.prompt_for_menu), ShadowToast.getTextOfLatestToast());
		// Launching is also expected to record preference database version 1.
		assertEquals(1, WiFiKeepAlive.getPrefsDbVersion(context));
	}

	@Test
	public void choosingPolicySavesAppliesAndStartsService() throws Exception {
		// With workaround 1 on, choosing policy 1 is expected to start BGService.
		WiFiKeepAlive.setPrefsWA(context, 1, true);
		Activity activity = launch();
		choose(activity, 1);

		assertEquals(1, systemPolicy());
		assertEquals(1, WiFiKeepAlive.getPrefsPolicy(context));
		assertEquals(BGService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertEquals("WiFi Policy changed to \"Never sleep while plugged in\"", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingAndServiceFollowPolicyAndWorkarounds() throws Exception {
		for (int policy = 0; policy < 3; policy++) {
			WiFiKeepAlive.updateSettings(context, policy);
			assertEquals(policy, systemPolicy());
			assertEquals(policy, WiFiKeepAlive.getPrefsPolicy(context));
		}
		// Each pass leaves exactly one of workarounds 1 to 3 on, and each such set is expected to
		// start the service.
		for (int wa = 1; wa <= 3; wa++) {
			WiFiKeepAlive.setPrefsWA(context, 1, wa == 1);
			WiFiKeepAlive.setPrefsWA(context, 2, wa == 2);
			WiFiKeepAlive.setPrefsWA(context, 3, wa == 3);
			WiFiKeepAlive.updateService(context);
			assertEquals(BGService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		}
		// After the loop workaround 3 is on; this leaves only workaround 4, which alone is
		// expected to stop the service rather than start it.
		WiFiKeepAlive.setPrefsWA(context, 4, true);
		WiFiKeepAlive.setPrefsWA(context, 3, false);
		WiFiKeepAlive.updateService(context);
		assertNull(app.getNextStartedService());
		assertEquals(BGService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

		// Policy 0 is expected to stop the service even with workaround 1 on.
		WiFiKeepAlive.setPrefsWA(context, 1, true);
		WiFiKeepAlive.updateSettings(context, 0);
		WiFiKeepAlive.updateService(context);
		assertNull(app.getNextStartedService());
		assertEquals(BGService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void widgetConfigurationReturnsIdAndDrawsWidget() {
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		// Registers a widget so the configure intent carries a real id to return and redraw.
		int id = shadowOf(awm).createWidget(Widget.class, R.layout.widget_layout);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(context, WiFiKeepAlive.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity activity = Robolectric.buildActivity(WiFiKeepAlive.class, configure).setup().get();
		assertEquals(activity.getString(R.string.config_activity_title_widget), activity.getTitle());
		assertEquals(activity.getString(R.string.config_header_text_widget),
				((TextView) activity.findViewById(R.id.t_configHeader)).getText().toString());

		// Position 2 is expected to return RESULT_OK with the same id and draw the widget_2 icon
		// on that widget.
		choose(activity, 2);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		ImageView img = shadowOf(awm).getViewFor(id).findViewById(R.id.img);
		assertEquals(R.drawable.widget_2, shadowOf(img.getDrawable()).getCreatedFromResId());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void configureIntentWithoutWidgetIdDrawsNothingAndFinishes() {
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, WiFiKeepAlive.class);
		Activity activity = Robolectric.buildActivity(WiFiKeepAlive.class, configure).setup().get();
		// Without an id the result stays RESULT_CANCELED, yet the chosen policy is still written
		// to the system setting.
		choose(activity, 1);

		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(1, systemPolicy());
		assertTrue(activity.isFinishing());
	}

	static void assertMenuDialog(Activity activity, int item, int title, int text) {
		// Opens the item through the options menu, then checks the newest dialog's title and its
		// text view.
		shadowOf(activity).clickMenuItem(item);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(text), ((TextView) dialog.findViewById(R.id.menu_dialog_text)).getText().toString());
		// Closes the dialog before the next item is opened.
		dialog.cancel();
	}

	@Test
	public void menuShowsHelpAndInfoOnBothScreens() throws Exception {
		Activity main = launch();
		assertMenuDialog(main, R.id.menu_help, R.string.menu_help_main_dialog_title, R.string.menu_help_main_dialog_text);
		assertMenuDialog(main, R.id.menu_info, R.string.menu_info_dialog_title, R.string.menu_info_dialog_text);

		Activity options = Robolectric.buildActivity(AdvancedOptions.class).setup().get();
		assertMenuDialog(options, R.id.menu_help, R.string.menu_help_adv_dialog_title, R.string.menu_help_adv_dialog_text);
		assertMenuDialog(options, R.id.menu_info, R.string.menu_info_dialog_title, R.string.menu_info_dialog_text);
		// Showing and cancelling the dialogs must leave the main screen open.
		assertFalse(main.isFinishing());
	}
}
