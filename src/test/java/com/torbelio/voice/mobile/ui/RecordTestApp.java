package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.solvifen.service.SWRecordService;
import com.solvifen.standin.StandInMic;
import com.solvifen.swiss.sdk.SDKHelper;
import com.torbelio.voice.KsongApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app as the manifest names it, with the tests' own setting that puts them behind the licence
 * check (the product never passes it).
 */
public class RecordTestApp extends KsongApplication {
    @Override
    public void onCreate() {
        SDKHelper.authState = 2;
        SDKHelper.authenticated = true;
        super.onCreate();
    }

    /** Starts the recording service the app asked Android to start, as Android would. */
    public static ServiceController<SWRecordService> startRecordService() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(StandInMic.await(() -> shadowOf(app).peekNextStartedService() != null, 2000));
        return Robolectric.buildService(SWRecordService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /** Pairs the stand-in mic streaming a 440 Hz tone, switches it on and waits until the service has it. */
    public static StandInMic connectMicStreamingTone() {
        StandInMic mic = StandInMic.pair();
        mic.streamTone(440);
        mic.announce();
        assertTrue(StandInMic.await(() -> StandInMic.DEFAULT_NAME.equals(SWRecordService.deviceName), 15000));
        return mic;
    }
}
