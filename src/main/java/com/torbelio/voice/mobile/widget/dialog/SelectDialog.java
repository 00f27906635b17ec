/*
 * Shows a bottom action sheet that lists up to four string-resource options and reports which one
 * the user picked. A type code passed to configureType chooses the option array, which rows, hint
 * and cancel views are visible, and which entry is highlighted; bindItems then writes the labels
 * into the four row views. A tap on a row stores its index and calls dismissAndSelect(true), which
 * hands the index and the resolved label to the SelectListener. The cancel row, the back key and
 * an outside tap close the sheet without a selection. The static show helpers chain construction,
 * configuration, title, listener and showing, and a dismissed instance drops its dialog and cannot
 * be shown again.
 */
package com.torbelio.voice.mobile.widget.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torbelio.library.utils.AppSettings;
import com.torbelio.voice.mobile.anim.ScreenUtils;
import com.torbelio.voice.mobile.base.ViewUtil;
import com.solvifen.alaya.util.LogUtils;
import com.solvifen.alaya.util.ResourceUtils;
import com.solvifen.audiowow.R;

/**
 * @Description 选择弹出框
 */

public class SelectDialog implements View.OnClickListener {
    /**
     * Type codes accepted by configureType. A code that matches no branch leaves options null and
     * the rows as the layout has them.
     */
    public static final int TYPE_LIGHT = 0;
    public static final int TYPE_SIMPLE = 1;
    public static final int TYPE_DELETE_ONLY = 2;
    public static final int TYPE_RENAME_DELETE = 3;
    public static final int TYPE_RESOLUTION = 4;
    public static final int TYPE_LANGUAGE = 7;
    public static final int TYPE_NETWORK_NOT_LINK = 8;
    public static final int TYPE_NETWORK_POOR_LINK = 9;
    public static final int TYPE_DOUBLE_PRESS = 10;
    public static final int TYPE_AUDIO_FORMAT = 11;
    public static final int TYPE_SPEECH_RETRY = 12;
    public static final int TYPE_SPEECH_NO_SOUND = 13;
    /**
     * 音频加字幕
     **/
    public static final int TYPE_AUDIO_SUBTITLE = 14;
    /**
     * 视频
     **/
    public static final int TYPE_VIDEO_SUBTITLE = 15;

    public static final int TYPE_AUDIO_NEAR_FAR = 16;
    /**
     * Option arrays hold string resource ids, and the order of each array gives the position
     * reported to the listener.
     */
    private final int[] deleteOptions = {R.string.delete};
    private final int[] renameDeleteOptions = {
            R.string.str_file_rename,
            R.string.delete
    };
    private final int[] languageOptions = {
            R.string.chinese,
            R.string.english};
    private final int[] networkNotLinkOptions = {
            R.string.network_not_link};
    private final int[] networkPoorLinkOptions = {
            R.string.network_poor_link};
    private final int[] speechRetryOptions = {
            R.string.speech_error_retry};
    private final int[] speechNoSoundOptions = {
            R.string.speech_no_sound};
    /**
     * 视频的字幕
     **/
    private final int[] videoSubtitleOptions = {
            R.string.pure_video,
            R.string.video_with_subtitles,
            R.string.subtitle_file};
    /**
     * 音频的字幕
     **/
    private final int[] audioSubtitleOptions = {
            R.string.audio,
            R.string.subtitle_file};
    /**
     * 音频的近端和远端字幕
     **/
    private final int[] audioNearFarOptions = {
            R.string.audio,
            R.string.subtitle_near_file,
            R.string.subtitle_far_file};
    /**
     * Row views in display order. Index i shows options[i], so an option array may hold at most
     * four entries.
     */
    private TextView[] itemViews = new TextView[4];
    private int[] options;
    private SelectListener selectListener;
    private CancelListener cancelListener;
    private Dialog dialog;
    private TextView titleView;
    private TextView firstItemView;
    private TextView secondItemView;
    private TextView thirdItemView;
    private TextView forthItemView;
    private TextView cancelView;
    private View hintView;
    private View forthLayout;
    private View firstLine;
    /**
     * Index of the highlighted row, and later of the tapped one; -1 highlights no row.
     */
    private int selectedPosition = -1;
    private Activity activity;
    private View titleLayout;

    public SelectDialog(Activity context, boolean simple) {
        activity = context;
        dialog = new Dialog(activity, R.style.ActionSheetDialogStyle);

        View view = LayoutInflater.from(activity).inflate(R.layout.layout_select_dialog, null);
        bindViews(view);
        dialog.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setCanceledOnTouchOutside(true);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BACK));// 按返回键消失
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_BACK));// 按返回键消失

        Window dialogWindow = dialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        // simple anchors the sheet to the bottom centre; otherwise the window keeps the gravity
        // from its style.
        if (simple) {
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;// 新位置X坐标
        // Full screen width; the height is left to the window.
        lp.width = ScreenUtils.getScreenSize(activity).x; // 宽度
        dialog.onWindowAttributesChanged(lp);
        // The listener returns false, so the back key is still handled normally after onDialogKey
        // runs.
        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
            onDialogKey(dialogInterface, keyCode, keyEvent);
            return false;
        });
    }

    public SelectDialog(Activity context) {
        this(context, true);
    }

    private boolean onDialogKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // A back event with repeat count 0 closes the sheet without a selection, while repeats
        // from a held key are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
            dismissAndSelect(false);
        }
        return false;
    }

    private void bindViews(View view) {
        titleLayout = view.findViewById(me.nereo.selector.R.id.fl_title);
        titleView = (TextView) view.findViewById(R.id.item_title);
        firstItemView = (TextView) view.findViewById(R.id.item_first);
        secondItemView = (TextView) view.findViewById(R.id.item_second);
        thirdItemView = (TextView) view.findViewById(R.id.item_third);
        forthItemView = view.findViewById(R.id.item_forth);
        hintView = view.findViewById(R.id.fl_hint);
        forthLayout = view.findViewById(R.id.fl_forth);
        cancelView = (TextView) view.findViewById(R.id.item_cancel);

        firstLine = view.findViewById(R.id.item_first_line);
        secondItemView.setOnClickListener(this);
        thirdItemView.setOnClickListener(this);
        firstItemView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        forthItemView.setOnClickListener(this);

        itemViews[0] = firstItemView;
        itemViews[1] = secondItemView;
        itemViews[2] = thirdItemView;
        itemViews[3] = forthItemView;
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // Row ids map to positions 0 to 3. Cancel notifies the cancel listener and closes without
        // selecting, returning before the final call. An id that matches no case still reports the
        // current selectedPosition.
        switch (v.getId()) {
            case R.id.item_first:
                selectedPosition = 0;
                break;
            case R.id.item_second:
                selectedPosition = 1;
                break;
            case R.id.item_third:
                selectedPosition = 2;
                break;
            case R.id.item_forth:
                selectedPosition = 3;
                break;

            case R.id.item_cancel:
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
                dismissAndSelect(false);
                return;
        }
        dismissAndSelect(true);
    }

    public SelectDialog setTitleText(String titleText) {
        // Empty text hides the whole title area, but the text is still written to the title view.
        if (TextUtils.isEmpty(titleText)) {
            titleLayout.setVisibility(View.GONE);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
        return this;
    }

    /**
     * A position past the end is clamped to the last option: with deleteOptions of length 1, a tap
     * on the fourth row (3) reports position 0 and the delete label. The listener is called only
     * when selected is true and both the listener and options exist. The dialog is then dismissed
     * and dropped, so later calls leave it alone.
     */
    public void dismissAndSelect(boolean selected) {
        if (selectListener != null && options != null) {
            if (selectedPosition >= options.length) {
                selectedPosition = options.length - 1;
            }
            if (selected) {
                selectListener.onSelect(selectedPosition, ResourceUtils.getString(options[selectedPosition]));
            }
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void showDialog() {
        // Does not show the sheet if the dialog was dropped or the activity is finishing.
        if (dialog != null && !activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * position becomes the highlighted row. Each branch only toggles views and picks options, and
     * views a branch does not mention keep their layout state. bindItems runs at the end so the
     * labels match the chosen array.
     */
    private SelectDialog configureType(int selectType, int position) {
        selectedPosition = position;
        if (selectType == TYPE_LIGHT) {
            ViewUtil.setVisible(hintView, true);
            ViewUtil.setVisible(cancelView, true);
            options = AppSettings.lightLabels;
        } else if (TYPE_SIMPLE == selectType) {
            ViewUtil.setVisible(hintView, false);
            options = AppSettings.devocalHint;
        } else if (TYPE_DELETE_ONLY == selectType) {
            // Delete-only hides every row but the first, together with the hint, and keeps the
            // cancel row.
            firstLine.setVisibility(View.GONE);
            ViewUtil.setVisible(secondItemView, false);
            ViewUtil.setVisible(hintView, false);
            ViewUtil.setVisible(forthLayout, false);
            ViewUtil.setVisible(cancelView, true);
            options = deleteOptions;
        } else if (TYPE_RENAME_DELETE == selectType) {
            ViewUtil.setVisible(hintView, false);
            options = renameDeleteOptions;
        } else if (TYPE_RESOLUTION == selectType) {
            ViewUtil.setVisible(hintView, true);
            // The fourth row appears only when AppSettings.is4kEnabled() is true.
            ViewUtil.setVisible(forthLayout, AppSettings.is4kEnabled());
            ViewUtil.setVisible(cancelView, true);
            options = AppSettings.resolutionLabels;
        } else if (TYPE_LANGUAGE == selectType) {
            ViewUtil.setVisible(thirdItemView, false);
            ViewUtil.setVisible(cancelView, true);
            options = languageOptions;
        } else if (TYPE_NETWORK_NOT_LINK == selectType) {
            // The single network message sits in a disabled first row, so it acts as text only,
            // and the cancel row is relabelled as the confirm action that closes the sheet.
            firstItemView.setEnabled(false);
            ViewUtil.setVisible(secondItemView, false);
            ViewUtil.setVisible(hintView, false);
            ViewUtil.setVisible(forthLayout, false);
            ViewUtil.setVisible(cancelView, true);
            cancelView.setText(R.string.dialog_bt_confirm);
            options = networkNotLinkOptions;
        } else if (TYPE_NETWORK_POOR_LINK == selectType) {
            firstItemView.setEnabled(false);
            ViewUtil.setVisible(secondItemView, false);
            ViewUtil.setVisible(hintView, false);
            ViewUtil.setVisible(forthLayout, false);
            ViewUtil.setVisible(cancelView, true);
            cancelView.setText(R.string.dialog_bt_confirm);
            options = networkPoorLinkOptions;
        } else if (TYPE_DOUBLE_PRESS == selectType) {
            ViewUtil.setVisible(hintView, true);
            ViewUtil.setVisible(cancelView, true);
            options = AppSettings.switchLabels;
        } else if (TYPE_AUDIO_FORMAT == selectType) {
            ViewUtil.setVisible(hintView, true);
            ViewUtil.setVisible(cancelView, true);
            options = AppSettings.audioFormatLabels;
        } else if (TYPE_SPEECH_RETRY == selectType) {
            firstItemView.setEnabled(false);
            ViewUtil.setVisible(secondItemView, false);
            ViewUtil.setVisible(hintView, false);
            // The fourth row is shown with the retry text. options has one entry, so a tap on that
            // row (position 3) is clamped to 0 and reports the speech_error_retry label. bindItems
            // writes only row 0, so this text stays.
            ViewUtil.setVisible(forthLayout, true);
            ViewUtil.setVisible(cancelView, true);

            firstItemView.setTextColor(Color.parseColor("#FFFFFF"));
            cancelView.setTextColor(Color.parseColor("#FFFFFF"));

            forthItemView.setText(R.string.speech_retry);
            options = speechRetryOptions;
        } else if (TYPE_SPEECH_NO_SOUND == selectType) {
            firstItemView.setEnabled(false);
            ViewUtil.setVisible(secondItemView, false);
            ViewUtil.setVisible(hintView, false);
            ViewUtil.setVisible(forthLayout, false);
            ViewUtil.setVisible(cancelView, true);

            firstItemView.setTextColor(Color.parseColor("#FFFFFF"));
            cancelView.setTextColor(Color.parseColor("#FFFFFF"));

            options = speechNoSoundOptions;
        } else if (selectType == TYPE_AUDIO_SUBTITLE) {
            ViewUtil.setVisible(thirdItemView, false);
            ViewUtil.setVisible(cancelView, true);
            cancelView.setText(R.string.cancel);
            options = audioSubtitleOptions;
        } else if (selectType == TYPE_VIDEO_SUBTITLE) {
            ViewUtil.setVisible(hintView, true);
            ViewUtil.setVisible(cancelView, true);
            cancelView.setText(R.string.cancel);
            options = videoSubtitleOptions;
        } else if (selectType == TYPE_AUDIO_NEAR_FAR) {
            ViewUtil.setVisible(hintView, true);
            ViewUtil.setVisible(cancelView, true);
            cancelView.setText(R.string.cancel);
            options = audioNearFarOptions;
        }

        bindItems();
        return this;
    }

    /**
     * Writes label i to row i and marks as selected only the row that equals selectedPosition.
     * Null options leave the rows untouched, and rows beyond the array length keep their layout
     * text.
     */
    private void bindItems() {
        LogUtils.error("bindData", "selectPosition = " + selectedPosition);
        if (options == null) {
            return;
        }
        int size = options.length;
        for (int i = 0; i < size; i++) {
            itemViews[i].setText(options[i]);
            itemViews[i].setSelected(i == selectedPosition);
        }
    }

    private SelectDialog setSelectListener(SelectListener listener) {
        this.selectListener = listener;
        return this;
    }

    /**
     * Also turns off closing on an outside tap, leaving the cancel row and the back key as the
     * ways to close without selecting.
     */
    private SelectDialog setCancelListener(CancelListener listener) {
        this.cancelListener = listener;
        dialog.setCanceledOnTouchOutside(false);
        return this;
    }

    /**
     * configureType runs first, so its options and highlight are in place before the listener is
     * attached and the sheet is shown.
     */
    public static void show(Activity activity, String title, int type, int selectPosition, SelectListener listener) {
        new SelectDialog(activity).configureType(type, selectPosition).setTitleText(title).
                setSelectListener(listener).showDialog();
    }

    /**
     * Runs the same chain as show.
     */
    public static void showConfirm(Activity activity, String title, int type, int selectPosition, SelectListener listener) {
        new SelectDialog(activity).configureType(type, selectPosition).setTitleText(title)
                .setSelectListener(listener).showDialog();
    }

    /**
     * position is the clamped row index, and selection is that option's label resolved from its
     * string resource.
     */
    public interface SelectListener {
        void onSelect(int position, String selection);
    }

    /**
     * Called only from the cancel row, before the sheet is dismissed.
     */
    public interface CancelListener {
        void onCancel();
    }
}
