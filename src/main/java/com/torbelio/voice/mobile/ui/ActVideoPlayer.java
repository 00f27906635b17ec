/*
 * Full-screen player for one recorded video, passed in the intent as a FileBean, with seeking,
 * 10-second jumps, rename, delete, sharing and SRT subtitles. onCreate binds the views in
 * onRecordFinished, then onBluetoothStateChanged loads the file, sizes the video by its frame
 * ratio and starts playback. While the video plays, mHandler polls the VideoView every 20 ms to
 * move the seek bar, time label and subtitle, and pause and completion messages stop that loop.
 * start and pause wrap playback in startPlaybackAudio and stopPlaybackAudio, which pause recording
 * and change the audio settings of connected devices, then restore them.
 */
package com.torbelio.voice.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.torbelio.library.percent.PercentHelper;
import com.torbelio.library.percent.PercentRelativeLayout;
import com.torbelio.library.utils.AppSettings;
import com.torbelio.library.utils.IdleTimer;
import com.torbelio.library.utils.TrackingReporter;
import com.torbelio.subtitle.SrtUtils;
import com.torbelio.subtitle.SubtitleController;
import com.torbelio.subtitle.SubtitleEntry;
import com.torbelio.subtitle.SubtitleVideoComposer;
import com.torbelio.voice.mobile.anim.MediaFileUtils;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.base.ViewUtil;
import com.torbelio.voice.mobile.widget.AacController;
import com.torbelio.voice.mobile.widget.dialog.ProgressDialog;
import com.torbelio.voice.mobile.widget.dialog.ProgressDialog2;
import com.torbelio.voice.mobile.widget.dialog.SelectDialog;
import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.database.FileRecordManager;
import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.util.CustomToast;
import com.solvifen.alaya.util.DateTimeUtils;
import com.solvifen.alaya.util.ScreenOnManager;
import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.alaya.video.format.VideoUtils;
import com.solvifen.audiowow.R;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.solvifen.swiss.config.SceneMode;
import com.solvifen.swiss.dsp.util.WeakHandler;

import java.io.File;
import java.util.List;

public class ActVideoPlayer extends BaseActivity implements View.OnClickListener, AacController.ControlListener {

    /**
     * The seek bar runs from 0 to 1000, so its progress is a per-mille of the duration.
     */
    private static final int PROGRESS_MAX = 1_000;
    private static final int PROGRESS_INTERVAL_MS = 20;
    private static final int MSG_UPDATE_PROGRESS = 0;
    private static final int MSG_PAUSE = 1;
    private static final int MSG_COMPLETE = 2;
    /**
     * Read by exit to choose which result extra to return.
     */
    boolean fileDeleted = false;
    boolean fileRenamed = false;
    private FileBean fileBean;
    private VideoView videoView;
    private TextView currentTimeText;
    private TextView durationText;
    private TextView fileNameText;
    private ImageView playPauseButton;
    private SeekBar seekBar;
    private String filePath;
    private int frameRatio;
    private int rotation;
    /**
     * Playback position in milliseconds, shared by the polling loop, the seek bar listener, the
     * skip buttons and the resume logic.
     */
    private int currentPosition = 0;
    /**
     * -1 means not yet known; the polling loop fills it from the VideoView on its first tick.
     */
    private long duration = -1;
    private boolean devocalOpened = false;
    private boolean userSeeking = false;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new WeakHandler<ActVideoPlayer>(this) {
        boolean stopped = false;

        @Override
        public void handleMessage(Message msg, ActVideoPlayer outer) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    if (stopped && videoView == null) {
                        return;
                    }
                    if (duration < 0) {
                        duration = videoView.getDuration();
                    }
                    currentPosition = videoView.getCurrentPosition();
                    // Converts the seek bar's current per-mille back to milliseconds. If the
                    // player still reports an earlier position, for example just after a seek, the
                    // displayed position moves 20 ms past the bar. With a duration of 120000 and
                    // the bar at 250, that is 30000; a reported 29990 becomes 30020, so the bar
                    // does not jump backward.
                    int progress = (int) (outer.seekBar.getProgress() * (duration / 1000f));
                    if (currentPosition < progress) {
                        progress = progress + 20;
                        if (progress <= duration) {
                            currentPosition = progress;
                        }
                    }
                    // While the user drags the bar, the polling loop leaves the bar and label
                    // alone so it does not fight the drag.
                    if (!userSeeking) {
                        int progressPercent = (int) (currentPosition * 1.0 / outer.duration * PROGRESS_MAX);
                        outer.seekBar.setProgress(progressPercent);
                        outer.currentTimeText.setText(DateTimeUtils.formatClockTime(currentPosition));
                        updateSubtitle(false);
                    }
                    // Reschedules itself, so polling goes on every 20 ms until a pause, completion
                    // or onDestroy removes the queued message.
                    outer.mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PROGRESS_INTERVAL_MS);
                    break;
                case MSG_PAUSE:
                    outer.mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                    stopped = true;
                    updatePlayButton(false);
                    ScreenOnManager.getInstance().allowScreenOff(thisActivity);
                    break;
                case MSG_COMPLETE:
                    outer.mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                    stopped = true;
                    // Completion rewinds the displayed state to the start and restores the audio
                    // settings that were changed for playback.
                    currentPosition = 0;
                    outer.seekBar.setProgress(0);
                    outer.currentTimeText.setText(DateTimeUtils.formatClockTime(currentPosition));
                    updatePlayButton(false);
                    ScreenOnManager.getInstance().allowScreenOff(thisActivity);
                    stopPlaybackAudio();
                    break;
            }
        }
    };
    private View rootLayout;
    private View topBar;
    private View bottomBar;
    private int currentSubtitleIndex;
    private TextView subtitleText;
    private View subtitleButton;
    private List<SubtitleEntry> subtitles;
    private SubtitleController subtitleLoader;
    private AacController aacController;

    @Override
    protected void onResume() {
        super.onResume();
        // A position of 0 or less becomes 1, so resuming always seeks to at least 1 ms.
        if (currentPosition <= 1) {
            currentPosition = 1;
        }
        seekTo(currentPosition);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the page pauses the video, which also restores recording and the device audio
        // settings.
        if (videoView != null && videoView.isPlaying()) {
            pause();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_video_player);
        onRecordFinished();
        onBluetoothStateChanged();
        // If the idle timer is running, the page closes right after its setup.
        if (IdleTimer.getInstance().isRunning()) {
            finish();
        }
    }

    @Override
    public void onRecordFinished() {
        rootLayout = findViewById(R.id.ll_root);
        topBar = findViewById(R.id.fl_top);
        bottomBar = findViewById(R.id.fl_bottom);
        ViewUtil.findView(thisActivity, R.id.fl_edit).setOnClickListener(this);
        ViewUtil.findView(thisActivity, R.id.fl_delete).setOnClickListener(this);
        ViewUtil.findView(thisActivity, R.id.fl_play_pause).setOnClickListener(this);
        ViewUtil.findView(thisActivity, R.id.fl_send).setOnClickListener(this);
        subtitleButton = ViewUtil.findView(thisActivity, R.id.fl_subtitle);
        subtitleButton.setOnClickListener(this);
        ViewUtil.findView(thisActivity, R.id.fl_back).setOnClickListener(this);
        videoView = (VideoView) ViewUtil.findView(thisActivity, R.id.videoView);
        playPauseButton = (ImageView) ViewUtil.findView(thisActivity, R.id.play_pause_b);
        fileNameText = (TextView) ViewUtil.findView(thisActivity, R.id.tv_file_name);
        currentTimeText = (TextView) ViewUtil.findView(thisActivity, com.torbelio.record.R.id.tv_progress);
        durationText = (TextView) ViewUtil.findView(thisActivity, R.id.tv_duration);
        seekBar = (SeekBar) ViewUtil.findView(thisActivity, R.id.sb_play);
        seekBar.setMax(PROGRESS_MAX);
        subtitleText = findViewById(R.id.sub_text);
        subtitleText.setOnClickListener(this);
        aacController = (AacController) ViewUtil.findView(thisActivity, R.id.aacController);
        aacController.setControlListener(this);
    }

    @Override
    public void onBluetoothStateChanged() {
        // The video arrives as a FileBean under "key_obj". When it is absent, the file-specific
        // setup is skipped.
        fileBean = getIntent().getParcelableExtra("key_obj");
        if (fileBean != null) {
            filePath = fileBean.getFilePath();
            rotation = VideoUtils.getVideoRotation(filePath);
            frameRatio = fileBean.getFrameSize();
            // Posted because applyFrameRatio reads the heights of the root and bar views, which
            // are known only after layout.
            videoView.post(this::adjustVideoLayout);
            currentTimeText.setText(DateTimeUtils.formatClockTime(currentPosition));
            durationText.setText(DateTimeUtils.formatClockTime(fileBean.getDuration()));
            // The VideoView reports its duration only once the video is prepared, so the label is
            // refreshed 300 ms later and the stored duration is updated.
            mHandler.postDelayed(this::refreshDuration, 300);
        }
        fileNameText.setText(MediaFileUtils.getSafeBaseName(filePath));
        prepareVideo();
        // The video is not playing yet, so this call starts playback.
        togglePlayPause();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // During a drag only the time label follows the thumb; the actual seek happens on
                // release. For example, progress 500 of a 120000 ms video shows 60000.
                if (fromUser) {
                    currentPosition = (int) (progress * duration / PROGRESS_MAX);
                    currentTimeText.setText(DateTimeUtils.formatClockTime(currentPosition));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (userSeeking || videoView != null) {
                    userSeeking = false;
                    duration = videoView.getDuration();
                    // The duration is re-read before the release position is converted, for
                    // example 0.25 × 120000 = 30000 ms.
                    currentPosition = (int) (duration * (ActVideoPlayer.this.seekBar.getProgress() * 1.0 / PROGRESS_MAX));
                    seekTo(currentPosition);
                    if (videoView.isPlaying()) {
                        videoView.start();
                    }
                }
            }
        });
    }

    private void adjustVideoLayout() {
        applyFrameRatio(frameRatio);
    }

    private void refreshDuration() {
        duration = videoView.getDuration();
        // A non-positive duration means the player is not ready, and the label keeps the duration
        // stored in the FileBean.
        if (duration > 0) {
            fileBean.setDuration(duration);
            durationText.setText(DateTimeUtils.formatClockTime(duration));
        }
    }

    private void seekTo(int position) {
        videoView.seekTo(position);
    }

    /**
     * The VideoView's own playing state, not a flag, decides between pause and start.
     */
    private void togglePlayPause() {
        if (videoView.isPlaying()) {
            pause();
        } else {
            start();
        }
    }

    private void pause() {
        stopPlaybackAudio();
        if (videoView != null) {
            videoView.pause();
            // The paused position is kept so that start can seek back to it.
            currentPosition = videoView.getCurrentPosition();
        }
        mHandler.sendEmptyMessage(MSG_PAUSE);
    }

    private void start() {
        startPlaybackAudio();
        ScreenOnManager.getInstance().keepScreenOn(thisActivity);
        videoView.start();
        // Seeking after start resumes from the stored position; a position of 0 plays from
        // wherever the player is.
        if (currentPosition > 0) {
            seekTo(currentPosition);
        }
        mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        updatePlayButton(true);
    }

    private void updatePlayButton(boolean isPlaying) {
        // Posted to the UI thread so it can be called from any thread.
        runOnUiThread(() -> setPlayButtonIcon(isPlaying));
    }

    private void setPlayButtonIcon(boolean isPlaying) {
        playPauseButton.setBackgroundResource(isPlaying ? R.mipmap.play_icon_pause : R.mipmap.play_icon_play);
    }

    /**
     * restore false switches the devocal scene on for each connected device (indices 0 and 1), and
     * restore true re-applies the saved devocal setting. devocalOpened makes each step run only
     * once per start/stop pair.
     */
    private void setDevocalState(boolean restore) {
        if (!devocalOpened && !restore) {
            if (DeviceConnector.getInstance().isConnected(0)) {
                DeviceConnector.getInstance().setSceneMode(SceneMode.DEVOCAL_OPEN, 0);
            }
            if (DeviceConnector.getInstance().isConnected(1)) {
                DeviceConnector.getInstance().setSceneMode(SceneMode.DEVOCAL_OPEN, 1);
            }
            devocalOpened = true;
        }
        if (devocalOpened && restore) {
            AppSettings.applyDevocalAll(AppSettings.isDevocal());
            devocalOpened = false;
        }
    }

    private void prepareVideo() {
        if (fileBean != null) {
            // The record is reloaded by id so a rename made through FileRecordManager gives the
            // new path. The current position is kept across the new setVideoPath.
            fileBean = FileRecordManager.getInstance().getFileById(fileBean.getId());
            filePath = fileBean.getFilePath();
            currentPosition = videoView.getCurrentPosition();
            videoView.setVideoPath(filePath);
            seekTo(currentPosition);
            videoView.setOnCompletionListener(mediaPlayer -> onPlaybackCompleted(mediaPlayer));
            videoView.setOnErrorListener((mediaPlayer, what, extra) -> onPlaybackError(mediaPlayer, what, extra));
        }
    }

    private void onPlaybackCompleted(MediaPlayer mediaPlayer) {
        // The reset message is delayed by one polling interval.
        mHandler.sendEmptyMessageDelayed(MSG_COMPLETE, PROGRESS_INTERVAL_MS);
        // The path is set again so the ended video is reloaded and can be played again from the
        // start.
        videoView.setVideoPath(filePath);
        if (duration > 0) {
            fileBean.setDuration(duration);
        }
        currentTimeText.setText(DateTimeUtils.formatClockTime(currentPosition));
        durationText.setText(DateTimeUtils.formatClockTime(fileBean.getDuration()));
        currentPosition = 0;
    }

    private boolean onPlaybackError(MediaPlayer mediaPlayer, int what, int extra) {
        CustomToast.show(R.string.str_file_falute_tip);
        exit();
        // Returning true marks the error as handled, so the VideoView does not also report
        // completion.
        return true;
    }

    @Override
    public void exit() {
        // -1 is the Android RESULT_OK value. A deletion returns the path under "key_basic" and a
        // rename under "key_obj"; if both happened, the rename result is the one set last.
        if (fileDeleted) {
            setResult(-1, new Intent().putExtra("key_basic", filePath));
        }
        if (fileRenamed) {
            setResult(-1, new Intent().putExtra("key_obj", filePath));
        }
        super.exit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fl_back:
                exit();
                break;
            case R.id.fl_delete:
                if (videoView.isPlaying()) {
                    pause();
                }
                showDeleteDialog();
                break;
            case R.id.fl_edit:
                if (videoView.isPlaying()) {
                    pause();
                }
                showRenameDialog();
                break;
            case R.id.fl_play_pause:
                togglePlayPause();
                break;
            case R.id.fl_send:
                TrackingReporter.trackVideoShare(thisActivity);
                if (videoView.isPlaying()) {
                    pause();
                }
                // Without an SRT file the video is shared at once. Otherwise the user picks what
                // to save, as handled in onSaveOptionSelected.
                if (!new File(fileBean.getSrtPath()).exists()) {
                    openFile(filePath);
                    break;
                } else {
                    SelectDialog.show(thisActivity, getString(R.string.save_file), SelectDialog.TYPE_VIDEO_SUBTITLE, -1, (index, selectedValue) -> onSaveOptionSelected(index, selectedValue));
                }
                break;
            case R.id.fl_subtitle:
                if (!DateTimeUtils.isThrottled(800)) {
                    // The button stays dimmed and disabled until the loader's onPrepare callback
                    // enables it again.
                    subtitleButton.setAlpha(0.4f);
                    subtitleButton.setEnabled(false);
                    if (videoView.isPlaying()) {
                        pause();
                    }
                    // One SubtitleController is created on first use and reused for later taps; on
                    // success the subtitles are reloaded from disk.
                    if (subtitleLoader == null) {
                        subtitleLoader = new SubtitleController(this, fileBean, true);
                        subtitleLoader.setListener(new SubtitleController.Listener() {
                            @Override
                            public void onSuccess() {
                                updateSubtitle(true);
                            }

                            @Override
                            public void onPrepare() {
                                subtitleButton.setAlpha(1f);
                                subtitleButton.setEnabled(true);
                            }
                        });
                    }
                    subtitleLoader.startGeneration();
                }
                break;
            case R.id.sub_text:
                if (DateTimeUtils.isThrottled(800)) {
                    if (videoView.isPlaying()) {
                        pause();
                    }
                    showEditSubtitleDialog();
                }
                break;
        }
    }

    private void onSaveOptionSelected(int index, String selectedValue) {
        // Index 0 shares the original video, 1 the video with subtitles burned in, and 2 the SRT
        // file.
        switch (index) {
            case 0:
                openFile(filePath);
                break;
            case 1:
                // An existing burned-in output is shared as it is. Otherwise it is composed first,
                // with the screen kept on and a progress dialog showing, then shared on success.
                if (new File(fileBean.getVideoOutputPath()).exists()) {
                    openFile(fileBean.getVideoOutputPath());
                    break;
                } else {
                    ScreenOnManager.getInstance().keepScreenOn(thisActivity);
                    ProgressDialog2 progressDialog = new ProgressDialog2();
                    progressDialog.setActivity(thisActivity);
                    progressDialog.show();
                    SubtitleVideoComposer hardSubtitle = new SubtitleVideoComposer(thisActivity);
                    hardSubtitle.setCallback(new SubtitleVideoComposer.Callback() {
                        @Override
                        public void onSuccess() {
                            progressDialog.dismiss();
                            ScreenOnManager.getInstance().allowScreenOff(thisActivity);
                            openFile(fileBean.getVideoOutputPath());
                        }

                        private void updateProgress(ProgressDialog2 progressDialog2, int progress) {
                            progressDialog2.setMessage(getString(R.string.composite_title) + " (" + progress + "%)");
                        }

                        @Override
                        public void onProgress(int progress) {
                            // Progress and error updates are posted through mHandler so the dialog
                            // and toast are updated on the handler's thread.
                            mHandler.post(() -> updateProgress(progressDialog, progress));
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismiss();
                            ScreenOnManager.getInstance().allowScreenOff(thisActivity);
                            mHandler.post(() -> CustomToast.showIfNotCameraError(message));
                        }
                    });
                    hardSubtitle.burnSubtitles(fileBean.getFilePath(), fileBean.getFrameSize(), fileBean.getSrtPath(), fileBean.getVideoOutputPath());
                }
                break;
            case 2:
                openFile(fileBean.getSrtPath());
                break;
        }
    }

    private void openFile(String path) {
        File file = new File(path);
        FileUtils.shareFile(thisActivity, file);
    }

    private void updateSubtitle(boolean forceReload) {
        if (fileBean == null) {
            return;
        }
        if (!new File(fileBean.getSrtPath()).exists()) {
            return;
        }
        // The SRT file is parsed only on the first call or when forced after generation; later
        // polls reuse the cached list.
        if (forceReload || subtitles == null) {
            subtitles = SrtUtils.loadSrt(fileBean.getSrtPath());
        }
        if (subtitles == null) {
            return;
        }
        int position = videoView.getCurrentPosition();
        // Scans the entries in order. Each entry that does not contain the current position
        // strictly between its start and end hides the text. The first entry that does contain it
        // shows its text and records its index for editing.
        for (SubtitleEntry subtitleEntry : subtitles) {
            if (subtitleEntry.start >= position || subtitleEntry.end <= position) {
                subtitleText.setText("");
                subtitleText.setVisibility(View.GONE);
            } else {
                subtitleText.setVisibility(View.VISIBLE);
                if (subtitleEntry.text.trim().equals("")) {
                    // Whitespace-only text is replaced by ten spaces instead of being left empty.
                    subtitleText.setText("          ");
                } else {
                    subtitleText.setText(subtitleEntry.text);
                }
                currentSubtitleIndex = subtitleEntry.index;
                break;
            }
        }
    }

    private void showEditSubtitleDialog() {
        ProgressDialog.show(thisActivity, getString(R.string.edit_subtitle), subtitleText.getText().toString(), getString(R.string.str_modify_subtitle_hint), getString(R.string.str_modify_subtitle_hint), (s, customDialog) -> onSubtitleEdited(s, customDialog), null);
    }

    private void onSubtitleEdited(String s, Dialog customDialog) {
        saveSubtitleText(s);
        customDialog.dismiss();
    }

    private void saveSubtitleText(String text) {
        subtitleText.setBackground(null);
        subtitleText.setText(text);
        // The index saved by updateSubtitle selects the entry to change, then the whole list is
        // written back to the SRT file. The first writeSrt argument is true when the recognition
        // language is 0.
        subtitles.get(currentSubtitleIndex).text = text;
        SrtUtils.writeSrt(fileBean.getRecognitionLanguage() == 0, fileBean.getSrtPath(), subtitles);
        FileRecordManager.getInstance().deleteMediaFile(fileBean.getId());
    }

    private void showRenameDialog() {
        ProgressDialog.show(thisActivity, getString(R.string.str_file_rename), MediaFileUtils.getSafeBaseName(filePath), getString(R.string.str_please_input_new_name), (s, customDialog) -> renameFile(s, customDialog), null);
    }

    private void renameFile(String newName, Dialog customDialog) {
        // The new name keeps the old directory and always gets ".mp4"; for example, "/a/b/old.mp4"
        // renamed to "clip" becomes "/a/b/clip.mp4".
        int indexOf = fileBean.getFilePath().lastIndexOf("/");
        String fileName = newName + ".mp4";
        String newPath = fileBean.getFilePath().substring(0, indexOf + 1) + fileName;
        // If the name is taken, a toast is shown and the dialog stays open with nothing changed.
        if (new File(newPath).exists()) {
            Toast.makeText(thisActivity, thisActivity.getResources().getString(R.string.duplicate_naming), Toast.LENGTH_SHORT).show();
            return;
        }
        fileBean = FileRecordManager.getInstance().renameFile(fileBean, fileName);
        // The video is reloaded so that playback uses the renamed path.
        prepareVideo();
        fileNameText.setText(newName);
        fileRenamed = true;
        customDialog.dismiss();
        CustomToast.showIfNotCameraError(getString(R.string.str_save_file_success));
        TrackingReporter.trackVideoRename(thisActivity);
    }

    private void showDeleteDialog() {
        SelectDialog.show(thisActivity, null, SelectDialog.TYPE_DELETE_ONLY, 0, (index, selectedValue) -> onDeleteConfirmed(index, selectedValue));
    }

    private void onDeleteConfirmed(int index, String selectedValue) {
        // The record is deleted before exit, so exit sees fileDeleted and returns the path to the
        // caller.
        FileRecordManager.getInstance().deleteFile(fileBean.getId());
        fileDeleted = true;
        exit();
        CustomToast.showIfNotCameraError(getString(R.string.str_delete_success));
        TrackingReporter.trackVideoDelete(thisActivity);
    }

    private void applyFrameRatio(int value) {
        // Every size here is a fraction of the screen width.
        PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) videoView.getLayoutParams();
        // width, height and top margin of the video, each relative to the screen width
        float widthPercent = 1.0f;
        float heightPercent = 1.33f;
        float topMarginPercent = 0.28f;
        VideoConfig.FrameRatio frameRatio = VideoConfig.FrameRatio.fromValue(value);
        switch (frameRatio) {
            case FRAME_1_1:
                heightPercent = 1.0f;
                break;
            case FRAME_4_3:
                // For rotated 4:3 video, the bounds come from the play area between the bars. For
                // example, a root 1080 wide and 2000 tall with bars of 150 and 300 leaves 1550, so
                // the ratio is 1.435 and the top margin is 0.139. Since 1.435 − 1.33 = 0.105 is
                // more than 0.15 − 0.139, the margin becomes 0.15. A ratio below 1.33 instead
                // shrinks the height to the ratio and the width to 3/4 of it.
                if (rotation == 90 || rotation == 270) {
                    int playAreaHeight = rootLayout.getHeight() - topBar.getHeight() - bottomBar.getHeight();
                    float contentRatio = (float) playAreaHeight / rootLayout.getWidth();
                    topMarginPercent = (float) topBar.getHeight() / rootLayout.getWidth();
                    if (contentRatio < 1.33f) {
                        widthPercent = 3.0f * contentRatio / 4.0f;
                        heightPercent = contentRatio;
                    } else if (contentRatio - 1.33f > 0.15f - topMarginPercent) {
                        topMarginPercent = 0.15f;
                    }
                } else {
                    heightPercent = 0.75f;
                }
                break;
            case FRAME_16_9:
                if (rotation == 90 || rotation == 270) {
                    int playAreaHeight = rootLayout.getHeight() - topBar.getHeight() - bottomBar.getHeight();
                    heightPercent = (float) playAreaHeight / rootLayout.getWidth();
                    // For rotated 16:9 video, the play area height is kept and the width is 9/16
                    // of it.
                    widthPercent = 9.0f * heightPercent / 16.0f;
                    topMarginPercent = (float) topBar.getHeight() / rootLayout.getWidth();
                } else {
                    heightPercent = 0.5625f;
                }
                break;
            default:
                // An unmatched ratio zeroes all three sizes.
                heightPercent = 0.0f;
                topMarginPercent = 0.0f;
                widthPercent = 0.0f;
                break;
        }
        layoutParams.getPercentLayoutInfo().widthPercent = new PercentHelper.PercentInfo.PercentValue(widthPercent,
                PercentHelper.PercentInfo.BaseMode.BASE_SCREEN_WIDTH);
        layoutParams.getPercentLayoutInfo().heightPercent = new PercentHelper.PercentInfo.PercentValue(heightPercent,
                PercentHelper.PercentInfo.BaseMode.BASE_SCREEN_WIDTH);
        layoutParams.getPercentLayoutInfo().topMarginPercent = new PercentHelper.PercentInfo.PercentValue(topMarginPercent,
                PercentHelper.PercentInfo.BaseMode.BASE_SCREEN_WIDTH);
        videoView.setLayoutParams(layoutParams);
        // The controller gets the same layout parameters, so it covers the video exactly.
        aacController.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queued polling is cancelled, and the screen and audio settings are restored when the
        // page is destroyed.
        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        ScreenOnManager.getInstance().allowScreenOff(thisActivity);
        stopPlaybackAudio();
    }

    @Override
    public void onFastForward() {
        TrackingReporter.trackPlayFastForward(thisActivity, "forward");
        currentPosition += 10_000;
        // Jumping past the end wraps to 0 and pauses if the video is playing. For example, a
        // duration of 25000 with a position of 18000 gives 28000, which becomes 0.
        if (currentPosition > duration) {
            currentPosition = 0;
        }
        seekTo(currentPosition);
        if (videoView.isPlaying() && currentPosition == 0) {
            pause();
        }
        seekBar.setProgress((int) (currentPosition * 1.0 / duration * PROGRESS_MAX));
        currentTimeText.setText(DateTimeUtils.formatClockTime(currentPosition));
        updateSubtitle(false);
    }

    @Override
    public void onRewind() {
        TrackingReporter.trackPlayFastForward(thisActivity, "backward");
        currentPosition -= 10_000;
        // Rewinding clamps at 0 instead of wrapping.
        if (currentPosition < 0) {
            currentPosition = 0;
        }
        seekTo(currentPosition);
        seekBar.setProgress((int) (currentPosition * 1.0 / duration * PROGRESS_MAX));
        currentTimeText.setText(DateTimeUtils.formatClockTime(currentPosition));
        updateSubtitle(false);
    }

    @Override
    public void onPlayPauseClicked() {
        togglePlayPause();
    }

    private void startPlaybackAudio() {
        setDevocalState(false);
        // Recording is paused while the video plays.
        recordManager.pause(null);
        if (DeviceConnector.getInstance().isConnected(0)) {
            // On each connected device (0 and 1), the first argument of setAudioParam is set to 0
            // for playback.
            DeviceConnector.getInstance().setAudioParam(0,0);
        }
        if (DeviceConnector.getInstance().isConnected(1)) {
            DeviceConnector.getInstance().setAudioParam(0,1);
        }
    }

    private void stopPlaybackAudio() {
        recordManager.resume();
        if (DeviceConnector.getInstance().isConnected(0)) {
            // The saved audio parameter for each connected device is restored before the devocal
            // setting is restored.
            DeviceConnector.getInstance().setAudioParam(AppSettings.getAudioParam(1, 0),0);
        }
        if (DeviceConnector.getInstance().isConnected(1)) {
            DeviceConnector.getInstance().setAudioParam(AppSettings.getAudioParam(1, 1),1);
        }
        setDevocalState(true);
    }
}
