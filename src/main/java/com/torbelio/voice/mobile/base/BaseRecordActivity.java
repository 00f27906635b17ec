/*
 * Base recording screen that reacts to each new output path from the recorder. It saves a file
 * record, renames it from the start of the file name and opens the video or audio player on it,
 * and .mp4 files also get a thumbnail saved on a background thread. A base path picked on the
 * REQUEST_BASIC screen goes to the recorder on return and on each idle resume. The first return
 * from the player fires onFirstLaunch once, and exit asks for confirmation while recording.
 */
package com.torbelio.voice.mobile.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;

import androidx.annotation.NonNull;

import com.torbelio.library.utils.AppSettings;
import com.torbelio.voice.mobile.anim.BitmapUtils;
import com.torbelio.voice.mobile.anim.MediaFileUtils;
import com.torbelio.voice.mobile.ui.ActAudioPlayer;
import com.torbelio.voice.mobile.ui.ActVideoPlayer;
import com.torbelio.voice.mobile.widget.dialog.ExitDialog;
import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.database.FileRecordManager;
import com.solvifen.alaya.receiver.PhoneStateManager;
import com.solvifen.alaya.util.SharedPrefsUtils;
import com.solvifen.alaya.video.format.VideoConfig.AudioType;
import com.solvifen.alaya.video.format.VideoConfig.FrameRatio;

public abstract class BaseRecordActivity extends AbsRecordActivity {

    protected String basicPath = "";

    public static final int REQUEST_BASIC = 3006;

    protected int rotation = 0;

    public static final int REQUEST_RECORD = 3007;

    protected int orientation = Configuration.ORIENTATION_PORTRAIT;

    protected FrameRatio frameSize = FrameRatio.FRAME_16_9;

    private String fileName;

    /**
     * Last path handled by onRecordPathSet; starting empty lets the first non-empty path through.
     */
    private String filePath = "";

    @Override
    protected void onResume() {
        super.onResume();
        // An empty basicPath leaves the recorder's path alone, and nothing is changed while
        // recording.
        if (recorder != null && !TextUtils.isEmpty(basicPath) && !isRecording()) {
            recorder.setFilePath(basicPath);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onBluetoothStateChanged() {
        super.onBluetoothStateChanged();
        Display display =getWindowManager().getDefaultDisplay();
        rotation = display.getRotation();
    }

    @Override
    public void onDeviceModified(String deviceName, boolean connectState, int connectPos) {
        super.onDeviceModified(deviceName, connectState, connectPos);
    }

    @Override
    protected void onRecordPathSet(String newPath) {
        if (TextUtils.isEmpty(newPath)) {
            return;
        }
        // Repeated reports of the same path are dropped, so the record is not saved and the player
        // is not opened twice.
        if (this.filePath.equals(newPath)) {
            return;
        }
        this.filePath = newPath;
        fileName  = MediaFileUtils.getNameWithoutExtension(newPath);
        openPlayer(buildFileName(fileName));
        if (newPath.endsWith(".mp4")) {
            new Thread(() -> generateThumbnail(newPath)).start();
        }
    }

    /**
     * Asks for a frame with sizes 270 and 480 and saves it at the image path derived from the
     * video path; a null bitmap writes nothing.
     */
    private static void generateThumbnail(String videoPath) {
        Bitmap bitmap = BitmapUtils.getVideoThumbnail(videoPath,
                270, 480);

        if (bitmap != null) {
            BitmapUtils.saveBitmap(MediaFileUtils.getImagePath(videoPath),
                    bitmap);
        }
    }


    /**
     * Uses the inherited recordPath, not onRecordPathSet's argument, and a null FileBean stops
     * here. Audio records take elapsedTime as duration when it is positive, and the renamed, saved
     * bean goes to the player as "key_obj".
     */
    private void openPlayer(final String newName) {
        FileBean fileBean = FileRecordManager.getInstance().createFileBean(recordPath, frameSize,
                AppSettings.getAudioFormat(), PhoneStateManager.getInstance().callState);
        if (fileBean == null) {
            return;
        }
        Intent intent = new Intent();
        if (recordPath.endsWith(".mp4")) {
            fileBean.setVideo(true);
            intent.setClass(thisActivity, ActVideoPlayer.class);
        } else {
            fileBean.setVideo(false);
            intent.setClass(thisActivity, ActAudioPlayer.class);
            if (elapsedTime > 0) {
                fileBean.setDuration(elapsedTime);
            }
        }
        if (!TextUtils.isEmpty(newName)) {
            String ext;
            if (fileBean.isVideo()) {
                ext = ".mp4";
            } else {
                // WAV gives .wav, MP3 gives .mp3, and any other audio format gives .aac.
                ext = AppSettings.getAudioFormat() == AudioType.TYPE_WAV ? ".wav" : AppSettings.getAudioFormat() == AudioType.TYPE_MP3 ? ".mp3" : ".aac";
            }
            fileBean = FileRecordManager.getInstance().renameFile(fileBean, newName + ext);
        }
        FileRecordManager.getInstance().saveFile(fileBean);
        intent.putExtra("key_obj", fileBean);
        // The player is skipped only when inBackground and volumeChanged are both true; otherwise
        // both flags are cleared before launching.
        if (!inBackground || !volumeChanged) {
            inBackground = false;
            volumeChanged = false;
            startActivityForResult(intent, REQUEST_RECORD);
        }
    }

    /**
     * Needs at least 14 characters or substring throws, and characters past the 14th are dropped.
     * E.g. "12345678901234x" gives "12345678_901234".
     */
    private String buildFileName(@NonNull String name) {
        String date = name.substring(0, 8);
        String time = name.substring(8, 14);
        return date + "_" + time;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 3008 repeats the player launch with the name kept from the last handled path,
        // whatever the grant results.
        if (requestCode == 3008) {
            openPlayer(buildFileName(fileName));
        }
    }

    @Override
    public void exit() {
        if (isRecording()) {
            // While recording, exit asks first; confirming stops the recording.
            ExitDialog.show(thisActivity,this::onExitConfirmed);
        } else {
            super.exit();
        }
    }

    private void onExitConfirmed(View v) {
        toggleRecord(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RECORD) {
            boolean firstWork = SharedPrefsUtils.getBoolean("first_work", false);
            // The flag is set before onFirstLaunch runs, so it fires on the first return from the
            // player only.
            if (!firstWork) {
                SharedPrefsUtils.setBoolean("first_work", true);
                onFirstLaunch();
            }
        } else if (Activity.RESULT_OK == resultCode && null != data) {
            // A missing "key_basic" gives a null basicPath, which updateBasicState receives as
            // disabled.
            if (requestCode == REQUEST_BASIC) {
                basicPath = data.getStringExtra("key_basic");
                updateBasicState(!TextUtils.isEmpty(basicPath));
                if (recorder != null) {
                    recorder.setFilePath(basicPath);
                }
            }
        }
    }

    protected void onFirstLaunch() {}

    protected void updateBasicState(boolean enabled) {}

    protected void setFrameSize(FrameRatio size) {
        // Anything but 1:1 or 4:3, null included, falls back to 16:9 before it is stored under
        // "frame_size" and kept in frameSize.
        if (!(size == FrameRatio.FRAME_1_1 || size == FrameRatio.FRAME_4_3)) {
            size = FrameRatio.FRAME_16_9;
        }
        SharedPrefsUtils.set("frame_size", size.getValue());
        this.frameSize = size;
    }
}
