/*
 * greenDAO master of the recordings database, whose schema has one table. The constructor
 * registers FileBeanDao's config, which each new session clones; OpenHelper creates the table on
 * first open.
 */
package com.solvifen.alaya.bean;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Entry point of the recordings database (schema version 1).
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        FileBeanDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        FileBeanDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Registration fills daoConfigMap, which DaoSession reads by FileBeanDao.class; without it
        // the session has no config to clone.
        registerDaoClass(FileBeanDao.class);
    }

    public DaoSession createDaoSession() {
        return newSession();
    }

    @Override
    public DaoSession newSession() {
        // With Session scope, loading the same row twice within one session returns the same
        // object.
        return newSession(IdentityScopeType.Session);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Creates the tables on first open; subclasses decide what an upgrade does. */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // Uses plain CREATE TABLE, because onCreate runs only for a database that is being
            // created.
            createAllTables(db, false);
        }
    }
}
