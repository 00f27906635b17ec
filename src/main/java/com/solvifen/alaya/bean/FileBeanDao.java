/*
 * Maps FileBean to the FILE_BEAN table for greenDAO. Properties gives each column its ordinal,
 * field name and column name. createTable and bind use the same order, and readEntity reads each
 * column at offset plus ordinal. Both statement types write through one shared bind routine, and
 * reading fills a FileBean field by field. The key is the id column, which is filled in from the
 * row id after an insert.
 */
package com.solvifen.alaya.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO of table "FILE_BEAN" (greenDAO).
 */
public class FileBeanDao extends AbstractDao<FileBean, Long> {

    public static final String TABLENAME = "FILE_BEAN";

    /** Columns, in table order. */
    public static class Properties {
        /**
         * Ordinals must match the CREATE TABLE column order and the bind order below; the true
         * flag marks the primary key.
         */
        public final static Property idProperty = new Property(0, Long.class, "id", true, "_id");
        public final static Property nameProperty = new Property(1, String.class, "name", false, "NAME");
        public final static Property filePathProperty = new Property(2, String.class, "filePath", false, "FILE_PATH");
        public final static Property sizeProperty = new Property(3, String.class, "size", false, "SIZE");
        public final static Property createTimeProperty = new Property(4, String.class, "createTime", false, "CREATE_TIME");
        public final static Property createTimeLongProperty = new Property(5, long.class, "createTimeLong", false, "CREATE_TIME_LONG");
        public final static Property durationProperty = new Property(6, long.class, "duration", false, "DURATION");
        public final static Property durationTextProperty = new Property(7, String.class, "durationText", false, "DURATION_TEXT");
        public final static Property coverPathProperty = new Property(8, String.class, "coverPath", false, "COVER_PATH");
        public final static Property frameSizeProperty = new Property(9, int.class, "frameSize", false, "FRAME_SIZE");
        public final static Property fileTypeProperty = new Property(10, int.class, "fileType", false, "FILE_TYPE");
        public final static Property callRecordsProperty = new Property(11, int.class, "callRecords", false, "CALL_RECORDS");
        public final static Property recognitionLanguageProperty = new Property(12, int.class, "recognitionLanguage", false, "RECOGNITION_LANGUAGE");
        public final static Property videoProperty = new Property(13, boolean.class, "video", false, "VIDEO");
    }

    public FileBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is an AUTOINCREMENT key; columns of primitive fields are NOT NULL, while String
        // fields may hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"FILE_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"NAME\" TEXT," +
                "\"FILE_PATH\" TEXT," +
                "\"SIZE\" TEXT," +
                "\"CREATE_TIME\" TEXT," +
                "\"CREATE_TIME_LONG\" INTEGER NOT NULL ," +
                "\"DURATION\" INTEGER NOT NULL ," +
                "\"DURATION_TEXT\" TEXT," +
                "\"COVER_PATH\" TEXT," +
                "\"FRAME_SIZE\" INTEGER NOT NULL ," +
                "\"FILE_TYPE\" INTEGER NOT NULL ," +
                "\"CALL_RECORDS\" INTEGER NOT NULL ," +
                "\"RECOGNITION_LANGUAGE\" INTEGER NOT NULL ," +
                "\"VIDEO\" INTEGER NOT NULL );");
    }

    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, SQLite fails when the table is missing.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FILE_BEAN\"");
    }

    /** Binds the entity's values in column order, as both statement kinds need them. */
    private interface Binder {
        void bind(int index, Object value);
    }

    private static void bind(FileBean entity, Binder b) {
        // The order follows the columns, and the video flag becomes 1L or 0L because SQLite has no
        // boolean type.
        Object[] values = {entity.getId(), entity.getName(), entity.getFilePath(), entity.getSize(),
                entity.getCreateTime(), entity.getCreateTimeLong(), entity.getDuration(), entity.getDurationText(),
                entity.getCoverPath(), entity.getFrameSize(), entity.getFileType(), entity.getCallRecords(),
                entity.getRecognitionLanguage(), entity.isVideo() ? 1L : 0L};
        for (int i = 0; i < values.length; i++) {
            // Null values are skipped and stay NULL after clearBindings, so a null id lets SQLite
            // choose the row id on insert.
            if (values[i] != null) {
                // Statement parameters count from 1, hence i + 1.
                b.bind(i + 1, values[i]);
            }
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FileBean entity) {
        // Clearing first keeps a previous entity's value from staying bound where this entity has
        // null.
        stmt.clearBindings();
        bind(entity, (i, v) -> {
            // Integer and Long both go through bindLong; every non-String value in the array is a
            // Number.
            if (v instanceof String) stmt.bindString(i, (String) v);
            else stmt.bindLong(i, ((Number) v).longValue());
        });
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FileBean entity) {
        stmt.clearBindings();
        bind(entity, (i, v) -> {
            if (v instanceof String) stmt.bindString(i, (String) v);
            else stmt.bindLong(i, ((Number) v).longValue());
        });
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's part of the cursor row.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public FileBean readEntity(Cursor cursor, int offset) {
        FileBean entity = new FileBean();
        // offset is where this entity's columns start in the cursor row; each column is read at
        // offset plus its ordinal.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, FileBean entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFilePath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSize(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreateTime(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // NOT NULL columns are read without a null check.
        entity.setCreateTimeLong(cursor.getLong(offset + 5));
        entity.setDuration(cursor.getLong(offset + 6));
        entity.setDurationText(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCoverPath(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setFrameSize(cursor.getInt(offset + 9));
        entity.setFileType(cursor.getInt(offset + 10));
        entity.setCallRecords(cursor.getInt(offset + 11));
        entity.setRecognitionLanguage(cursor.getInt(offset + 12));
        // Any nonzero value reads as true, matching the 1 or 0 that bind writes.
        entity.setVideo(cursor.getShort(offset + 13) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(FileBean entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so the entity can be updated or
        // deleted by key afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FileBean entity) {
        // A null entity has no key, so this returns null rather than throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(FileBean entity) {
        // An entity whose id is still null has no key; greenDAO's save uses this to choose between
        // insert and update.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Entities may be changed after loading, so updates are allowed.
        return true;
    }
}
