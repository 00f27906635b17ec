/*
 * Shows a bottom prompt offering an app package or a device firmware update, then downloads the
 * file, checks its MD5 against the sign from the update data, and either installs the package or
 * sends the firmware to a connected device. checkUpdate chooses the update data and builds the
 * prompt. The confirm button either reuses a cached file whose hash matches or starts DownloadTask
 * on a background executor. The worker thread and the device callbacks only post messages, so
 * mHandler runs each UI step on its own thread, in the order download start, progress, done,
 * update start, progress, result. SWRecordService.isCalling is set while the prompt or update is
 * active and cleared on cancel, failure or result; onConnectionChanged reads it to abort a
 * firmware update when the device drops.
 */
package com.torbelio.voice.mobile.widget.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.callback.StringCallback;
import com.torbelio.cameraview.log.CameraLog;
import com.torbelio.library.utils.AppUpdateChecker;
import com.torbelio.library.utils.TrackingReporter;
import com.torbelio.voice.mobile.anim.ScreenUtils;
import com.torbelio.voice.mobile.anim.SharedPrefs;
import com.torbelio.voice.mobile.base.ViewUtil;
import com.torbelio.voice.mobile.base.net.FirmwareApi;
import com.torbelio.voice.mobile.entry.impl.IUpdateBean;
import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.storage.PathConstants;
import com.solvifen.alaya.util.CustomToast;
import com.solvifen.alaya.util.ScreenOnManager;
import com.solvifen.alaya.util.TaskExecutor;
import com.solvifen.audiowow.R;
import com.solvifen.crash.CrashHelper;
import com.solvifen.service.SWRecordService;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.solvifen.swiss.config.MediaKey;
import com.solvifen.swiss.config.ResultCode;
import com.solvifen.swiss.listener.TimeListener;
import com.solvifen.swiss.sdk.util.HashUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Implements TimeListener so the device connector can report firmware transfer progress and the
 * final result back to this object.
 */
public class UpdateDialog implements TimeListener {
    public static final String TAG = "l";
    /**
     * Most branches test only for TYPE_APK, so any other value set through setUpdateType takes the
     * firmware path.
     */
    public static final int TYPE_APK = 100;
    public static final int TYPE_FIRMWARE = 101;

    /**
     * Called with the device index only after a firmware update reports ResultCode.SUCCESS.
     */
    public interface UpdateListener {
        void onUpdateSuccess(int deviceIndex);
    }

    /**
     * Selects which device's firmware entry, device id and connection are used; it defaults to the
     * first slot.
     */
    private int deviceIndex = 0;
    private Dialog dialog;
    protected Activity activity;
    /**
     * Built as cache directory plus server sign plus suffix, so a file from an earlier attempt at
     * the same release has the same name and can be reused when its hash matches.
     */
    private String filePath;
    /**
     * Set only by setUpdateType, so that call should come before checkUpdate, which builds
     * filePath from this suffix and branches on the type.
     */
    private String fileSuffix;
    private DismissListener dismissListener;
    private UpdateListener updateListener;
    private IUpdateBean updateBean;
    private int updateType;
    /**
     * Shared by the download and device update phases; the final dialogs' confirm buttons set it
     * back to null so that the next MSG_DOWNLOAD_START builds a fresh one.
     */
    private ProgressDialog progressDialog;

    /**
     * Posted by DownloadTask and the TimeListener callbacks, and consumed by mHandler.
     */
    private final int MSG_DOWNLOAD_START = 0x0;
    private final int MSG_DOWNLOAD_PROGRESS = 0x1;
    private final int MSG_DOWNLOAD_DONE = 0x2;
    private final int MSG_UPDATE_START = 0x3;
    private final int MSG_UPDATE_PROGRESS = 0x4;
    private final int MSG_UPDATE_RESULT = 0x5;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWNLOAD_START:
                    ScreenOnManager.getInstance().keepScreenOn(activity);
                    // The firmware title asks the user to keep the device close, because the same
                    // progress dialog stays open through the device transfer.
                    if (updateType == TYPE_APK) {
                        if (progressDialog == null) {
                            progressDialog = ProgressDialog.showProgress(activity, activity.getString(R.string.str_download), 100);
                        }
                    } else {
                        if (progressDialog == null) {
                            progressDialog = ProgressDialog.showProgress(activity, activity.getString(R.string.str_firmware_near_device_tip), 100);
                        }
                    }
                    break;
                case MSG_DOWNLOAD_PROGRESS:
                    // The download reports 0 to 100. For firmware, dividing by 20 maps that onto
                    // the first 5 points of the bar, e.g. 60 gives 3, which leaves 5 to 100 for
                    // the device transfer scaled by onTimeUpdate.
                    double percent = (double) msg.obj;
                    if (updateType == TYPE_APK) {
                        progressDialog.setProgress((int) percent);
                    } else {
                        progressDialog.setProgress(((int) percent) / 20);
                    }
                    break;
                case MSG_DOWNLOAD_DONE:
                    // True means the whole body was written; false comes from the IOException path
                    // in DownloadTask.
                    if ((boolean) msg.obj) {
                        if (updateType == TYPE_APK) {
                            SWRecordService.isCalling = false;
                            ScreenOnManager.getInstance().allowScreenOff(activity);
                            progressDialog.setProgress(100);
                            progressDialog.dismissDialog();
                            dismiss();
                            if (dismissListener != null) {
                                dismissListener.onDismiss();
                            }
                            // Installs only when the MD5 equals the sign from the update data; on
                            // a mismatch the file stays on disk, and the next confirm finds the
                            // mismatch, deletes it and downloads again.
                            if (Objects.equals(FileUtils.getFileMD5(new File(filePath)), updateBean.getResult().getSign())) {
                                ViewUtil.installApk(activity, filePath);
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.str_down_failed), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Firmware keeps the same progress dialog at 5, the end of the
                            // download share. Sending MSG_UPDATE_START through the handler queues
                            // the device transfer instead of running it inside this case.
                            progressDialog.setProgress(5);
                            if (Objects.equals(FileUtils.getFileMD5(new File(filePath)), updateBean.getResult().getSign())) {
                                sendEmptyMessage(MSG_UPDATE_START);
                            } else {
                                SWRecordService.isCalling = false;
                                CrashHelper.reportException(120103, "remote sign : " + updateBean.getResult().getSign() + ", local sign : " + FileUtils.getFileMD5(new File(filePath)));
                                Toast.makeText(activity, activity.getString(R.string.str_firmware_update_failed), Toast.LENGTH_SHORT).show();
                                progressDialog.dismissDialog();
                            }
                        }
                    } else { //下载失败
                        // When no progress dialog exists, as when the failure happens before
                        // MSG_DOWNLOAD_START is posted, a separate message dialog reports it;
                        // otherwise the open progress dialog turns into a failure notice with a
                        // confirm button.
                        SWRecordService.isCalling = false;
                        if (progressDialog == null) {
                            ProgressDialog.showMessage(activity, null, activity.getString(R.string.str_down_failed), activity.getString(R.string.dialog_bt_confirm), activity.getResources().getColor(com.torbelio.record.R.color.color_font_red), null, new DismissListener() {
                                @Override
                                public void onDismiss() {
                                    if (dismissListener != null) {
                                        dismissListener.onDismiss();
                                    }
                                }
                            });
                        } else {
                            progressDialog.setProgress(0);
                            progressDialog.setProgressVisible(false);
                            progressDialog.setTitle(activity.getString(R.string.str_down_failed));
                            progressDialog.setConfirmVisible(true);
                            progressDialog.setConfirmListener(v -> {
                                if (dismissListener != null) {
                                    dismissListener.onDismiss();
                                }
                                // Clearing the field lets the next MSG_DOWNLOAD_START build a new
                                // dialog, since that case creates one only when this is null.
                                progressDialog = null;
                            });
                        }
                    }
                    break;
                case MSG_UPDATE_START:
                    // This case can arrive straight from onConfirmClick with a cached firmware
                    // file and no download dialog, so it creates or retitles the dialog and shows
                    // it if it is hidden.
                    ScreenOnManager.getInstance().keepScreenOn(activity);
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.showProgress(activity, activity.getString(R.string.str_firmware_near_device_tip), 100);
                    } else {
                        progressDialog.setTitle(activity.getString(R.string.str_firmware_near_device_tip));
                    }
                    if (!progressDialog.isShowing()) {
                        progressDialog.showDialog();
                    }
                    progressDialog.setProgress(5);
                    // The connector reports back through onTimeUpdate and onDeviceInfo, which turn
                    // into MSG_UPDATE_PROGRESS and MSG_UPDATE_RESULT.
                    DeviceConnector.getInstance().startFirmwareUpdate(filePath, UpdateDialog.this, deviceIndex);
                    break;
                case MSG_UPDATE_PROGRESS:
                    // Already scaled to the 5 to 100 range by onTimeUpdate.
                    int progress = (Integer) msg.obj;
                    if (progressDialog != null) {
                        progressDialog.setProgress(progress);
                    }
                    break;
                case MSG_UPDATE_RESULT:
                    ScreenOnManager.getInstance().allowScreenOff(activity);
                    if (progressDialog != null) {
                        progressDialog.setProgress(100);
                        progressDialog.dismissDialog();
                    }
                    SWRecordService.isCalling = false;
                    ResultCode resultCode = (ResultCode) msg.obj;
                    // On success the dismissed progress dialog is replaced by a plain result
                    // dialog, whose confirm button notifies dismissListener and clears the field.
                    if (resultCode == ResultCode.SUCCESS) {
                        progressDialog = new ProgressDialog(activity, true, false);
                        progressDialog.setTitle(activity.getString(R.string.dialog_firmware_update_success_title));
                        progressDialog.setMessageVisible(false);
                        progressDialog.setConfirmText(activity.getString(R.string.dialog_bt_confirm));
                        progressDialog.setConfirmTextColor(activity.getResources().getColor(R.color.color_font_white));
                        progressDialog.setConfirmVisible(true);
                        progressDialog.setConfirmListener(v -> {
                            if (dismissListener != null) {
                                dismissListener.onDismiss();
                            }
                            progressDialog = null;
                        });

                        progressDialog.showDialog();
                        if (updateListener != null) {
                            updateListener.onUpdateSuccess(deviceIndex);
                        }
                        TrackingReporter.trackOtaUpgradeSuccess(activity);
                    } else {
                        // Each non-success code is reported by name. NO_SUPPORT gets its own
                        // message, and both branches notify dismissListener so the caller can
                        // continue.
                        CrashHelper.reportException(120102, resultCode.name());
                        if (resultCode == ResultCode.NO_SUPPORT) {
                            Toast.makeText(activity, activity.getString(R.string.str_no_support_device), Toast.LENGTH_SHORT).show();

                            if (dismissListener != null) {
                                dismissListener.onDismiss();
                            }
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.str_firmware_update_failed), Toast.LENGTH_SHORT).show();

                            if (dismissListener != null) {
                                dismissListener.onDismiss();
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Only stores the activity; nothing is shown until checkUpdate runs.
     */
    public UpdateDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns this for chaining and picks the extension used in filePath.
     */
    public UpdateDialog setUpdateType(int type) {
        updateType = type;
        fileSuffix = updateType == TYPE_APK ? ".apk" : ".ota";
        return this;
    }

    public UpdateDialog setDeviceIndex(int index) {
        deviceIndex = index;
        return this;
    }

    public int getDeviceIndex() {
        return deviceIndex;
    }

    public int getUpdateType() {
        return updateType;
    }

    public UpdateDialog setDismissListener(DismissListener listener) {
        dismissListener = listener;
        return this;
    }

    /**
     * Must run after updateBean is set, because bindViews reads it. dismiss() nulls the dialog, so
     * each shown prompt is rebuilt with the current data and type.
     */
    private UpdateDialog initDialog() {
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View view = createView(inflater);

        dialog = new Dialog(activity, R.style.ActionSheetDialogStyle);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        // The 50 px bottom padding lifts the sheet off the screen edge; the width is 89% of the
        // screen, e.g. 1080 gives 961.
        dialogWindow.getDecorView().setPadding(0, 0, 0, 50);
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (ScreenUtils.getScreenSize(activity).x * 0.89);
        lp.x = 0; //新位置X坐标
        dialog.setCanceledOnTouchOutside(false);
        dialogWindow.setAttributes(lp);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setOnDismissListener(onDialogDismissed);
        return this;
    }

    private DialogInterface.OnDismissListener onDialogDismissed = dialogInterface -> {

    };

    private View createView(LayoutInflater inflater) {
        final View view = inflater.inflate(R.layout.update_dialog, null);
        bindViews(view);
        return view;
    }

    private void bindViews(View parent) {
        ((TextView) ViewUtil.findChildView(parent, R.id.update_title)).setText(activity.getString(updateType == TYPE_APK ? R.string.downapk_title : R.string.downfirmware_title));
        // Shown only when the firmware needs a newer app first, naming the required app version.
        TextView firmAppTv = (TextView) ViewUtil.findChildView(parent, R.id.tv_firmware_subtitle);
        firmAppTv.setVisibility(updateBean.getResult().isAppNeedUpdate() ? View.VISIBLE : View.GONE);
        firmAppTv.setText(String.format(activity.getString(R.string.downfirmware_subtitle), updateBean.getResult().getAppVersion()));
        ((TextView) ViewUtil.findChildView(parent, R.id.tv_new_version)).setText("(V" + (updateType == TYPE_APK ? updateBean.getResult().getVersion() : updateBean.getResult().getFirmwareVersion()) + ")");
        ((TextView) ViewUtil.findChildView(parent, R.id.tv_new_content)).setText(updateBean.getResult().getInfo());
        // Both buttons close the prompt; cancel ends the flow, and confirm continues it through
        // onConfirmClick.
        TextView confirmView = (TextView) ViewUtil.findChildView(parent, R.id.download_confirm);
        ((TextView) ViewUtil.findChildView(parent, R.id.download_cancel)).setOnClickListener(this::onCancelClick);
        confirmView.setOnClickListener(this::onConfirmClick);

        // The extra tip appears only for firmware updates.
        ViewUtil.findChildView(parent, R.id.tv_firmware_update_tip).setVisibility(updateType == TYPE_FIRMWARE ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the busy flag, closes the prompt, notifies dismissListener and records a cancel event
     * for the current update kind.
     */
    private void onCancelClick(final View view) {
        SWRecordService.isCalling = false;
        dismiss();

        if (dismissListener != null) {
            dismissListener.onDismiss();
        }

        if (updateType == TYPE_APK) {
            TrackingReporter.trackAppUpgradeWindow(activity, "cancel");
        } else {
            TrackingReporter.trackOtaUpgradeWindow(activity, "cancel");
        }
    }

    /**
     * The prompt closes before any work starts. If the firmware needs a newer app, the data and
     * type switch to the app update, so the rest of this method and any download handle the app
     * package.
     */
    private void onConfirmClick(final View view) {
        dismiss();
        CameraLog.e("UpdateDialog", "点击升级确认按钮");
        if (updateBean.getResult().isAppNeedUpdate()) {
            updateBean = AppUpdateChecker.getUpdateInfo();
            updateType = TYPE_APK;
        }
        // A cached file with a matching hash is used directly: an APK is installed, while firmware
        // first sends a STOP media key to the device and then queues MSG_UPDATE_START. A
        // mismatched file is deleted and downloaded again, and a missing file is downloaded.
        if (new File(filePath).exists()) {
            if (Objects.equals(FileUtils.getFileMD5(new File(filePath)), updateBean.getResult().getSign())) {
                if (updateType == TYPE_APK) {
                    ViewUtil.installApk(activity, filePath);

                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                } else {
                    DeviceConnector.getInstance().sendMediaKey(MediaKey.STOP, deviceIndex);
                    mHandler.sendEmptyMessage(MSG_UPDATE_START);
                }
            } else {
                FileUtils.deleteFile(filePath);
                TaskExecutor.getInstance().execute(new DownloadTask());
            }
        } else {
            TaskExecutor.getInstance().execute(new DownloadTask());
        }

        // Reads updateType after the possible switch to TYPE_APK, so the event is recorded under
        // the kind actually being updated.
        if (updateType == TYPE_APK) {
            TrackingReporter.trackAppUpgradeWindow(activity, "upgrade");
        } else {
            TrackingReporter.trackOtaUpgradeWindow(activity, "upgrade");
        }
    }


    /**
     * Entry point. isSetting true shows "already latest" messages and skips the repeat filter;
     * false stays silent. Each early return that shows no prompt notifies dismissListener, and the
     * app-first branch shows its prompt later from a callback.
     */
    public UpdateDialog checkUpdate(boolean isSetting) {
        if (updateType == TYPE_APK) {
            updateBean = AppUpdateChecker.getUpdateInfo();
            if (updateBean == null || !updateBean.getResult().hasUpdate()) {
                if (isSetting) {
                    ProgressDialog.showMessage(activity, null, activity.getString(R.string.str_app_versiong_lastest), activity.getString(R.string.dialog_bt_confirm),
                            activity.getResources().getColor(com.torbelio.record.R.color.color_font_black_dark), view -> { }, null);
                }

                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
                return this;
            }
        } else {
            // Firmware data is looked up per device index, and a null entry ends the check.
            updateBean = FirmwareApi.firmwareBeans[deviceIndex];
            if (updateBean == null) {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
                return this;
            }

            //若不是设置中主动检测，则再判断一下之前记录的最后一次检测的固件版本，若没有新的可升级版本则不提示(回落到首页后主动检测的可能固件，极大可能与原固件版本号一致)
            if (!TextUtils.isEmpty(SharedPrefs.get(DeviceConnector.getInstance().getDeviceId(deviceIndex))) && HashUtils.compareVersion(updateBean.getResult().getFirmwareVersion(), SharedPrefs.get(DeviceConnector.getInstance().getDeviceId(deviceIndex))) <= 0 && !isSetting) {
                // Reached on automatic checks when a version is stored for this device id and
                // compareVersion of the offered against the stored version is zero or less; the
                // stored value is written at the end of this method each time a firmware prompt is
                // shown.
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
                return this;
            }

            // No newer firmware: only a manual check shows the current version.
            if (!updateBean.getResult().hasUpdate()) {
                if (isSetting) {
                    ProgressDialog.showMessage(activity, null, String.format(activity.getString(R.string.str_versiong_lastest), updateBean.getResult().getFirmwareVersion()), activity.getString(R.string.dialog_bt_confirm),
                            activity.getResources().getColor(com.torbelio.record.R.color.color_font_black_dark), view -> { }, null);
                }

                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
                return this;
            }

            //固件版本有更新，但是并不是最新的app版本，则优先app升级
            if (updateBean.getResult().isAppNeedUpdate()) {
                // The prompt is built only in the success callback of the app update request, with
                // the APK suffix, so nothing is shown if that request does not succeed.
                AppUpdateChecker.checkAppUpdate(activity, new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        fileSuffix = ".apk";
                        filePath = PathConstants.CACHE_DIR + updateBean.getResult().getSign() + fileSuffix;
                        if (dialog == null) {
                            initDialog();
                        }
                        dialog.show();
                        SWRecordService.isCalling = true;
                    }
                });
                return this;
            }
        }
        // The same sign and suffix always give the same name, which is what lets onConfirmClick
        // reuse an earlier download.
        filePath = PathConstants.CACHE_DIR + updateBean.getResult().getSign() + fileSuffix;
        if (dialog == null) {
            initDialog();
        }
        // Skipping show on a finishing activity avoids attaching a window to an activity that is
        // closing.
        if (!activity.isFinishing()) {
            dialog.show();
        }

        SWRecordService.isCalling = true;
        // Stores the offered firmware version under the device id, so later automatic checks stay
        // silent for the same version.
        if (updateType == TYPE_FIRMWARE && updateBean != null) { //存储最后一次检测的固件版本信息
            SharedPrefs.set(DeviceConnector.getInstance().getDeviceId(deviceIndex), updateBean.getResult().getFirmwareVersion());
        }
        return this;
    }

    /**
     * Nulling the field makes the next checkUpdate build a new view from the current data.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * 固件更新进度信息回调
     */
    @Override
    public void onTimeUpdate(long now, long total) {
        // Maps device progress onto 5 to 100, e.g. now 50 of total 200 gives 0.25 * 95 + 5 =
        // 28.75, which is cast to 28.
        Message msg = new Message();
        msg.what = MSG_UPDATE_PROGRESS;
        msg.obj = (int) ((double) now / total * 95d + 5d);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onDeviceInfo(ResultCode code) {
        // Hands the result to mHandler, which dismisses the progress dialog and shows success or
        // failure.
        Message msg = new Message();
        msg.what = MSG_UPDATE_RESULT;
        msg.obj = code;
        mHandler.sendMessage(msg);
    }

    /**
     * Reflects only the update prompt, not the progress or result dialogs.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Releases the busy flag and the screen-on hold, closes the progress dialog and tells the
     * connector to stop the transfer.
     */
    public void stopUpdate() {
        SWRecordService.isCalling = false;
        ScreenOnManager.getInstance().allowScreenOff(activity);
        if (progressDialog != null) {
            progressDialog.dismissDialog();
        }
        DeviceConnector.getInstance().stopFirmwareUpdate();
    }

    /**
     * 固件升级时意外断开，则停止升级操作并提示
     */
    public void onConnectionChanged(boolean isConnecting, int index) {
        // Acts only on firmware updates while the busy flag is set; a disconnect aborts when it is
        // this device, or when device 0 no longer reports as connected.
        if (updateType == TYPE_FIRMWARE && SWRecordService.isCalling) {
            if (!isConnecting && (deviceIndex == index || !DeviceConnector.getInstance().isConnected(0))) {
                CustomToast.show(R.string.str_firmware_update_failed_disconnect);
                stopUpdate();
                dismiss();
                if (progressDialog != null) {
                    progressDialog.dismissDialog();
                }
            }
        }
    }

    public UpdateDialog setUpdateListener(UpdateListener listener) {
        updateListener = listener;
        return this;
    }

    /**
     * Runs on TaskExecutor and reads the outer updateBean and filePath at run time; each outcome
     * is posted to mHandler as a message.
     */
    protected class DownloadTask implements Runnable {

        @Override
        public void run() {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            FileOutputStream fos = null;
            try {
                //创建URL
                CameraLog.e("UpdateDialog", "下载中。。。。" + updateBean.getResult().getFile());
                // The download address comes from the file field of the update data.
                URL url = new URL(updateBean.getResult().getFile());
                //打开URL连接
                connection = (HttpURLConnection) url.openConnection();
                //设置参数
                connection.setConnectTimeout(5000);
                //设置参数
                connection.setReadTimeout(5000);
                //发送请求
                connection.connect();

                // getContentLength returns -1 when the length is unknown; the loop then reads to
                // end of stream, and no intermediate progress is posted.
                int fileLength = connection.getContentLength();
                //获得返回请求的数据流
                inputStream = connection.getInputStream();
                //准备写入到本地
                File file = new File(filePath);
                // Messages are posted to the handler only when the target file can be created.
                if (FileUtils.createFile(file)) {
                    mHandler.sendEmptyMessage(MSG_DOWNLOAD_START);

                    Message msg = new Message();
                    msg.what = MSG_DOWNLOAD_PROGRESS;
                    // Starts the bar at 0 before any bytes arrive.
                    msg.obj = 0d;
                    mHandler.sendMessage(msg);

                    fos = new FileOutputStream(file);
                    int bufferLength = 0;
                    int current = 0;
                    byte[] buf = new byte[32];
                    // Stops at the declared length. An early end of stream with a known length
                    // throws, so a truncated file is reported as a failure instead of being
                    // checked.
                    while ((fileLength < 0 || current < fileLength)) {
                        int count = inputStream.read(buf);
                        if (count == -1) {
                            if (fileLength < 0) {
                                break;
                            }
                            throw new IOException("Unexpected end of stream");
                        }
                        fos.write(buf, 0, count);
                        current += count;

                        // Posts progress once more than 102400 bytes have arrived since the last
                        // report, e.g. a 1,000,000-byte file reports first at just over 10%.
                        if (fileLength > 0 && current - bufferLength > 1024 * 100) { //progress
                            msg = new Message();
                            msg.what = MSG_DOWNLOAD_PROGRESS;
                            msg.obj = ((double) current / fileLength) * 100d;
                            mHandler.sendMessage(msg);

                            bufferLength = current;
                        }
                    }

                    //关闭文件输出流
                    fos.close();
                    //关闭输入流
                    inputStream.close();

                    //下载结束
                    msg = new Message();
                    // Both streams are closed above before this message, so the MD5 check on the
                    // handler thread reads the complete file; the close calls in finally run again
                    // on closed streams.
                    msg.what = MSG_DOWNLOAD_DONE;
                    msg.obj = true;
                    mHandler.sendMessage(msg);
                }
            } catch (IOException e) {
                // Any IOException, including a timeout or an early end of stream, is reported and
                // then posted as a failed download.
                e.printStackTrace();
                CrashHelper.reportError(120101, "", e);

                Message msg = new Message();
                msg.what = MSG_DOWNLOAD_DONE;
                msg.obj = false;
                mHandler.sendMessage(msg);
            } finally {
                // Releases the streams and the connection on every path, including failure.
                closeQuietly(fos);
                closeQuietly(inputStream);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Ignores close errors, so cleanup cannot replace the result already posted to the
         * handler.
         */
        private void closeQuietly(Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
