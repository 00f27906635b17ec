/*
 * Opens the greenDAO database file solo.db and handles schema upgrades. On a version change,
 * MigrationHelper migrates FileBeanDao's table and calls back into DaoMaster to drop and recreate
 * the generated tables.
 */
package com.solvifen.alaya.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.github.yuweiguocn.library.greendao.MigrationHelper;
import com.solvifen.alaya.bean.DaoMaster;
import com.solvifen.alaya.bean.FileBeanDao;

import org.greenrobot.greendao.database.Database;

/**
 * Database helper
 */
public class DatabaseHelper extends DaoMaster.OpenHelper {

    public static final String dbName = "solo.db";

    public DatabaseHelper(Context context) {
        super(context, dbName);
    }

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, dbName, factory);
    }


    @Override
    public void onCreate(Database db) {
        super.onCreate(db);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // The listener is how MigrationHelper drops and recreates every DaoMaster table around the
        // data it carries over; ifNotExists is passed through unchanged.
        MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
            @Override
            public void onCreateAllTables(org.greenrobot.greendao.database.Database database, boolean ifNotExists) {
                DaoMaster.createAllTables(database, ifNotExists);
            }

            @Override
            public void onDropAllTables(org.greenrobot.greendao.database.Database database, boolean ifNotExists) {
                DaoMaster.dropAllTables(database, ifNotExists);
            }
        }, FileBeanDao.class);
    }
}
