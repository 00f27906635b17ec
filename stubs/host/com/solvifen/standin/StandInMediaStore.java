package com.solvifen.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's media store (authority "media"), which Robolectric doesn't have: rows the app
 * inserts are kept in memory, and a delete by the _data column removes the matching rows and returns how
 * many, as on a phone. {@link #install()} in a test's setup.
 */
public class StandInMediaStore extends ContentProvider {
    public static final List<ContentValues> ROWS = new ArrayList<>();

    public static void install() {
        ROWS.clear();
        Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ROWS.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, ROWS.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int before = ROWS.size();
        if (selection != null && selection.startsWith(MediaStore.MediaColumns.DATA) && selectionArgs != null) {
            ROWS.removeIf(v -> selectionArgs[0].equals(v.getAsString(MediaStore.MediaColumns.DATA)));
        }
        return before - ROWS.size();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return new MatrixCursor(projection == null ? new String[]{MediaStore.MediaColumns.DATA} : projection);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
