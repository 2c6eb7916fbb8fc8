/*
 * Opens and versions the SQLite file cache.db at schema version 4. onCreate builds all four tables
 * for a new install, and onUpgrade adds whichever tables an older file lacks.
 */
package com.cyrotor.cces.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;

public class CacheDbHelper extends SQLiteOpenHelper {

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public CacheDbHelper(Context context) {
        super(context, "cache.db", null, 4);
    }

    /**
     * Falls back to a read-only handle when opening for writing throws; a second failure
     * propagates to the caller.
     */
    public SQLiteDatabase openDatabase() {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
        } catch (Exception e) {
            database = getReadableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table _cache(_user text, _key text, _value text, primary key(_user, _key))");
        db.execSQL("create table _item_value(id INTEGER PRIMARY KEY AUTOINCREMENT, _query_source text2, _name text2, _value text2, _value2 text2,_sort_order integer)");
        db.execSQL("create table _SearchHistory(_name text, _time text, primary key(_name))");
        db.execSQL("create table _RongUser(_uid text, _uname text, _utype text, _header text, primary key(_uid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case adds the table introduced in that version and falls through to the later ones.
        switch (oldVersion + 1) {
            // For example, upgrading from version 2 enters at case 3 and creates _SearchHistory
            // and then _RongUser, while upgrading from version 1 runs all three cases.
            case 2:
                db.execSQL("create table _item_value(id INTEGER PRIMARY KEY AUTOINCREMENT, _query_source text2, _name text2, _value text2, _value2 text2,_sort_order integer)");
            case 3:
                db.execSQL("create table _SearchHistory(_name text, _time text, primary key(_name))");
            case 4:
                db.execSQL("create table _RongUser(_uid text, _uname text, _utype text, _header text, primary key(_uid))");
                break;
        }
    }
}
