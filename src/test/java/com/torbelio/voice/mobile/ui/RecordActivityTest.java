/*
 * Checks RecordActivity as it opens and how its top bar reacts when a StandInMic is paired. setUp
 * grants permissions and clears the static SWRecordService.deviceName. tearDown destroys the
 * service if a test started one, resets StandInMic and uses reflection to null DeviceConnector's
 * private static instance, so the next test gets a new connector. The first test checks pages,
 * tabs, the waveform and the GL surface. The second test starts the service only after the screen
 * is up, then pairs the mic and waits for its name.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.solvifen.alaya.views.AudioWave;
import com.solvifen.audiowow.R;
import com.solvifen.service.SWRecordService;
import com.solvifen.standin.StandInMic;
import com.solvifen.swiss.dsp.DeviceConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * The launcher screen as the app opens it, and its top bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RecordTestApp.class)
public class RecordActivityTest {
    /**
     * Stays null unless a test calls startService, which is why tearDown checks it.
     */
    private ServiceController<SWRecordService> service;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.RECORD_AUDIO);
        // deviceName is static, so a name left by an earlier test could otherwise appear on the
        // top bar.
        SWRecordService.deviceName = "";
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        StandInMic.resetAll();
        // The connector is a singleton held in a private static field; clearing it stops
        // connection state from carrying into the next test.
        Field instance = DeviceConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void opensWithAudioAndVideoPagesTabsAndTheWaveform() {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();

        ViewPager pager = activity.findViewById(R.id.record_view_pager);
        // Two pages, the first of them selected.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        TabLayout tabs = activity.findViewById(R.id.record_bottom_tab);
        assertEquals(2, tabs.getTabCount());
        // Tab labels come from each tab's custom view, not from the tab's own text.
        assertEquals(activity.getString(R.string.str_bottom_audio_recording), tabText(tabs, 0));
        assertEquals(activity.getString(R.string.str_bottom_video_recording), tabText(tabs, 1));
        assertEquals(0, tabs.getSelectedTabPosition());

        View wave = pager.findViewById(R.id.aw_audio_wave);
        assertTrue(wave instanceof AudioWave);
        assertTrue(wave.isShown());
        // Only existence is checked here, since the video page is not the one on screen.
        assertTrue(pager.findViewById(R.id.gl_surface_view) != null);
    }

    @Test
    public void aConnectedDeviceShowsItsNameAndDotOnTheTopBar() {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        TextView name = activity.findViewById(R.id.tv_record_top_left);
        View dot = activity.findViewById(R.id.device_left_dot);
        View notConnected = activity.findViewById(R.id.not_connect_view);
        // Before any service runs, the dot is hidden and the not-connected view shows.
        assertEquals(View.GONE, dot.getVisibility());
        assertEquals(View.VISIBLE, notConnected.getVisibility());

        // The service starts after the screen is up, so the device arrives while the activity is
        // already showing.
        startService();
        // The mic is switched on while the app runs.
        StandInMic.pair().announce();
        // getText returns a CharSequence, hence contentEquals; the name may take up to 10 s to
        // show.
        assertTrue(StandInMic.await(() -> StandInMic.DEFAULT_NAME.contentEquals(name.getText()), 10000));
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(View.GONE, notConnected.getVisibility());
    }

    /** The service the app starts from its Application, started as Android would. */
    private void startService() {
        service = RecordTestApp.startRecordService();
    }

    private static String tabText(TabLayout tabs, int index) {
        // Reads the label TextView inside the tab's custom view.
        return ((TextView) tabs.getTabAt(index).getCustomView().findViewById(R.id.item_record_bottom_tv)).getText().toString();
    }
}
