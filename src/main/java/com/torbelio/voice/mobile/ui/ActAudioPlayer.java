/*
 * Plays one recorded audio file passed in the intent extra "key_obj", with a rotating disc image,
 * a seek bar, time labels and up to two subtitle tracks read from the file's SRT paths. Setup
 * binds the views, then reloads the record and picks a player by file extension. Setup also starts
 * playback at once. The player reports back through PlaybackListener, onProgress and
 * onPlaybackEnd, which move the seek bar and refresh the labels and subtitle lines. Every start
 * goes through prepareForPlayback and every stop through onMuteEnd, which switch the screen-on
 * state, the recording, the monitor level and the devocal scene of connected devices 0 and 1 and
 * then restore them. Buttons also rename, delete, share and edit subtitles, and each of these
 * first stops playback.
 */
package com.torbelio.voice.mobile.ui;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbelio.library.utils.AppSettings;
import com.torbelio.library.utils.IdleTimer;
import com.torbelio.library.utils.TrackingReporter;
import com.torbelio.subtitle.SrtUtils;
import com.torbelio.subtitle.SubtitleController;
import com.torbelio.subtitle.SubtitleEntry;
import com.torbelio.voice.mobile.anim.MediaFileUtils;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.base.ViewUtil;
import com.torbelio.voice.mobile.widget.AacController;
import com.torbelio.voice.mobile.widget.dialog.ProgressDialog;
import com.torbelio.voice.mobile.widget.dialog.SelectDialog;
import com.solvifen.alaya.audio.AudioPlayer;
import com.solvifen.alaya.audio.playback.AacPlayer;
import com.solvifen.alaya.audio.playback.MediaAudioPlayer;
import com.solvifen.alaya.audio.playback.PcmAudioPlayer;
import com.solvifen.alaya.audio.playback.PlaybackListener;
import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.database.FileRecordManager;
import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.util.CustomToast;
import com.solvifen.alaya.util.DateTimeUtils;
import com.solvifen.alaya.util.ScreenOnManager;
import com.solvifen.audiowow.R;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.solvifen.swiss.config.SceneMode;

import java.io.File;
import java.util.List;

/**
 * Is its own click, transport-control and playback listener, so the player's progress callbacks
 * and the UI buttons all drive the same fields below.
 */
public class ActAudioPlayer extends BaseActivity implements View.OnClickListener, AacController.ControlListener, PlaybackListener {

    private ImageView filmBackground;
    private ImageView playPauseButton;
    private SeekBar playSeekBar;
    private TextView progressText;
    private TextView durationText;
    private TextView fileNameText;
    private TextView subtitleText;
    private TextView secondarySubtitleText;
    private View subtitleButton;
    /**
     * Created on the first subtitle-button tap and reused after that, so its listener is attached
     * only once.
     */
    private SubtitleController subtitleLoader;
    /**
     * Spins the disc image once every 5 s for as long as playback runs; setPlayingState pauses and
     * resumes it rather than restarting it.
     */
    private ObjectAnimator rotationAnimator;
    /**
     * Cached parsed entries for the primary and numbered SRT files; updateSubtitleView reloads
     * them only when asked to or when they are still null.
     */
    private List<SubtitleEntry> subtitleListPrimary, subtitleListSecondary;
    ///////////////////Audio data////////////////////////////////

    private FileBean currentFile;
    private String filePath = "";//Current playback file path
    private AacController aacController;

    /**
     * Held on the seek bar's 0..1000 scale, not in milliseconds: 500 means halfway through the
     * file.
     */
    private long playPosition = 0;//Current playback position
    /**
     * Uses the same unit as the positions passed to onProgress; it is taken from the file record,
     * or from the player when the record holds 0.
     */
    private long duration;// Recording total time


    private boolean playing = false;//Is playing
    /**
     * Held in the player's time unit, which is the one used for subtitle matching and the clock
     * label.
     */
    private long currentPosition = 0;//Playback progress
    private AudioPlayer mediaPlayer;
    /**
     * True while the user's finger is on the seek bar, so progress callbacks leave the bar and
     * labels alone during a drag.
     */
    private boolean seekTracking = false;
    /**
     * Indexes of the subtitle entries shown last, one per track; saveEditedSubtitle writes the
     * edited text back to these entries.
     */
    private int subtitleIndex;
    private int subtitleIndexSecondary;

    /**
     * Leaving the screen stops playback, which also runs onMuteEnd to restore device and recording
     * state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stop();
    }

    /**
     * The player is released before onMuteEnd so that audio stops before the device settings are
     * restored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        onMuteEnd();
        // onDestroy relies on onCreate having built the animator, because it is used here without
        // a null check.
        rotationAnimator.end();
        rotationAnimator = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_audio_player);
        // The view binding must run before the file-loading setup, because that setup writes to
        // the text views and the seek bar.
        onRecordFinished();
        onBluetoothStateChanged();
        // Checked after playback has already started; when IdleTimer reports it is running, the
        // screen closes again at once.
        if (IdleTimer.getInstance().isRunning()){
            finish();
        }
    }

    /**
     * Looks up and wires every control, then builds the endless linear 0 to 360 degree rotation
     * used for the disc image.
     */
    @Override
    public void onRecordFinished() {
        ViewUtil.findView(thisActivity, R.id.fl_edit).setOnClickListener(this);
        ViewUtil.findView(thisActivity, R.id.fl_delete).setOnClickListener(this);
        ViewUtil.findView(thisActivity, R.id.fl_play_pause).setOnClickListener(this);
        ViewUtil.findView(thisActivity, R.id.fl_send).setOnClickListener(this);
        subtitleButton = ViewUtil.findView(thisActivity, R.id.fl_subtitle);
        subtitleButton.setOnClickListener(this);
        ViewUtil.findView(thisActivity, R.id.fl_back).setOnClickListener(this);
        filmBackground = (ImageView) ViewUtil.findView(thisActivity, R.id.film_background);
        playPauseButton = (ImageView) ViewUtil.findView(thisActivity, R.id.play_pause_b);
        playSeekBar = (SeekBar) ViewUtil.findView(thisActivity, R.id.sb_play);
        progressText = (TextView) ViewUtil.findView(thisActivity, com.torbelio.record.R.id.tv_progress);
        durationText = (TextView) ViewUtil.findView(thisActivity, R.id.tv_duration);
        fileNameText = (TextView) ViewUtil.findView(thisActivity, R.id.tv_file_name);
        subtitleText = (TextView) ViewUtil.findView(thisActivity, R.id.subtitle_text);
        subtitleText.setOnClickListener(this);

        secondarySubtitleText = (TextView) ViewUtil.findView(thisActivity, R.id.subtitle_text_1);
        secondarySubtitleText.setOnClickListener(this);

        aacController = (AacController) ViewUtil.findView(thisActivity, R.id.aacController);
        aacController.setControlListener(this);
        rotationAnimator = ObjectAnimator.ofFloat(filmBackground, "rotation", 0f, 360f);
        rotationAnimator.setDuration(5000);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotationAnimator.setRepeatMode(ObjectAnimator.RESTART);
    }

    @Override
    public void onBluetoothStateChanged() {
        // The label shows the base name of filePath; when the extra is missing, filePath keeps its
        // empty default.
        currentFile = getIntent().getParcelableExtra("key_obj");
        if (currentFile != null) {
            filePath = currentFile.getFilePath();
            progressText.setText(DateTimeUtils.formatClockTime(playPosition));
            durationText.setText(DateTimeUtils.formatClockTime(currentFile.getDuration()));
        }
        fileNameText.setText(MediaFileUtils.getSafeBaseName(filePath));
        // reloadPlayer reads currentFile's id, so the record from the intent has to be in place
        // before this call.
        reloadPlayer();
        start();
        // The range is set to 0..1000 here, and every conversion in this class between bar units
        // and time depends on that range.
        playSeekBar.setMax(1000);
        playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    playPosition = progress;
                    // Maps bar units to time. For example, progress 250 with a duration of 90000
                    // gives 22500, and the result is clamped to the duration.
                    long currentTime = (long) (progress * ((duration * 1.0) / 1000));
                    if (currentTime > duration) {
                        currentTime = duration;
                    }
                    progressText.setText(DateTimeUtils.formatClockTime(currentTime));
                    durationText.setText(DateTimeUtils.formatClockTime(currentFile.getDuration()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekTracking = false;
                int progress = playSeekBar.getProgress();
                // The player is sought only when the drag ends; during the drag only the labels
                // follow the finger.
                currentPosition = (long) (progress * ((duration * 1.0) / 1000));
                seekTo(progress);
                refreshSubtitles(false);
            }
        });
    }

    @Override
    public void exit() {
        super.exit();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_edit://Edit
                if (playing) {
                    stop();
                }
                showRenameDialog();
                break;
            case R.id.fl_delete://delete
                if (playing) {
                    stop();
                }
                showDeleteConfirm();
                break;
            case R.id.fl_back://Back
                exit();
                break;
            case R.id.fl_subtitle://subtitle
                // A true result from the 800 check stops this tap, which is the reverse of the
                // test used for the subtitle text views below.
                if (DateTimeUtils.isThrottled(800)) {
                    return;
                }
                // The button stays dimmed and disabled until the controller calls onPrepare.
                subtitleButton.setAlpha(0.4F);
                subtitleButton.setEnabled(false);
                if (playing) {
                    stop();
                }
                if (subtitleLoader == null) {
                    subtitleLoader = new SubtitleController(this, currentFile, false);
                    subtitleLoader.setListener(new SubtitleController.Listener() {
                        @Override
                        public void onSuccess() {
                            // After generation the duration is taken again from the record, and an
                            // AacPlayer is given the same value, before both subtitle tracks are
                            // re-read from disk.
                            if (mediaPlayer instanceof AacPlayer) {
                                ((AacPlayer) mediaPlayer).setDuration(currentFile.getDuration());
                            }
                            duration = currentFile.getDuration();
                            refreshSubtitles(true);
                        }

                        @Override
                        public void onPrepare() {
                            subtitleButton.setAlpha(1F);
                            subtitleButton.setEnabled(true);
                        }
                    });
                }
                subtitleLoader.startGeneration();
                break;
            case R.id.subtitle_text:
                // Editing opens only on a quick repeated tap
                if (!DateTimeUtils.isThrottled(800)) {
                    return;
                }
                if (playing) {
                    stop();
                }

                showEditSubtitleDialog(true);
                break;
            case R.id.subtitle_text_1:
                // This uses the same quick-repeat rule as the primary line, but opens the editor
                // for the numbered track.
                if (!DateTimeUtils.isThrottled(800)) {
                    return;
                }
                if (playing) {
                    stop();
                }
                showEditSubtitleDialog(false);
                break;
            case R.id.fl_send:
                TrackingReporter.trackAudioShare(thisActivity);
                if (playing) {
                    stop();
                }
                // When there is no primary SRT, the audio is shared directly without asking.
                if (!new File(currentFile.getSrtPath()).exists()) {//Determine if there is a subtitle file
                    openFile(filePath);
                    return;
                }
                boolean multi = new File(currentFile.getNumberedSrtPath()).exists();
                // The dialog type depends on whether a numbered SRT also exists; the chosen row is
                // handled in handleSaveChoice.
                SelectDialog.show(thisActivity, getString(R.string.save_file), multi ? FILE_NUMBERED_SUBTITLE : FILE_SINGLE_SUBTITLE, -1, this::handleSaveChoice);
                break;
            case R.id.fl_play_pause:
                togglePlayPause();
                break;
        }
    }

    /**
     * Row 0 shares the audio, row 1 shares both SRT files and row 2 shares the numbered SRT.
     * Because openFile skips files that don't exist, row 1 shares only the primary file when there
     * is no numbered one.
     */
    private void handleSaveChoice(int pos, String content) {
        switch (pos) {
            case 0:
                openFile(filePath);
                break;
            case 1:
                openFile(currentFile.getSrtPath());
                openFile(currentFile.getNumberedSrtPath());
                break;
            case 2:
                openFile(currentFile.getNumberedSrtPath());
                break;
        }
    }


    @Override
    public void onBackgroundCommand() {
        super.onBackgroundCommand();
        if (playing) {
            stop();
        }
    }

    /**
     * Playback end
     */
    @Override
    public void onPlaybackEnd() {
        // Turns playback off, then queues the restore of the device state, and resets both
        // positions to the start of the file.
        setPlayingState(false);
        ViewUtil.getHandler().post(this::onMuteEnd);
        playPosition = 0;
        currentPosition = 0;
        // During a drag the user's bar position is kept; otherwise the bar and labels go back to
        // zero.
        if (!seekTracking) {
            ViewUtil.getHandler().post(this::updatePlaybackViews);
        }
    }

    private void updatePlaybackViews() {
        progressText.setText(DateTimeUtils.formatClockTime(currentPosition));
        durationText.setText(DateTimeUtils.formatClockTime(currentFile.getDuration()));
        playSeekBar.setProgress(0);
    }

    /**
     * Ignores callbacks while paused. It also ignores them when duration is 0 or less, since the
     * ratio below divides by it.
     */
    @Override
    public void onProgress(long currentPosition) {
        if (!playing) {
            return;
        }
        if (duration <= 0) {
            return;
        }
        this.currentPosition = currentPosition;
        // Converts the bar's current value to time. For example, a bar at 500 with a duration of
        // 60000 gives 30000.
        int progressDis = (int) (playSeekBar.getProgress() * (duration / 1000f));
        // If the player reports a time behind the bar, for instance right after a seek, the time
        // is moved one progress interval past the bar's position, unless that would pass the end.
        if (this.currentPosition < progressDis && progressDis + MediaAudioPlayer.progressIntervalMs <= duration) {
            this.currentPosition = progressDis + MediaAudioPlayer.progressIntervalMs;
        }

        if (this.currentPosition > duration) {
            this.currentPosition = duration;
        }
        // Converts time back to bar units. For example, 45000 of 60000 gives 750.
        long progress = (long) ((this.currentPosition * 1.0 / duration) * 1000);
        if (!seekTracking) {
            // Callbacks never move the bar backwards; a smaller value is dropped.
            if (progress < playSeekBar.getProgress()) {
                return;
            }
            playSeekBar.setProgress((int) progress);
            playPosition = (int) progress;
            ViewUtil.getHandler().post(this::refreshProgressViews);
        }
    }

    private void refreshProgressViews() {
        refreshSubtitles(false);
        progressText.setText(DateTimeUtils.formatClockTime(currentPosition));
        durationText.setText(DateTimeUtils.formatClockTime(currentFile.getDuration()));
    }


    /*-----------------------------------file operation--------------------------------------------*/


    private void openFile(String filePath) {
        // A path that does not exist is silently ignored, and no share is started.
        if (!new File(filePath).exists()) {
            return;
        }
        File file = new File(filePath);
        FileUtils.shareFile(thisActivity, file);
    }


    /**
     * Updates the primary line from the SRT and the secondary line from the numbered SRT, both at
     * the current position.
     */
    private void refreshSubtitles(boolean reloadFromDisk) {
        updateSubtitleView(reloadFromDisk, currentFile.getSrtPath(), subtitleText, true);
        updateSubtitleView(reloadFromDisk, currentFile.getNumberedSrtPath(), secondarySubtitleText, false);
    }

    /**
     * Does nothing when the SRT file is missing, and leaves the view unchanged when the list is
     * empty.
     */
    private void updateSubtitleView(boolean reloadFromDisk, String srtPath, TextView subtitleTv, boolean primary) {
        if (!new File(srtPath).exists()) {
            return;
        }
        List<SubtitleEntry> subtitles;
        if (primary) {
            if (reloadFromDisk || subtitleListPrimary == null) {
                subtitleListPrimary = SrtUtils.loadSrt(srtPath);
            }
            subtitles = subtitleListPrimary;
        } else {
            if (reloadFromDisk || subtitleListSecondary == null) {
                subtitleListSecondary = SrtUtils.loadSrt(srtPath);
            }
            subtitles = subtitleListSecondary;
        }

        // The time is truncated to int before it is compared with entry bounds.
        int ms = (int) currentPosition;
        if (subtitles == null) {
            return;
        }
        // Both bounds are exclusive, so a position equal to an entry's start or end does not match
        // it. Each entry that does not match, up to the first match, hides the view, so the line
        // stays hidden when no entry covers the position.
        for (SubtitleEntry item : subtitles) {
            if (item.start < ms && item.end > ms) {
                subtitleTv.setVisibility(View.VISIBLE);
                // Text that is only whitespace is shown as a run of spaces instead of an empty
                // string.
                if (item.text.trim().equals("")) {
                    subtitleTv.setText("          ");
                } else {
                    subtitleTv.setText(item.text);
                }
                if (primary) {
                    subtitleIndex = item.index;
                } else {
                    subtitleIndexSecondary = item.index;
                }
                break;
            } else {
                subtitleTv.setText("");
                subtitleTv.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Opens a text dialog prefilled with the line that is visible now; confirming goes to
     * saveEditedSubtitle for the same track.
     */
    private void showEditSubtitleDialog(boolean primary) {
        TextView view = primary ? subtitleText : secondarySubtitleText;
        ProgressDialog.show(thisActivity, getString(R.string.edit_subtitle),
                view.getText().toString(), getString(R.string.str_modify_subtitle_hint),
                getString(R.string.str_modify_subtitle_hint), (content, dialog) ->
                        saveEditedSubtitle(primary, content, dialog), null);
    }

    /**
     * Writes the edited text into the entry that was shown last on the chosen track, then closes
     * the dialog.
     */
    private void saveEditedSubtitle(boolean primary, String content, Dialog dialog) {
        if (primary) {
            applySubtitleText(content, subtitleText, subtitleListPrimary, subtitleIndex, currentFile.getSrtPath());
        } else {
            applySubtitleText(content, secondarySubtitleText, subtitleListSecondary, subtitleIndexSecondary, currentFile.getNumberedSrtPath());
        }
        dialog.dismiss();
    }

    private void applySubtitleText(String content, TextView view, List<SubtitleEntry> subtitles, int subtitleIndex, String srtPath) {
        view.setBackground(null);
        view.setText(content);
        // Uses the remembered entry index as a position in the list, so this depends on indexes
        // matching list order.
        subtitles.get(subtitleIndex).text = content;
        // Rewrites the whole SRT file from the cached list; the first argument is true when the
        // recognition language is 0.
        SrtUtils.writeSrt(currentFile.getRecognitionLanguage() == 0, srtPath, subtitles);
    }

    private void showRenameDialog() {
        ProgressDialog.show(thisActivity, getString(R.string.str_file_rename),
                MediaFileUtils.getSafeBaseName(filePath), getString(R.string.str_please_input_new_name),
                (content, dialog) -> renameFile(content, dialog), null);

    }

    /**
     * The new name keeps the old extension: .wav, .mp3, and .aac for any other file. For example,
     * renaming /x/rec1.mp3 to "talk" gives /x/talk.mp3.
     */
    private void renameFile(String content, Dialog dialog) {
        String extension;
        if (currentFile.getFilePath().endsWith(".wav")) {
            extension = ".wav";
        } else if (currentFile.getFilePath().endsWith(".mp3")) {
            extension = ".mp3";
        } else {
            extension = ".aac";
        }
        int index = currentFile.getFilePath().lastIndexOf("/");
        String newPath = currentFile.getFilePath().substring(0, index + 1) + content + extension;
        // If the name is already taken, a toast is shown and the dialog stays open.
        if (new File(newPath).exists()) {
            Toast.makeText(thisActivity, thisActivity.getResources().getString(R.string.duplicate_naming), Toast.LENGTH_SHORT).show();
            return;
        }
        // The record manager returns the renamed record, and reloadPlayer then rebuilds the player
        // on the new path.
        currentFile = FileRecordManager.getInstance().renameFile(currentFile, content + extension);
        reloadPlayer();
        fileNameText.setText(content);
        dialog.dismiss();
        CustomToast.showIfNotCameraError(getString(R.string.str_save_file_success));
        TrackingReporter.trackAudioRename(thisActivity);
    }


    private void showDeleteConfirm() {
        SelectDialog.show(thisActivity, null, SelectDialog.TYPE_DELETE_ONLY, 0, (pos, content) -> deleteFile(pos, content));
    }

    /**
     * Removes the record by id and closes the screen; the dialog's row and text are not used.
     */
    private void deleteFile(int pos, String extra) {
        FileRecordManager.getInstance().deleteFile(currentFile.getId());
        exit();
        CustomToast.showIfNotCameraError(getString(R.string.str_delete_success));
        TrackingReporter.trackAudioDelete(thisActivity);
    }


    /**
     * Seek to a new playback location
     */
    public void seekTo(int position) {
        // The value is on the 0..1000 bar scale and is passed to the player on that same scale.
        playPosition = position;
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(playPosition);
        }
    }

    /**
     * Releases any previous player, so a rename never leaves two players open.
     */
    private void reloadPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Reads the record again by id so that the path and duration reflect any change made
        // through the record manager.
        currentFile = FileRecordManager.getInstance().getFileById(currentFile.getId());
        filePath = currentFile.getFilePath();
        // The player class is chosen by extension, in the same order as in renameFile.
        if (currentFile.getFilePath().endsWith(".wav")) {
            mediaPlayer = new PcmAudioPlayer(filePath);
        } else if (currentFile.getFilePath().endsWith(".mp3")) {
            mediaPlayer = new MediaAudioPlayer(filePath);
        } else {
            mediaPlayer = new AacPlayer(filePath, currentFile.getDuration());
        }
        // A stored duration of 0 falls back to the player's own value, which is then stored back
        // into the in-memory record.
        duration = currentFile.getDuration();
        if (duration == 0) {
            duration = mediaPlayer.getDuration();
        }
        currentFile.setDuration(duration);
        mediaPlayer.setListener(this);
        // Keeps the current bar position across a reload.
        mediaPlayer.seekTo(playPosition);
    }


    private void togglePlayPause() {
        if (!playing) {
            start();
        } else {
            stop();
        }
    }

    /**
     * Device and recording changes happen before the player starts; the bar and the player are
     * both set to playPosition first.
     */
    private void start() {
        prepareForPlayback();
        setPlayingState(true);
        if (mediaPlayer == null) {
            return;
        }
        playSeekBar.setProgress((int) playPosition);
        mediaPlayer.seekTo(playPosition);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Saves the bar value as playPosition, so the next start continues from where the bar stands.
     */
    private void stop() {
        onMuteEnd();
        setPlayingState(false);
        // The bar, not the player, is the source of the resume position.
        playPosition = playSeekBar.getProgress();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    /**
     * Makes the devocal switch happen once per start and be undone once per stop; it is set even
     * when no device is connected.
     */
    boolean devocalActive = false;

    /**
     * With restore false, it sets DEVOCAL_OPEN on each connected device the first time. With
     * restore true, it applies the saved devocal setting to all devices.
     */
    private void switchDevocal(boolean restore) {
        if (!devocalActive && !restore) {
            if (DeviceConnector.getInstance().isConnected(0)) {
                DeviceConnector.getInstance().setSceneMode(SceneMode.DEVOCAL_OPEN, 0);
            }
            if (DeviceConnector.getInstance().isConnected(1)) {
                DeviceConnector.getInstance().setSceneMode(SceneMode.DEVOCAL_OPEN, 1);
            }
            devocalActive = true;
        }

        if (devocalActive && restore) {
            AppSettings.applyDevocalAll(AppSettings.isDevocal());
            devocalActive = false;
        }

    }

    /**
     * Resumes the animator if it has already started and starts it otherwise, so the disc keeps
     * its angle between plays; the icon change is queued on the handler.
     */
    private void setPlayingState(boolean playing) {
        if (playing) {
            if (rotationAnimator.isStarted()) {
                rotationAnimator.resume();
            } else {
                rotationAnimator.start();
            }
        } else {
            rotationAnimator.pause();
        }
        this.playing = playing;
        ViewUtil.getHandler().post(() -> updatePlayButtonIcon(playing));
    }

    private void updatePlayButtonIcon(boolean playing) {
        playPauseButton.setBackgroundResource(playing ? R.mipmap.play_icon_pause : R.mipmap.play_icon_play);
    }


    /**
     * Skips ahead by a bar step that equals 10000 time units. For example, a duration of 100000
     * gives 1000/100000*10000 = 100 bar units.
     */
    @Override
    public void onFastForward() {
        TrackingReporter.trackPlayFastForward(thisActivity, "forward");
        playPosition = (int) (playPosition + 1000.0 / duration * 10000.0);
        // Derived from the unclamped bar value, so the time is clamped on its own line below.
        currentPosition = (playPosition * duration / 1000);

        if (currentPosition > duration) {
            currentPosition = duration;
        }
        // The bar value is capped at its maximum of 1000 before the player seeks.
        if (playPosition > 1000) {
            playPosition = 1000;
        }
        mediaPlayer.seekTo(playPosition);
        playSeekBar.setProgress((int) playPosition);
        ViewUtil.getHandler().post(this::updateViewsAfterForward);
    }

    /**
     * Removes any background from both subtitle lines and shows the subtitles and clock for the
     * new position.
     */
    private void updateViewsAfterForward() {
        subtitleText.setBackground(null);
        secondarySubtitleText.setBackground(null);
        refreshSubtitles(false);
        progressText.setText(DateTimeUtils.formatClockTime(currentPosition));
    }

    /**
     * This mirrors onFastForward: it steps back by the same 10000-unit amount and clamps both
     * values at 0.
     */
    @Override
    public void onRewind() {
        TrackingReporter.trackPlayFastForward(thisActivity, "backward");
        // With a duration of 50000, this subtracts 200 bar units, so a bar at 150 ends at 0.
        playPosition = (int) (playPosition - 1000.0 / duration * 10000.0);
        currentPosition = (playPosition * duration / 1000);

        if (currentPosition < 0) {
            currentPosition = 0;
        }
        if (playPosition < 0) {
            playPosition = 0;
        }
        mediaPlayer.seekTo(playPosition);
        playSeekBar.setProgress((int) playPosition);
        ViewUtil.getHandler().post(this::updateViewsAfterBackward);
    }

    private void updateViewsAfterBackward() {
        subtitleText.setBackground(null);
        secondarySubtitleText.setBackground(null);
        refreshSubtitles(false);
        progressText.setText(DateTimeUtils.formatClockTime(currentPosition));
    }

    @Override
    public void onPlayPauseClicked() {
        togglePlayPause();
    }

    /**
     * Keeps the screen on, switches devocal on and pauses recording. It also sets the monitor
     * level to 0 on each connected device.
     */
    private void prepareForPlayback() {
        ScreenOnManager.getInstance().keepScreenOn(thisActivity);
        switchDevocal(false);
        // recordManager comes from BaseActivity, and onMuteEnd resumes it.
        recordManager.pause(null);
        if (DeviceConnector.getInstance().isConnected(0)) {
            DeviceConnector.getInstance().setMonitor(0, 0);
        }
        if (DeviceConnector.getInstance().isConnected(1)) {
            DeviceConnector.getInstance().setMonitor(0, 1);
        }
    }

    /**
     * Called from stop, onPlaybackEnd and onDestroy. It restores the screen, recording, the monitor values from
     * AppSettings and the devocal setting.
     */
    private void onMuteEnd() {
        // Undoes each step of prepareForPlayback; the monitor levels come back from the values
        // stored in AppSettings.
        ScreenOnManager.getInstance().allowScreenOff(thisActivity);
        recordManager.resume();
        if (DeviceConnector.getInstance().isConnected(0)) {
            DeviceConnector.getInstance().setMonitor(AppSettings.getAudioParam(1, 0), 0);
        }
        if (DeviceConnector.getInstance().isConnected(1)) {
            DeviceConnector.getInstance().setMonitor(AppSettings.getAudioParam(1, 1), 1);
        }
        switchDevocal(true);
    }

    /**
     * Dialog types passed to SelectDialog when sharing: the numbered one is used when a numbered
     * SRT exists, the single one otherwise.
     */
    static final int FILE_SINGLE_SUBTITLE = 14;
    static final int FILE_NUMBERED_SUBTITLE = 16;
}
