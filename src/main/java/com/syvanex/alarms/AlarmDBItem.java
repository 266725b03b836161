/*
 * Bundles an alarm's core fields, repeat settings and sound settings into one object. It can be
 * loaded from preferences, a saved-state Bundle, a database Cursor, another instance or a Parcel,
 * and written back to a Bundle, Parcel or ContentValues. Each get and put forwards to the three
 * parts in the same fixed order (item, repeat, sound), so a Parcel written by put(Parcel) reads
 * back correctly through get(Parcel). Every other constructor runs the default one first, so each
 * part holds its defaults before a source overwrites it.
 */
package com.syvanex.alarms;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class AlarmDBItem implements Parcelable {
    private AlarmItem mItem = new AlarmItem();
    private AlarmRepeat mRepeat = new AlarmRepeat();
    private AlarmSound mSound = new AlarmSound();

    /**
     * The repeat time is tied to the item's default start time only here; the other constructors
     * inherit this through this() and may then overwrite both values from their source.
     */
    public AlarmDBItem() {
        mRepeat.setRepeatTime(mItem.getTime()); // repeat time == start date time
    }

    public AlarmDBItem(SharedPreferences prefs) {
        this();
        get(prefs);
    }

    public AlarmDBItem(Bundle inState) {
        this();
        get(inState);
    }

    public AlarmDBItem(Cursor cursor) {
        this();
        get(cursor);
    }

    public AlarmDBItem(AlarmDBItem item) {
        this();
        get(item);
    }

    public AlarmDBItem(Parcel in) {
        this();
        get(in);
    }

    /**
     * This overloads rather than overrides Object.equals, so it is chosen only when the argument's
     * static type is AlarmDBItem; the result is true only when all three parts compare equal.
     */
    public boolean equals(AlarmDBItem o) {
        return o != null && mItem.equals(o.mItem) && mRepeat.equals(o.mRepeat) && mSound.equals(o.mSound);
    }

    public void get(AlarmDBItem item) {
        mItem.get(item.mItem);
        mRepeat.get(item.mRepeat);
        mSound.get(item.mSound);
    }

    public void get(SharedPreferences prefs) {
        mItem.get(prefs);
        mRepeat.get(prefs);
        mSound.get(prefs);
    }

    public void get(Cursor cursor) {
        mItem.get(cursor);
        mRepeat.get(cursor);
        mSound.get(cursor);
    }

    public void get(Bundle inState) {
        mItem.get(inState);
        mRepeat.get(inState);
        mSound.get(inState);
    }

    /**
     * Parcel data carries no field names, so the parts must be read in exactly the order
     * put(Parcel) wrote them.
     */
    public void get(Parcel in) {
        mItem.get(in);
        mRepeat.get(in);
        mSound.get(in);
    }

    public void put(Bundle outState) {
        mItem.put(outState);
        mRepeat.put(outState);
        mSound.put(outState);
    }

    public void put(Parcel dest) {
        mItem.put(dest);
        mRepeat.put(dest);
        mSound.put(dest);
    }

    public void put(ContentValues values) {
        mItem.put(values);
        mRepeat.put(values);
        mSound.put(values);
    }

    /**
     * These getters return the live parts, so changes made through them alter this object.
     */
    public AlarmRepeat getRepeat() {
        return mRepeat;
    }

    public AlarmSound getSound() {
        return mSound;
    }

    public AlarmItem getItem() {
        return mItem;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        put(dest);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AlarmDBItem> CREATOR = new Parcelable.Creator<AlarmDBItem>() {
        @Override
        public AlarmDBItem createFromParcel(Parcel in) {
            return new AlarmDBItem(in);
        }

        @Override
        public AlarmDBItem[] newArray(int size) {
            return new AlarmDBItem[size];
        }
    };
}
