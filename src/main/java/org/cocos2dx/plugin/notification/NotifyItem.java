/*
 * Typed setters and getters over one ContentValues map, which NotifyAdapter inserts and fills
 * directly; a missing column reads as null, 0 or false.
 */
package org.cocos2dx.plugin.notification;

import android.content.ContentValues;

/**
 * One stored local notification: its column values, keyed by the NotifyAdapter column names.
 */
public class NotifyItem {
    /**
     * Package-private so NotifyAdapter can pass it to insert and copy cursor rows into it.
     */
    final ContentValues values = new ContentValues();

    public void set(String column, String value) {
        values.put(column, value);
    }

    public void set(String column, long value) {
        values.put(column, value);
    }

    public void set(String column, int value) {
        values.put(column, value);
    }

    public void set(String column, boolean value) {
        values.put(column, value);
    }

    /** Returns null when the column has no value. */
    public String getString(String column) {
        return values.getAsString(column);
    }

    public long getLong(String column) {
        Long value = values.getAsLong(column);
        // An absent column gives 0, so an item without _time counts as due at once in
        // NotifyService.
        return value != null ? value : 0;
    }

    public int getInt(String column) {
        Integer value = values.getAsInteger(column);
        return value != null ? value : 0;
    }

    public boolean getBoolean(String column) {
        Boolean value = values.getAsBoolean(column);
        return value != null && value;
    }
}
