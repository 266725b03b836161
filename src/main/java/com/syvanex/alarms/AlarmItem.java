/*
 * Holds an alarm's own fields (row id, type, title, enabled flag as an int, start time, snooze
 * interval and note). It copies them to and from SharedPreferences, Bundle, Cursor, ContentValues,
 * Parcel and another instance, using the same string keys as the database column names. The
 * default constructor fills in defaults, and the Cursor and Bundle constructors apply those
 * defaults before loading; the other constructors load directly. Only the Bundle, Parcel and copy
 * paths carry every field: preferences skip the id and time, and ContentValues skips the id.
 */
package com.syvanex.alarms;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AlarmItem implements Parcelable {
    /**
     * Row id; it is -1 until a Cursor, Bundle, Parcel, copy or setId supplies one.
     */
    private long mId;

    private int mType;
    private String mTitle;
    private int mEnabled; // boolean
    private long mTime; // event start date

    private int mSnoozeInterval;

    private String mNote; // event note

    public AlarmItem() {
        mId = -1;
        mType = Alarms.Events.TYPE_ALARM;
        mTitle = "";
        mEnabled = 1;
        // Integer division drops the sub-minute part, so 125,430 ms becomes 2 * 60000 = 120,000
        // ms.
        mTime = (System.currentTimeMillis() / 60000) * 60000; // remove seconds and milliseconds
        mSnoozeInterval = 5 * 60;
        mNote = "";
    }

    public AlarmItem(Cursor cursor) {
        this();
        get(cursor);
    }

    public AlarmItem(Bundle inState) {
        this();
        get(inState);
    }

    public AlarmItem(SharedPreferences prefs) {
        get(prefs);
    }

    public AlarmItem(AlarmItem item) {
        get(item);
    }

    public AlarmItem(Parcel in) {
        get(in);
    }

    /**
     * This overloads rather than overrides Object.equals. mId is ignored, so a stored row and an
     * unsaved copy with the same values compare equal, and TextUtils.equals treats two null
     * strings as equal.
     */
    public boolean equals(AlarmItem o) {
        return o != null && mType == o.mType && mEnabled == o.mEnabled
                && mTime == o.mTime && mSnoozeInterval == o.mSnoozeInterval
                && TextUtils.equals(mTitle, o.mTitle) && TextUtils.equals(mNote, o.mNote);
    }

    public void setId(long id) {
        mId = id;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public void setTime(long time) {
        this.mTime = time;
    }

    public void setEnabled(int enabled) {
        this.mEnabled = enabled;
    }

    public void setSnoozeInterval(int snoozeInterval) {
        this.mSnoozeInterval = snoozeInterval;
    }

    public void setNote(String note) {
        this.mNote = note;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public long getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getEnabled() {
        return mEnabled;
    }

    public long getTime() {
        return mTime;
    }

    public int getSnoozeInterval() {
        return mSnoozeInterval;
    }

    public String getNote() {
        return mNote;
    }

    public void get(Cursor cursor) {
        // Each column is looked up by name, so the cursor's projection must include all seven of
        // these columns.
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        mType = cursor.getInt(cursor.getColumnIndex("type"));
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        mEnabled = cursor.getInt(cursor.getColumnIndex("enabled"));
        mTime = cursor.getLong(cursor.getColumnIndex("time"));
        mSnoozeInterval = cursor.getInt(cursor.getColumnIndex("snooze_interval"));
        mNote = cursor.getString(cursor.getColumnIndex("note"));
    }

    public void get(Bundle inState) {
        // A null Bundle leaves every field as it was; keys missing from a non-null Bundle read as
        // 0 or null.
        if (inState != null) {
            mId = inState.getLong("_id");
            mType = inState.getInt("type");
            mTitle = inState.getString("title");
            mEnabled = inState.getInt("enabled");
            mTime = inState.getLong("time");
            mSnoozeInterval = inState.getInt("snooze_interval");
            mNote = inState.getString("note");
        }
    }

    /**
     * Each current value serves as the default, so keys absent from the preferences keep what the
     * object already holds; id and time are never read here.
     */
    public void get(SharedPreferences prefs) {
        mType = prefs.getInt("type", mType);
        mEnabled = prefs.getInt("enabled", mEnabled);
        mTitle = prefs.getString("title", mTitle);
        // Preferences store the snooze interval as a string, matching put(SharedPreferences); a
        // stored value that is not numeric makes Integer.parseInt throw NumberFormatException.
        mSnoozeInterval = Integer.parseInt(prefs.getString("snooze_interval", String.valueOf(mSnoozeInterval)));
        mNote = prefs.getString("note", mNote);
    }

    public void get(AlarmItem item) {
        mId = item.mId;
        mType = item.mType;
        mTitle = item.mTitle;
        mEnabled = item.mEnabled;
        mTime = item.mTime;
        mSnoozeInterval = item.mSnoozeInterval;
        mNote = item.mNote;
    }

    /**
     * Fixed-width numbers are read first and the two strings last, in exactly the order
     * put(Parcel) writes them, so any change to one method must be mirrored in the other.
     */
    public void get(Parcel in) {
        mId = in.readLong();
        mType = in.readInt();
        mEnabled = in.readInt();
        mTime = in.readLong();
        mSnoozeInterval = in.readInt();

        mTitle = in.readString();
        mNote = in.readString();
    }

    public void put(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("type", mType);
        editor.putString("title", mTitle);
        editor.putInt("enabled", mEnabled);
        editor.putString("snooze_interval", String.valueOf(mSnoozeInterval));
        editor.putString("note", mNote);
        // commit() writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }

    public void put(Bundle outState) {
        if (outState != null) {
            outState.putLong("_id", mId);
            outState.putInt("type", mType);
            outState.putString("title", mTitle);
            outState.putInt("enabled", mEnabled);
            outState.putLong("time", mTime);
            outState.putInt("snooze_interval", mSnoozeInterval);
            outState.putString("note", mNote);
        }
    }

    public void put(Parcel dest) {
        dest.writeLong(mId);
        dest.writeInt(mType);
        dest.writeInt(mEnabled);
        dest.writeLong(mTime);
        dest.writeInt(mSnoozeInterval);

        dest.writeString(mTitle);
        dest.writeString(mNote);
    }

    /**
     * _id is left out, so the same values can serve either an insert or an update without setting
     * the row's key.
     */
    public void put(ContentValues values) {
        values.put("type", mType);
        values.put("title", mTitle);
        values.put("enabled", mEnabled);
        values.put("time", mTime);
        values.put("snooze_interval", mSnoozeInterval);
        values.put("note", mNote);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        put(dest);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AlarmItem> CREATOR = new Parcelable.Creator<AlarmItem>() {
        @Override
        public AlarmItem createFromParcel(Parcel in) {
            return new AlarmItem(in);
        }

        @Override
        public AlarmItem[] newArray(int size) {
            return new AlarmItem[size];
        }
    };
}
