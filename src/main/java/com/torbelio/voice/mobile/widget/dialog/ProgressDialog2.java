package com.torbelio.voice.mobile.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solvifen.audiowow.R;

/**
 * A spinner with a message, shown while a long job (subtitle burning) runs. setActivity must come
 * before show.
 */
public class ProgressDialog2 {
    private Dialog dialog;
    private TextView messageView;

    public void setActivity(Activity activity) {
        dialog = new Dialog(activity, R.style.CustomProgressDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_progress2, null);
        messageView = view.findViewById(R.id.progress2_message);
        dialog.setContentView(view);
        // Only the job's end closes it.
        dialog.setCancelable(false);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
