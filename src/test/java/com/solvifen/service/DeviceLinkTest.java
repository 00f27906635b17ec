/*
 * Tests the device link under ApiApplication with StandInMic paired. Page, an ABSActivity, records
 * each onDeviceModified call as a "name/state/slot" string. The tests start SWRecordService
 * through Robolectric and poll those strings and the settings each mic reports. setUp sets
 * SDKHelper's static auth fields and resets the device name. tearDown resets every StandInMic and
 * clears DeviceConnector's static instance, so the next test links afresh.
 */
package com.solvifen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.solvifen.ABSActivity;
import com.solvifen.alaya.util.SharedPrefsUtils;
import com.solvifen.standin.StandInMic;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.solvifen.swiss.sdk.SDKHelper;
import com.torbelio.library.utils.AppSettings;
import com.torbelio.voice.mobile.base.api.ApiApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device link with the stand-in mic paired: the service connects one or two through
 * DeviceConnector, the page hears its name and state, and settings reach it as commands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApiApplication.class)
public class DeviceLinkTest {
    /**
     * Each pair, EFFECT_PARAM with MUSIC_MIXER and MONITOR with MONITOR_BOTH, is a group and item
     * key passed to mic.setting to read what the app sent; the values are used as given.
     */
    private static final int EFFECT_PARAM = 0x11, MUSIC_MIXER = 0x02, MONITOR = 0x0E, MONITOR_BOTH = 0x02;

    /** A page as the app's pages are: an ABSActivity that notes what its receiver hands it. */
    public static class Page extends ABSActivity {
        /**
         * A copy-on-write list, so callbacks can add entries while the test thread polls and reads
         * it.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        @Override
        public void onDeviceModified(String deviceName, boolean connectState, int connectPos) {
            // Each event becomes a string such as "<name>/true/0", which the tests look for with
            // contains.
            heard.add(deviceName + "/" + connectState + "/" + connectPos);
        }

        /**
         * The remaining callbacks do nothing; isRecordPage answers true for any activity name.
         */
        @Override public void setRecordingState(boolean isFromBlueTooth) { }
        @Override public void onSocketConnectFail() { }
        @Override public void showSpaceTip(String str) { }
        @Override public boolean isRecordPage(String activityName) { return true; }
        @Override public void showBatteryTip(String tip) { }
        @Override public void onBluetoothStateChanged() { }
        @Override public void onRecordFinished() { }
    }

    private Application app;
    private StandInMic mic;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO);
        // The SDK's static auth fields are set before the service starts linking.
        SDKHelper.authState = 2;
        SDKHelper.authenticated = true;
        SWRecordService.deviceName = "";
        // The first mic is paired under the default name; tests that need two pair another.
        mic = StandInMic.pair();
    }

    @After
    public void tearDown() throws Exception {
        StandInMic.resetAll();
        Field instance = DeviceConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void serviceLinksBothPairedMicsThePageHearsThemAndSettingsReachThem() {
        // The second mic has the same name but its own address, so the two differ only by slot in
        // the events.
        StandInMic second = StandInMic.pair("AudioWow", "00:11:22:33:44:02");
        // The mix switch is stored as off before the page or service exists, so only the value
        // sent at connect time can explain what the mics report.
        SharedPrefsUtils.setBoolean("key_mix", false);
        // Created only, without being started or resumed; this is enough for its receiver to hear
        // device changes.
        Page page = Robolectric.buildActivity(Page.class).create().get();
        // Starts the service with flags 0 and start id 1, which is when it begins connecting the
        // paired mics.
        Robolectric.buildService(SWRecordService.class).create().startCommand(0, 1);

        // Both slots must report connected under the shared name.
        assertTrue(StandInMic.await(() -> page.heard.contains("AudioWow/true/0") && page.heard.contains("AudioWow/true/1"), 15000));
        assertEquals("AudioWow", SWRecordService.deviceName);
        // The stored mix switch (off) went to each mic when it connected.
        assertTrue(StandInMic.await(() -> Integer.valueOf(0).equals(mic.setting(EFFECT_PARAM, MUSIC_MIXER))
                && Integer.valueOf(0).equals(second.setting(EFFECT_PARAM, MUSIC_MIXER)), 10000));

        // A setting for channel 0 reaches the mic in slot 0 only.
        AppSettings.setMonitorVolume(70, 0);
        // The != makes this an exclusive or: it passes only while exactly one of the two mics
        // reports 70 for the monitor setting.
        assertTrue(StandInMic.await(() -> Integer.valueOf(70).equals(mic.setting(MONITOR, MONITOR_BOTH))
                != Integer.valueOf(70).equals(second.setting(MONITOR, MONITOR_BOTH)), 5000));
    }

    @Test
    public void aResumedPageTakesTheMicBackAfterAnotherAppHadIt() {
        // The page is resumed so that a later pause and resume runs its resume path again.
        ActivityController<Page> controller = Robolectric.buildActivity(Page.class).create().start().resume();
        Page page = controller.get();
        Robolectric.buildService(SWRecordService.class).create().startCommand(0, 1);
        assertTrue(StandInMic.await(() -> page.heard.contains("AudioWow/true/0"), 15000));

        // Another app with the same SDK announces that it connects the mic: this app lets it go.
        app.sendBroadcast(new Intent("action_swiss_other_app_connect").putExtra("swiss_intent_key", "other.app_1"));
        // Any device name with state false in slot 0 matches, and the mic must also show it is no
        // longer linked.
        assertTrue(StandInMic.await(() -> page.heard.contains("/false/0") && !mic.isLinked(), 10000));

        // Cleared so the next wait only counts events that follow the resume.
        page.heard.clear();
        // Pausing and resuming the page is what is expected to link the mic again.
        controller.pause().resume();
        assertTrue(StandInMic.await(() -> page.heard.contains("AudioWow/true/0"), 15000));
        assertTrue(mic.isLinked());
    }
}
