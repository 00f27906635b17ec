/*
 * Shows the app's saved recordings in a list and lets the user share, delete or batch-delete them.
 * Records are loaded from FileRecordManager on a worker thread into fileList. A delayed handler
 * message then hands fileList to FileListAdapter. Title tabs switch the adapter between all files
 * and calls. Edit mode adds select-all and a bottom count bar, and a slide-up panel confirms
 * deletion. Deletion runs on a worker thread and returns to the UI thread to reload.
 * onRecordFinished must bind the views and create the adapter before refreshFiles or onResume
 * touch them.
 */
package com.torbelio.voice.mobile.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.torbelio.library.utils.TrackingReporter;
import com.torbelio.subtitle.SubtitleVideoComposer;
import com.torbelio.voice.mobile.adapter.FileListAdapter;
import com.torbelio.voice.mobile.adapter.FileListListener;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.base.ViewUtil;
import com.torbelio.voice.mobile.widget.dialog.ProgressDialog2;
import com.torbelio.voice.mobile.widget.dialog.SelectDialog;
import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.database.FileRecordManager;
import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.util.CustomToast;
import com.solvifen.alaya.util.DateTimeUtils;
import com.solvifen.alaya.util.ScreenOnManager;
import com.solvifen.audiowow.R;
import com.solvifen.swiss.dsp.util.WeakHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActWorks extends BaseActivity implements View.OnClickListener {

    /**
     * Request code checked in onActivityResult: a RESULT_OK result with non-null data for this
     * code reloads the list.
     */
    public static final int REQUEST_EDIT_FILE = 5001;
    /**
     * Handler message codes; MSG_HIDE_DELETE_DIALOG is sent 500 ms after the hide animation starts
     * so the panel stays visible while it slides out.
     */
    private static final int MSG_SHOW_DELETE_DIALOG = 5002;
    private static final int MSG_HIDE_DELETE_DIALOG = 5003;
    private FileListAdapter fileAdapter;
    private View backButton, selectAllButton, editButton, doneButton, rightLine;
    private TextView selectAllText;
    private TextView titleCenterText;
    private View bottomBar;
    private View deleteBackground, deleteCancel, deleteConfirm;
    private TextView titleRightText;
    private TextView deleteCountText;
    private View leftLine;
    private View loadingView;
    private View emptyPrompt;

    /**
     * Replaced wholesale by loadFiles on a worker thread, passed to the adapter by
     * MSG_REFRESH_LIST, and shrunk by removeFileRecord during deletion.
     */
    private List<FileBean> fileList = new ArrayList<>();
    private final int MSG_REFRESH_LIST = 2;
    private FileListListener itemListener;
    /**
     * -1 means a confirm deletes the adapter's selected files; any other value is the row from a
     * swipe delete. It is reset by the edit button, by cancel and after a single deletion.
     */
    private int pendingDeleteIndex = -1;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new WeakHandler<ActWorks>(this) {
        @Override
        public void handleMessage(Message msg, ActWorks activity) {
            switch (msg.what) {
                case MSG_REFRESH_LIST:
                    // Hands the current fileList to the adapter, then shows the empty prompt only
                    // when the adapter reports no rows.
                    fileAdapter.setFiles(fileList);
                    if (fileAdapter.isEmpty()) {
                        emptyPrompt.setVisibility(View.VISIBLE);
                    } else {
                        emptyPrompt.setVisibility(View.GONE);
                    }
                    break;
                case MSG_SHOW_DELETE_DIALOG:
                    deleteConfirm.setVisibility(View.VISIBLE);
                    deleteCancel.setVisibility(View.VISIBLE);
                    break;
                case MSG_HIDE_DELETE_DIALOG:
                    deleteBackground.setVisibility(View.GONE);
                    deleteConfirm.setVisibility(View.GONE);
                    // Clears the 400 and 200 pixel offsets left by hideDeleteBar, so the hidden
                    // views rest at their layout position.
                    deleteConfirm.setTranslationY(0);
                    deleteCancel.setVisibility(View.GONE);
                    deleteCancel.setTranslationY(0);
                    break;
                default:
                    break;
            }
        }
    };

    {
        // Built in an instance initializer, so it exists before onCreate when onRecordFinished
        // attaches it to the adapter.
        itemListener = new FileListListener() {
            @Override
            public void onShare(int position) {
                // position indexes the list the adapter shows (all or calls).
                FileBean f = fileAdapter.getFile(position);
                // Opens sharing or the save-options dialog first; the tracking event then depends
                // only on whether the file is a video.
                showFileOptions(f);
                if(f.isVideo()) {
                    TrackingReporter.trackClipsVideoShare(thisActivity);
                } else {
                    TrackingReporter.trackClipsAudioShare(thisActivity);
                }
            }

            @Override
            public void onDelete(int position) {
                // Only remembers the row; nothing is deleted until the confirm button in the panel
                // is pressed.
                pendingDeleteIndex = position;
                showDeleteBar();
            }

            @Override
            public void onSelectAllChanged(boolean selectAll) {
                if (selectAll) {
                    selectAllText.setText(getString(R.string.select_all_cancel));
                } else {
                    selectAllText.setText(getString(R.string.select_all));
                }
                // The delete label always shows the adapter's live selection count, e.g. 3
                // selected rows fill the R.string.delete_item format with 3.
                int selectedCount = fileAdapter.getSelectedCount();
                deleteCountText.setText(String.format(getString(R.string.delete_item), selectedCount));
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen flags are applied before setContentView inflates the layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_works);
        // Binds every view and creates the adapter; this must precede refreshFiles, whose handler
        // message uses fileAdapter and emptyPrompt.
        onRecordFinished();
        refreshFiles();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list each time the screen returns. The delete panel is hidden instantly,
        // without the slide animation, so it never shows stale state.
        refreshFiles();
        deleteBackground.setVisibility(View.GONE);
        deleteConfirm.setVisibility(View.GONE);
        deleteCancel.setVisibility(View.GONE);
    }

    /**
     * Binds the title bar and bottom bar and puts them in browse mode: back and edit are shown,
     * select-all, done and the bottom bar are hidden. The left underline marks the all-files tab.
     */
    private void initTitleBar() {
        loadingView = findViewById(R.id.create_filebean_loading);
        // onClick has no case for the loading overlay, so taps on it fall to the default branch
        // and do nothing while a deletion runs.
        loadingView.setOnClickListener(this);
        emptyPrompt = findViewById(R.id.no_file_prompt);
        View titleCenterLayout = ViewUtil.findView(thisActivity, R.id.title_center_rl);
        titleCenterLayout.setVisibility(View.VISIBLE);
        titleCenterText = (TextView) ViewUtil.findView(thisActivity, R.id.title_ecenter_tv);
        titleRightText = (TextView) ViewUtil.findView(thisActivity, R.id.title_right_tv);
        leftLine = ViewUtil.findView(thisActivity, R.id.title_center_left_line);
        rightLine = ViewUtil.findView(thisActivity, R.id.title_center_right_line);
        leftLine.setVisibility(View.VISIBLE);
        titleCenterText.setOnClickListener(this);
        titleRightText.setOnClickListener(this);
        backButton = ViewUtil.findView(thisActivity, R.id.top_rl_btn);
        selectAllButton = ViewUtil.findView(thisActivity, R.id.top_L2_btn);
        editButton = ViewUtil.findView(thisActivity, R.id.top_R1_btn);
        editButton.setVisibility(View.VISIBLE);
        doneButton = ViewUtil.findView(thisActivity, R.id.top_R2_btn);
        selectAllText = (TextView) ViewUtil.findView(thisActivity, R.id.top_L2_text);
        backButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        backButton.setVisibility(View.VISIBLE);
        selectAllButton.setVisibility(View.GONE);
        editButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.GONE);
        bottomBar = ViewUtil.findView(thisActivity, R.id.act_work_bottom);
        deleteCountText = (TextView) ViewUtil.findView(thisActivity, R.id.delete_number);
        bottomBar.setOnClickListener(this);
        deleteCountText.setOnClickListener(this);
        bottomBar.setVisibility(View.GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onRecordFinished() {
        initTitleBar();
        initDeleteViews();
        CustomizeRecyclerView list = (CustomizeRecyclerView) ViewUtil.findView(thisActivity, R.id.file_list);
        fileAdapter = new FileListAdapter(thisActivity);
        fileAdapter.setListener(itemListener);
        // Vertical scrolling is turned off while the adapter reports a swipe in progress, so a
        // sideways row swipe isn't taken over by list scrolling.
        list.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return !fileAdapter.isSwiping();
            }
        });
        list.setAdapter(fileAdapter);
    }

    private void initDeleteViews() {
        deleteBackground = ViewUtil.findView(thisActivity, R.id.delete_background);
        // 背景拦截点击事件，防止传递到下层视图
        deleteBackground.setOnClickListener(ActWorks::ignoreClick);
        deleteConfirm = ViewUtil.findView(thisActivity, R.id.delete_confirm);
        deleteConfirm.setOnClickListener(this);
        deleteCancel = ViewUtil.findView(thisActivity, R.id.delete_cancel);
        deleteCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_rl_btn: // 左标题栏返回按钮
                exit();
                break;
            case R.id.top_L2_btn: // 左标题栏全选按钮
                fileAdapter.toggleSelectAll();
                break;
            case R.id.top_R1_btn: // 点击编辑按钮
                this.pendingDeleteIndex = -1;
                setEditMode(true);
                break;
            case R.id.top_R2_btn: // 完成编辑
                setEditMode(false);
                break;
            case R.id.delete_confirm:  // 删除
                // When DateTimeUtils.isThrottled(800L) returns true the tap is dropped before any
                // state changes.
                if(DateTimeUtils.isThrottled(800L)) {
                    return;
                }
                hideDeleteBar();
                // The overlay goes up before the worker thread starts; deleteSelectedFiles hides
                // it again through runOnUiThread.
                loadingView.setVisibility(View.VISIBLE);
                new Thread(this::deleteSelectedFiles).start();
                break;
            case R.id.delete_cancel: // 删除界面的取消按钮
                if(DateTimeUtils.isThrottled(800L)) {
                    return;
                }
                this.pendingDeleteIndex = -1;
                hideDeleteBar();
                break;
            case R.id.title_ecenter_tv:
                // Selecting the all-files tab restyles both titles, moves the underline and clears
                // the calls filter. A refresh message is then queued 20 ms later, so the adapter
                // gets fileList again under the new filter.
                titleCenterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                titleCenterText.setTextColor(getResources().getColor(R.color.white));
                titleRightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                titleRightText.setTextColor(Color.parseColor("#99ffffff"));
                leftLine.setVisibility(View.VISIBLE);
                rightLine.setVisibility(View.GONE);
                fileAdapter.setShowCalls(false);
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_LIST, 20);
                break;
            case R.id.title_right_tv:
                titleRightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                titleRightText.setTextColor(getResources().getColor(R.color.white));
                titleCenterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                titleCenterText.setTextColor(Color.parseColor("#99ffffff"));
                leftLine.setVisibility(View.GONE);
                rightLine.setVisibility(View.VISIBLE);
                fileAdapter.setShowCalls(true);
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_LIST, 20);
                break;
            // Opens the panel only when at least one row is selected; pendingDeleteIndex is still
            // -1 from entering edit mode, so confirm deletes the selection.
            case R.id.delete_number:
                int selectedCount = fileAdapter.getSelectedCount();
                if (selectedCount > 0) {
                    showDeleteBar();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Runs on a worker thread. A set pendingDeleteIndex deletes that single row, resolved through
     * the adapter's current rows; otherwise every selected file is deleted and edit mode is left.
     * Both paths end in onDeleteFinished, posted after exitEditMode, so the UI thread runs them in
     * that order.
     */
    private void deleteSelectedFiles() {
        if (this.pendingDeleteIndex != -1) {
            FileBean file = fileAdapter.getFile(this.pendingDeleteIndex);
            if(file.isVideo()) {
                TrackingReporter.trackClipsVideoDelete(thisActivity);
            } else {
                TrackingReporter.trackClipsAudioDelete(thisActivity);
            }
            removeFileRecord(file);
            this.pendingDeleteIndex = -1;
        } else {
            List<FileBean> list = fileAdapter.getSelectedFiles();
            for (FileBean f : list) {
                removeFileRecord(f);
            }
            runOnUiThread(this::exitEditMode);
        }
        runOnUiThread(this::onDeleteFinished);
    }

    private void exitEditMode() {
        setEditMode(false);
    }

    /**
     * Runs on the UI thread after deletion: removes the overlay, confirms with a toast and reloads
     * the list from the database.
     */
    private void onDeleteFinished() {
        loadingView.setVisibility(View.GONE);
        CustomToast.showIfNotCameraError(getString(R.string.str_delete_success));
        refreshFiles();
        TrackingReporter.trackClipsBatchDelete(thisActivity);
    }

    /**
     * With no subtitle file at getSrtPath the media file is shared directly with no dialog. Videos
     * offer the original, a subtitled video or the subtitles. Audio offers the original and the
     * subtitles, plus the numbered subtitles when that file exists.
     */
    private void showFileOptions(final FileBean item) {
        File subtitleFile = new File(item.getSrtPath());
        if (!subtitleFile.exists()) {
            openFile(item.getFilePath());
            return;
        }
        if (item.isVideo()) {
            SelectDialog.show(this.thisActivity, getString(R.string.save_file), SelectDialog.TYPE_VIDEO_SUBTITLE, -1, (option, value) -> {
                switch (option) {
                    case 0: // 保存原视频
                        openFile(item.getFilePath());
                        break;
                    case 1: {// 保存字幕视频
                        // An already composed subtitled video is shared as is instead of being
                        // composed again.
                        File videoFile = new File(item.getVideoOutputPath());
                        if (videoFile.exists()) {
                            openFile(item.getVideoOutputPath());
                            return;
                        }
                        // The screen is kept on for the length of composition; onSuccess and
                        // onError both release it and dismiss the progress dialog.
                        ScreenOnManager.getInstance().keepScreenOn(this.thisActivity);
                        final ProgressDialog2 progressDialog = new ProgressDialog2();
                        progressDialog.setActivity(thisActivity);
                        progressDialog.show();
                        SubtitleVideoComposer composer = new SubtitleVideoComposer(thisActivity);
                        composer.setCallback(new SubtitleVideoComposer.Callback() {
                            @Override
                            public void onProgress(int progress) {
                                // Progress is posted through mHandler, so the dialog text, e.g.
                                // "(42%)" after the composite title, is set on the handler's
                                // thread.
                                mHandler.post(() -> updateProgress(progressDialog, progress));
                            }

                            private void updateProgress(ProgressDialog2 dialog, int progress) {
                                dialog.setMessage(getString(R.string.composite_title) + " (" + progress + "%)");
                            }

                            @Override
                            public void onSuccess() {
                                progressDialog.dismiss();
                                ScreenOnManager.getInstance().allowScreenOff(thisActivity);
                                openFile(item.getVideoOutputPath());
                            }

                            @Override
                            public void onError(String msg) {
                                progressDialog.dismiss();
                                ScreenOnManager.getInstance().allowScreenOff(thisActivity);
                                mHandler.post(() -> CustomToast.showIfNotCameraError(msg));
                            }
                        });
                        // Starts burning getSrtPath's subtitles into getFilePath's video at the
                        // file's frame size, writing to getVideoOutputPath, which onSuccess then
                        // shares.
                        composer.burnSubtitles(item.getFilePath(),
                            item.getFrameSize(), item.getSrtPath(),
                            item.getVideoOutputPath());
                        break;
                    }
                    case 2: // 保存字幕
                        openFile(item.getSrtPath());
                        break;
                }
            });
        } else {
            File srtNumberFile = new File(item.getNumberedSrtPath());
            boolean shareSrtWithNumber = srtNumberFile.exists();
            // The dialog type depends on whether a numbered subtitle file exists; openFile quietly
            // skips any chosen path that is missing.
            SelectDialog.show(this.thisActivity, getString(R.string.save_file), shareSrtWithNumber ? SelectDialog.TYPE_AUDIO_NEAR_FAR : SelectDialog.TYPE_AUDIO_SUBTITLE, -1, (option, value) -> {
                switch (option) {
                    case 0: // 保存原音频
                        openFile(item.getFilePath());
                        break;
                    case 1: // 保存原始字幕
                        openFile(item.getSrtPath());
                        break;
                    case 2: // 保存编号字幕
                        openFile(item.getNumberedSrtPath());
                        break;
                }
            });

        }
    }

    /**
     * 显示删除条目的底部上滑面板；包含「取消」按钮和「删除」按钮
     */
    private void showDeleteBar() {
        deleteBackground.setVisibility(View.VISIBLE);
        deleteConfirm.setVisibility(View.VISIBLE);
        deleteCancel.setVisibility(View.VISIBLE);
        // The confirm button starts 400 pixels below its place and cancel 200 pixels below; both
        // slide up together over 500 ms in separate animator sets.
        ObjectAnimator confirmAnimator = ObjectAnimator.ofFloat(deleteConfirm, "translationY", 400f, 0);
        ObjectAnimator cancelAnimator = ObjectAnimator.ofFloat(deleteCancel, "translationY", 200f, 0);
        AnimatorSet confirmSet = new AnimatorSet();
        confirmSet.play(confirmAnimator);
        confirmSet.setDuration(500);
        confirmSet.start();
        AnimatorSet cancelSet = new AnimatorSet();
        cancelSet.play(cancelAnimator);
        cancelSet.setDuration(500);
        cancelSet.start();
    }

    /**
     * 隐藏删除面板；
     */
    private void hideDeleteBar() {
        // Reverses showDeleteBar's slide. Visibility is switched off only by the delayed message,
        // whose 500 ms matches the animation length.
        ObjectAnimator confirmAnimator = ObjectAnimator.ofFloat(deleteConfirm, "translationY", 0, 400f);
        ObjectAnimator cancelAnimator = ObjectAnimator.ofFloat(deleteCancel, "translationY", 0, 200f);
        AnimatorSet confirmSet = new AnimatorSet();
        confirmSet.play(confirmAnimator);
        confirmSet.setDuration(500);
        confirmSet.start();
        AnimatorSet cancelSet = new AnimatorSet();
        cancelSet.play(cancelAnimator);
        cancelSet.setDuration(500);
        cancelSet.start();
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_DELETE_DIALOG, 500);
    }

    /**
     * 设置列表是否可编辑的状态；该方法设置列表状态，同时改变UI布局
     *
     * @param editMode 是否编辑模式
     */
    private void setEditMode(boolean editMode) {
        // Both tab titles are disabled while editing, so the filter cannot change during a
        // selection.
        titleCenterText.setEnabled(!editMode);
        titleRightText.setEnabled(!editMode);
        if (editMode) {
            backButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            // Entering edit mode resets the count label to 0, and leaving it restores the
            // select-all label.
            deleteCountText.setText(String.format(getString(R.string.delete_item), 0));
        } else {
            backButton.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            selectAllText.setText(getString(R.string.select_all));
        }
        // The adapter's own edit state changes last; exit reads it to decide what the back button
        // does.
        fileAdapter.setEditMode(editMode);
    }
    private void openFile(String filePath) {
        // A missing path is ignored silently; otherwise the file goes to FileUtils.shareFile.
        if (!new File(filePath).exists()) return;
        File file = new File(filePath);
        FileUtils.shareFile(thisActivity, file);
    }

    private void removeFileRecord(FileBean file) {
        // Runs on the deletion worker thread: removes the stored record by id, then drops the same
        // object from the in-memory list.
        FileRecordManager.getInstance().deleteFile(file.getId());
        fileList.remove(file);
    }

    @Override
    public void exit() {
        // Back is handled in stages: first close an open delete panel, detected by the cancel
        // button being visible, then leave edit mode, and only then exit the screen.
        if (deleteCancel.getVisibility() == View.VISIBLE) {
            hideDeleteBar();
        } else if (fileAdapter.isEditMode()) {
            setEditMode(false);
        } else {
            super.exit();
        }
    }

    public void refreshFiles() {
        // App directories are created on the calling thread before the list is read on a new
        // thread.
        FileUtils.createAppDirs(thisActivity);
        new Thread(this::loadFiles).start();
    }

    private void loadFiles() {
        // The previous list is emptied before the reference is swapped for the fresh one from
        // FileRecordManager; the adapter gets the result through the 20 ms refresh message.
        if (this.fileList != null) this.fileList.clear();
        this.fileList = FileRecordManager.getInstance().getAllFiles();
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_LIST, 20);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK != resultCode) return;
        if (null == data) return;
        if (requestCode == REQUEST_EDIT_FILE) {
            refreshFiles();
        }
    }

    /**
     * Used as the delete background's click listener, so its clicks are consumed and go nowhere.
     */
    private static void ignoreClick(View v) {
        // Prevent click event passed to other views
    }
}
