package com.mimefen.GO2Android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity {
	private PendingIntent alarmIntent;
	private AlarmManager alarms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
    	// Handle mobile data kick preference
    	Preference prefMobileDataKick = findPreference(Global.prefMobileDataKick);
    	// Turning the kick on starts the service at once. Turning it off cancels the pending
    	// alarm, so that alarm will not start it again.
    	prefMobileDataKick.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean enabled = (Boolean) newValue;
				if (enabled) {
					// Start the Slamdunk service immediately
					Intent serviceIntent = new Intent(getApplicationContext(), MimeFenSlamdunkService.class);
					getApplicationContext().startService(serviceIntent);

				} else {
					alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
					Intent intentOnAlarm = new Intent(Global.actionSlamdunkConnection);
					// Built with the same action, request code 0 and flags 0 as in
					// MimeFenSlamdunkService.onCreate, so cancel matches that alarm.
					alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentOnAlarm, 0);
					alarms.cancel(alarmIntent);
				}				
				// Returning true lets the new value be saved.
				return true;
			}
		});
    	
    	
    	// Handle Track on/off preference
    	Preference prefTrackPosition = findPreference(Global.prefTrackPosition);
    	prefTrackPosition.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Both values send the same config-change broadcast naming prefTrackPosition. The
				// new value itself is not put in the intent.
				Boolean enabled = (Boolean) newValue;
				if (enabled) {
					// Signal to any active services that they need to reactivate
					Intent intent = new Intent();
					intent.setAction(Global.actionConfigChange);
		 			intent.putExtra(Global.typeConfigChange, Global.prefTrackPosition);
		 			sendBroadcast(intent);
				} else {
					// Signal to any active services that they need to reactivate
					Intent intent = new Intent();
					intent.setAction(Global.actionConfigChange);
		 			intent.putExtra(Global.typeConfigChange, Global.prefTrackPosition);
		 			sendBroadcast(intent);
				}				
				return true;
			}
		});

    }
}
