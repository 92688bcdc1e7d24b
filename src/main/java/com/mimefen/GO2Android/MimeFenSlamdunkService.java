/*
 * Checks mobile-data receive traffic about once a minute. If the byte count has not moved since
 * the last run, it turns flight mode on for about five seconds and then off again, to restart the
 * mobile modem. Each start runs one SlamdunkTask on a background thread. The task compares the
 * current count with the one saved in its own preferences file and saves the new reading. It then
 * queues an alarm that broadcasts actionSlamdunkConnection a minute later, and stops the service.
 */
package com.mimefen.GO2Android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;

public class MimeFenSlamdunkService extends Service {
	private AlarmManager alarms;
	private PendingIntent alarmIntent;
	private String mPulseUrl;
	private SlamdunkTask mTask;
	private static final String PREFS_NAME = "com.mimefen.GO2Android.SlamDunk.Prefs";
	
    public static boolean isCallActive(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only MODE_IN_CALL counts as a call; other audio modes return false.
        return manager.getMode() == AudioManager.MODE_IN_CALL;
    }

	public void onCreate() {
		super.onCreate();
		this.alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intentOnAlarm = new Intent(Global.actionSlamdunkConnection);
		// Request code 0 and flags 0 must match the PendingIntent that PreferencesActivity builds,
		// so that its cancel removes this alarm.
		this.alarmIntent = PendingIntent.getBroadcast(this, 0, intentOnAlarm, 0);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		executeSlamdunk();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Not used
		return null;
	}
	
	private void executeSlamdunk() {
		// A start that arrives while the previous task is still running is ignored, so two checks
		// never toggle flight mode at once.
		if ((mTask == null) || (mTask.getStatus() == AsyncTask.Status.FINISHED)) {
			mTask = (SlamdunkTask) new SlamdunkTask().execute();
		}
		
	}
	
	private class SlamdunkTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
     	   try {
     	        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
     	        final long lastMobileRxBytes = settings.getLong("lastMobileRxBytes", 0);
     	        long currentMobileRxBytes = 0;
     	        // When the count is unsupported (-1) or a call is active, the reading stays 0.
     	        // Storing 0 means the next run cannot toggle.
     	        if ((TrafficStats.getMobileRxBytes() != -1) && (!isCallActive(getApplicationContext()))) {
     	        	currentMobileRxBytes = TrafficStats.getMobileRxBytes();
     	        } 
     	        // This overload throws when the setting is missing; the outer catch swallows that,
     	        // and the finally still reschedules.
     	        final int flightModeOn = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON);
     	        
     	        // Example: stored 52000 and current 52000 with flight mode off means no bytes
     	        // arrived since the last run, so flight mode is toggled. A current 53000, or a
     	        // stored 0 from a first run, skips the toggle.
     	        if ((flightModeOn == 0)  
     	        		&& (lastMobileRxBytes != 0)
     	        		&& (currentMobileRxBytes == lastMobileRxBytes)) {
     	        	// Toggle the mobile data modem
     	        	// Put the modem in flight mode
     	        	Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
     	        	Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
     	        	intent.putExtra("state", true);
     	        	sendBroadcast(intent);
     	        	
     	        	long timeoutExpired = System.currentTimeMillis() + 5000;
     	        	// wait must hold this task object's monitor; it pauses about 5000 ms with
     	        	// flight mode on before switching it off.
     	        	synchronized (this) {
     	        	    try {
     	        	        wait(timeoutExpired - System.currentTimeMillis());
     	        	    } catch (Exception e) {}
     	        	}
     	        	
     	        	// Take the modem out of flight mode
     	        	Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
     	        	intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
     	        	intent.putExtra("state", false);
     	        	sendBroadcast(intent);

     	        }
     	        
     	        // Store the last rxbytes reading
     	        final SharedPreferences.Editor prefEditor = settings.edit();
     	        prefEditor.putLong("lastMobileRxBytes", currentMobileRxBytes);
     	        prefEditor.commit();
     	        
     	   } catch (Exception e) {
     		   // Nothing interesting to do here
     	   } finally {
     		   // Schedule this alarm to come again in a minute
     		   long timeToAlarm = SystemClock.elapsedRealtime() + 1000 * 60;
     		   // Setting an alarm with the same PendingIntent replaces any pending one, so only
     		   // one wake-up is ever queued.
     		   alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToAlarm, alarmIntent);
     		   
     		   // Mark the service as stopped
  		       Intent serviceIntent = new Intent(getApplicationContext(), MimeFenSlamdunkService.class);
  		       // The next alarm broadcast starts the service again; this thread still finishes and
  		       // returns.
  		       getApplicationContext().stopService(serviceIntent);
     	   }
       	return null;   
        }
	}
}
