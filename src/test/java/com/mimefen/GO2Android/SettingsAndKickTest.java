/*
 * Tests the mobile-data kick and position tracking as the settings screen, alarms, boot and the
 * JavaScript bridge reach them. device resets airplane mode to off before each test. runKick
 * starts MimeFenSlamdunkService with a given intent and waits for the alarm it schedules,
 * recording in airplaneWentOn whether airplane mode was switched on meanwhile. The traffic counter
 * is set through ShadowTrafficStats, so that from one run to the next the received bytes are
 * either unchanged or grown. That is what decides whether the service toggles airplane mode.
 */
package com.mimefen.GO2Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndKickTest {
    private Application app;
    private ShadowApplication system;
    private ShadowAlarmManager alarms;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        system = shadowOf(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Every test starts with airplane mode recorded as off, so a later reading of 1 can only
        // come from the service.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PreferencesActivity openSettings(TaskManagerActivity main) {
        // Picking the settings menu item only records the started intent; the next step builds
        // PreferencesActivity from that intent.
        shadowOf(main).clickMenuItem(R.id.menuOptions_Settings);
        return Robolectric.buildActivity(PreferencesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void click(PreferencesActivity settings, String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
    }

    /**
     * Runs the service as Android does for a start request, until it has set its next alarm, and
     * notes whether airplane mode went on meanwhile.
     */
    private ShadowAlarmManager.ScheduledAlarm runKick(Intent start) throws InterruptedException {
        assertEquals(MimeFenSlamdunkService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(MimeFenSlamdunkService.class, start).create().startCommand(0, 1);
        // Polls every 10 ms for at most about ten seconds, so work the service finishes after
        // startCommand returns is still seen, and samples airplane mode on each pass so a
        // temporary switch on is caught.
        for (int waited = 0; alarms.peekNextScheduledAlarm() == null && waited < 10000; waited += 10) {
            airplaneWentOn |= airplaneMode() == 1;
            Thread.sleep(10);
        }
        // Null if no alarm was set within the wait.
        return alarms.peekNextScheduledAlarm();
    }

    /**
     * Sticky for the whole test: once any runKick call sets it, it stays true.
     */
    private boolean airplaneWentOn;

    private int airplaneMode() {
        // Returns -1 when the setting is absent.
        return Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, -1);
    }

    private void kickOn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Global.prefMobileDataKick, true).commit();
    }

    @Test
    public void settingsStartTheKickAndTrackingReachesTheMainScreen() {
        TaskManagerActivity main = Robolectric.buildActivity(TaskManagerActivity.class).setup().get();
        PreferencesActivity settings = openSettings(main);
        click(settings, Global.prefMobileDataKick);
        assertEquals(MimeFenSlamdunkService.class.getName(), system.getNextStartedService().getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Global.prefMobileDataKick, false));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS enabled, clicking the tracking preference sets up location updates; idle runs
        // the posted work before the fix is simulated.
        click(settings, Global.prefTrackPosition);
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.0);
        fix.setTime(1700000000000L);
        shadowOf(lm).simulateLocation(fix);
        idle();
        // The fix from tracking switched on in settings shows up on the main screen's bridge.
        assertEquals(52.0, main.jsi.getLatitude(), 0);
    }

    @Test
    public void kickTurnedOffCancelsTheAlarm() throws Exception {
        PreferencesActivity settings = openSettings(Robolectric.buildActivity(TaskManagerActivity.class).setup().get());
        click(settings, Global.prefMobileDataKick);
        // The first click turns the kick on and starts the service, which schedules an alarm; the
        // second click turns it off and must leave no alarm scheduled.
        assertTrue(runKick(system.getNextStartedService()) != null);
        click(settings, Global.prefMobileDataKick);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void stalledMobileDataTogglesAirplaneModeThenRunsAgainInAMinute() throws Exception {
        kickOn();
        // The same byte count on both runs means nothing was received between them, which is the
        // stalled case; the first run does not toggle, the second does.
        ShadowTrafficStats.setMobileRxBytes(1200);
        ShadowAlarmManager.ScheduledAlarm first = runKick(new Intent(app, MimeFenSlamdunkService.class));
        assertFalse(airplaneWentOn);
        // Firing the alarm makes the service start again, and getNextStartedService picks up that
        // start request for the second run.
        alarms.fireAlarm(first);
        idle();
        long start = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm next = runKick(system.getNextStartedService());
        assertTrue(airplaneWentOn);
        assertEquals(0, airplaneMode());
        // The second run takes at least 4500 ms and ends with airplane mode back at 0.
        assertTrue(System.currentTimeMillis() - start >= 4500);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.type);
        // The next run is scheduled about a minute ahead in elapsed real time, waking the device,
        // within a 10 s tolerance, and the service then stops itself.
        assertEquals(SystemClock.elapsedRealtime() + 60000, next.triggerAtTime, 10000);
        assertEquals(MimeFenSlamdunkService.class.getName(), system.getNextStoppedService().getComponent().getClassName());
        List<Intent> sent = system.getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(i.getAction())).collect(Collectors.toList());
        // Exactly two airplane-mode broadcasts: the first with state true, then one with state
        // false.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).getBooleanExtra("state", false));
        assertFalse(sent.get(1).getBooleanExtra("state", true));
    }

    @Test
    public void trafficThatGrewOrACallTogglesNothing() throws Exception {
        kickOn();
        ShadowTrafficStats.setMobileRxBytes(1200);
        alarms.fireAlarm(runKick(new Intent(app, MimeFenSlamdunkService.class)));
        idle();
        // Counts of 1200 and then 1300 mean traffic grew, so this run must not toggle.
        ShadowTrafficStats.setMobileRxBytes(1300);
        alarms.fireAlarm(runKick(system.getNextStartedService()));
        idle();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        // The counter still reads 1300, unchanged since the last run, which would count as
        // stalled, yet with the audio mode in a call this run schedules its alarm without toggling
        // airplane mode.
        assertTrue(runKick(system.getNextStartedService()) != null);
        assertFalse(airplaneWentOn);
        assertEquals(0, airplaneMode());
    }

    @Test
    public void alarmAndBootStartTheKickOnlyWhileItIsOn() {
        // With the kick off, neither the alarm action nor boot completion starts the service.
        app.sendBroadcast(new Intent(Global.actionSlamdunkConnection));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(system.getNextStartedService());

        kickOn();
        app.sendBroadcast(new Intent(Global.actionSlamdunkConnection));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // With the kick on, each of the two broadcasts starts the service once, so two start
        // requests are queued.
        assertEquals(MimeFenSlamdunkService.class.getName(), system.getNextStartedService().getComponent().getClassName());
        assertEquals(MimeFenSlamdunkService.class.getName(), system.getNextStartedService().getComponent().getClassName());
    }
}
