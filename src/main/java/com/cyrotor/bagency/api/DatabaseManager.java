/*
 * Holds one SQLiteDatabase, opened through DatabaseHelper when the manager is constructed, and
 * exposes raw queries and statement execution on it. SearchHistoryDao uses only those two calls to
 * keep a search history in which each name appears once, stamped with the time it was last added.
 */
package com.cyrotor.bagency.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrotor.cces.data.DataNode;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

    public static class SearchHistoryDao {

        private DatabaseManager manager;

        public SearchHistoryDao(DatabaseManager manager) {
            this.manager = manager;
        }

        public List<DataNode> getHistory() {
            List<DataNode> items = new ArrayList<DataNode>();
            // Returns at most ten names, newest first. _time holds millisecond text, so it is
            // ordered as strings, which matches numeric order while every stamp has the same
            // number of digits.
            Cursor cursor = manager.query("select _name, _time from _SearchHistory order by _time desc limit 10 offset 0", null);
            if (cursor.moveToFirst()) {
                do {
                    DataNode item = new DataNode();
                    item.putValue("Name", cursor.getString(0));
                    item.putValue("Time", cursor.getString(1));
                    items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return items;
        }

        public void addHistory(String name) {
            if (name == null) {
                name = "";
            }
            // Because _name is the primary key, "insert or replace" updates the time of a name
            // already stored instead of adding a second row. A null name is stored as the empty
            // string.
            manager.execute("insert or replace into _SearchHistory(_name, _time) values(?,?)", new String[]{name, "" + System.currentTimeMillis()});
        }

        public void clearHistory() {
            manager.execute("DELETE FROM _SearchHistory", null);
        }
    }

    private Context context;
    private SQLiteDatabase database;
    public static String NULL_VALUE = "_NULL";

    public DatabaseManager(Context context) {
        this.context = context;
        database = new DatabaseHelper(this.context).openDatabase();
    }

    public Cursor query(String sql, String[] args) {
        return database.rawQuery(sql, args);
    }

    public void execute(String sql, String[] args) {
        // The execSQL overload that takes bind arguments throws on a null array, so the plain
        // overload is used when there are none.
        if (args == null) {
            database.execSQL(sql);
        } else {
            database.execSQL(sql, args);
        }
    }

}
