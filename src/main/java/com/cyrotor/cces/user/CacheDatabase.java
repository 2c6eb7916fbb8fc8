/*
 * Wraps the SQLite database opened by CacheDbHelper and gives access to its four tables: a
 * key-value cache, item values grouped by a query source, search history and stored users. Reads
 * go through query, writes go through execute or executeBatch, and the nested DAO classes build
 * their SQL on top of these calls. Result rows are mapped into DataNode objects with fixed field
 * names such as Name and Value.
 */
package com.cyrotor.cces.user;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrotor.cces.data.DataNode;

import java.util.ArrayList;
import java.util.List;

public class CacheDatabase {

    private SQLiteDatabase database;
    private Context context;

    public CacheDatabase(Context context) {
        this.context = context;
        // The database is opened once here and kept for the object's lifetime; it may be read-only
        // if the helper could not open it for writing.
        database = new CacheDbHelper(context).openDatabase();
    }

    /**
     * Returns an open Cursor that the caller must close, as each method here does after reading.
     */
    public Cursor query(String sql, String[] values) {
        return database.rawQuery(sql, values);
    }

    public String getCacheValue(String key) {
        // Cache rows are stored and read under nullUser only, so the _user column holds that
        // single value here; a missing key yields an empty string.
        Cursor cursor = query("select _value from _cache where _user=? and _key=?", new String[]{nullUser, key});
        String value = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return value;
    }

    public void clearAll() {
        execute("DELETE FROM _cache", null);
        execute("DELETE FROM _item_value", null);
    }

    public void putCache(String key, String value) {
        // (_user, _key) is the primary key, so writing an existing key replaces its value.
        execute("insert or replace into _cache(_user, _key, _value) values(?, ?, ?)", new String[]{nullUser, key, value});
    }

    /**
     * values must have at least as many elements as sqls, and a null element means no bind
     * arguments. Any exception skips setTransactionSuccessful, so endTransaction rolls back every
     * statement and false is returned: either all statements apply or none do.
     */
    public boolean executeBatch(List<String> sqls, List<String[]> values) {
        database.beginTransaction();
        try {
            int l = sqls.size();
            for(int i = 0; i < l; i++) {
                if(values.get(i) == null) {
                    database.execSQL(sqls.get(i));
                } else {
                    database.execSQL(sqls.get(i), values.get(i));
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            database.endTransaction();
        }

        return true;
    }

    public static class ItemValueDao {

        private CacheDatabase db;

        public ItemValueDao(CacheDatabase db) {
            this.db = db;
        }

        /**
         * Returns null rather than an empty list when the source has no rows. Column 0, the source
         * itself, is selected but not copied into the nodes.
         */
        public List<DataNode> listBySource(String source) {
            List<DataNode> result = null;

            Cursor cursor = db.query("select _query_source,_name,_value, _value2,_sort_order from _item_value where _query_source=? order by _sort_order", new String[]{source});

            if(cursor.moveToFirst()) {
                result = new ArrayList<>();
                do {
                    DataNode dataNode = new DataNode();
                    dataNode.putValue("Name", cursor.getString(1));
                    dataNode.putValue("Value", cursor.getString(2));
                    dataNode.putValue("Value2", cursor.getString(3));
                    dataNode.putValue("SortOrder", cursor.getString(4));

                    result.add(dataNode);
                } while(cursor.moveToNext());
            }

            cursor.close();

            return result;
        }

        /**
         * Null or empty input returns false without touching the database. Rows are inserted with
         * new ids, so saving the same source twice keeps both sets.
         */
        public boolean saveAll(String querySource, List<DataNode> datas) {
            if (datas == null || datas.size() == 0) {
                return false;
            }
            List<String> sqls = new ArrayList<>();
            List<String[]> values = new ArrayList<>();
            int l = datas.size();
            for (int i = 0; i < l; i++) {
                DataNode data = datas.get(i);

                sqls.add("insert into _item_value(_query_source, _name, _value, _value2, _sort_order) values(?, ?, ?, ?, ?)");
                values.add(new String[]{querySource, data.getValueOrEmpty("Name"), data.getValueOrEmpty("Value"), data.getValueOrEmpty("Value2"), data.getValueOrEmpty("SortOrder")});
            }

            return db.executeBatch(sqls, values);
        }
    }

    public static class SearchHistoryDao {

        private CacheDatabase db;

        public SearchHistoryDao(CacheDatabase db) {
            this.db = db;
        }

        /**
         * Unlike listBySource, this returns an empty list when there is no history.
         */
        public List<DataNode> listRecent() {
            List<DataNode> result = new ArrayList<>();

            // Only the 10 most recent entries.
            Cursor cursor = db.query("select _name, _time from _SearchHistory order by _time desc limit 10 offset 0", null);

            if(cursor.moveToFirst()) {
                do {
                    DataNode node = new DataNode();
                    node.putValue("Name", cursor.getString(0));
                    node.putValue("Time", cursor.getString(1));

                    result.add(node);
                } while(cursor.moveToNext());
            }

            cursor.close();

            return result;
        }

        public void add(String name) {
            if(name == null) {
                name = "";
            }
            // _name is the primary key, so repeating a search replaces its row and moves it to the
            // top with the new time. Times are stored as millisecond text and sorted as text,
            // which matches numeric order while all values have the same number of digits.
            db.execute("insert or replace into _SearchHistory(_name, _time) values(?,?)", new String[]{name, System.currentTimeMillis() + ""});
        }

        public void clear() {
            db.execute("DELETE FROM _SearchHistory", null);
        }
    }

    public static class UserDao {

        private CacheDatabase db;

        public UserDao(CacheDatabase db) {
            this.db = db;
        }

        public DataNode findUser(String uid) {
            DataNode node = null;

            // A null id is searched as an empty string; the result is null when no row matches.
            Cursor cursor = db.query("select _uid,_uname,_utype,_header from _RongUser where _uid=?", new String[]{(uid == null) ? "" : uid});

            if(cursor.moveToFirst()) {
                node = new DataNode();
                node.putValue("ID", cursor.getString(0));
                node.putValue("Name", cursor.getString(1));
                node.putValue("Type", cursor.getString(2));
                node.putValue("HeadUrl", cursor.getString(3));
            }

            cursor.close();

            return node;
        }

        public void saveUser(String uid, String uname, String utype, String header) {
            db.execute("insert or replace into _RongUser(_uid, _uname, _utype, _header) values(?, ?, ?, ?)",
                new String[]{(uid == null) ? "" : uid, (uname == null) ? "" : uname, (utype == null) ? "" : utype, (header == null) ? "" : header});
        }
    }

    public void execute(String sql, String[] values) {
        // A null array selects the execSQL overload without bind arguments.
        if(values == null) {
            database.execSQL(sql);
        } else {
            database.execSQL(sql, values);
        }
    }

    /**
     * Returns a new DAO on each call, while the other DAOs are built directly through their
     * constructors.
     */
    public ItemValueDao itemValueDao() {
        return new ItemValueDao(this);
    }

    /**
     * Fixed user value under which the _cache rows are written and read.
     */
    public static String nullUser = "_NULL";
}
