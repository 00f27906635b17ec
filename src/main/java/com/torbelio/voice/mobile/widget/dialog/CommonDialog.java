/*
 * Builds and shows a styled modal message dialog from one inflated layout, with a title, message,
 * confirm and cancel buttons, a slot for a custom view and a middle area used for a single delete
 * action. The class extends Dialog but draws nothing itself. The constructor creates a separate
 * inner Dialog that holds the content, and showing, dismissing and isShowing all go to that inner
 * dialog. Setters mostly return this, so callers chain them after construction and end with
 * showDialog or showCancelable; the static helpers do exactly that for common cases. Each button
 * click dismisses first and then runs the caller's listener, and once dismissDialog runs the
 * instance cannot be shown again.
 */
package com.torbelio.voice.mobile.widget.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torbelio.library.percent.PercentLinearLayout;
import com.torbelio.voice.mobile.anim.ResourceUtils;
import com.torbelio.voice.mobile.anim.ScreenUtils;
import com.solvifen.audiowow.R;

public class CommonDialog extends Dialog {
    /**
     * Holds the dialog most recently opened by showMessageDialog; no other method here assigns it.
     */
    public static CommonDialog currentDialog;
    private PercentLinearLayout customContainer;//自定义dialog
    private TextView titleView;//标题
    private TextView messageView;
    private Button confirmButton;
    private Button cancelButton;
    private PercentLinearLayout topContainer;
    private PercentLinearLayout buttonContainer;
    private PercentLinearLayout middleContainer;
    private TextView deleteView;
    /**
     * The window that is actually shown; set in the constructor and cleared by dismissDialog,
     * after which show and dismiss calls on this instance do nothing.
     */
    private Dialog dialog;
    private View contentView;
    private Activity activity;
    /**
     * Read once in the constructor and never changed here, so outside taps do not close the dialog
     * unless showCancelable(true) is used.
     */
    private boolean cancelOnTouchOutside = false;

    public CommonDialog(Activity context) {
        super(context);
        activity = context;
        dialog = new Dialog(activity, R.style.CustomProgressDialog);
        // contentView is still null at this point in construction, so the layout is always
        // inflated and its views bound before being added.
        if (contentView == null) {
            contentView = LayoutInflater.from(activity).inflate(R.layout.layout_sabine_dialog, null);
            bindViews(contentView);
        }
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(contentView, params);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        // Sends a synthetic back-key press and release to the inner dialog before it is shown.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // 按返回键消失
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); // 按返回键消失

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = 0;
        Point screenDimens = ScreenUtils.getScreenSize(activity);
        // Width depends on orientation: in portrait it is 68% of the screen's x size, so 1080
        // gives (int) 734.4 = 734; in landscape it is 61.8% of the y size, so 1080 gives 667. The
        // height is not touched.
        if (activity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            lp.width = (int) (screenDimens.x * 0.68);
        } else {
            lp.width = (int) (screenDimens.y * 0.618);
        }
        // Pushes the edited x, y and width back to the inner dialog's window.
        dialog.onWindowAttributesChanged(lp);
    }

    /**
     * Looks up each child view by id in the inflated layout and does nothing for a null view.
     */
    private void bindViews(View view) {
        if (view == null) {
            return;
        }
        buttonContainer = view.findViewById(R.id.pll_btn);
        confirmButton = view.findViewById(R.id.confirm_btn);
        cancelButton = view.findViewById(R.id.cancel_btn);
        topContainer = view.findViewById(R.id.pll_top);
        customContainer = view.findViewById(R.id.lt_difine);
        middleContainer = view.findViewById(R.id.pll_middle);
        deleteView = view.findViewById(R.id.tv_delete);
        messageView = view.findViewById(R.id.tv_message);
        titleView = view.findViewById(me.nereo.selector.R.id.tv_title);
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Reports the inner dialog's state, and false once dismissDialog has cleared it.
     */
    @Override
    public boolean isShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    /**
     * Unlike dismissDialog, this keeps the inner dialog, so showDialog can bring it back.
     */
    @Override
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    @SuppressLint("ResourceType")
    public void setTitle(int resourceId) {
        // A negative id hides the title; any other id is resolved through ResourceUtils and shown.
        if (resourceId < 0) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(ResourceUtils.getStringRes(activity, resourceId));
        }
    }

    /**
     * 设置标题
     **/
    public CommonDialog setTitleText(String title) {
        // Null or empty text hides the title view instead of showing a blank line.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        return this;
    }

    /**
     * 设置标题的显示方向
     **/
    public CommonDialog setTitleWithGravity(String title, int gravity) {
        // Gravity is applied only when there is text to show.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
            titleView.setGravity(gravity);
        }
        return this;
    }

    /**
     * 设置提示文本
     **/
    public CommonDialog setMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
        return this;
    }

    /**
     * 设置包含h5的提示文本
     **/
    public CommonDialog setMessageWithHtml(String message, boolean html) {
        // With html true the message is parsed by Html.fromHtml so its tags become styling; with
        // false it is shown as plain text. An empty message hides the view either way.
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            if (html) {
                messageView.setText(Html.fromHtml(message));
            } else {
                messageView.setText(message);
            }
        }
        return this;
    }

    /**
     * 设置确定按钮
     *
     * @param text 按钮显示
     **/
    public CommonDialog setConfirmButton(final View.OnClickListener onClickListener
            , String text) {
        // The button is made visible on every call; null or empty text keeps the label from the
        // layout.
        confirmButton.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(text)) {
            confirmButton.setText(text);
        }
        // The click dismisses and drops the inner dialog before the listener runs, so the listener
        // finds the dialog already closed; a null listener just closes it.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
            }
        });
        return this;
    }

    /**
     * 设置确定按钮的颜色
     *
     * @param text 按钮显示
     **/
    public CommonDialog setConfirmButtonWithColor(final View.OnClickListener onClickListener
            , String text, int color) {
        // The colour is set before delegating, and the delegated call changes only visibility,
        // text and the click handler, so the colour stays.
        confirmButton.setTextColor(color);
        return setConfirmButton(onClickListener, text);
    }

    /**
     * 设置确定按钮的颜色和背景
     *
     * @param buttonName 按钮显示
     **/
    public CommonDialog setConfirmButtonStyled(final View.OnClickListener onClickListener
            , String buttonName, int textColor, int backgroundResource) {
        confirmButton.setTextColor(textColor);
        confirmButton.setBackgroundResource(backgroundResource);
        return setConfirmButton(onClickListener, buttonName);
    }


    /**
     * 设置取消按钮
     *
     * @param text 按钮显示
     **/
    public CommonDialog setCancelButton(final View.OnClickListener onClickListener
            , String text) {
        // Follows the same rules as the confirm button: it is always shown, an empty label keeps
        // the default, and the dialog is dismissed before the listener runs.
        cancelButton.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(text)) {
            cancelButton.setText(text);
        }
        cancelButton.setOnClickListener(
                v -> dismissAndNotify(onClickListener, v));
        return this;
    }

    private void dismissAndNotify(View.OnClickListener onClickListener, View v) {
        dismissDialog();
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    /**
     * 设置单独的删除按钮
     *
     * @param text 按钮显示
     **/
    public void setDeleteButton(final View.OnClickListener onClickListener, String text) {
        // Switches to the delete-only layout by showing the middle area and hiding the top and
        // button areas. Nothing changes if the layout has no middle container, and an empty text
        // keeps the default label.
        if (middleContainer != null) {
            middleContainer.setVisibility(View.VISIBLE);
            topContainer.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(text)) {
                deleteView.setText(text);
            }
            deleteView.setOnClickListener(v -> dismissAndNotifyDelete(onClickListener, v));
        }
    }

    private void dismissAndNotifyDelete(View.OnClickListener onClickListener, View v) {
        dismissDialog();
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }


    /**
     * 设置取消按钮
     *
     * @param stringRes 按钮显示
     **/
    public CommonDialog setCancelButtonRes(final View.OnClickListener onClickListener
            , int stringRes) {
        // Resolves the string resource and delegates, so an empty string keeps the layout's
        // default label.
        return setCancelButton(onClickListener, activity.getResources().getString(stringRes));
    }

    /**
     * 自定义View
     **/
    public CommonDialog setCustomView(View view) {
        if (customContainer != null) {
            // Any earlier custom view is removed first, so repeated calls replace the content
            // rather than stack it.
            customContainer.removeAllViews();
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            customContainer.addView(view, params);
        }
        return this;
    }

    /**
     * 自定义View
     **/
    public void setMiddleView(View view) {
        if (middleContainer != null) {
            // Clears the middle area and hides the top and button areas, so only the given view is
            // shown.
            middleContainer.removeAllViews();
            topContainer.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.GONE);
            middleContainer.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            middleContainer.addView(view, params);
        }
    }

    /**
     * After this the instance has no window: isShowing returns false, and showDialog,
     * showCancelable and dismiss do nothing.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * The flag set here overrides the constructor's false for this showing.
     */
    public void showCancelable(boolean cancelable) {
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.show();
        }
    }

    public void showDialog() {
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Cancel is set with a null listener and empty text, so it keeps the layout label and only
     * closes the dialog.
     */
    private static CommonDialog createDialog(Activity activity, String title, String message) {
        return new CommonDialog(activity).setTitleText(title).setMessage(message).setCancelButton(null, "");
    }

    public static void showMessageDialog(Activity activity, String message) {
        currentDialog = new CommonDialog(activity);
        currentDialog.setMessage(message);
        currentDialog.setCancelButton(null, ResourceUtils.getString(R.string.str_dialog_know));
        currentDialog.showDialog();
    }

    /**
     * Each long press builds a fresh dialog in delete-only mode that closes on an outside tap.
     * contentText becomes the delete label when it is not empty, and listener runs after the
     * dialog closes. Returning true consumes the long press.
     */
    public static void bindLongClickDialog(final Activity activity, View view,
                                           final String contentText,
                                           final View.OnClickListener listener) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CommonDialog commonDialog = new CommonDialog(activity);
                commonDialog.setDeleteButton(listener, contentText);
                commonDialog.showCancelable(true);
                return true;
            }
        });
    }

    /**
     * The empty title is hidden. The second setCancelButton replaces the handler that createDialog
     * set with an equivalent one.
     */
    public static void showDeleteDialog(Activity activity, String message, View.OnClickListener listener) {
        createDialog(activity, "", message)
                .setConfirmButton(listener, ResourceUtils.getStringRes(activity, R.string.delete))
                .setCancelButton(null, "").showDialog();
    }

    public static void showConfirmDialog(Activity activity, String message, View.OnClickListener listener) {
        CommonDialog dialog = new CommonDialog(activity);
        dialog.setMessage(message);
        dialog.setConfirmButtonWithColor(listener, ResourceUtils.getStringRes(activity, R.string.ok), Color.parseColor("#ce09bb07"));
        dialog.setCancelButton(null, "");
        dialog.showDialog();
    }

    /**
     * Only the confirm button is configured here, with a fixed label and a null listener, so a tap
     * just closes the dialog.
     */
    public static void showOkDialog(Activity activity, String message) {
        CommonDialog dialog = new CommonDialog(activity);
        dialog.setMessage(message);
        dialog.setConfirmButtonWithColor(null, "确定", Color.parseColor("#ce09bb07"));
        dialog.showDialog();
    }

    public static void showCustomDialog(Activity activity, String title, String message, String btnContent, View.OnClickListener listener) {
        CommonDialog dialog = createDialog(activity, title, message);
        dialog.setConfirmButtonWithColor(listener, btnContent, Color.parseColor("#ce09bb07"));
        dialog.setCancelButton(null, "");
        dialog.showDialog();
    }

    public static void showDialPrompt(Activity activity, String title, String message, View.OnClickListener listener) {
        CommonDialog dialog = createDialog(activity, title, message);
        dialog.setConfirmButtonWithColor(listener, "拨打", Color.parseColor("#1789F4"));
        dialog.setCancelButton(null, "");
        dialog.showDialog();
    }

    /**
     * The empty message hides the message view, leaving the title, the custom view and the confirm
     * button.
     */
    public static void showViewDialog(Activity activity, String title, View view, View.OnClickListener listener) {
        CommonDialog dialog = createDialog(activity, title, "");
        dialog.setCustomView(view);
        dialog.setConfirmButton(listener, ResourceUtils.getStringRes(activity, R.string.ok));
        dialog.showDialog();
    }

    public static Dialog createContentDialog(Activity activity, View view) {
        return buildContentDialog(activity, view);
    }

    /**
     * Builds a plain Dialog around the caller's view, separate from any CommonDialog instance,
     * with outside taps disabled. Its width is 74% of the screen's x size in every orientation, so
     * 1080 gives (int) 799.2 = 799.
     */
    private static Dialog buildContentDialog(Activity activity, View view) {
        Dialog dialog = new Dialog(activity, R.style.CustomProgressDialog);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(view, params);
        dialog.setCanceledOnTouchOutside(false);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // 按返回键消失
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); // 按返回键消失

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = 0;
        Point screenDimens = ScreenUtils.getScreenSize(activity);
        lp.width = (int) (screenDimens.x * 0.74);
        dialog.onWindowAttributesChanged(lp);
        return dialog;
    }
}
