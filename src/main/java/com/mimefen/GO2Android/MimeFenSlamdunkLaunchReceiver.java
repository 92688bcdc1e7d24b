/*
 * Broadcast receiver that starts MimeFenSlamdunkService only while the prefMobileDataKick
 * preference is on.
 */
package com.mimefen.GO2Android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MimeFenSlamdunkLaunchReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent i) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // It defaults to false, so an unset preference never starts the service.
        boolean slamdunkEnabled = prefs.getBoolean(Global.prefMobileDataKick, false);
        if (slamdunkEnabled) {
            // If a check task is still running, the service ignores this start.
            Intent serviceIntent = new Intent(ctx, MimeFenSlamdunkService.class);
            ctx.startService(serviceIntent);
        }
    }
}
