/*
 * Shows a centered, themed dialog with one text view holding a formatted message, and keeps it up
 * until the caller dismisses it. The first show() builds the Dialog, and later calls reuse it, so
 * the message text is fixed at that first build. dismiss() before any show() does nothing.
 */
package com.solvifen.swiss.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solvifen.swiss.R;

public class DelayTestDialog {

    private Dialog dialog;
    private Window window;
    /**
     * Nothing here assigns this, so touches outside the dialog never cancel it.
     */
    private boolean cancelable = false;
    protected Context context;
    protected String message;

    public DelayTestDialog(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    private DelayTestDialog buildDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = createView(inflater);

        dialog = new Dialog(context, R.style.SwissActionSheetDialogStyle);
        dialog.setContentView(view);
        window = dialog.getWindow();
        // Clears the decor view padding so the inflated view reaches the window edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(cancelable);
        // Returning true consumes the first back-key event, so back does not close the dialog.
        // With outside touches also off, only dismiss() closes it.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
            }
        });
        return this;
    }

    private View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.swiss_dialog_delay_test, null);
        TextView acTitle = view.findViewById(R.id.swiss_dialog_message);
        // The message is passed as the single format argument to the resource string.
        acTitle.setText(String.format(context.getString(R.string.swiss_dialog_message), message));
        return view;
    }

    public void show() {
        if (dialog == null){
            buildDialog();
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
