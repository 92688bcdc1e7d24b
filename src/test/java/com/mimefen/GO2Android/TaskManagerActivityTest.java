/*
 * Tests TaskManagerActivity and its JavaScriptInterface bridge under Robolectric, each on a
 * freshly set-up activity whose bridge is kept in jsi. They cover the portal web view and its
 * clients, the options menu, signature capture, scanning, notifications, GPS and NMEA tracking,
 * page preferences, tones and toasts. Bridge calls that post work to the main thread are followed
 * by idle() before their effects are checked. ShadowSpeaker, registered in the class's Config,
 * replaces AudioTrack's native write and volume calls so the tone's samples and volume can be read
 * back.
 */
package com.mimefen.GO2Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaskManagerActivityTest.ShadowSpeaker.class)
public class TaskManagerActivityTest {
    private static final String PORTAL = "http://portal.taskapp.example/";
    private ActivityController<TaskManagerActivity> controller;
    private TaskManagerActivity activity;
    private TaskManagerActivity.JavaScriptInterface jsi;

    @Before
    public void launch() {
        // setup runs the activity through create, start and resume, so the start page has already
        // been loaded when each test begins.
        controller = Robolectric.buildActivity(TaskManagerActivity.class).setup();
        activity = controller.get();
        jsi = activity.jsi;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensPortalWithBridgeProgressAndConsole() {
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals(TaskManagerActivity.CONST_GO_BASEURI, web.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        // The bridge is registered under the name GO2Android, which is how page scripts reach it.
        assertSame(jsi, web.getJavascriptInterface("GO2Android"));

        WebChromeClient chrome = web.getWebChromeClient();
        String appName = activity.getString(R.string.app_name);
        chrome.onProgressChanged(activity.webView, 40);
        // Below 100 the title is the app name, " - ", the loading text and "..."; at 100 it is the
        // app name alone.
        assertEquals(appName + " - " + activity.getString(R.string.feedbackBrowserLoading) + "...", activity.getTitle());
        chrome.onProgressChanged(activity.webView, 100);
        assertEquals(appName, activity.getTitle());
        chrome.onConsoleMessage("hello", 7, "page.js");
        // Console messages appear as the source, the line number in braces, then the message, each
        // ending in a newline.
        assertEquals("page.js {7} hello\n", activity.tvConsole.getText().toString());
    }

    /** Whether the web view client keeps the link, and the intent it starts instead, if any. */
    private String follow(String url) {
        // Returns "true" or "false" for whether shouldOverrideUrlLoading took the link, followed
        // by the action and data of any activity it started, so a dial reads as true, VIEW, then
        // the tel: address.
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        boolean held = client.shouldOverrideUrlLoading(activity.webView, url);
        Intent started = shadowOf(activity).getNextStartedActivity();
        return held + (started == null ? "" : " " + started.getAction() + " " + started.getData());
    }

    @Test
    public void linksDialNavigateStayOnThePortalOrAreHeldBack() {
        assertEquals("true android.intent.action.VIEW tel:5551234", follow("tel://5551234"));
        assertEquals("true android.intent.action.VIEW tel:5551234", follow("wtai://wp/mc;5551234"));
        assertEquals("true android.intent.action.VIEW google.navigation:q=Main+St", follow("imp://q=Main+St"));
        // The portal itself over http or https stays in the web view (false); any other host, and
        // the portal under another scheme such as ftp, is held back without starting anything.
        assertEquals("false", follow(PORTAL + "tasks"));
        assertEquals("false", follow("https://portal.taskapp.example/tasks"));
        assertEquals("true", follow("http://elsewhere.example/"));
        assertEquals("true", follow("https://elsewhere.example/"));
        assertEquals("true", follow("ftp://portal.taskapp.example/file"));
    }

    @Test
    public void hostLookupErrorReloadsAfterFiveSecondsOnTheMainThread() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Only the host-lookup error counts: after 4999 ms there is no reload and 1 ms later there
        // is exactly one, so the timeout error scheduled none and the lookup error's reload runs
        // 5000 ms later on the main looper.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_TIMEOUT, "timeout", PORTAL);
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", PORTAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void menuRefreshesSignsOffTogglesConsoleAndOpensSettings() {
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // Moves the web view's current address behind the activity's back, so Refresh is shown to
        // reload whatever the page now is, not the start address.
        activity.webView.loadDataWithBaseURL(null, "", "text/html", null, PORTAL + "tasks#list"); // the page moved on
        activity.onOptionsItemSelected(menu.findItem(R.id.menuOptions_Refresh));
        assertEquals(PORTAL + "tasks#list", shadowOf(activity.webView).getLastLoadedUrl());
        activity.onOptionsItemSelected(menu.findItem(R.id.menuOptions_Signoff));
        // Sign-off keeps the current address up to the # and puts signout after it, so tasks#list
        // becomes tasks#signout.
        assertEquals(PORTAL + "tasks#signout", shadowOf(activity.webView).getLastLoadedUrl());

        activity.onOptionsItemSelected(menu.findItem(R.id.menuOptions_Console));
        assertEquals(View.VISIBLE, activity.loConsole.getVisibility());
        // Showing the console also brings it to the front as the root layout's last child;
        // selecting it again hides it as INVISIBLE, not GONE.
        assertSame(activity.loConsole, activity.layoutRoot.getChildAt(activity.layoutRoot.getChildCount() - 1));
        activity.onOptionsItemSelected(menu.findItem(R.id.menuOptions_Console));
        assertEquals(View.INVISIBLE, activity.loConsole.getVisibility());

        activity.onOptionsItemSelected(menu.findItem(R.id.menuOptions_Settings));
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void sign(int action, float x, float y) {
        // Sends a single touch event with the given action at x, y straight to the signature view.
        activity.scView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void signatureRecordsTouchesOffloadKeepsTheNameCancelIsNoted() {
        jsi.showCapture();
        // showCapture does its layout work on the main thread, so idle runs it before the view
        // order is checked.
        idle();
        int top = activity.layoutRoot.getChildCount() - 1;
        // The capture controls end up on top, the capture area just below them, and the signature
        // view inside the capture area.
        assertSame(activity.rlSigControl, activity.layoutRoot.getChildAt(top));
        assertSame(activity.rlSigCap, activity.layoutRoot.getChildAt(top - 1));
        assertSame(activity.rlSigCap, activity.scView.getParent());

        sign(MotionEvent.ACTION_DOWN, 10, 20);
        sign(MotionEvent.ACTION_MOVE, 30, 40);
        sign(MotionEvent.ACTION_UP, 30, 40);
        // Down, move and up each record one point, three in all.
        assertEquals(3, jsi.getSize());
        // getPosition gives the first point, the touch-down at 10, 20.
        TaskManagerActivity.JavaScriptInterface.point first = jsi.getPosition();
        assertEquals(10f, first.getX(), 0f);
        assertEquals(20f, first.getY(), 0f);
        jsi.setPosition(0, 0); // the page's end mark
        // Once that first point has been read, the name lists the points as "x: X, y: Y", each
        // followed by four spaces; the lift is recorded as -1, -1, so the move at 30, 40 comes
        // first and the lift follows it.
        assertEquals("x: 30.0, y: 40.0    x: -1.0, y: -1.0    ", jsi.getSignature().getName());
        sign(MotionEvent.ACTION_DOWN, 5, 5);
        sign(MotionEvent.ACTION_UP, 5, 5);
        // A second stroke gives a name holding just its own points: the down at 5, 5 and the lift.
        assertEquals("x: 5.0, y: 5.0    x: -1.0, y: -1.0    ", jsi.getSignature().getName()); // no end mark
        sign(MotionEvent.ACTION_DOWN, 5, 5);
        jsi.clearPosition();
        // clearPosition empties the recorded points even in the middle of a stroke.
        assertEquals(0, jsi.getSize());

        activity.txtConsignee.setText("Bob Smith");
        activity.btnOffload.performClick();
        // Offload marks the capture as complete and not cancelled, passes the consignee text to
        // the page, drops the signature view and puts the web view back on top.
        assertTrue(jsi.getCompl());
        assertFalse(jsi.getCanc());
        assertEquals("Bob Smith", jsi.getName());
        assertNull(activity.scView);
        assertSame(activity.rlWebView, activity.layoutRoot.getChildAt(top));

        jsi.showCapture();
        idle();
        activity.btnCancel.performClick();
        // Cancel sets the opposite flags and leaves the capture area with no children.
        assertTrue(jsi.getCanc());
        assertFalse(jsi.getCompl());
        assertEquals(0, activity.rlSigCap.getChildCount());
    }

    @Test
    public void barcodeScanStartsScannerAndHandsTheResultToThePage() {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        // The scanner activity and its SCAN filter are registered so the scan intent has an
        // activity to resolve to.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(scanner, scan);

        jsi.scanBarcode();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "AB\"12").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        // The scanned text goes into a javascript: call as a string literal with its double quote
        // escaped, so AB"12 arrives as "AB\"12".
        assertEquals("javascript:onBarcodeScanned(\"AB\\\"12\");", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void notificationReopensTheAppAndNagsWhenAsked() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        jsi.showNotification("New task", "Tasks", "A task is waiting");
        // Notifications are posted under id 1, so a later one replaces the earlier one.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("New task", n.tickerText.toString());
        assertEquals(0, n.flags & Notification.FLAG_INSISTENT);
        // Tapping the notification reopens TaskManagerActivity.
        assertEquals(TaskManagerActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // After the page turns nagging on, the same notification carries FLAG_INSISTENT, which
        // repeats its sound until it is dealt with.
        jsi.setPref(Global.prefNagNotifications, "true");
        jsi.showNotification("New task", "Tasks", "A task is waiting");
        assertEquals(Notification.FLAG_INSISTENT, shadowOf(nm).getNotification(1).flags & Notification.FLAG_INSISTENT);
    }

    /** Turns tracking on from the page with GPS enabled; gives the GPS. */
    private ShadowLocationManager trackingOn() {
        // Enables GPS, then sets the tracking preference through the bridge, which returns true
        // for this known key; idle lets the activity register for GPS before any fix is simulated.
        ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(jsi.setPref(Global.prefTrackPosition, "true"));
        idle();
        return gps;
    }

    private static Location fix(double lat, double lon, long time) {
        // Builds a GPS fix with only latitude, longitude and time set.
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(time);
        return loc;
    }

    @Test
    public void trackingFeedsThePositionAndOffClearsIt() {
        ShadowLocationManager gps = trackingOn();
        gps.simulateLocation(fix(51.5, -0.12, 1700000000000L));
        idle();
        assertEquals(51.5, jsi.getLatitude(), 0);
        assertEquals(-0.12, jsi.getLongitude(), 0);
        // The timestamp is the fix time in UTC, written as year/month/day, a T,
        // hours:minutes:seconds and a Z.
        assertEquals("2023/11/14T22:13:20Z", jsi.getLocationTimestamp());

        jsi.setPref(Global.prefTrackPosition, "false");
        idle();
        // Turning tracking off resets the latitude to 0 and the timestamp to an empty string, and
        // fixes that arrive afterwards are ignored.
        assertEquals(0, jsi.getLatitude(), 0);
        assertEquals("", jsi.getLocationTimestamp());
        gps.simulateLocation(fix(1, 2, 1700000000000L));
        idle();
        assertEquals(0, jsi.getLongitude(), 0);

        trackingOn();
        // Destroying the activity removes its GPS requests and unregisters its config-change
        // receiver.
        controller.destroy();
        assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(Global.actionConfigChange)));
    }

    @Test
    public void nmeaDateOfAValidRmcSentenceIsTaken() {
        ShadowLocationManager gps = trackingOn();
        // A valid RMC sentence, status A, sets prefUseNMEADate to "true"; after that the timestamp
        // comes from the sentence's time and date fields (12:35:19 from 123519), not from the
        // fix's own time.
        gps.simulateNmeaMessage("$GPRMC,123519.00,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A", 0);
        idle();
        assertEquals("true", jsi.getPref(Global.prefUseNMEADate));
        gps.simulateLocation(fix(48.1, 11.5, 1700000000000L));
        idle();
        assertEquals("1994/03/23T12:35:19Z", jsi.getLocationTimestamp());
    }

    @Test
    public void nmeaSentenceNotValidIsIgnoredAndOneThatWontParseIsMarked() {
        ShadowLocationManager gps = trackingOn();
        gps.simulateNmeaMessage("$GPRMC,123519.00,V,,,,,,,230394,,*6A", 0);
        gps.simulateNmeaMessage("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", 0);
        idle();
        // An RMC sentence marked V and any sentence that is not RMC leave the preference unset.
        assertNull(jsi.getPref(Global.prefUseNMEADate));
        gps.simulateNmeaMessage("$GPRMC,12h519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A", 0);
        idle();
        // An A-status RMC sentence whose time field will not parse sets the preference to "false".
        assertEquals("false", jsi.getPref(Global.prefUseNMEADate));
    }

    @Test
    public void pagePreferencesReadAnyAndWriteOnlyKnownKeys() {
        // Written straight into the shared preferences to show that getPref reads any key and
        // returns null when it is absent.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("portalUser", "ann").commit();
        assertEquals("ann", jsi.getPref("portalUser"));
        assertNull(jsi.getPref("nothing"));

        assertTrue(jsi.setPref(Global.prefMobileDataKick, "true"));
        assertEquals("true", jsi.getPref(Global.prefMobileDataKick));
        // A successful setPref broadcasts actionConfigChange with the changed key in the
        // typeConfigChange extra.
        Intent sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Global.actionConfigChange, sent.getAction());
        assertEquals(Global.prefMobileDataKick, sent.getStringExtra(Global.typeConfigChange));

        // Keys outside the writable set are refused with false and left unchanged.
        assertFalse(jsi.setPref("portalUser", "bob"));
        assertEquals("ann", jsi.getPref("portalUser"));
    }

    /** The speaker: takes what an AudioTrack writes and the volume it plays at. */
    @Implements(AudioTrack.class)
    public static class ShadowSpeaker extends ShadowAudioTrack {
        /**
         * Static, so the last track written to, its data and its volume stay readable by the test
         * after the call; each write replaces them.
         */
        static AudioTrack track;
        static short[] samples;
        static float volume;
        @RealObject AudioTrack realTrack;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            track = realTrack;
            // Keeps only the written slice and reports all of it as written.
            samples = java.util.Arrays.copyOfRange(data, offset, offset + size);
            return size;
        }

        @Implementation
        protected void native_setVolume(float left, float right) {
            // Only the left channel's volume is kept.
            volume = left;
        }
    }

    @Test
    public void toneIsASinePlayedWithinTheVolumeBounds() {
        jsi.generateTone(44100, 441f, 0.5f);
        // Right after generateTone the track is already playing, at the volume passed in.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, ShadowSpeaker.track.getPlayState());
        assertEquals(0.5f, ShadowSpeaker.volume, 0f);
        // At 44100 samples per second and 441 Hz one cycle is 100 samples, so sample 25 is a
        // quarter cycle in, where the sine peaks: 32000 × sin(π/2) = 32000, the amplitude the tone
        // uses.
        assertEquals(32000 * Math.sin(2 * Math.PI * 441 * 25 / 44100.0), ShadowSpeaker.samples[25], 1);
        AudioTrack played = ShadowSpeaker.track;
        // the device reports that the marker was reached: the whole tone has played
        ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(played)), ClassParameter.from(int.class, 3),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        // The marker event is delivered through the main looper; once it has run, the track has
        // been released and reads as uninitialized.
        idle();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, played.getState());

        jsi.generateTone(44100, 441f, 0f);
        // A volume of 0 is raised to ToneGenerator.MINVOL instead of playing silent.
        assertEquals(ToneGenerator.MINVOL, ShadowSpeaker.volume, 0f);
    }

    @Test
    public void toastShowsThePageTextAndVersionIs195() {
        jsi.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1.95, jsi.getVersion(), 0);
    }
}
