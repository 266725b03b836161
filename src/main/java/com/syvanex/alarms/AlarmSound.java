/*
 * Holds one alarm's volume, vibration, LED, sound and repeat settings and copies them to and from
 * Android stores: database cursors and ContentValues, SharedPreferences, Bundles and Parcels.
 * Every non-copy constructor first runs the no-argument constructor to set defaults, then
 * overwrites fields through the matching get overload. The Cursor, ContentValues, Bundle and
 * SharedPreferences paths share the same snake_case keys. The Parcel path instead relies on one
 * fixed field order kept identical in put(Parcel) and get(Parcel).
 */
package com.syvanex.alarms;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AlarmSound implements Parcelable {
	private int mVolume;
	private int mVibrate;
	private int mLED;
	private int mRepeatSoundCount;
	private int mRepeatSoundInterval;
	private String mSound;
	private String mReminderSound;
	private int mRepeatAlarmCount;
	private int mRepeatAlarmInterval;

	/**
	 * Defaults are system alarm volume, system phone vibration, no LED, no sound repeats, empty
	 * sound names, no alarm repeats and 300 as the repeat-alarm interval.
	 */
	public AlarmSound() {
		mVolume = Alarms.Events.VOLUME_SYSTEM_ALARM;
		mVibrate = Alarms.Events.VIBRATE_SYSTEM_PHONE;
		mLED = Alarms.Events.LED_NONE;
		mRepeatSoundCount = 0;
		mRepeatSoundInterval = 0;
		mSound = "";
		mReminderSound = "";
		mRepeatAlarmCount = 0;
		mRepeatAlarmInterval = 300;
	}

	public AlarmSound(AlarmSound sound) {
		// Running this() first matters because get(AlarmSound) skips a null argument, so new
		// AlarmSound(null) ends up holding the defaults.
		this();
		get(sound);
	}

	public AlarmSound(Bundle inState) {
		// A null Bundle is skipped by get(Bundle), leaving the defaults from this().
		this();
		get(inState);
	}

	public AlarmSound(Cursor cursor) {
		this();
		get(cursor);
	}

	/**
	 * The defaults set by this() become the fallback values for any key absent from prefs.
	 */
	public AlarmSound(SharedPreferences prefs) {
		this();
		get(prefs);
	}

	public AlarmSound(Parcel in) {
		this();
		get(in);
	}

	/**
	 * All nine fields must match; TextUtils.equals treats two null strings as equal, and a null
	 * other gives false.
	 */
	public boolean equals(AlarmSound other) {
		return other != null
			&& mVolume == other.mVolume
			&& mVibrate == other.mVibrate
			&& mLED == other.mLED
			&& mRepeatSoundCount == other.mRepeatSoundCount
			&& mRepeatSoundInterval == other.mRepeatSoundInterval
			&& mRepeatAlarmCount == other.mRepeatAlarmCount
			&& mRepeatAlarmInterval == other.mRepeatAlarmInterval
			&& TextUtils.equals(mSound, other.mSound)
			&& TextUtils.equals(mReminderSound, other.mReminderSound);
	}

	public void setVolume(int volume) {
		mVolume = volume;
	}

	public void setVibrate(int vibrate) {
		mVibrate = vibrate;
	}

	public void setLED(int LED) {
		mLED = LED;
	}

	public void setRepeatSoundCount(int repeatSoundCount) {
		mRepeatSoundCount = repeatSoundCount;
	}

	public void setRepeatSoundInterval(int repeatSoundInterval) {
		mRepeatSoundInterval = repeatSoundInterval;
	}

	public void setSound(String sound) {
		mSound = sound;
	}

	public void setReminderSound(String reminderSound) {
		mReminderSound = reminderSound;
	}

	public void setRepeatAlarmCount(int repeatAlarmCount) {
		mRepeatAlarmCount = repeatAlarmCount;
	}

	public void setRepeatAlarmInterval(int repeatAlarmInterval) {
		mRepeatAlarmInterval = repeatAlarmInterval;
	}

	public int getVolume() {
		return mVolume;
	}

	public int getVibrate() {
		return mVibrate;
	}

	public int getLED() {
		return mLED;
	}

	public int getRepeatSoundCount() {
		return mRepeatSoundCount;
	}

	public int getRepeatSoundInterval() {
		return mRepeatSoundInterval;
	}

	public String getReminderSound() {
		return mReminderSound;
	}

	public String getSound() {
		return mSound;
	}

	public int getRepeatAlarmCount() {
		return mRepeatAlarmCount;
	}

	public int getRepeatAlarmInterval() {
		return mRepeatAlarmInterval;
	}

	/**
	 * Strings are shared by reference, which is harmless since String is immutable; a null source
	 * changes nothing.
	 */
	public void get(AlarmSound sound) {
		if (sound != null) {
			mVolume = sound.mVolume;
			mVibrate = sound.mVibrate;
			mLED = sound.mLED;
			mRepeatSoundCount = sound.mRepeatSoundCount;
			mRepeatSoundInterval = sound.mRepeatSoundInterval;
			mSound = sound.mSound;
			mReminderSound = sound.mReminderSound;
			mRepeatAlarmCount = sound.mRepeatAlarmCount;
			mRepeatAlarmInterval = sound.mRepeatAlarmInterval;
		}
	}

	/**
	 * Reads the row at the cursor's current position, so the caller must move the cursor onto a
	 * row first; the column names are those written by put(ContentValues).
	 */
	public void get(Cursor cursor) {
		mVolume = cursor.getInt(cursor.getColumnIndex("volume"));
		mVibrate = cursor.getInt(cursor.getColumnIndex("vibrate"));
		mLED = cursor.getInt(cursor.getColumnIndex("led"));
		mRepeatSoundCount = cursor.getInt(cursor.getColumnIndex("repeat_sound_count"));
		mRepeatSoundInterval = cursor.getInt(cursor.getColumnIndex("repeat_sound_interval"));
		mSound = cursor.getString(cursor.getColumnIndex("sound"));
		mReminderSound = cursor.getString(cursor.getColumnIndex("reminder_sound"));
		mRepeatAlarmCount = cursor.getInt(cursor.getColumnIndex("repeat_alarm_count"));
		mRepeatAlarmInterval = cursor.getInt(cursor.getColumnIndex("repeat_alarm_interval"));
	}

	/**
	 * Bundle.getInt returns 0 and getString returns null for a missing key, so absent keys
	 * overwrite the defaults. For example, a Bundle without "repeat_alarm_interval" sets the
	 * interval to 0, not 300.
	 */
	public void get(Bundle inState) {
		if (inState != null) {
			mVolume = inState.getInt("volume");
			mVibrate = inState.getInt("vibrate");
			mLED = inState.getInt("led");
			mRepeatSoundCount = inState.getInt("repeat_sound_count");
			mRepeatSoundInterval = inState.getInt("repeat_sound_interval");
			mSound = inState.getString("sound");
			mReminderSound = inState.getString("reminder_sound");
			mRepeatAlarmCount = inState.getInt("repeat_alarm_count");
			mRepeatAlarmInterval = inState.getInt("repeat_alarm_interval");
		}
	}

	/**
	 * Reads five ints, two strings, then two ints, exactly as put(Parcel) writes them; changing
	 * the order on one side only would shift every later field.
	 */
	public void get(Parcel in) {
		if (in != null) {
			mVolume = in.readInt();
			mVibrate = in.readInt();
			mLED = in.readInt();
			mRepeatSoundCount = in.readInt();
			mRepeatSoundInterval = in.readInt();
			mSound = in.readString();
			mReminderSound = in.readString();
			mRepeatAlarmCount = in.readInt();
			mRepeatAlarmInterval = in.readInt();
		}
	}

	/**
	 * Each field's current value is passed as the fallback, so a missing key keeps what the object
	 * already holds. For example, right after this(), a missing "repeat_alarm_interval" stays 300.
	 */
	public void get(SharedPreferences prefs) {
		mVolume = prefs.getInt("volume", mVolume);
		mVibrate = prefs.getInt("vibrate", mVibrate);
		mLED = prefs.getInt("led", mLED);
		mRepeatSoundCount = prefs.getInt("repeat_sound_count", mRepeatSoundCount);
		mRepeatSoundInterval = prefs.getInt("repeat_sound_interval", mRepeatSoundInterval);
		mSound = prefs.getString("sound", mSound);
		mReminderSound = prefs.getString("reminder_sound", mReminderSound);
		mRepeatAlarmCount = prefs.getInt("repeat_alarm_count", mRepeatAlarmCount);
		mRepeatAlarmInterval = prefs.getInt("repeat_alarm_interval", mRepeatAlarmInterval);
	}

	/**
	 * All nine keys go through one editor, and commit() writes them synchronously before
	 * returning; the keys match those read by get(SharedPreferences).
	 */
	public void put(SharedPreferences prefs) {
		SharedPreferences.Editor editor;

		editor = prefs.edit();
		editor.putInt("volume", mVolume);
		editor.putInt("vibrate", mVibrate);
		editor.putInt("led", mLED);
		editor.putInt("repeat_sound_count", mRepeatSoundCount);
		editor.putInt("repeat_sound_interval", mRepeatSoundInterval);
		editor.putString("sound", mSound);
		editor.putString("reminder_sound", mReminderSound);
		editor.putInt("repeat_alarm_count", mRepeatAlarmCount);
		editor.putInt("repeat_alarm_interval", mRepeatAlarmInterval);
		editor.commit();
	}

	/**
	 * A null outState is ignored; the keys match those read by get(Bundle), so a save and restore
	 * round-trips every field.
	 */
	public void put(Bundle outState) {
		if (outState != null) {
			outState.putInt("volume", mVolume);
			outState.putInt("vibrate", mVibrate);
			outState.putInt("led", mLED);
			outState.putInt("repeat_sound_count", mRepeatSoundCount);
			outState.putInt("repeat_sound_interval", mRepeatSoundInterval);
			outState.putString("sound", mSound);
			outState.putString("reminder_sound", mReminderSound);
			outState.putInt("repeat_alarm_count", mRepeatAlarmCount);
			outState.putInt("repeat_alarm_interval", mRepeatAlarmInterval);
		}
	}

	/**
	 * Writes the fields in the order get(Parcel) reads them back.
	 */
	public void put(Parcel dest) {
		dest.writeInt(mVolume);
		dest.writeInt(mVibrate);
		dest.writeInt(mLED);
		dest.writeInt(mRepeatSoundCount);
		dest.writeInt(mRepeatSoundInterval);
		dest.writeString(mSound);
		dest.writeString(mReminderSound);
		dest.writeInt(mRepeatAlarmCount);
		dest.writeInt(mRepeatAlarmInterval);
	}

	/**
	 * Keys match the column names read by get(Cursor), so a row stored from these values reads
	 * back into the same fields.
	 */
	public void put(ContentValues values) {
		values.put("volume", mVolume);
		values.put("vibrate", mVibrate);
		values.put("led", mLED);
		values.put("repeat_sound_count", mRepeatSoundCount);
		values.put("repeat_sound_interval", mRepeatSoundInterval);
		values.put("sound", mSound);
		values.put("reminder_sound", mReminderSound);
		values.put("repeat_alarm_count", mRepeatAlarmCount);
		values.put("repeat_alarm_interval", mRepeatAlarmInterval);
	}

	/**
	 * Returning 0 declares that the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Delegates to put(Parcel) so that writing stays in the order get(Parcel) expects; flags are
	 * not used.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		put(dest);
	}

	/**
	 * Android calls this creator to rebuild an AlarmSound from a Parcel; it goes through
	 * AlarmSound(Parcel), which first sets defaults and then reads fields with get(Parcel).
	 */
	public static final Parcelable.Creator<AlarmSound> CREATOR = new Parcelable.Creator<AlarmSound>() {
		@Override
		public AlarmSound createFromParcel(Parcel in) {
			return new AlarmSound(in);
		}

		@Override
		public AlarmSound[] newArray(int size) {
			// The new array's slots are all null until filled.
			return new AlarmSound[size];
		}
	};
}
