/*
 * Keeps the database table of recordings in step with the files on disk and with MediaStore. One
 * eagerly built instance opens the writable solo.db through DatabaseHelper and stores the greenDAO
 * session and FileBeanDao in static fields that every method uses. Every public instance method is
 * synchronized on the manager, so saves, renames and deletes never interleave. deleteFile removes
 * the row, the media and subtitle files and, for video, the cover, the MP4 output and their
 * MediaStore rows, while deleteMediaFile removes only the video output. Both, like renameFile,
 * then pass the affected paths to the media scanner.
 */
package com.solvifen.alaya.database;

import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.torbelio.record.RecordConfig;
import com.solvifen.alaya.audio.playback.AacPlayer;
import com.solvifen.alaya.bean.DaoMaster;
import com.solvifen.alaya.bean.DaoSession;
import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.bean.FileBeanDao;
import com.solvifen.alaya.storage.FileUtils;
import com.solvifen.alaya.storage.PathConstants;
import com.solvifen.alaya.util.DateTimeUtils;
import com.solvifen.alaya.util.TaskExecutor;
import com.solvifen.alaya.video.format.VideoConfig;

import java.io.File;
import java.util.List;

/**
 * SQL tool class
 */
public class FileRecordManager {
    private static FileRecordManager instance = new FileRecordManager();
    private static DaoSession daoSession;
    private static DaoMaster daoMaster;
    private static FileBeanDao fileBeanDao;

    public static FileRecordManager getInstance() {
        if (instance == null) {
            instance = new FileRecordManager();
        }
        return instance;
    }

    public FileRecordManager() {
        // Runs during class loading through the static instance, opening the database with
        // RecordConfig's context.
        DatabaseHelper helper = new DatabaseHelper(RecordConfig.getContext());
        daoMaster = new DaoMaster(helper.getWritableDb());
        daoSession = daoMaster.createDaoSession();
        fileBeanDao = daoSession.getFileBeanDao();
    }

    public synchronized List<FileBean> getAllFiles() {
        // Newest first, ordered by the numeric creation time.
        return fileBeanDao.queryBuilder().orderDesc(FileBeanDao.Properties.createTimeLongProperty).build().list();
    }

    public synchronized FileBean getFileById(Long id) {
        // A null id matches nothing, so callers get null.
        if (id == null) {
            return null;
        }
        return fileBeanDao.queryBuilder().where(FileBeanDao.Properties.idProperty.eq(id)).build().unique();
    }

    public synchronized long saveFile(FileBean bean) {
        // An id that matches a row updates that row and returns its id; otherwise insertOrReplace
        // stores the bean and returns greenDAO's row id.
        FileBean file = getFileById(bean.getId());
        long rowId;
        if (file != null) {
            bean.setId(file.getId());
            fileBeanDao.update(bean);
            rowId = file.getId();
        } else {
            rowId = fileBeanDao.insertOrReplace(bean);
        }
        return rowId;
    }

    /**
     * Removes only the video output and its MediaStore row, the latter on a background thread, and
     * keeps the database row; the scan runs for any record found, video or not.
     */
    public synchronized void deleteMediaFile(long id) {
        FileBean fileBean = getFileById(id);
        if (fileBean != null) {
            if (fileBean.isVideo()) {
                FileUtils.deleteFile(fileBean.getVideoOutputPath());
                TaskExecutor.getInstance().execute(() -> deleteVideoFromMediaStore(fileBean));
            }
            MediaScannerConnection.scanFile(
                    RecordConfig.getContext(),
                    new String[]{fileBean.getVideoOutputPath()}, null, null);
        }
    }

    /**
     * Deletes the MediaStore video rows whose DATA column equals the output path.
     */
    private static void deleteVideoFromMediaStore(FileBean fileBean) {
        RecordConfig
                .getContext()
                .getContentResolver()
                .delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + " = ?",
                        new String[]{String.valueOf(fileBean.getVideoOutputPath())});
    }

    public synchronized void deleteFile(long id) {
        FileBean fb = getFileById(id);
        if (fb != null) {
            // The row goes first, then the files it names; a non-video record stops after the
            // subtitle files.
            fileBeanDao.delete(fb);
            FileUtils.deleteFile(fb.getFilePath());
            FileUtils.deleteFile(fb.getSrtPath());
            FileUtils.deleteFile(fb.getNumberedSrtPath());
            if (fb.isVideo()) {
                FileUtils.deleteFile(fb.getCoverPath());
                // The output file and its MediaStore row are removed only if the file exists; the
                // filePath row is removed either way, and both paths are rescanned.
                if (new File(fb.getVideoOutputPath()).exists()) {
                    FileUtils.deleteFile(fb.getVideoOutputPath());
                    RecordConfig
                            .getContext()
                            .getContentResolver()
                            .delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + " = ?", new String[]{String.valueOf(fb.getVideoOutputPath())});
                }
                RecordConfig
                        .getContext()
                        .getContentResolver()
                        .delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + " = ?", new String[]{String.valueOf(fb.getFilePath())});
                MediaScannerConnection.scanFile(
                        RecordConfig.getContext(),
                        new String[]{fb.getVideoOutputPath(), fb.getFilePath()}, null, null);
            }
        }
    }

    public synchronized FileBean renameFile(FileBean model, String newName) {
        String originPath = model.getFilePath();
        String originVideoPath = model.getVideoOutputPath();
        FileBean fileBean = getFileById(model.getId());
        if (null != fileBean) {

            // newName must end in a four-character extension: "trip.aac" gives "trip", so the side
            // files become trip.srt, trip_1.srt and trip.mp4; a name under four characters makes
            // substring throw.
            String mp4Name = newName.substring(0, newName.length() - 4);
            String srtName = mp4Name + ".srt";
            String numberedSrtName = mp4Name + "_1.srt";
            // A side path equal to filePath is skipped, since renaming it would rename the main
            // file under the wrong extension.
            if (!fileBean.getSrtPath().equals(fileBean.getFilePath())) {
                FileUtils.renameFile(fileBean.getSrtPath(), srtName);
            }
            if (!fileBean.getNumberedSrtPath().equals(fileBean.getFilePath())) {
                FileUtils.renameFile(fileBean.getNumberedSrtPath(), numberedSrtName);
            }
            if (!fileBean.getVideoOutputPath().equals(fileBean.getFilePath())) {
                FileUtils.renameFile(fileBean.getVideoOutputPath(), mp4Name + ".mp4");
            }

            // The stored path is whatever renameFile returns for the main file.
            fileBean.setFilePath(FileUtils.renameFile(fileBean.getFilePath(), newName));
            fileBean.setName(newName);
            if (fileBean.isVideo()) {
                FileUtils.renameFile(fileBean.getVideoOutputPath(), mp4Name + ".mp4");
                FileUtils.renameFile(fileBean.getAacPath(), mp4Name + ".aac");
                // Both the new and the original paths are passed to the scanner.
                MediaScannerConnection.scanFile(
                        RecordConfig.getContext(),
                        new String[]{fileBean.getFilePath(), fileBean.getVideoOutputPath(), originPath, originVideoPath}, null, null);
            }
            fileBeanDao.update(fileBean);
            return fileBean;
        } else {
            // With no matching row nothing on disk is renamed and the model comes back as given.
            return model;
        }
    }

    public synchronized FileBean createFileBean(String filename, VideoConfig.FrameRatio ratio, VideoConfig.AudioType type, int callState) {
        File file = new File(filename);
        // A missing file yields null and nothing is saved.
        if (!file.exists()) {
            return null;
        }
        FileBean bean = new FileBean();
        bean.setName(file.getName());
        bean.setFilePath(filename);
        // Integer division truncates to whole MiB before the cast: 5,500,000 bytes gives "5.0".
        bean.setSize(String.valueOf((double) (file.length() / 1024 / 1024)));
        bean.setCreateTime(DateTimeUtils.formatDate(file.lastModified()));
        // Probed with MediaPlayer; 0 if the file can't be prepared.
        bean.setDuration(AacPlayer.getFileDuration(filename));
        bean.setCreateTimeLong(System.currentTimeMillis());
        bean.setCoverPath(buildCoverPath(filename));
        bean.setFrameSize(ratio.getValue());
        bean.setFileType(type.getValue());
        bean.setCallRecords(callState);
        long rowId = saveFile(bean);
        // Only MP4 output is passed to the media scanner.
        if (filename.endsWith(".mp4")) {
            MediaScannerConnection.scanFile(
                    RecordConfig.getContext(),
                    new String[]{filename}, null, null);
        }
        // A negative row id from saveFile yields null.
        if (rowId >= 0) {
            return bean;
        } else {
            return null;
        }
    }

    /**
     * For a non-empty path containing a separator the name part comes from FileUtils.getFileName;
     * otherwise it is the current millisecond count, so the cover lands in IMAGE_DIR as that name
     * plus ".jpg".
     */
    public static String buildCoverPath(String filePath) {
        String suffix = "" + System.currentTimeMillis();
        if (!TextUtils.isEmpty(filePath) && filePath.contains(File.separator)) {
            suffix = FileUtils.getFileName(filePath);
        }
        return PathConstants.IMAGE_DIR + suffix + ".jpg";
    }

}
