/*
 * Builds a bottom sheet dialog from a view that a subclass supplies through createView. The first
 * showDialog builds one full-width Dialog along the bottom of the screen with no dimming, and
 * later calls reuse it. setupDialog copies the style and the cancelable flag into the Dialog only
 * once, so set them before the first show. A key listener sends back presses to dismiss and volume
 * key releases to the onVolumeChanged hook. adjustTabPadding is a separate helper that makes each
 * TabLayout tab as wide as its text.
 */
package com.torbelio.voice.mobile.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.solvifen.alaya.util.DensityUtil;
import com.solvifen.alaya.util.SystemUtils;
import com.solvifen.audiowow.R;

import java.lang.reflect.Field;

public abstract class ActionSheet {
    protected Activity activity;
    /**
     * Called once, from setupDialog during the first showDialog, to build the content view with an
     * inflater taken from the activity.
     */
    protected abstract View createView(LayoutInflater inflater);

    private Window window;
    private Dialog dialog;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Copied into the Dialog only when setupDialog builds it, while the back-key handler reads
     * this field on every key press.
     */
    private boolean cancelable;
    private int styleRes;
    private DismissListener dismissListener;

    public ActionSheet(Activity activity) {
        this.cancelable = true;
        this.styleRes = R.style.ActionSheetDialogStyle;
        this.activity = activity;
    }

    /**
     * The style given here replaces the default ActionSheetDialogStyle and is used when
     * setupDialog creates the Dialog.
     */
    public ActionSheet(Activity activity, int style) {
        this.cancelable = true;
        this.styleRes = R.style.ActionSheetDialogStyle;
        this.activity = activity;
        styleRes = style;
    }

    /**
     * Inflates the content and clears the decor view's padding so the content reaches the window
     * edges. Then it sets the window attributes and registers the key and dismiss listeners.
     */
    private ActionSheet setupDialog() {
        View view = createView(LayoutInflater.from(activity));
        dialog = new Dialog(activity, styleRes);
        dialog.setContentView(view);
        window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        layoutParams = window.getAttributes();
        // Bottom gravity with MATCH_PARENT width and x = 0 makes the sheet span the full screen
        // width along its lower edge.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.x = 0;
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        // A dim amount of 0 leaves the activity behind the sheet undimmed.
        layoutParams.dimAmount = 0.0f;
        // The changes are made to the object returned by getAttributes, so this call is what makes
        // the window apply them.
        window.setAttributes(layoutParams);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // A repeat count of 0 makes a held key act once. Returning false passes every key
                // on to the dialog's default handling, so the volume is read on release, after
                // that handling has run.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && cancelable) {
                    dismiss();
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        int volume = SystemUtils.getCurrentVolume();
                        onVolumeChanged(volume);
                    }
                }
                return false;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // dismissListener is read when the dismiss happens, so a listener set after the
                // first show is still called.
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
        return this;
    }

    /**
     * Hook for subclasses, called with SystemUtils.getCurrentVolume() after each volume key
     * release. It does nothing by default.
     */
    protected void onVolumeChanged(int volume) {

    }

    public ActionSheet setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ActionSheet setDismissListener(DismissListener l) {
        dismissListener = l;
        return this;
    }

    /**
     * The first call builds the Dialog. Later calls show the same instance, so createView is not
     * called again.
     */
    protected void showDialog() {
        if (dialog == null) {
            setupDialog();
        }
        dialog.show();
    }

    /**
     * Before the first showDialog there is no Dialog, and this does nothing.
     */
    protected void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void adjustTabPadding(final TabLayout tabLayout) {
        // Posting defers the work until the TabLayout has been laid out, so the text views usually
        // already have a real width.
        tabLayout.post(() -> applyTabPadding(tabLayout));
    }

    private static void applyTabPadding(TabLayout tabLayout) {
        try {
            // The TabLayout's first child is taken to be the LinearLayout that holds the tab
            // views.
            LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
            // 10 dp converted to pixels for the current density. It becomes the margin on each
            // side of every tab.
            int padding = DensityUtil.dpToPx(tabLayout.getContext(), 10.0F);
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                View tabView = tabStrip.getChildAt(i);

                // 反射获取 TextView
                Field textViewField = tabView.getClass().getDeclaredField("mTextView");
                // getDeclaredField looks only at the tab view's own class, not its superclasses.
                // If the field is absent, the exception ends the loop and the remaining tabs keep
                // their old layout.
                textViewField.setAccessible(true);
                TextView mTextView = (TextView) textViewField.get(tabView);

                // 清除 padding
                tabView.setPadding(0, 0, 0, 0);

                // 获取文字宽度
                int width = mTextView.getWidth();
                if (width == 0) {
                    // measure(0, 0) passes UNSPECIFIED for both dimensions, so the measured width
                    // is the text's natural width.
                    mTextView.measure(0, 0);
                    width = mTextView.getMeasuredWidth();
                }

                // 设置 layoutParams
                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // The spacing moves from padding to margins. For example, a 60 px label at density
                // 2 gives a 60 px wide tab with 20 px margins on either side.
                layoutParams.width = width;
                layoutParams.leftMargin = padding;
                layoutParams.rightMargin = padding;
                tabView.setLayoutParams(layoutParams);

                // 通知刷新
                tabView.invalidate();
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

}
