/*
 * Runs subtitle generation for one file from the UI. It checks the network, then on a worker
 * thread probes reachability to choose between a Google-engine language picker and an Ali-engine
 * one. After a language is picked, it shows a bottom progress dialog and runs an AudioConverter. A
 * video first has its sound tracks merged into an AAC path on a worker thread; a call record goes
 * through the two-channel split, and other audio through a single conversion. A 20-second watchdog
 * message is re-armed on each progress report; if it fires, it closes the dialog and offers a
 * retry. SWRecordService.isRecordingCall is set while a job runs and blocks new picks; finish,
 * error and timeout all clear it.
 */
package com.torbelio.subtitle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.flac.RecognizeError;
import com.example.flac.SpeechEngine;
import com.torbelio.voice.mobile.anim.ScreenUtils;
import com.torbelio.voice.mobile.base.ViewUtil;
import com.torbelio.voice.mobile.widget.dialog.LanguagePickerDialog;
import com.torbelio.voice.mobile.widget.dialog.SelectDialog;
import com.torbelio.library.utils.NetworkUtils;
import com.torbelio.library.utils.TrackingReporter;
import com.solvifen.alaya.audio.util.AudioUtils;
import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.database.FileRecordManager;
import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.util.CustomToast;
import com.solvifen.audiowow.R;
import com.solvifen.service.SWRecordService;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;

public class SubtitleController {

    private Dialog dialog;
    private TextView positionText;
    private TextView successTitleView;
    private TextView successMessageView;
    private FileBean fileBean;
    private boolean isVideo;
    private AudioConverter converter;
    private Activity activity;

    /**
     * The watchdog is removed and re-posted on each progress report, so it fires only after 20 s
     * with no progress.
     */
    private final int timeoutMillis = 20000;
    private final int timeoutMessage = 102;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == timeoutMessage) {
                dialog.dismiss();
                // The flag is cleared before the retry dialog so that the next language pick isn't
                // ignored.
                SWRecordService.isRecordingCall = false;
                showRetryDialog();
            }
        }
    };
    private Listener listener;

    public interface Listener {
        void onPrepare();

        void onSuccess();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public SubtitleController(Activity activity, FileBean fileBean, boolean isVideo) {
        this.activity = activity;
        this.fileBean = fileBean;
        this.isVideo = isVideo;
    }

    public void startGeneration() {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            // isReachable and name lookups block, so probing runs off the UI thread, and results
            // come back through runOnUiThread.
            Thread checkThread = new Thread(this::detectRegion);
            checkThread.start();
        } else {
            showError(SelectDialog.TYPE_NETWORK_NOT_LINK);
        }
    }

    private void detectRegion() {
        try {
            // The probe address comes from a system property, with the literal as fallback;
            // isReachable(10) waits at most 10 ms.
            InetAddress primaryHost = InetAddress.getByName(System.getProperty("audiowow.probe.primary", "197.199.254.1"));
            if (primaryHost.isReachable(10)) {
                activity.runOnUiThread(this::showLanguagePicker);
            } else {
                InetAddress secondaryHost = InetAddress.getByName(System.getProperty("audiowow.probe.secondary", "123.205.250.68"));
                if (secondaryHost.isReachable(10)) {
                    activity.runOnUiThread(this::showLanguagePicker);
                } else {
                    // The alternate picker is chosen only when both probes fail and
                    // isGoogleAvailable also returns false.
                    if (NetworkUtils.isGoogleAvailable()) {
                        activity.runOnUiThread(this::showLanguagePicker);
                    } else {
                        activity.runOnUiThread(this::showAlternateLanguagePicker);
                    }
                }
            }
        } catch (IOException e) {
            // A lookup or probe IOException shows the poor-network dialog instead of any picker.
            activity.runOnUiThread(() -> showError(SelectDialog.TYPE_NETWORK_POOR_LINK));
            e.printStackTrace();
        }
    }

    private void showLanguagePicker() {
        if (listener != null) listener.onPrepare();
        new LanguagePickerDialog(activity).setTitleText(activity.getString(R.string.choose_language))
                .setOnLanguageSelectedListener(this::onLanguagePicked).showDialog();
    }

    private void onLanguagePicked(int which) {
        // A pick made while a job is running is dropped.
        if (SWRecordService.isRecordingCall) return;
        Locale locale;
        // API 24 and above reads the first locale in the list; older versions read the single
        // locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = activity.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = activity.getResources().getConfiguration().locale;
        }
        String lang;
        // The key has the form "zh-CN". Only three keys have their own table, and any other locale
        // uses EN_US. Each entry is split at ':' and the first part is kept as the code, so which
        // must be a valid index into the chosen table.
        switch (locale.getLanguage() + "-" + locale.getCountry()) {
            case "zh-CN":
                lang = LanguageOptions.ZH_CN[which].split(":")[0];
                break;
            case "zh-TW":
                lang = LanguageOptions.ZH_TW[which].split(":")[0];
                break;
            case "en-US":
                lang = LanguageOptions.EN_US[which].split(":")[0];
                break;
            default:
                lang = LanguageOptions.EN_US[which].split(":")[0];
        }
        startRecognition(lang, SpeechEngine.google);
    }

    private void showAlternateLanguagePicker() {
        if (listener != null) listener.onPrepare();
        SelectDialog.show(activity, activity.getString(R.string.choose_language), SelectDialog.TYPE_LANGUAGE, -1, this::onAlternateLanguagePicked);
    }

    private void onAlternateLanguagePicked(int which, String item) {
        if (SWRecordService.isRecordingCall) return;
        // Index 0 selects cmn_hans_cn, and any other index selects en_us, both on the Ali engine.
        if (which == 0) {
            startRecognition("cmn_hans_cn", SpeechEngine.ali);
        } else {
            startRecognition("en_us", SpeechEngine.ali);
        }
    }

    private void startRecognition(String lang, SpeechEngine engine) {
        // Only this code records recognition language 0 and saves the file record.
        if (lang.equals("cmn_hans_cn")) {
            fileBean.setRecognitionLanguage(0);
            FileRecordManager.getInstance().saveFile(fileBean);
        }

        // A new dialog is built for each job, so the progress views always refer to the current
        // dialog.
        showProgressDialog();
        dialog.show();

        if (isVideo) {
            new Thread(() -> {
                // In this branch startProcessing is called from the worker thread, and the dialog
                // is closed on the UI thread only on failure.
                if (AudioUtils.mergeSoundTracks(fileBean.getFilePath(), null, fileBean.getAacPath())) {
                    startProcessing(lang, engine, fileBean.getAacPath());
                } else {
                    activity.runOnUiThread(() -> {
                        dialog.dismiss();
                        showStorageWarning();
                    });
                }
            }).start();
        } else {
            // A non-zero call-record value selects the two-channel route, which writes both the
            // plain SRT and the numbered SRT.
            if (fileBean.getCallRecords() != 0) {
                startConversion(lang, engine, fileBean.getFilePath());
            } else {
                startProcessing(lang, engine, fileBean.getFilePath());
            }
        }
    }

    private static void showStorageWarning() {
        CustomToast.show(R.string.speech_not_enough_storage);
    }

    private void startConversion(String lang, SpeechEngine engine, String path) {
        SWRecordService.isRecordingCall = true;
        converter = new AudioConverter(activity, lang, fileBean.getDuration(), engine);
        converter.setCallback(new AudioConverter.ProgressListener() {

            @Override
            public void onFinished(long duration) {
                // A duration of 0 keeps the stored duration; unlike startProcessing, this route
                // does not save the record.
                if (duration != 0) {
                    fileBean.setDuration(duration);
                }
                mHandler.removeMessages(timeoutMessage);
                activity.runOnUiThread(() -> {
                    showSuccessState();
                });
                TrackingReporter.trackExtractSubtitle(activity, lang, "audio");
            }

            private void showSuccessState() {
                positionText.setVisibility(View.GONE);
                successTitleView.setVisibility(View.VISIBLE);
                successMessageView.setVisibility(View.VISIBLE);
                // The success text stays on screen for 1500 ms before the dialog closes and the
                // busy flag is cleared.
                ViewUtil.getHandler().postDelayed(this::dismissDialog, 1500);

                if (listener != null) listener.onSuccess();
            }

            private void dismissDialog() {
                dialog.dismiss();
                SWRecordService.isRecordingCall = false;
            }

            @Override
            public void onProgress(int percent) {
                mHandler.removeMessages(timeoutMessage);
                activity.runOnUiThread(() -> updateProgress(percent));
                // Re-arming after each report restarts the 20 s window.
                mHandler.sendEmptyMessageDelayed(timeoutMessage, timeoutMillis);
            }

            private void updateProgress(int percent) {
                positionText.setText(activity.getString(R.string.speech_title) + percent + "%");
            }

            @Override
            public void onError(RecognizeError errorType, String errMsg) {
                mHandler.removeMessages(timeoutMessage);
                activity.runOnUiThread(() -> handleError(errorType));
            }

            private void handleError(RecognizeError errorType) {
                dialog.dismiss();
                SWRecordService.isRecordingCall = false;

                // Only UNKNOWN_ERROR and NO_SOUND get a dialog; any other type just closes the
                // progress dialog.
                switch (errorType) {
                    case UNKNOWN_ERROR:
                        showRetryDialog();
                        break;
                    case NO_SOUND:
                        SelectDialog.showConfirm(activity, null, SelectDialog.TYPE_SPEECH_NO_SOUND, 0, (which, item) -> ignoreChoice(which, item));
                        break;
                }
            }

            private static void ignoreChoice(int which, String item) {
            }
        });
        // The watchdog is armed before the conversion starts, so a stalled FFmpeg step also times
        // out.
        mHandler.sendEmptyMessageDelayed(timeoutMessage, timeoutMillis);
        converter.splitChannels(path, fileBean.getSrtPath(), fileBean.getNumberedSrtPath());
    }


    private void startProcessing(String lang, SpeechEngine engine, String path) {
        SWRecordService.isRecordingCall = true;
        converter = new AudioConverter(activity, lang, fileBean.getDuration(), engine);
        converter.setCallback(new AudioConverter.ProgressListener() {

            @Override
            public void onFinished(long duration) {
                if (duration != 0) {
                    fileBean.setDuration(duration);
                    // This route saves the record, but only when a non-zero duration arrived.
                    FileRecordManager.getInstance().saveFile(fileBean);
                }
                mHandler.removeMessages(timeoutMessage);
                activity.runOnUiThread(() -> {

                    showSuccessState();

                });
                TrackingReporter.trackExtractSubtitle(activity, lang, isVideo ? "video" : "audio");
            }

            private void showSuccessState() {
                positionText.setVisibility(View.GONE);
                successTitleView.setVisibility(View.VISIBLE);
                successMessageView.setVisibility(View.VISIBLE);
                ViewUtil.getHandler().postDelayed(this::dismissDialog, 1500);

                if (listener != null) listener.onSuccess();
                // The merged AAC and the video output file are deleted once the subtitle exists.
                FileUtils.deleteFile(fileBean.getAacPath());
                FileUtils.deleteFile(fileBean.getVideoOutputPath());
            }

            private void dismissDialog() {
                // dismiss is skipped while the activity finishes, but the busy flag is cleared
                // either way.
                if (!activity.isFinishing()) dialog.dismiss();
                SWRecordService.isRecordingCall = false;
            }

            @Override
            public void onProgress(int percent) {
                mHandler.removeMessages(timeoutMessage);
                activity.runOnUiThread(() -> updateProgress(percent));
                mHandler.sendEmptyMessageDelayed(timeoutMessage, timeoutMillis);
            }

            private void updateProgress(int percent) {
                positionText.setText(activity.getString(R.string.speech_title) + percent + "%");
            }

            @Override
            public void onError(RecognizeError errorType, String errMsg) {
                mHandler.removeMessages(timeoutMessage);
                activity.runOnUiThread(() -> handleError(errorType));
            }

            private void handleError(RecognizeError errorType) {
                dialog.dismiss();
                SWRecordService.isRecordingCall = false;

                switch (errorType) {
                    case UNKNOWN_ERROR:
                        showRetryDialog();
                        break;
                    case NO_SOUND:
                        SelectDialog.showConfirm(activity, null, SelectDialog.TYPE_SPEECH_NO_SOUND, 0, (which, item) -> ignoreChoice(which, item));
                        break;
                    // NETWORK_DIFFERENCE and INSUFFICIENT_MEMORY have handling only on this route;
                    // the memory error comes from AudioConverter's space check.
                    case NETWORK_DIFFERENCE:
                        showError(SelectDialog.TYPE_NETWORK_POOR_LINK);
                        break;
                    case INSUFFICIENT_MEMORY:
                        // handleError already runs on the UI thread, so runOnUiThread runs the
                        // toast at once.
                        activity.runOnUiThread(() -> showStorageToast()
                        );
                        break;
                }
            }

            private static void ignoreChoice(int which, String item) {
            }

            private static void showStorageToast() {
                CustomToast.show(R.string.speech_not_enough_storage);
            }
        });
        mHandler.sendEmptyMessageDelayed(timeoutMessage, timeoutMillis);
        // Only the single SRT path is written on this route.
        converter.convertToWav(path, fileBean.getSrtPath());
    }

    private void showProgressDialog() {
        dialog = new Dialog(activity, R.style.ActionSheetDialogStyle);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.subtitle_schedule, null);
        positionText = contentView.findViewById(R.id.speech_position);
        successTitleView = contentView.findViewById(R.id.speech_success_title);
        successMessageView = contentView.findViewById(R.id.speech_success_message);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.addContentView(contentView, lp);
        // With both flags off, outside touches and back presses don't close the dialog while a job
        // runs.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Window dialogWindow = dialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams lpw = dialogWindow.getAttributes();
        lpw.x = 0;
        // The dialog takes 94 % of the screen width; a 1080-px screen gives (int) 1015.2 = 1015.
        lpw.width = (int) (ScreenUtils.getScreenSize(activity).x * 0.94);
        // Applies the changed window attributes to the dialog.
        dialog.onWindowAttributesChanged(lpw);

    }

    private void showError(int code) {
        // onPrepare fires before every dialog this class shows, so the listener can reset its own
        // state first.
        if (listener != null) listener.onPrepare();
        SelectDialog.show(activity, null, code, 0, null);
    }

    private void showRetryDialog() {
        if (listener != null) listener.onPrepare();
        // The confirm callback restarts the whole flow.
        SelectDialog.showConfirm(activity, null, SelectDialog.TYPE_SPEECH_RETRY, 0, this::onRetryChosen);
    }

    private void onRetryChosen(int which, String item) {
        // The choice index is ignored, and the network check and probes run again from the start.
        startGeneration();
    }

}
