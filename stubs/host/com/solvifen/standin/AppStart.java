package com.solvifen.standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a stand-in and not a test: the app's start command (README "Start the app"). Robolectric
 * plays the phone: it creates the Application the manifest names, then this opens the manifest's
 * launcher activity as Android would, with the stand-ins of stubs/ in place: one paired stand-in
 * mic, switched on once the app runs, and the update server (no release offered), the app's server
 * and probe addresses pointed at this machine. The permissions the manifest asks for are granted,
 * as if the user allowed the prompts; the licence check is left as the product has it. It keeps
 * the main looper going for -Dapp.seconds (default 20) while the app's background threads run in
 * real time, prints the log as it comes, and saves a PNG of each screen shown under
 * <build dir>/screens: activities the app starts are opened in turn, services it starts are
 * created and started, dialogs are drawn over their activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class AppStart {
    private final File screens = new File(System.getProperty("buildDir", "target"), "screens");
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private int shots;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        screens.mkdirs();
        // The servers and probe addresses the app names point at this machine.
        UpdateServer updates = new UpdateServer();
        System.setProperty("audiowow.update.url", System.getProperty("audiowow.update.url", updates.url("/app")));
        System.setProperty("audiowow.firmware.url", System.getProperty("audiowow.firmware.url", updates.url("/firmware")));
        for (String probe : new String[]{"audiowow.probe.primary", "audiowow.probe.secondary", "audiowow.probe.google"}) {
            System.setProperty(probe, System.getProperty(probe, "127.0.0.1"));
        }
        Application app;
        try {
            app = RuntimeEnvironment.getApplication();
        } catch (RuntimeException e) {
            // Android would end the process here: the app stops before any screen.
            System.out.println("AppStart: the app stopped while starting: " + e);
            e.printStackTrace(System.out);
            updates.stop();
            return;
        }

        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        StandInMic mic = StandInMic.pair();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = open(launch);
        Dialog shownDialog = null;

        long seconds = Long.parseLong(System.getProperty("app.seconds", "20"));
        long end = System.currentTimeMillis() + seconds * 1000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            main.idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(top).getNextStartedActivity();
            }
            if (next != null) {
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    top = open(next);
                } else {
                    System.out.println("AppStart: the app asked the system for " + next);
                }
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                // The mic is switched on once the app runs.
                mic.announce();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = dialog;
                shoot(top, dialog, "");
            }
        }
        shoot(top, shownDialog != null && shownDialog.isShowing() ? shownDialog : null, "-end");
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        updates.stop();
        System.out.println("AppStart: " + shots + " screen(s) saved in " + screens.getAbsolutePath());
    }

    /**
     * Creates and starts a service the app asked for, as Android would.
     */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1));
        System.out.println("AppStart: started " + type.getSimpleName());
    }

    private Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        Activity activity = controller.setup().get();
        System.out.println("AppStart: opened " + type.getSimpleName());
        shoot(activity, null, "");
        return activity;
    }

    /**
     * Draws the activity's window, and the dialog's over it, into a PNG of the screen's size.
     */
    private void shoot(Activity activity, Dialog dialog, String suffix) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int height = root.getHeight() > 0 ? root.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        String name = activity.getClass().getSimpleName();
        if (dialog != null) {
            canvas.drawColor(0x99000000);
            View dialogView = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((width - dialogView.getWidth()) / 2f, (height - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
            name += "-dialog";
        }
        File file = new File(screens, String.format("%02d-%s%s.png", ++shots, name, suffix));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppStart: screen saved: " + file);
    }
}
