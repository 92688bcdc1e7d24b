/*
 * Hosts a web portal in a WebView and gives its script native services through one bridge object:
 * toasts, notifications, stored account credentials, preferences, GPS position, barcode scans,
 * tones and a finger-drawn signature pad. onCreate wires the layered views, the web and chrome
 * clients, the bridge, the button listeners and a settings receiver, then starts or stops GPS
 * tracking from the saved preference. The bridge object jsi is the shared state. The signature
 * view queues drawn points into it, the location listener writes the last fix into it, and the
 * Offload and Cancel buttons set its completion flags. Page script reads all of these back by
 * polling the bridge getters.
 */
package com.mimefen.GO2Android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONObject;

public class TaskManagerActivity extends Activity {
	/**
	 * Portal address. It is loaded at start-up, its host decides which http and https links stay
	 * inside the WebView, and updatesAvailable prefixes it to the service path.
	 */
	static final String CONST_GO_BASEURI = "http://portal.taskapp.example";
	WebView webView;
	TextView tvConsole;
	RelativeLayout rlSigCap;
	RelativeLayout rlSigControl;
	RelativeLayout rlWebView;
	RelativeLayout loConsole;
	Button btnOffload;
	Button btnCancel;
	EditText txtConsignee;
	FrameLayout layoutRoot;
	JavaScriptInterface jsi;

	SharedPreferences prefs;

	/**
	 * Set to this activity in onCreate, then used by the inner classes and the chrome client as
	 * the window, title and Context owner.
	 */
	Activity scViewHost;

	LocationManager locManager;
	LocationListener locListener;
	nmeaListener myNMEAListener;
	BroadcastReceiver receiver;

	IntentIntegrator integrator;

	SignatureCaptureView scView;
	/**
	 * Created during activity construction, so it posts to the UI thread. Bridge methods are
	 * called by the WebView off that thread, so they hand view changes to this handler.
	 */
	Handler invokeCapture = new Handler();

	/**
	 * Keeps portal pages inside the WebView, passes dial and navigation links to other apps, and
	 * consumes every other link.
	 */
	private class PortalWebViewClient extends WebViewClient {
		static final String SCHEME_HTTP = "http://";
		static final String SCHEME_HTTPS = "https://";
		static final String SCHEME_FTP = "ftp://";
		static final String SCHEME_WTAI = "wtai://wp/";
		static final String SCHEME_WTAI_MC = "wtai://wp/mc;";
		static final String SCHEME_WTAI_SD = "wtai://wp/sd;";
		static final String SCHEME_WTAI_AP = "wtai://wp/ap;";

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Only DNS lookup failures are retried, by reloading after 5000 ms. A reload that
			// fails the same way lands here again, so retries repeat every five seconds until the
			// host resolves.
			if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
				webView.postDelayed(new Runnable() {
					public void run() {
						webView.reload();
					}
				}, 5000);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the url itself. The flag starts true
			// and is cleared only for links that belong inside the portal.
			boolean overRide = true;
			if (url.startsWith(SCHEME_WTAI) && url.startsWith(SCHEME_WTAI_MC)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url.substring(SCHEME_WTAI_MC.length())));
				startActivity(intent);
			} else if (url.startsWith("tel://")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url.substring(6)));
				startActivity(intent);
			} else if (url.startsWith("imp://")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:" + url.substring(6)));
				startActivity(intent);
			} else if ((!url.startsWith(SCHEME_HTTP) || url.startsWith(SCHEME_HTTP + Uri.parse(CONST_GO_BASEURI).getHost() + "/"))
					&& (!url.startsWith(SCHEME_HTTPS) || url.startsWith(SCHEME_HTTPS + Uri.parse(CONST_GO_BASEURI).getHost() + "/"))
					&& !url.startsWith(SCHEME_FTP)) {
				overRide = false;
			}
			return overRide;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialise preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Show page load progress in the title bar
		scViewHost = this;
		// requestFeature has to run before setContentView, otherwise Android throws.
		scViewHost.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.main);
		// Turns on the title-bar progress indicator that onProgressChanged updates.
		scViewHost.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

		// layoutRoot is a FrameLayout that stacks the web, signature, control and console layers.
		// bringChildToFront decides which layer is visible on top.
		layoutRoot = (FrameLayout) this.findViewById(R.id.loRoot);
		rlSigCap = (RelativeLayout) this.findViewById(R.id.rlSigCap);
		rlSigControl = (RelativeLayout) this.findViewById(R.id.rlSigControl);
		rlWebView = (RelativeLayout) this.findViewById(R.id.loWebView);
		loConsole = (RelativeLayout) this.findViewById(R.id.loConsole);
		btnOffload = (Button) this.findViewById(R.id.btnOffload);
		btnCancel = (Button) this.findViewById(R.id.btnCancel);
		txtConsignee = (EditText) this.findViewById(R.id.txtConsignee);

		webView = (WebView) findViewById(R.id.webView);
		tvConsole = (TextView) this.findViewById(R.id.tvConsole);

		// set the front layer to page loading first
		layoutRoot.bringChildToFront(rlWebView);

		WebChromeClient chromeClient = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Show loading progress in title bar only
				scViewHost.setTitle(new StringBuilder().append(getString(R.string.app_name)).append(" - ")
						.append(scViewHost.getString(R.string.feedbackBrowserLoading)).append("...").toString());
				// setProgress expects a value from 0 to 10000, so the WebView's 0 to 100 range is
				// multiplied by 100. At 100 the indicator reaches 10000 and the title loses its
				// loading suffix.
				scViewHost.setProgress(progress * 100);
				if (progress == 100)
					scViewHost.setTitle(getString(R.string.app_name));
			}

			// Each script console line becomes "source {line} message" in the console panel, which
			// the Console menu item shows or hides.
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				// Redirect the JavaScript console messages to main Android console view
				tvConsole.append(new StringBuilder().append(sourceID).append(" {").append(lineNumber).append("} ").append(message).append("\n").toString());
			}
		};
		webView.setWebChromeClient(chromeClient);

		// Load the required content
		webView.loadUrl(CONST_GO_BASEURI);
		// The package name builds the database and app-cache paths inside the app's private data
		// directory.
		String packageName = "com.mimefen.GO2Android";

		// Set the webViewClient to ensure all content loads in
		// the custom control not elsewhere

		WebSettings ws = webView.getSettings();
		// JavaScript has to be on for the portal and for the GO2Android bridge to work.
		ws.setJavaScriptEnabled(true);
		ws.setDatabaseEnabled(true);
		ws.setDatabasePath("/data/data/" + packageName + "/databases");
		ws.setDomStorageEnabled(true);
		ws.setAppCachePath("/data/data/" + packageName + "/cache");
		ws.setAppCacheEnabled(true);
		// Matches the User-Agent header that updatesAvailable sends on its own requests.
		ws.setUserAgentString("N");

		webView.setWebViewClient(new PortalWebViewClient());

		// Add the Javascript interface which enables the JS routines to
		// communicate with this activity and its components
		jsi = new JavaScriptInterface(this);
		// Page script reaches jsi's public methods through the global name GO2Android.
		webView.addJavascriptInterface(jsi, "GO2Android");

		// Signature related event listeners
		btnOffload.setOnClickListener(offloadListener);
		btnCancel.setOnClickListener(cancelListener);

		// Give the web view focus
		webView.requestFocus(View.FOCUS_DOWN);

		// Define a listener that responds to location updates
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Created up front. togglePositionTracking clears this reference when tracking stops and
		// creates a new listener when it starts again.
		locListener = new MyLocationListener();

		// Define a listener that responds to settings notifications
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reacts only to config-change broadcasts whose type extra names the
				// track-position preference. setPref sends these, so a page that changes that
				// preference starts or stops GPS at once.
				if (intent.getAction().equals(Global.actionConfigChange)) {
					if (intent.getStringExtra(Global.typeConfigChange).equals(Global.prefTrackPosition)) {
						// alter position tracking in response to user setting
						// change
						togglePositionTracking(prefs.getBoolean(Global.prefTrackPosition, false));
					}
				}
			}
		};
		IntentFilter iFilter = new IntentFilter(Global.actionConfigChange);
		// Registered here and unregistered in onDestroy. The two calls must stay paired.
		registerReceiver(receiver, iFilter);

		// Now define the way the location based events are delivered
		togglePositionTracking(prefs.getBoolean(Global.prefTrackPosition, false));

		// If the scanner helper cannot be built, integrator stays null and scanBarcode does
		// nothing.
		try {
			integrator = new IntentIntegrator(this);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver is removed first, so no broadcast can restart tracking while the activity
		// tears down. The GPS listeners are removed after that.
		unregisterReceiver(receiver);
		togglePositionTracking(false);
		super.onDestroy();
	}
	
	/**
	 * Tracking starts only when requested and the GPS provider is enabled. Any exception while
	 * asking the provider counts as disabled. Stopping also wipes jsi's fix, so the getters return
	 * 0 and an empty timestamp.
	 */
	public void togglePositionTracking(boolean enable)
	{
		// called when the position tracking preference setting is changed
		boolean gpsEnabled = false;
		try
		{
			gpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception ex) {}
			
		if (enable && gpsEnabled) {
			// if required, set up location manager events
			if (myNMEAListener == null)
				myNMEAListener = new nmeaListener(getApplicationContext());
			if (locListener == null)
				locListener = new MyLocationListener();
			// A minimum time and distance of 0 ask for every GPS fix as it arrives.
			locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locListener);
			// The NMEA listener supplies the satellite time that MyLocationListener prefers as the
			// fix timestamp.
			locManager.addNmeaListener(myNMEAListener);
		} else {
			if (locListener != null)
				locManager.removeUpdates(locListener);
			if (myNMEAListener != null)
				locManager.removeNmeaListener(myNMEAListener);
			// set object references to null to prevent unnecessary events from
			// firing
			locListener = null;
			myNMEAListener = null;
			// The location getters check this null timestamp to decide whether a fix exists.
			jsi.lastLocationTimestamp = null;
			jsi.lastKnownLatitude = 0;
			jsi.lastKnownLongitude = 0;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// The scanner library returns null for results that are not its scan. The getContents call
		// then throws and the empty catch swallows it, as it also does for a scan with no
		// contents.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		try {
			// Non-empty scan text goes to the page's onBarcodeScanned. JSONObject.quote adds the
			// quotes and escapes, so a"b is passed as "a\"b".
			if (scanResult.getContents().length() > 0)
				// pass the scanned text as a properly escaped JavaScript string literal
				webView.loadUrl("javascript:onBarcodeScanned(" + JSONObject.quote(scanResult.getContents()) + ");");
		} catch (Exception e) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case R.id.menuOptions_Refresh:
			webView.loadUrl(webView.getUrl());
			break;
		case R.id.menuOptions_Signoff:
			// Strips any fragment and adds #signout. For example, page#tasks becomes page#signout,
			// and page becomes page#signout.
			webView.loadUrl(webView.getUrl().replaceAll("#.*$", "") + "#signout");
			break;
		case R.id.menuOptions_Console:
			// Toggles the console panel. When it is shown, it is raised above the other layers.
			if (loConsole.getVisibility() == View.VISIBLE) {
				loConsole.setVisibility(View.INVISIBLE);
			} else {
				loConsole.setVisibility(View.VISIBLE);
				layoutRoot.bringChildToFront(loConsole);
			}
			break;
		case R.id.menuOptions_Settings:
			Intent settingsActivity = new Intent(getBaseContext(), PreferencesActivity.class);
			startActivity(settingsActivity);
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	/**
	 * Bridge state that page script polls. The signature view and the buttons write it on the UI
	 * thread, while script reads it through the getters below.
	 */
	public class JavaScriptInterface {
		Context mContext;
		public boolean signatureComplete = false;
		public boolean signatureCancel = false;
		public String cneName = "";
		/**
		 * A raw Vector of point values, queued by drawPoint in drawing order and taken from the
		 * front by getPosition.
		 */
		Vector pos = new Vector();
		/**
		 * Written by MyLocationListener. The getters report it only while lastLocationTimestamp is
		 * non-null.
		 */
		public double lastKnownLatitude = 0;
		public double lastKnownLongitude = 0;
		public Date lastLocationTimestamp = null;

		/** Instantiate the interface and set the context */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		/** Show a toast from the web page */
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		/** Display signature capture view */
		public void showCapture() {
			// Clears the flags, name and point queue before each capture, so results from an
			// earlier signature cannot be read back.
			signatureCancel = false;
			signatureComplete = false;
			cneName = "";
			pos = new Vector();
			// View changes have to run on the UI thread, so they are posted through invokeCapture.
			invokeCapture.post(new Runnable() {
				public void run() {
					layoutRoot.bringChildToFront(rlSigCap);
					layoutRoot.bringChildToFront(rlSigControl);
					// A new drawing view is made for each capture. The Offload and Cancel
					// listeners detach it again.
					scView = new SignatureCaptureView(scViewHost);

					rlSigCap.addView(scView);
					txtConsignee.setText("");
				}
			});
		}

		/** add position to JavaScript signature form */
		public void setPosition(float x, float y) {
			point p = new point();
			p.x = x;
			p.y = y;
			pos.add(p);
		}

		/** clear position from JavaScript signature form */
		public void clearPosition() {
			pos.clear();
		}

		/** send point to JavaScript signature form */
		public point getPosition() {
			// firstElement throws when the queue is empty, so callers check getSize first.
			point p = (point) pos.firstElement();
			pos.removeElementAt(0);
			return p;
		}

		/** get number of stored positions */
		public int getSize() {
			return pos.size();
		}

		/** get consignee name */
		public String getName() {
			return cneName;
		}

		/** check if signature capture complete */
		public boolean getCompl() {
			return signatureComplete;
		}

		/** check if signature capture cancelled */
		public boolean getCanc() {
			return signatureCancel;
		}

		/** route to JavaScript the point */
		public signatureResult getSignature() {
			// Drains the queue until a (0,0) point or until it is empty, since a new point
			// defaults to (0,0). Pen-up markers (-1,-1) are included. For example, the queue
			// (10,20),(-1,-1) gives "x: 10.0, y: 20.0    x: -1.0, y: -1.0    ".
			signatureResult sr = new signatureResult();

			// the points end at a (0,0) point or when none are left
			point p = this.getSize() > 0 ? this.getPosition() : new point();
			while (p.x != 0 || p.y != 0) {
				sr.name += "x: " + p.x + ", y: " + p.y + "    ";
				p = this.getSize() > 0 ? this.getPosition() : new point();
			}
			return sr;
		}

		/** check for valid accounts */
		public String getAccounts() {
			// Return any accounts values
			String retVal = null;
			AccountManager am = AccountManager.get(mContext);
			// Uses the first account of the app's type and returns its name and password joined by
			// a separator character. It returns null when no such account exists.
			Account[] accts = am.getAccountsByType(MimeFenAccountConstants.ACCOUNT_TYPE);
			if (accts.length > 0) {
				Account acct = accts[0];
				String accountName = acct.name;
				String password = am.getPassword(acct);
				retVal = accountName + "\u00B7" + password;
			}
			return retVal;
		}

		/** Send a notification to Android's notification service */
		public void showNotification(String tickText, String title, String text) {
			// The nag preference is read on each call, so a change takes effect with the next
			// notification.
			boolean nagNotifications = prefs.getBoolean(Global.prefNagNotifications, false);

			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

			int icon = R.drawable.notify;
			CharSequence tickerText = tickText;
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);

			Context context = getApplicationContext();
			Intent notificationIntent = new Intent(scViewHost, TaskManagerActivity.class);

			// FLAG_NO_CLEAR keeps the notification from being swiped away, and the auto-cancel
			// flag added below removes it when tapped. CLEAR_TOP with SINGLE_TOP brings back the
			// running activity instead of stacking a new one.
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(scViewHost, 0, notificationIntent, 0);

			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			if (nagNotifications) {
				// An insistent notification repeats its sound until the user handles it.
				notification.flags |= Notification.FLAG_INSISTENT;
			}
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			notification.setLatestEventInfo(context, title, text, contentIntent);

			// The fixed id 1 means each new notification replaces the one before it.
			mNotificationManager.notify(1, notification);

		}

		public double getLongitude() {
			// Returns 0 when there has been no fix since tracking last started.
			return lastLocationTimestamp == null ? 0 : lastKnownLongitude;
		}

		public double getLatitude() {
			return lastLocationTimestamp == null ? 0 : lastKnownLatitude;
		}

		public String getLocationTimestamp() {
			String ret;
			if (lastLocationTimestamp == null) {
				ret = "";
			} else {
				// The result has the shape yyyy/MM/ddTHH:mm:ssZ in UTC, because the space in the
				// pattern is replaced by T after formatting.
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss'Z'");
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				ret = df.format(lastLocationTimestamp).replace(" ", "T");
			}
			return ret;
		}

		public double getVersion() {
			return Global.metaPackageVersion;
		}

		public void scanBarcode() {
			// integrator is null when its construction failed in onCreate.
			if (integrator != null) {
				integrator.initiateScan();
			}
		}

		public String getPref(String prefName) {
			// Returns the stored value's toString, so a stored boolean comes back as "true" or
			// "false". It returns null for names that were never stored.
			Map<String, ?> prefVals = prefs.getAll();
			String retVal = null;
			if (prefVals.containsKey(prefName))
				retVal = prefVals.get(prefName).toString();
			return retVal;
		}

		/**
		 * Only names listed in Global.prefTypes are accepted, and the text is parsed as the
		 * declared type. A parse failure, such as "abc" for an Integer, is caught and returns
		 * false, with nothing stored or broadcast. parseBoolean never fails: anything but "true",
		 * in any case, stores false.
		 */
		public boolean setPref(String prefName, String prefValue) {
			boolean retVal = false;

			if (Global.prefTypes.containsKey(prefName)) {
				try {
					String prefType = Global.prefTypes.get(prefName);

					SharedPreferences.Editor pe = prefs.edit();

					if (prefType.equals("java.lang.String")) {
						pe.putString(prefName, prefValue);
						pe.commit();
					} else if (prefType.equals("java.lang.Integer")) {
						Integer prefInt = Integer.parseInt(prefValue);
						pe.putInt(prefName, prefInt);
						pe.commit();
					} else if (prefType.equals("java.lang.Long")) {
						Long prefLong = Long.parseLong(prefValue);
						pe.putLong(prefName, prefLong);
						pe.commit();
					} else if (prefType.equals("java.lang.Float")) {
						Float prefFloat = Float.parseFloat(prefValue);
						pe.putFloat(prefName, prefFloat);
						pe.commit();
					} else if (prefType.equalsIgnoreCase("java.lang.Boolean")) {
						Boolean prefBool = Boolean.parseBoolean(prefValue);
						pe.putBoolean(prefName, prefBool);
						pe.commit();
					}

					Intent i = new Intent();
					i.setAction(Global.actionConfigChange);
					i.putExtra(Global.typeConfigChange, prefName);
					// The broadcast reaches this activity's receiver, which acts only on the
					// track-position preference.
					sendBroadcast(i);
					retVal = true;
				} catch (Exception e) {
					// Invalid value
				}
			}
			return retVal;
		}

		/**
		 * Runs a blocking POST on the calling thread, with the three ids sent as cookies. A
		 * network failure returns false, and any status except 304 returns true.
		 */
		public boolean updatesAvailable(String entityID, String gid, String uid) {
			boolean retVal = false;

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(CONST_GO_BASEURI + "/service/app.aspx/ua");
			httpPost.setHeader("Cookie", "g=" + gid + "; u=" + uid + "; v=" + entityID);
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("User-Agent", "N");
			// Turns off the Expect: 100-continue handshake, so the request goes out in a single
			// exchange.
			httpPost.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			HttpResponse response = null;

			try {
				response = httpClient.execute(httpPost);
			} catch (ClientProtocolException e) {
				return retVal;
			} catch (IOException e) {
				return retVal;
			}

			StatusLine statusLine = response.getStatusLine();
			// The connection manager is shut down once the status line has been read, and the body
			// is never read.
			httpClient.getConnectionManager().shutdown();
			if (statusLine.getStatusCode() != 304) {
				retVal = true;
			}
			return retVal;
		}
		
		public void generateTone(int sampleRate, float frequency, float volume)
		{
			try
			{
				// Any exception is swallowed, so bad arguments give silence with no error reaching
				// the script.
				ToneGenerator.generateTone(sampleRate, frequency, volume);
			}
			catch (Exception ex) {}
		}

		/**
		 * A new point is (0,0), which is the terminator getSignature stops at.
		 */
		class point {
			float x;
			float y;

			public float getX() {
				return x;
			}

			public float getY() {
				return y;
			}
		}

		class signatureResult {
			point[] points;
			String name = "";

			public String getName() {
				return name;
			}
		}
		
	}

	/**
	 * Draws white strokes onto an offscreen black bitmap and shows that bitmap. Each drawn point,
	 * and each pen lift, is also queued on jsi.
	 */
	public class SignatureCaptureView extends View {
		private static final int FADE_ALPHA = 0x06;
		/**
		 * 256 / 6 is 42 in integer division, so this limit is 46. drawPoint sets mFadeSteps to 0
		 * on fresh ink, and fade stops once the count reaches 46.
		 */
		private static final int MAX_FADE_STEPS = 256 / FADE_ALPHA + 4;
		private static final int TRACKBALL_SCALE = 10;
		private Bitmap mBitmap;
		private Canvas mCanvas;
		private final Rect mRect = new Rect();
		private final Paint mPaint;
		private final Paint mFadePaint;
		private int mFadeSteps = MAX_FADE_STEPS;
		private float mCurX;
		private float mCurY;
		private float mCurPressure;
		private float mLastX = -1;
		private float mLastY = -1;
		private boolean mFirstPoint = true;

		public SignatureCaptureView(Context context) {
			super(context);

			setFocusable(true);

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setARGB(255, 255, 255, 255);
			mPaint.setStrokeWidth(5);

			mFadePaint = new Paint();
			mFadePaint.setDither(true);
			mFadePaint.setARGB(255, 0, 0, 0);

		}

		/**
		 * Clears the signature capture view
		 */
		public void clear() {
			if (mCanvas != null) {
				// Fills the canvas with opaque black. drawPoint sets the colour again before each
				// line, so the black paint does not carry over into strokes.
				mPaint.setARGB(0xff, 0, 0, 0);
				mCanvas.drawPaint(mPaint);
				invalidate();
				mFadeSteps = MAX_FADE_STEPS;
			}
		}

		public void fade() {
			if (mCanvas != null && mFadeSteps < MAX_FADE_STEPS) {
				mCanvas.drawPaint(mFadePaint);
				invalidate();
				mFadeSteps++;
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The bitmap only grows. For example, a 480x800 view rotated to 800x480 gets an
			// 800x800 bitmap, with the old drawing copied at the origin.
			int curW = mBitmap != null ? mBitmap.getWidth() : 0;
			int curH = mBitmap != null ? mBitmap.getHeight() : 0;
			if (curW >= w && curH >= h) {
				return;
			}

			if (curW < w)
				curW = w;
			if (curH < h)
				curH = h;

			Bitmap newBitmap = Bitmap.createBitmap(curW, curH,

					Bitmap.Config.RGB_565);

			Canvas newCanvas = new Canvas();
			newCanvas.setBitmap(newBitmap);
			if (mBitmap != null) {
				newCanvas.drawBitmap(mBitmap, 0, 0, null);
			}
			mBitmap = newBitmap;
			mCanvas = newCanvas;
			mFadeSteps = MAX_FADE_STEPS;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mBitmap != null) {
				canvas.drawBitmap(mBitmap, 0, 0, null);
			}
		}

		@Override
		public boolean onTrackballEvent(MotionEvent event) {
			// Trackball events carry relative motion, so it is added onto mCurX/mCurY, scaled by
			// the device precision times 10, and drawn at width 16.
			final int N = event.getHistorySize();
			float scaleX = event.getXPrecision() * TRACKBALL_SCALE;
			float scaleY = event.getYPrecision() * TRACKBALL_SCALE;
			for (int i = 0; i < N; i++) {
				mCurX += event.getHistoricalX(i) * scaleX;
				mCurY += event.getHistoricalY(i) * scaleY;
				drawPoint(mCurX, mCurY, 1.0f, 16.0f);
			}
			mCurX += event.getX() * scaleX;
			mCurY += event.getY() * scaleY;
			drawPoint(mCurX, mCurY, 1.0f, 16.0f);
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// A lifted finger queues the (-1,-1) pen-up marker, which ends the stroke. A cancel
			// returns without a marker.
			final int action = event.getAction();

			// if the user lifts their finger, that marks the end of
			// the signature
			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {
				if (action == MotionEvent.ACTION_UP) {
					drawPoint(-1, -1, 1, mCurPressure);
				}
				return true;
			}

			final int N = event.getHistorySize();

			int P = event.getPointerCount();

			// Only the first pointer is drawn, even in multi-touch events.
			if (P > 1) {
				P = 1;
			}

			// The batched history samples are drawn before the current position, so the line
			// follows the finger in time order.
			for (int i = 0; i < N; i++) {
				for (int j = 0; j < P; j++) {
					mCurX = event.getHistoricalX(j, i);
					mCurY = event.getHistoricalY(j, i);
					mCurPressure = event.getHistoricalPressure(j, i);
					mCurPressure = 5;
					drawPoint(mCurX, mCurY, 1.0f, mCurPressure);
				}
			}
			for (int j = 0; j < P; j++) {
				mCurX = event.getX(j);
				mCurY = event.getY(j);
				mCurPressure = event.getPressure(j);
				mCurPressure = 5;
				drawPoint(mCurX, mCurY, 1.0f, mCurPressure);
			}
			return true;
		}

		/**
		 * Each point is queued on jsi first, including pen-up markers. Touch passes pressure 1 and
		 * width 5, which gives alpha 255*1 = 255 and a stroke width of 5/2 = 2.5.
		 */
		private void drawPoint(float x, float y, float pressure, float width) {
			jsi.setPosition(x, y);

			// if desired line width is under 1 set to 1 pixel
			if (width < 1) {
				width = 1;
			}
			// if this is the end of the signature (line lifted) do nothing,
			// but set up for a new line
			if (x == -1 && y == -1) {
				mFirstPoint = true;
				mLastX = x;
				mLastY = y;
			} else {

				// The first point of a stroke draws nothing and only becomes the start of the next
				// line.
				if (mBitmap != null && !mFirstPoint) {
					float rad = width / 2;
					int pres = (int) (255f * pressure);

					mPaint.setARGB(pres, 255, 255, 255);
					mPaint.setStrokeWidth(rad);

					mCanvas.drawLine(mLastX, mLastY, x, y, mPaint);

					float left;
					float right;
					float top;
					float bottom;

					left = mLastX;
					top = mLastY;
					right = x;
					bottom = y;

					if (y < top) {
						top = y;
						bottom = mLastY;
					}

					if (x < left) {
						left = x;
						right = mLastX;
					}

					top = top - rad;
					bottom = bottom + rad;

					left = left - rad;
					right = right + rad;

					// Only the area around the segment is redrawn. For example, from (10,50) to
					// (30,20) with a radius of 2.5 the area is 7.5,17.5 to 32.5,52.5, cast to
					// 7,17,32,52.
					mRect.set((int) left, (int) top, (int) right, (int) bottom);

					invalidate(mRect);
				}
				mFirstPoint = false;
				// Stores mCurX/mCurY. Both callers pass exactly these as x and y, so this records
				// the point just drawn.
				mLastX = mCurX;
				mLastY = mCurY;
				mFadeSteps = 0;
			}
		}
	}

	// track the actions on the current sigCapWindow
	private View.OnClickListener offloadListener = new View.OnClickListener() {
		// Marks the capture complete and copies the consignee name for script to poll. The point
		// queue stays in place for getSignature.
		public void onClick(View btnOffload) {
			jsi.signatureComplete = true;
			jsi.cneName = txtConsignee.getText().toString();
			layoutRoot.bringChildToFront(rlWebView);
			if (scView != null) {
				rlSigCap.removeView(scView);
				scView = null;
			}
			webView.requestFocus(View.FOCUS_DOWN);
		}
	};

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View btnCancel) {
			// Cancel leaves cneName empty, as showCapture set it.
			jsi.signatureCancel = true;
			layoutRoot.bringChildToFront(rlWebView);
			if (scView != null) {
				rlSigCap.removeView(scView);
				scView = null;
			}

			webView.requestFocus(View.FOCUS_DOWN);
		}
	};

	// Handles location updates
	public class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			// A fix is stored only while tracking is on. The NMEA listener's latestDate is
			// preferred, and the fix's own time is the fallback.
			if (myNMEAListener != null) {
				jsi.lastLocationTimestamp = myNMEAListener.latestDate;
				if (jsi.lastLocationTimestamp == null)
					jsi.lastLocationTimestamp = new Date(loc.getTime());
				jsi.lastKnownLatitude = loc.getLatitude();
				jsi.lastKnownLongitude = loc.getLongitude();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
