package com.torbelio.cameraview;

import android.content.Context;

/**
 * Focus locks the user set on the first and second camera. While one is held, the engine keeps
 * the focus mode it has instead of going back to continuous focus.
 */
public class Camera2Settings {
    private static Camera2Settings instance;
    private boolean primaryLocked;
    private boolean secondaryLocked;

    public static synchronized Camera2Settings getInstance(Context context) {
        if (instance == null) instance = new Camera2Settings();
        return instance;
    }

    public boolean isFocusLocked() {
        return primaryLocked || secondaryLocked;
    }

    public void lockPrimaryFocus() {
        primaryLocked = true;
    }

    public void unlockPrimaryFocus() {
        primaryLocked = false;
    }

    public void lockSecondaryFocus() {
        secondaryLocked = true;
    }

    public void unlockSecondaryFocus() {
        secondaryLocked = false;
    }
}
