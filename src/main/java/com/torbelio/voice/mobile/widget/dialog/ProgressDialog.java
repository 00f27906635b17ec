/*
 * One centered dialog layout serves three presets, each built by a static factory: a progress bar
 * that cannot be cancelled, a message with a confirm button, and a text input with cancel and
 * confirm. Each factory creates a new instance, configures its views and calls showDialog. The
 * constructor's default confirm handler closes the dialog and then runs the stored confirm
 * listener. The input preset replaces that handler, so the dialog stays open until the caller
 * dismisses it.
 */
package com.torbelio.voice.mobile.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvifen.audiowow.R;

/**
 * Centered dialog in three uses: a progress bar (downloads, firmware upload), a message with one
 * confirm button, and a text input whose confirm hands the text to the caller, who dismisses.
 */
public class ProgressDialog {
    private final Activity activity;
    private final Dialog dialog;
    private final TextView titleView;
    private final TextView messageView;
    private final EditText inputView;
    private final ProgressBar progressBar;
    private final TextView confirmView;
    private final TextView cancelView;
    /**
     * The default confirm handler reads this at click time, so it may be set after construction;
     * when it is null, confirm only closes the dialog.
     */
    private View.OnClickListener confirmListener;

    public interface InputListener {
        void onInput(String content, Dialog dialog);
    }

    public ProgressDialog(Activity activity, boolean cancelable, boolean progressVisible) {
        this.activity = activity;
        dialog = new Dialog(activity, R.style.CustomProgressDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_progress, null);
        titleView = view.findViewById(R.id.progress_title);
        messageView = view.findViewById(R.id.progress_message);
        inputView = view.findViewById(R.id.progress_input);
        progressBar = view.findViewById(R.id.progress_bar);
        confirmView = view.findViewById(R.id.progress_confirm);
        cancelView = view.findViewById(R.id.progress_cancel);
        dialog.setContentView(view);
        dialog.setCancelable(cancelable);
        // Tapping outside never closes it; cancelable decides only whether the back key does.
        dialog.setCanceledOnTouchOutside(false);
        setProgressVisible(progressVisible);
        // The confirm button closes the dialog first, then runs the listener set by the caller.
        confirmView.setOnClickListener(v -> {
            dismissDialog();
            if (confirmListener != null) {
                confirmListener.onClick(v);
            }
        });
        // Cancel just closes the dialog in every preset, which also fires any dismiss listener.
        cancelView.setOnClickListener(v -> dismissDialog());
    }

    public static ProgressDialog showProgress(Activity activity, String title, int max) {
        // Not cancelable, so only dismissDialog closes the progress preset.
        ProgressDialog progressDialog = new ProgressDialog(activity, false, true);
        progressDialog.setTitle(title);
        // The max set here scales later setProgress values: with max 200, setProgress(100) fills
        // half the bar.
        progressDialog.progressBar.setMax(max);
        progressDialog.showDialog();
        return progressDialog;
    }

    /**
     * A null title hides the title. onConfirm runs after the dialog closes; onDismiss on any close.
     */
    public static ProgressDialog showMessage(Activity activity, String title, String message, String confirmText,
                                             int confirmColor, View.OnClickListener onConfirm, DismissListener onDismiss) {
        ProgressDialog progressDialog = new ProgressDialog(activity, true, false);
        progressDialog.setTitle(title);
        progressDialog.messageView.setText(message);
        progressDialog.setMessageVisible(true);
        progressDialog.setConfirmText(confirmText);
        progressDialog.setConfirmTextColor(confirmColor);
        progressDialog.setConfirmVisible(true);
        progressDialog.setConfirmListener(onConfirm);
        progressDialog.setDismissListener(onDismiss);
        progressDialog.showDialog();
        return progressDialog;
    }

    public static ProgressDialog show(Activity activity, String title, String text, String hint,
                                      InputListener listener, DismissListener onDismiss) {
        // Passing a null message keeps the message row hidden, since TextUtils.isEmpty treats null
        // as empty.
        return show(activity, title, text, hint, null, listener, onDismiss);
    }

    /**
     * An input dialog: the field starts with text and shows hint when empty; message, when given,
     * is shown under the title. Confirm passes the text and the dialog to the listener.
     */
    public static ProgressDialog show(Activity activity, String title, String text, String hint, String message,
                                      InputListener listener, DismissListener onDismiss) {
        ProgressDialog progressDialog = new ProgressDialog(activity, true, false);
        progressDialog.setTitle(title);
        if (!TextUtils.isEmpty(message)) {
            progressDialog.messageView.setText(message);
            progressDialog.setMessageVisible(true);
        }
        progressDialog.inputView.setVisibility(View.VISIBLE);
        progressDialog.inputView.setText(text);
        progressDialog.inputView.setHint(hint);
        progressDialog.cancelView.setVisibility(View.VISIBLE);
        progressDialog.confirmView.setVisibility(View.VISIBLE);
        // An empty field is refused: confirm then does nothing and the hint stays.
        progressDialog.confirmView.setOnClickListener(v -> {
            // The text is trimmed before the check and before it is handed on: "  ab " is passed
            // as "ab", and input made only of spaces counts as empty.
            String content = progressDialog.inputView.getText().toString().trim();
            if (!content.isEmpty()) listener.onInput(content, progressDialog.dialog);
        });
        progressDialog.setDismissListener(onDismiss);
        progressDialog.showDialog();
        return progressDialog;
    }

    private void setDismissListener(DismissListener listener) {
        // A null listener installs nothing. A non-null one fires on every way the dialog closes:
        // confirm, cancel, the back key or dismissDialog.
        if (listener != null) {
            dialog.setOnDismissListener(d -> listener.onDismiss());
        }
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        // A null or empty title hides the title row instead of leaving a blank gap.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setMessageVisible(boolean visible) {
        messageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setConfirmVisible(boolean visible) {
        confirmView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setConfirmText(String text) {
        confirmView.setText(text);
    }

    public void setConfirmTextColor(int color) {
        confirmView.setTextColor(color);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void showDialog() {
        // Showing is skipped while the activity is finishing, because a dialog cannot be attached
        // to a window that is going away; the factories still return the instance, and isShowing
        // then reports false.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public void dismissDialog() {
        dialog.dismiss();
    }
}
