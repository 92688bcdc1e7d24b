/*
 * Shared constants for the app: default-preference keys, the names of custom intent actions and
 * their extra key, a version number, and a table mapping some preference keys to value types.
 */
package com.mimefen.GO2Android;

import java.util.HashMap;
import java.util.Map;

// *******************************************************
// Include class for static global variables
public class Global {

 	/**
 	 * Extra key in actionConfigChange broadcasts; its value is the key of the preference that
 	 * changed.
 	 */
 	public static final String	typeConfigChange        = "com.mimefen.GO2Android.TYPE_CONFIG_CHANGE";

 	public static final String	prefUseNMEADate         = "prefUseNMEADate";
 	public static final String	prefMobileDataKick      = "prefMobileDataKick";
 	public static final String	prefTrackPosition       = "prefTrackPosition";
    public static final String  prefNagNotifications    = "prefNagNotifications";                                                                   

    public static final String  actionConfigChange      = "com.mimefen.GO2Android.ACTION_CONFIG_CHANGE";
    public static final String  actionSlamdunkConnection = "com.mimefen.GO2Android.ACTION_SLAMDUNK_CONNECTION";

    public static final double  metaPackageVersion = 1.95 ;
    
	/**
	 * Maps a preference key to the class name of its stored value; the static block fills it once,
	 * when the class loads.
	 */
	public static final Map<String, String> prefTypes =
	                                      new HashMap<String, String>();
	static {   
		       prefTypes.put(prefMobileDataKick,"java.lang.Boolean");
               prefTypes.put(prefTrackPosition,"java.lang.Boolean");
               prefTypes.put(prefNagNotifications,"java.lang.Boolean");
               prefTypes.put(prefNagNotifications,"java.lang.Boolean");
           }
} // end class Global
