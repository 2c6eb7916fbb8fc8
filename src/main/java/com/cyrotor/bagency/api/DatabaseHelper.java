/*
 * Creates and opens the local SQLite file "BAgency.db" at schema version 1, defining four tables
 * when the file is first created: a cache of values keyed by user and key, a search history keyed
 * by name, an auto-numbered list of item values with a sort order, and a SystemSetting table of
 * named parameters with five value columns. openDatabase asks for a writable handle and falls back
 * to a readable one if that attempt throws.
 */
package com.cyrotor.bagency.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // SQLiteOpenHelper compares version 1 with the version stored in the file to decide
        // whether onCreate or onUpgrade runs.
        super(context, "BAgency.db", null, 1);
    }

    public SQLiteDatabase openDatabase() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            db = getReadableDatabase();
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key allows at most one row for each pair of user and key.
        db.execSQL("create table _cache(_user text, _key text, _value text, primary key(_user, _key))");
        db.execSQL("create table _SearchHistory(_name text, _time text, primary key(_name))");
        String strCreate = "create table _item_value(";
        strCreate += "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        strCreate += "_query_source text2, ";
        strCreate += "_name text2, ";
        strCreate += "_value text2, ";
        strCreate += "_value2 text2,";
        strCreate += "_sort_order integer)";

        db.execSQL(strCreate);

        String sql = "CREATE TABLE IF NOT EXISTS SystemSetting(";
        sql += "ParamName text primary key ,";
        sql += "ParamValue1 text,";
        sql += "ParamValue2 text,";
        sql += "ParamValue3 text,";
        sql += "ParamValue4 text,";
        sql += "ParamValue5 text)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
