/*
 * One recording's row in FILE_BEAN, also passed between Android components as a Parcelable. Its
 * fields map one to one to FileBeanDao's columns, and the DAO fills in id once the row is
 * inserted. Paths of derived files (subtitles, extracted sound, subtitled video) are computed from
 * filePath, either by swapping its extension or by keeping only its base name under another
 * folder.
 */
package com.solvifen.alaya.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvifen.alaya.storage.PathConstants;
import com.torbelio.record.RecordConfig;

import java.io.File;

/**
 * One recording of the library (table FILE_BEAN). The subtitle, extracted-audio and subtitled
 * video paths are not stored: they follow from filePath.
 */
public class FileBean implements Parcelable {

    /**
     * Null until the row is inserted; the DAO then sets it to the row id.
     */
    private Long id;
    private String name;
    private String filePath;
    /**
     * Stored as text, not as a number.
     */
    private String size;
    private String createTime;
    private long createTimeLong;
    private long duration;
    private String durationText;
    private String coverPath;
    private int frameSize;
    private int fileType;
    private int callRecords;
    private int recognitionLanguage;
    /**
     * Stored in the VIDEO column as 1 or 0.
     */
    private boolean video;

    public FileBean() {
    }

    public FileBean(Long id, String name, String filePath, String size, String createTime, long createTimeLong,
                    long duration, String durationText, String coverPath, int frameSize, int fileType,
                    int callRecords, int recognitionLanguage, boolean video) {
        this.id = id;
        this.name = name;
        this.filePath = filePath;
        this.size = size;
        this.createTime = createTime;
        this.createTimeLong = createTimeLong;
        this.duration = duration;
        this.durationText = durationText;
        this.coverPath = coverPath;
        this.frameSize = frameSize;
        this.fileType = fileType;
        this.callRecords = callRecords;
        this.recognitionLanguage = recognitionLanguage;
        this.video = video;
    }

    /** filePath without its extension. */
    private String basePath() {
        int dot = filePath.lastIndexOf('.');
        // A dot counts only when it comes after the last separator. "/rec/take.wav" gives
        // "/rec/take", while "/rec.d/take" has its dot in a folder name and stays whole. A path
        // with no dot also stays whole, since -1 is never greater. filePath must be set.
        return dot > filePath.lastIndexOf(File.separatorChar) ? filePath.substring(0, dot) : filePath;
    }

    private String baseName() {
        return new File(basePath()).getName();
    }

    public String getSrtPath() {
        // Same folder and name as the recording, with .srt in place of its extension.
        return basePath() + ".srt";
    }

    /** The second channel's subtitles of a two-channel (call) recording. */
    public String getNumberedSrtPath() {
        return basePath() + "_1.srt";
    }

    /** The sound of a video, extracted for speech recognition; removed when done. */
    public String getAacPath() {
        // Only the base name is kept, under the cache folder; CACHE_DIR is joined with no
        // separator added.
        return PathConstants.CACHE_DIR + baseName() + ".aac";
    }

    /** The video with burnt-in subtitles (MediaFileUtils.getVideoPath names the same file). */
    public String getVideoOutputPath() {
        // Saved in the app's external "Video" files folder under the recording's base name.
        return RecordConfig.getContext().getExternalFilesDir("Video") + File.separator + baseName() + ".mp4";
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getSize() { return size; }
    public void setSize(String size) { this.size = size; }
    public String getCreateTime() { return createTime; }
    public void setCreateTime(String createTime) { this.createTime = createTime; }
    public long getCreateTimeLong() { return createTimeLong; }
    public void setCreateTimeLong(long createTimeLong) { this.createTimeLong = createTimeLong; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public String getDurationText() { return durationText; }
    public void setDurationText(String durationText) { this.durationText = durationText; }
    public String getCoverPath() { return coverPath; }
    public void setCoverPath(String coverPath) { this.coverPath = coverPath; }
    public int getFrameSize() { return frameSize; }
    public void setFrameSize(int frameSize) { this.frameSize = frameSize; }
    public int getFileType() { return fileType; }
    public void setFileType(int fileType) { this.fileType = fileType; }
    public int getCallRecords() { return callRecords; }
    public void setCallRecords(int callRecords) { this.callRecords = callRecords; }
    public int getRecognitionLanguage() { return recognitionLanguage; }
    public void setRecognitionLanguage(int recognitionLanguage) { this.recognitionLanguage = recognitionLanguage; }
    public boolean isVideo() { return video; }
    public void setVideo(boolean video) { this.video = video; }

    protected FileBean(Parcel in) {
        // Java evaluates the arguments left to right, so the reads run in exactly writeToParcel's
        // order; the leading byte says whether an id follows.
        this(in.readByte() == 0 ? null : in.readLong(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readLong(), in.readLong(), in.readString(), in.readString(), in.readInt(),
                in.readInt(), in.readInt(), in.readInt(), in.readByte() != 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A flag byte comes first, since writeLong cannot carry a null id.
        dest.writeByte((byte) (id == null ? 0 : 1));
        if (id != null) {
            dest.writeLong(id);
        }
        dest.writeString(name);
        dest.writeString(filePath);
        dest.writeString(size);
        dest.writeString(createTime);
        dest.writeLong(createTimeLong);
        dest.writeLong(duration);
        dest.writeString(durationText);
        dest.writeString(coverPath);
        dest.writeInt(frameSize);
        dest.writeInt(fileType);
        dest.writeInt(callRecords);
        dest.writeInt(recognitionLanguage);
        // The boolean travels as a byte and is read back as true when nonzero.
        dest.writeByte((byte) (video ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild the object from a Parcel and to make typed arrays.
     */
    public static final Creator<FileBean> CREATOR = new Creator<FileBean>() {
        @Override
        public FileBean createFromParcel(Parcel in) {
            return new FileBean(in);
        }

        @Override
        public FileBean[] newArray(int size) {
            return new FileBean[size];
        }
    };
}
