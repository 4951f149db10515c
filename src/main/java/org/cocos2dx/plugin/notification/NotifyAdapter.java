/*
 * Stores pending local notifications in one SQLite table behind a SQLiteOpenHelper. Callers create
 * an adapter, call open() before any query, insert or delete, and call close() afterwards.
 * NotifyItem's values are written and read as column maps, so their keys must be the column names
 * below.
 */
package org.cocos2dx.plugin.notification;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of local notifications waiting to be shown.
 */
public class NotifyAdapter {
    private static final String DATABASE_NAME = "notification.db";
    /**
     * Raising this makes onUpgrade drop and recreate the table, discarding every stored
     * notification.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "notification";
    /**
     * _id is assigned by SQLite on insert; it later names the row to delete and serves as the
     * notification id.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, _text TEXT, _time INTEGER, "
            + "_smallIcon INTEGER, _extraData TEXT, _imageURI TEXT, _summaryText TEXT, "
            + "_sound TEXT, _title TEXT, _info TEXT, _subText TEXT, _useVibration INTEGER)";

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    private final DatabaseHelper mHelper;
    private SQLiteDatabase mDb;

    public NotifyAdapter(Context context) {
        mHelper = new DatabaseHelper(context);
    }

    /**
     * Returns this so that construction and opening can be chained; the first call creates the
     * database file and runs onCreate.
     */
    public NotifyAdapter open() {
        mDb = mHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mHelper.close();
    }

    public NotifyItem getNewAlarm() {
        return new NotifyItem();
    }

    public void saveNotification(NotifyItem item) {
        mDb.insert(TABLE, null, item.values);
    }

    /** All stored notifications, earliest time first. */
    public List<NotifyItem> getAllNotification() {
        List<NotifyItem> items = new ArrayList<NotifyItem>();
        // Sorted by _time, then _id, so equal times keep insertion order; NotifyService relies on
        // this ascending order to stop at the first future item.
        Cursor cursor = mDb.query(TABLE, null, null, null, null, null, "_time, _id");
        try {
            while (cursor.moveToNext()) {
                NotifyItem item = new NotifyItem();
                DatabaseUtils.cursorRowToContentValues(cursor, item.values);
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    public void deleteNotification(long id) {
        mDb.delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
    }

    public void deleteAllNotification() {
        mDb.delete(TABLE, null, null);
    }
}
