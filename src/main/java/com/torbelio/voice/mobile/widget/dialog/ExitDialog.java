/*
 * Shows a CommonDialog with a message string, a cancel button with no click listener, and an OK
 * button that runs the caller's listener.
 */
package com.torbelio.voice.mobile.widget.dialog;

import android.app.Activity;
import android.view.View;

import com.torbelio.voice.mobile.anim.ResourceUtils;
import com.solvifen.audiowow.R;

public class ExitDialog {
    public static void show(Activity activity, View.OnClickListener listener) {
        new CommonDialog(activity).setMessage(ResourceUtils.getString(R.string.record_audio_recording_sure_to_exit))
                .setCancelButton(null, ResourceUtils.getString(R.string.cancel))
                .setConfirmButton(listener, ResourceUtils.getString(R.string.ok)).showDialog();
    }
}
