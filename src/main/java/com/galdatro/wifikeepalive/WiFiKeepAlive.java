/*
 * Lets the user pick a WiFi sleep policy from a list and applies it. The chosen list position is
 * stored in shared preferences and written to the system WIFI_SLEEP_POLICY setting. That stored
 * policy and three workaround flags then decide whether BGService is started or stopped. The
 * static preference helpers, updateSettings and updateService are also called by Widget when a
 * widget is tapped. When launched to configure a newly placed widget, the activity also redraws
 * that widget and returns its id as the result before finishing.
 */
package com.galdatro.wifikeepalive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class WiFiKeepAlive extends Activity {
	static final String TAG = "WiFiKeepAlive-Main";

	private static final int REQUEST_CODE = 1; 
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_HELP = 0;
	private static final int DIALOG_INFO = 1;
	
	//---------------------
	// Preference Management
	//---------------------
	private static final String PREFS_NAME = "com.galdatro.WiFiKeepAlive";
	/**
	 * Key suffixes; every stored key is PREF_PREFIX_KEY_MAIN followed by one of these, e.g.
	 * "wka_currpol".
	 */
	private static final String PREF_KEY_CURR_POLICY = "currpol";
	private static final String PREF_KEY_DB_VERSION = "db_version";
	private static final String PREF_KEY_LOG_ENABLED = "logging";
	/**
	 * Workaround flags get one key per number, so workaround 2 is stored under "wka_wa_2".
	 */
	private static final String PREF_KEY_WORKAROUND = "wa_";

	/**
	 * Compared with the stored value in onCreate and written there when they differ.
	 */
	private static final int DBVERSION = 1;

	final private static String PREF_PREFIX_KEY_MAIN = "wka_";

	/**
	 * Stores the chosen list position (0..2 from the UI) as the current policy; commit writes
	 * synchronously and the method always returns true.
	 */
	public static boolean setPrefsPolicy(Context context, int curr_policy) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor  prefs = settings.edit();
		
		prefs.putInt(PREF_PREFIX_KEY_MAIN + PREF_KEY_CURR_POLICY, curr_policy);
	
		prefs.commit();
		
		return true;
	}

	public static boolean setPrefsDbVersion(Context context, int version) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor  prefs = settings.edit();
		
		prefs.putInt(PREF_PREFIX_KEY_MAIN + PREF_KEY_DB_VERSION, version);
	
		prefs.commit();
		
		return true;
	}

	public static boolean setPrefsLogging(Context context, boolean enabled) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor  prefs = settings.edit();
		
		prefs.putBoolean(PREF_PREFIX_KEY_MAIN + PREF_KEY_LOG_ENABLED, enabled);
	
		prefs.commit();
		
		return true;
	}

	/**
	 * Sets the flag for one numbered workaround; updateService reads numbers 1, 2 and 3.
	 */
	public static boolean setPrefsWA(Context context, int workaround, boolean enabled) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor  prefs = settings.edit();
		
		prefs.putBoolean(PREF_PREFIX_KEY_MAIN + PREF_KEY_WORKAROUND + Integer.toString(workaround), enabled);
	
		prefs.commit();
		
		return true;
	}

	/**
	 * Returns 0 when no policy has been saved yet.
	 */
	public static int getPrefsPolicy(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return(settings.getInt(PREF_PREFIX_KEY_MAIN + PREF_KEY_CURR_POLICY, 0));
	}
	
	/**
	 * A workaround that was never set counts as disabled.
	 */
	public static boolean getPrefsWA(Context context, int workaround) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return(settings.getBoolean(PREF_PREFIX_KEY_MAIN + PREF_KEY_WORKAROUND + Integer.toString(workaround), false));
	}

	/**
	 * Returns 0 before the first onCreate, so the first run always differs from DBVERSION and
	 * triggers the write.
	 */
	public static int getPrefsDbVersion(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return(settings.getInt(PREF_PREFIX_KEY_MAIN + PREF_KEY_DB_VERSION, 0));
	}

	public static boolean getPrefsLogging(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return(settings.getBoolean(PREF_PREFIX_KEY_MAIN + PREF_KEY_LOG_ENABLED, false));
	}

	/**
	 * Opens AdvancedOptions for a result tagged with REQUEST_CODE.
	 */
	View.OnClickListener advOptionsLinkClickListener = 
			new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LogManager.Log(TAG, "Adv Options Link Clicked", WiFiKeepAlive.this);
			Intent advOptionsLaunchIntent = new Intent(WiFiKeepAlive.this, AdvancedOptions.class);
			WiFiKeepAlive.this.startActivityForResult(advOptionsLaunchIntent, REQUEST_CODE);
		}
	};

	/**
	 * Shared list labels filled in onCreate; an index into this array is the same number passed to
	 * updateSettings as a policy.
	 */
	static String[] policies;
	AdapterView.OnItemClickListener policyChoiceClickListener = 
			new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Context context = WiFiKeepAlive.this;
        	LogManager.Log(TAG, "policyChoiceClickListener onItemClick Choice: " + 
        			context.getResources().getStringArray(R.array.policy_choices)[position], context);

        	// Update the settings.
	    	if(updateSettings(context, position)) {
	        	// Update the service
				updateService(context);
				
				// Reads the label from policies, which onCreate filled from the same resource
				// array used for the log line above.
				Toast.makeText(context, "WiFi Policy changed to \"" + policies[position] + "\"", Toast.LENGTH_LONG).show();
	    	} else {
				Toast.makeText(context, "Could not change WiFi Policy", Toast.LENGTH_LONG).show();
	    	}

	    	// If this Activity was called by a widget, update that widget.
	        Intent intent = WiFiKeepAlive.this.getIntent();
        	if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
            	Bundle extras = intent.getExtras();
        		if (extras != null) {
        			// Falls back to INVALID_APPWIDGET_ID when the configure intent carries no id.
        			int widget_id = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
        					AppWidgetManager.INVALID_APPWIDGET_ID);
        			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
        			// Returns the launching intent, now holding the widget id, as an OK result so
        			// the widget host keeps the placed widget.
        			WiFiKeepAlive.this.setResult(RESULT_OK, intent);
           			AppWidgetManager awm = AppWidgetManager.getInstance(context);
        			// With toggle false the chosen position is applied as-is, which runs
        			// updateSettings and updateService a second time before the widget icon is
        			// set.
        			Widget.doUpdateSingleWidget(context, awm, widget_id, position, false);
        		}
            } 
            // Finishes after every choice, whether launched normally or for widget configuration.
            WiFiKeepAlive.this.finish();
        }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Default result, so leaving without picking a policy reports cancellation to a widget
		// host that launched this screen.
		setResult(RESULT_CANCELED);

	    // Will change if needed to update DB version in prefs.
	    if(DBVERSION != getPrefsDbVersion(this)) {
			setPrefsDbVersion(this, DBVERSION);
		}

	    // If this Activity was called by starting a configuration after placing a widget, change title.
		Intent intent = getIntent();
        if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
           	setTitle(R.string.config_activity_title_widget);
        	((TextView) findViewById(R.id.t_configHeader)).setText(R.string.config_header_text_widget);
        }

	    //Setup list
	    ListView lv = (ListView) findViewById(R.id.l_policyChoice);
	    // Fills the static labels that the click listener reads later.
	    policies = getResources().getStringArray(R.array.policy_choices);
	    lv.setAdapter(new ArrayAdapter<String>(this,
	            android.R.layout.simple_list_item_single_choice, policies));
	    
	    // If the policy is already set, update the list.
	    int policy = android.provider.Settings.System.getInt(this.getContentResolver(), 
    			android.provider.Settings.System.WIFI_SLEEP_POLICY, android.provider.Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
	    lv.setSelection(policy);
		lv.setItemChecked(policy, true);
	    
	    // Setup the listeners
	    lv.setOnItemClickListener(policyChoiceClickListener);

	    // Setup the advanced options link
    	TextView t;
	    t = ((TextView) findViewById(R.id.t_configAdvOptionsLink));
	    t.setOnClickListener(advOptionsLinkClickListener);

	    Toast.makeText(this, R.string.prompt_for_menu, Toast.LENGTH_LONG).show();
	}	


	/**
	 * Saves the choice, then maps it to a system constant: 0 to WIFI_SLEEP_POLICY_DEFAULT, 1 to
	 * NEVER_WHILE_PLUGGED, 2 to NEVER. A value outside 0..2 is still saved and still returns true,
	 * but leaves the system setting unchanged. The result only follows setPrefsPolicy, which
	 * always returns true.
	 */
	public static boolean updateSettings(Context context, int choice) {
    	boolean fRet = false;
		if(setPrefsPolicy(context, choice)) {
        	switch(choice) {
	    		case 0:
    	    		android.provider.Settings.System.putInt(context.getContentResolver(), 
    	    			android.provider.Settings.System.WIFI_SLEEP_POLICY, 
    	    			android.provider.Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
                    break;
	    		case 1:
    	    		android.provider.Settings.System.putInt(context.getContentResolver(), 
    	    			android.provider.Settings.System.WIFI_SLEEP_POLICY, 
    	    			android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED);
                    break;
	    		case 2:
    	    		android.provider.Settings.System.putInt(context.getContentResolver(), 
    	    			android.provider.Settings.System.WIFI_SLEEP_POLICY, 
    	    			android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER);
                    break;
	    		default:
                    break;
        	}
        	fRet = true;
		}
		return(fRet);
	}

	/**
	 * The service runs only when the saved policy is above 0 and at least one of workarounds 1 to
	 * 3 is on. For example, policy 1 with only workaround 3 on starts it, while policy 0 stops it
	 * whatever the flags are. Calling startService on a running service just delivers another
	 * start command.
	 */
	public static void updateService(Context context) {
		LogManager.Log(TAG, "updateService", context);

		// Start or stop the service as needed.
	    int current_policy = WiFiKeepAlive.getPrefsPolicy(context);
	    boolean wa1EN = WiFiKeepAlive.getPrefsWA(context, 1);
	    boolean wa2EN = WiFiKeepAlive.getPrefsWA(context, 2);
	    boolean wa3EN = WiFiKeepAlive.getPrefsWA(context, 3);

	    Intent serviceIntent = new Intent(context, BGService.class);
	    if(current_policy > 0 && (wa1EN || wa2EN || wa3EN)) {
	    	LogManager.Log(TAG, "Start Service", context);
	    	context.startService(serviceIntent);
	    } else {
	    	LogManager.Log(TAG, "Stop Service", context);
			context.stopService(serviceIntent);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	/**
	 * Reports every item as handled, including ids it does not recognise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.menu_help:
	        	showDialog(DIALOG_HELP);
	            break;
	        case R.id.menu_info:
	        	showDialog(DIALOG_INFO);
	            break;
	        default:
	            break;
	    }
	
	    return true;
	}
	
	/**
	 * Called once per id by showDialog, which then reuses the built dialog. DIALOG_HELP shows the
	 * help text; any other id falls to the info text.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.menu_dialog,
	                                   (ViewGroup) findViewById(R.id.layout_menu_dialog));
	    TextView text = (TextView) layout.findViewById(R.id.menu_dialog_text);

	    switch(id) {
	    	case DIALOG_HELP:
	    		builder.setTitle(R.string.menu_help_main_dialog_title);
	    		text.setText(R.string.menu_help_main_dialog_text);
	    		break;
	    	default:
	    		builder.setTitle(R.string.menu_info_dialog_title);
	    		text.setText(R.string.menu_info_dialog_text);
	    		break;
	    }
	    
	    builder.setIcon(R.drawable.icon)
	           .setView(layout)
		       .setNeutralButton("Done", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                // Cancelling only dismisses the dialog; no other state changes.
		                dialog.cancel();
		           }
		       });
	
	    AlertDialog dialog = builder.create();
	    return dialog;
	}

}
