/*
 * Reads raw NMEA sentences. When a $GPRMC sentence has status A, it parses that fix's UTC time and
 * date into latestDate and records in prefUseNMEADate whether the parse worked.
 */
package com.mimefen.GO2Android;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.OnNmeaMessageListener;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class nmeaListener implements OnNmeaMessageListener {

	private SharedPreferences         prefs ;
	
	nmeaListener(Context ctx) {
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
	public Date latestDate = null;
	
	@Override
	public void onNmeaMessage(String nmea, long timestamp) {
		if (nmea.startsWith("$GPRMC")) {
			String[] tokens = nmea.split(",");
			// Fields 1, 2 and 9 hold time, status and date, so the sentence needs at least ten
			// fields.
			String utcTime = tokens[1];
			String gpsStatus = tokens[2];
			String utcDate = tokens[9];
			if (gpsStatus.equalsIgnoreCase("A")) {			
				// Parse the UTC time and date of the fix
				final DateFormat df = new SimpleDateFormat("HHmmss.S ddMMyy Z");
				// Adding +0000 makes the Z pattern read the time as UTC; a failed parse leaves
				// latestDate unchanged.
				String dateStr = utcTime + " " + utcDate + " +0000";
				try {
					Date date = df.parse(dateStr);
					latestDate = date;
			        SharedPreferences.Editor editor = prefs.edit();			        
			        editor.putBoolean(Global.prefUseNMEADate, true);
			        editor.commit();
				} catch (ParseException e) {
				    SharedPreferences.Editor editor = prefs.edit();			        
				    editor.putBoolean(Global.prefUseNMEADate, false);
				    editor.commit();        
				}
			}
		}		
	}
}
