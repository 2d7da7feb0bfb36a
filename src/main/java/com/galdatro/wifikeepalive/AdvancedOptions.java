/*
 * Shows a checkable list of four workaround switches and a logging switch, and keeps the list
 * rows, the static flags and the stored preferences in step. Each time the screen resumes,
 * onResume rebuilds the list and reloads the flags. The item listener then flips one flag per
 * click, stores it, re-syncs that row and asks WiFiKeepAlive.updateService to apply the result.
 * Workaround four depends on three: turning three off also turns four off, and four cannot be
 * turned on while three is off.
 */
package com.galdatro.wifikeepalive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class AdvancedOptions extends Activity {
    static final String TAG="WiFiKeepAlive-AdvancedOptions";
    static String[] advOptions = null;
    /**
     * Static, so the item listener reaches the list built by the latest onResume.
     */
    static ListView listAdvOptions = null;
    /**
     * These mirror rows 0 to 3 of the list, while row 4 mirrors LogManager.enableLog instead.
     */
    static boolean wa1=false,wa2=false,wa3=false,wa4=false;
	
    private static final int DIALOG_HELP = 0;
    private static final int DIALOG_INFO = 1;

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LogManager.Log(TAG,"Done!",AdvancedOptions.this);
			finish();
		}
	};

	/**
	 * In multiple-choice mode the ListView has already toggled the row's check before this runs,
	 * so each case sets the row from the flag to keep the two in step, which matters when a toggle
	 * is refused.
	 */
	AdapterView.OnItemClickListener advOptionClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Context context = AdvancedOptions.this;
			LogManager.Log(TAG, "Toggling Workaround"+position,context);
			switch(position) {
			case 0:
				if(wa1)
					wa1=false;
				else
					wa1=true;
				WiFiKeepAlive.setPrefsWA(AdvancedOptions.this,1,wa1);
				listAdvOptions.setItemChecked(position, wa1);
			break;
			case 1:
				if(wa2)
					wa2=false;
				else
					wa2=true;
				WiFiKeepAlive.setPrefsWA(AdvancedOptions.this,2,wa2);
				listAdvOptions.setItemChecked(position, wa2);
			break;
			case 2:
				if(wa3) {
					wa3 = false;
					// Four needs three, so switching three off also switches four off and unchecks
					// the row below it, position+1.
					if(wa4) {
						wa4 = false;
						WiFiKeepAlive.setPrefsWA(AdvancedOptions.this,4,wa4);
						listAdvOptions.setItemChecked(position+1, wa4);
						Toast.makeText(AdvancedOptions.this, R.string.wa3_wa4_dep_notify, Toast.LENGTH_SHORT).show();
					}
				}
				else
					wa3 = true;
				WiFiKeepAlive.setPrefsWA(AdvancedOptions.this,3,wa3);
				listAdvOptions.setItemChecked(position, wa3);
			break;
			case 3:
				if(wa4) {
					wa4 = false;
				}
				else if(wa3) {
					wa4 = true;
				}
				else  {
					// Refused: wa4 stays false, and the setItemChecked call below unchecks the row
					// that the click just checked.
					Toast.makeText(AdvancedOptions.this, R.string.wa4_wa3_dep_notify, Toast.LENGTH_SHORT).show();					
				}
				
				WiFiKeepAlive.setPrefsWA(AdvancedOptions.this,4,wa4);
				listAdvOptions.setItemChecked(position, wa4);
				break;
			case 4: // Toggle Logging!
				if(LogManager.enableLog) {
					LogManager.enableLog=false;
				}
				else {
					LogManager.enableLog=true;
				}
				WiFiKeepAlive.setPrefsLogging(AdvancedOptions.this, LogManager.enableLog);
				listAdvOptions.setItemChecked(position, LogManager.enableLog);
			break;
			}
			// Runs after any click, even one on a row past 4 that no case handles.
			WiFiKeepAlive.updateService(AdvancedOptions.this);
		}
	};
	
	public void onCreate(Bundle savedInstanceState){
		LogManager.Log(TAG,"onCreate",this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		
		// The layout and adapter are rebuilt on every resume, so all rows start unchecked and only
		// the flags that are true get checked below.
		setContentView(R.layout.advanced_options);
		listAdvOptions = (ListView) findViewById(R.id.l_advOptionsChoice);
		advOptions = getResources().getStringArray(
				R.array.advanced_options_choices);
		listAdvOptions.setItemsCanFocus(false);
		listAdvOptions.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listAdvOptions.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice,
				advOptions));
		
		wa1 = WiFiKeepAlive.getPrefsWA(this, 1);
		wa2 = WiFiKeepAlive.getPrefsWA(this, 2);
		wa3 = WiFiKeepAlive.getPrefsWA(this, 3);
		wa4 = WiFiKeepAlive.getPrefsWA(this, 4);
		
		// Repairs a stored state where four is on without three, for example wa3=false and
		// wa4=true becomes wa4=false in both the flag and the preference.
		if(!wa3 && wa4) {
			wa4=false;
			WiFiKeepAlive.setPrefsWA(this,4,false);
			
		}
		
		// Loaded here so that row 4 shows the stored logging choice.
		LogManager.enableLog = WiFiKeepAlive.getPrefsLogging(this);
		
		if(wa1)
			listAdvOptions.setItemChecked(0, true);

		if(wa2)
			listAdvOptions.setItemChecked(1, true);

		if(wa3)
			listAdvOptions.setItemChecked(2, true);
		
		if(wa4)
			listAdvOptions.setItemChecked(3, true);
		
		if(LogManager.enableLog)
			listAdvOptions.setItemChecked(4, true);
		
		listAdvOptions
		.setOnItemClickListener(advOptionClickListener);
		Button button = (Button) findViewById(R.id.b_advOptionsbutton);
		button.setOnClickListener(buttonOnClickListener);
		Toast.makeText(this, R.string.prompt_for_menu, Toast.LENGTH_LONG).show();
		super.onResume();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu, menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for any item, including ids that have no case.
        switch (item.getItemId()) {
            case R.id.menu_help:
               showDialog(DIALOG_HELP);
               break;
            case R.id.menu_info:
               showDialog(DIALOG_INFO);
               break;
        }
        return true;
     }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	View layout = inflater.inflate(R.layout.menu_dialog, (ViewGroup) findViewById(R.id.layout_menu_dialog));
    	TextView text = (TextView) layout.findViewById(R.id.menu_dialog_text);
    	
    	switch (id) {
    	case DIALOG_HELP:
    		builder.setTitle(R.string.menu_help_adv_dialog_title);
    		text.setText(R.string.menu_help_adv_dialog_text);
    		break;
    	// Any id other than DIALOG_HELP gets the info dialog.
    	default:
    		builder.setTitle(R.string.menu_info_dialog_title);
    		text.setText(R.string.menu_info_dialog_text);
    		break;
    	}
    	
    	builder.setIcon(R.drawable.icon).setView(layout)
    	.setNeutralButton("Done", new DialogInterface.OnClickListener() {
    		// Cancel only closes the dialog, because the Activity keeps the dialog built for this
    		// id and reuses it on later showDialog calls.
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    		}
    	});
    	AlertDialog dialog = builder.create();
    	return dialog;
    }

}
