/*
 * Holds one recording's data, built from a database cursor using the names in RecorderColumns,
 * from a name alone, or empty, and passed between Android components as a Parcelable.
 * writeToParcel and readFromParcel must list the same fields in the same order, because a parcel
 * is read back by position. Only id, path, name, mark, duration, order, stereo and release cross a
 * parcel. After unparcelling, format, fileSize, createTime, volume and the named flag are at their
 * defaults.
 */
package com.solvifen.alaya.audio.util;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

public class RecorderInfo implements Parcelable {
    private static final long serialVersionUID = 6946603044692578439L;

    private int id;
    private String format;
    private String path;
    private String mark;
    private long duration;
    private long fileSize;
    private String name;
    private long createTime;
    private int order;
    private double volume;
    private String stereo;
    private String release;

    /**
     * Set to true only by the name constructor and reported by isNamed; it is not written to a
     * parcel.
     */
    private boolean hasName = false;
    public RecorderInfo() {

    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. Format,
     * fileSize and volume are not read and stay at their defaults.
     */
    public RecorderInfo(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex(RecorderColumns.COLUMN_ID));
        this.path = cursor.getString(cursor.getColumnIndex(RecorderColumns.PATH));
        this.name = cursor.getString(cursor.getColumnIndex(RecorderColumns.NAME));
        this.duration = cursor.getLong(cursor.getColumnIndex(RecorderColumns.DURATION));
        this.createTime = cursor.getLong(cursor.getColumnIndex(RecorderColumns.CREATE_TIME));
        this.mark = cursor.getString(cursor.getColumnIndex(RecorderColumns.MARK));
        this.order = cursor.getInt(cursor.getColumnIndex(RecorderColumns.RECORDER_ORDER));
        this.stereo = cursor.getString(cursor.getColumnIndex(RecorderColumns.RECORDER_STEREO));
        this.release = cursor.getString(cursor.getColumnIndex(RecorderColumns.RECORDER_RELEASE));
    }

    /**
     * Used only by CREATOR to rebuild an instance from a parcel.
     */
    private RecorderInfo(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Only name is set; every other field keeps its default, and the instance reports isNamed as
     * true.
     */
    public RecorderInfo(String name){
        hasName = true;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getMark() {
        return mark;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isNamed(){
        return this.hasName;
    }

    public String getStereo() {
        return stereo;
    }

    public void setStereo(String stereo) {
        this.stereo = stereo;
    }

    public String getRelease() {
        return release;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    @Override
    public String toString() {
        return "name:" + name+"---order:"+order;
    }

    /**
     * Must read in exactly the order writeToParcel writes: int, string, string, string, long, int,
     * string, string. Any mismatch shifts every later value.
     */
    private void readFromParcel(Parcel parcel) {
        this.id = parcel.readInt();
        this.path = parcel.readString();
        this.name = parcel.readString();
        this.mark = parcel.readString();
        this.duration = parcel.readLong();
        this.order = parcel.readInt();
        this.stereo = parcel.readString();
        this.release= parcel.readString();
    }

    /**
     * Android looks up this static CREATOR field by name to unparcel the type and to size arrays
     * of it.
     */
    public static final Creator<RecorderInfo> CREATOR = new Creator<RecorderInfo>() {
        @Override
        public RecorderInfo createFromParcel(Parcel parcel) {
            return new RecorderInfo(parcel);
        }

        @Override
        public RecorderInfo[] newArray(int size) {
            return new RecorderInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the layout that readFromParcel consumes.
        dest.writeInt(this.id);
        dest.writeString(this.path);
        dest.writeString(this.name);
        dest.writeString(this.mark);
        dest.writeLong(this.duration);
        dest.writeInt(this.order);
        dest.writeString(this.stereo);
        dest.writeString(this.release);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Column names shared by the cursor constructor and the table that stores recordings.
     * COLUMN_ID has the same value as BaseColumns._ID. The private constructor keeps the class
     * from being instantiated.
     */
    public static final class RecorderColumns implements BaseColumns {

        private RecorderColumns() {
        }

        public static final String COLUMN_ID = "_id";

        public static final String NAME = "name";

        public static final String PATH = "path";

        public static final String FORMAT = "format";

        public static final String SAMPLING_RATE = "samplingRate";

        public static final String CREATE_TIME = "createTime";

        public static final String DURATION = "duration";

        public static final String RECORDER_ORDER = "recorder_order";

        public static final String RECORDER_STEREO = "recorder_stereo";

        public static final String RECORDER_RELEASE = "recorder_release";

        public static final String MARK = "mark";
    }
}
