/*
 * Shows a settings screen that binds six checkboxes to boolean entries in the app's private shared
 * preferences. Each box is first set from the stored value and then given a listener that writes
 * every toggle back immediately. Three notification entries use literal keys, and three use the
 * public constants. Every default is true except the 24-hour clock.
 */
package com.DalvoNo.SilentTime;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class Settings extends Activity {
	
	/**
	 * Assigned in onCreate before any listener is attached, and used by all six listeners to edit
	 * the same file.
	 */
	private SharedPreferences settings;
	
	/**
	 * Key names in the preferences file opened in onCreate. Other readers must use the same
	 * defaults as here, or they will disagree while a key is unset.
	 */
	public static final String SETTINGS_PERSISTENT_NOTIFICATIONS = "settings.persistent";
	public static final String SETTINGS_24_HOUR_MODE = "settings.24hour";
	public static final String SETTINGS_START_WEEK_ON_MONDAY = "settings.mondayWeek";
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The layout must contain all six checkbox ids used below, or the casts and calls will
		// fail on a null view.
		setContentView(R.layout.settings);
		setTitle("Silent Time | Settings");
		// MODE_PRIVATE limits the file to this app. The name must match wherever these settings
		// are read.
		settings = getSharedPreferences("com.DalvoNo.SilentTime", MODE_PRIVATE);  
		
		//initialize the enable notifications checkbox
		((CheckBox)findViewById(R.id.settings_notifications)).setChecked(settings.getBoolean("mNotify", true));
		((CheckBox)findViewById(R.id.settings_notifications)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			// The listener is attached after setChecked, so loading the stored value does not
			// trigger a write.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("mNotify", isChecked);
				// commit writes to disk synchronously on the UI thread. Its success result is not
				// checked.
				editor.commit();
				
			}
		});

		//initialize the enable notification sound checkbox
		((CheckBox)findViewById(R.id.settings_notify_sound)).setChecked(settings.getBoolean("mNotifySound", true));
		((CheckBox)findViewById(R.id.settings_notify_sound)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("mNotifySound", isChecked);
				editor.commit();
				
			}
		});

		//initialize the enable notification vibrate checkbox
		((CheckBox)findViewById(R.id.settings_notify_vibrate)).setChecked(settings.getBoolean("mNotifyVibrate", true));
		((CheckBox)findViewById(R.id.settings_notify_vibrate)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("mNotifyVibrate", isChecked);
				editor.commit();
				
			}
		});
		
		//initialize the enable persistent notifications checkbox
		((CheckBox)findViewById(R.id.settings_persistent)).setChecked(settings.getBoolean(Settings.SETTINGS_PERSISTENT_NOTIFICATIONS, true));
		((CheckBox)findViewById(R.id.settings_persistent)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			// Persistent notifications default to on when the key has never been written.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(Settings.SETTINGS_PERSISTENT_NOTIFICATIONS, isChecked);
				editor.commit();
				
			}
		});
		
		//initialize the 24 hour checkbox
		((CheckBox)findViewById(R.id.settings_24hour_clock)).setChecked(settings.getBoolean(Settings.SETTINGS_24_HOUR_MODE, false));
		((CheckBox)findViewById(R.id.settings_24hour_clock)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			// The 24-hour clock is the only setting that defaults to off.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(Settings.SETTINGS_24_HOUR_MODE, isChecked);
				editor.commit();
				
			}
		});
		
		//initialize the week start day checkbox
		((CheckBox)findViewById(R.id.settings_monday_week)).setChecked(settings.getBoolean(Settings.SETTINGS_START_WEEK_ON_MONDAY, true));
		((CheckBox)findViewById(R.id.settings_monday_week)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			// When the key is unset, the week starts on Monday.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(Settings.SETTINGS_START_WEEK_ON_MONDAY, isChecked);
				editor.commit();
				
			}
		});
	}

}
