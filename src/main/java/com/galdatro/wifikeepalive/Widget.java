/*
 * Home-screen widget that shows the current WiFi sleep policy as an icon and moves to the next
 * policy on each tap. Every rendered widget gets a PendingIntent that broadcasts ACTION_TOGGLE
 * back to this provider with its own id. onReceive turns that into the next policy through
 * doUpdateSingleWidget, which applies it through WiFiKeepAlive, and then redraws all widgets with
 * the result. The static policies array is only used for its length when wrapping back to 0.
 */
package com.galdatro.wifikeepalive;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider {
	static final String TAG = "WiFiKeepAlive-Widget";
	/**
	 * Identifies this provider so onReceive can fetch the ids of all its widget instances.
	 */
	static final ComponentName THIS_APPWIDGET =
		new ComponentName("com.galdatro.wifikeepalive", "com.galdatro.wifikeepalive.Widget");
	
    /**
     * Reads the live system policy and reapplies it to each listed widget, which also rewrites the
     * saved preference and restarts or stops the service.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {  
        LogManager.Log(TAG, " onupdate", context); 
       
        super.onUpdate(context, appWidgetManager, appWidgetIds); 

        policies = context.getResources().getStringArray(R.array.policy_choices);
        
	    int current_policy = android.provider.Settings.System.getInt(context.getContentResolver(), 
    			android.provider.Settings.System.WIFI_SLEEP_POLICY, android.provider.Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
        
        updateAllWidgets(context, appWidgetManager, appWidgetIds, current_policy);
    }	

    final static String ACTION_TOGGLE = "TOGGLE";
    static String[] policies;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches standard widget broadcasts such as updates to onUpdate; the
		// code below still runs for every intent, so those widgets are redrawn again afterwards.
		super.onReceive(context, intent);
        LogManager.Log(TAG, "Received intent" + intent.toString(), context); 

        AppWidgetManager awm = AppWidgetManager.getInstance(context);
	    int current_policy = android.provider.Settings.System.getInt(context.getContentResolver(), 
    			android.provider.Settings.System.WIFI_SLEEP_POLICY, android.provider.Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
	    
        // Filled here as well because a toggle broadcast can arrive before onUpdate has run in
        // this process.
        if(policies == null) {
            policies = context.getResources().getStringArray(R.array.policy_choices);
        }

        // Handle toggles
		if(intent.getAction().equals(ACTION_TOGGLE)) {
            Bundle extras = intent.getExtras();
        	if (extras != null) {
                int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
                		AppWidgetManager.INVALID_APPWIDGET_ID);
        		if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            		// Keeps the newly applied policy so the redraw below shows it on every widget,
            		// not only the tapped one.
            		current_policy = doUpdateSingleWidget(context, awm, widgetId, current_policy, true);
        		} else {
        			Log.e(TAG, "Received toggling for invalid widget id");
        		}
        	}
		}

        // Update all of the widgets with the latest info
        int[] appWidgetIds = awm.getAppWidgetIds(THIS_APPWIDGET);
        
        updateAllWidgets(context, awm, appWidgetIds, current_policy);
		return;
	}
	
	/**
	 * Applies the same policy to each id with toggle false; an empty array does nothing.
	 */
	public static void updateAllWidgets(Context context, AppWidgetManager awm, int appWidgetIds[], int current_policy) {
        LogManager.Log(TAG, "updateWidget", context);              

        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            LogManager.Log(TAG, "Instance " + appWidgetIds[i], context);              

            int appWidgetId = appWidgetIds[i];
            doUpdateSingleWidget(context, awm, appWidgetId, current_policy, false);
        }

		return;

	}
	
	/**
	 * @param current_policy if toggle is true this is the old policy, otherwise it is the policy to apply.
	 * @return the policy that was applied
	 */
	public static int doUpdateSingleWidget(Context context, AppWidgetManager awm, int appWidgetId, int current_policy, boolean toggle) {
        // Builds a fresh RemoteViews for the whole widget each time, so the icon and click intent
        // are both set here before the update is pushed.
        LogManager.Log(TAG, "doUpdate id " + Integer.toString(appWidgetId) + "Curr policy " + Integer.toString(current_policy), context);              

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        if(toggle) {
            // Advances the policy and wraps it; with three choices, 2 becomes 3, then 0.
            current_policy++;
            if(policies != null && current_policy >= policies.length) {
                current_policy = 0;
            }

            LogManager.Log(TAG, "Toggling. New policy " + Integer.toString(current_policy), context);              
        }
        
        // The icon is only set when the settings write reports success; otherwise the view keeps
        // the layout's default image.
        if(WiFiKeepAlive.updateSettings(context, current_policy)) {
    		// Update the service
			WiFiKeepAlive.updateService(context);
    		
    		// Update the view
            int current_policy_icon;
            switch(current_policy) {
            	case 1:
            		current_policy_icon = R.drawable.widget_1;
            		break;
            	case 2:
            		current_policy_icon = R.drawable.widget_2;
            		break;
            	// Any policy outside 1 and 2 shows the policy 0 icon.
            	default:
            	case 0:
            		current_policy_icon = R.drawable.widget_0;
            		break;
            }
    		views.setImageViewResource(R.id.img, current_policy_icon);
    	}

        // Setup the widget to receive events.
        Intent widgetToggleIntent = new Intent(context, Widget.class);
        Bundle extras = new Bundle();
        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        widgetToggleIntent.putExtras(extras);
        widgetToggleIntent.setAction(ACTION_TOGGLE);
        // The widget id is used as the request code so each widget keeps its own PendingIntent;
        // extras alone do not make PendingIntents distinct.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, widgetToggleIntent, 0);
        views.setOnClickPendingIntent(R.id.img, pendingIntent);
		awm.updateAppWidget(appWidgetId, views);
		
		// Returns the policy actually applied, after any toggle, for the caller to spread to other
		// widgets.
		return(current_policy);
	}
	
}
