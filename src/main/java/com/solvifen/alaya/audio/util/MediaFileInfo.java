/*
 * Looks up one audio file in the device's MediaStore by its path and copies the first matching
 * row's columns into plain fields with getters and setters. The constructor first sets a title
 * from the path, then runs the query. Any exception from the lookup is printed and swallowed, so
 * fields keep whatever had been assigned before the failure. Empty text columns come back as null,
 * and a zero long column comes back as -1.
 */
package com.solvifen.alaya.audio.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaFileInfo {
    
    private Context context;
    private Uri genresUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;

    /**
     * These initial values stay in place when no row matches or when the lookup throws before
     * reaching a field.
     */
    private String mediaId = "";
    private String filePath = "";
    private String title = "";
    private String artist = "";
    private String album = "";
    private String genre = "";
    private String displayName = "";
    private String sourcePath = "";
    private String mimeType = "";
    private long duration = 0;
    private int size = 0;
    private int year = -1;
    private long dateAdded=0;

    /**
     * A null filePath throws from extractFileName before the try, so the constructor itself fails;
     * only errors after that point are swallowed.
     */
    public MediaFileInfo(Context context, String filePath) {
        this.context = context;
        this.filePath = filePath;
        // Runs outside the try, before the lookup.
        title = extractFileName(filePath);

        // Failures in the query or in the column reads, such as getColumnIndexOrThrow on an absent
        // column, are only printed, so the object is still built with at least the path-derived
        // title.
        try {
            loadMetadata();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadMetadata() {
        // Picks the MediaStore audio content URI that matches the storage the path lies on.
        Uri baseUri = MediaStore.Audio.Media.getContentUriForPath(filePath);
        // all columns are needed, since several are read below
        Cursor audioCursor = context.getContentResolver().query(
                baseUri,
                null,
                MediaStore.Audio.Media.DATA + " LIKE ?",
                new String[]{filePath},
                null);
        // The finally closes the cursor on every exit; if the query returned null, getCount
        // throws, the null check skips close, and the constructor catches the exception.
        try {
        // No matching row: the text fields and year are reset, while displayName, sourcePath,
        // duration, size and dateAdded keep their initial values.
        if (audioCursor.getCount() == 0) {
            title = extractFileName(filePath);
            artist = "";
            album = "";
            year = -1;
            mediaId = "";
            mimeType="";
        } else {
            // When several rows match, only the first one is read.
            audioCursor.moveToFirst();
            title = readStringColumn(audioCursor, MediaStore.Audio.Media.TITLE);
            // readStringColumn gives null for an empty column, so this falls back to the name from
            // the path.
            if (title == null || title.length() == 0) {
                title = extractFileName(filePath);
            }
            mediaId = readStringColumn(audioCursor, MediaStore.Audio.Media._ID);
            artist = readStringColumn(audioCursor, MediaStore.Audio.Media.ARTIST);
            album = readStringColumn(audioCursor, MediaStore.Audio.Media.ALBUM);
            displayName = readStringColumn(audioCursor, MediaStore.Audio.Media.DISPLAY_NAME);
            sourcePath = readStringColumn(audioCursor, MediaStore.Audio.Media.DATA);
            year = readIntColumn(audioCursor, MediaStore.Audio.Media.YEAR);
            // A stored duration of 0 reads as -1 through readLongColumn.
            duration = readLongColumn(audioCursor, MediaStore.Audio.Media.DURATION);
            size = readIntColumn(audioCursor, MediaStore.Audio.Media.SIZE);
            // readLongColumn turns 0 into -1, which the scaling below makes -1000; a stored
            // 1500000000 becomes 1500000000000.
            dateAdded = readLongColumn(audioCursor, MediaStore.Audio.Media.DATE_ADDED);
            mimeType = readStringColumn(audioCursor, MediaStore.Audio.Media.MIME_TYPE);
            // stored in seconds, kept in milliseconds
            dateAdded *= 1000;
        }
        } finally {
            if (audioCursor != null) {
                audioCursor.close();
            }
        }
    }

    /**
     * Maps both SQL NULL and an empty string to null, so callers only need to test for null;
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is absent.
     */
    private String readStringColumn(Cursor audioCursor, String columnName) {
        String columnValue = audioCursor.getString(audioCursor.getColumnIndexOrThrow(columnName));
        if(columnValue == null){
            return null;
        }
        return columnValue.length() > 0 ? columnValue : null;
    }

    private int readIntColumn(Cursor audioCursor, String columnName) {
        Integer columnValue = Integer.valueOf(audioCursor.getInt(audioCursor.getColumnIndexOrThrow(columnName)));
        return columnValue != null ? columnValue.intValue() : -1;
    }

    /**
     * Zero is mapped to -1, so a stored 0 and a missing value look the same to callers.
     */
    private long readLongColumn(Cursor audioCursor, String columnName) {
        long columnValue = audioCursor.getLong((audioCursor.getColumnIndexOrThrow(columnName)));
        return columnValue != 0 ? columnValue : -1;
    }

    /**
     * Text between the last '/' and the last '.', e.g. "/music/rec/take1.m4a" gives "take1".
     * Without a '.' after the last '/', the rest of the path is used.
     */
    private String extractFileName(String path) {
        // A path without any '/' gives lastSlash -1, so the substring starts at 0; "take1.m4a"
        // gives "take1".
        int lastSlash = path.lastIndexOf('/');
        int lastDot = path.lastIndexOf('.');
        // This also covers a dot that appears only in a folder name: "/a.b/take" has lastSlash 4
        // and lastDot 2, so it yields "take".
        if (lastDot <= lastSlash) {
            lastDot = path.length();
        }
        return path.substring(lastSlash + 1, lastDot);
    }

    /**
     * After a successful lookup, the string getters can return null rather than "" when the
     * matched column was empty.
     */
    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getDisplayName() {
        return  displayName;
    }

    public void setDisplayName(String displayName){
        this.displayName = displayName;
    }

    public String getMimeType(){
        return mimeType;
    }

    public void setMimeType(String mimeType){
        this.mimeType = mimeType;
    }

    public long getDuration(){
        return  duration;
    }
    public void  setDuration(long duration){
        this.duration = duration;
    }
    public int getSize(){
        return  size;
    }

    public void setSize(int size){
        this.size = size;
    }

    public int getYear(){
        return  year;
    }
    public void setYear(int year){
        this.year = year;
    }

    public long getDateAdded(){
        return dateAdded;
    }
    public void setDateAdded(long dateAdded){
        this.dateAdded = dateAdded;
    }
}
