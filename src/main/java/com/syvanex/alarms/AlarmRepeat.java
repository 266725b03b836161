/*
 * Holds an alarm's repeat rule (type, frequency, selected days or weekday position, start and stop
 * times, end date and option flags) on top of the fields inherited from RepeatInfo. It copies that
 * rule to and from another instance, a Cursor, a Bundle, SharedPreferences, a Parcel and
 * ContentValues, using the same key names in each keyed format. getRepeatString turns the rule
 * into readable text: it picks a string resource template for the repeat type and fills
 * placeholder tokens with formatted times, day names and ordinals. Every date calculation reuses
 * one Calendar, so each getCalendar call overwrites the result of the previous one.
 */
package com.syvanex.alarms;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AlarmRepeat extends RepeatInfo implements Parcelable {

	/**
	 * Reused by every getCalendar call, which resets its time each call, so a Calendar returned
	 * earlier changes as soon as another helper calls getCalendar.
	 */
	private Calendar mCalendar;
	/**
	 * Null until getDateFormat creates it on first use or setDateFormat replaces it.
	 */
	private DateFormat mDateFormat = null;

	/**
	 * Flags for tracking user selected options, such as
	 * {@link #REPEAT_FLAG_REMOVE_AFTER_ALERT} and
	 * {@link #REPEAT_FLAG_RESTART_AFTER_ALERT}.
	 */
	private int mRepeatFlags = 0x0;
	/**
	 * Separate bits, so both can be set together in mRepeatFlags; this class stores, copies and
	 * compares the flags but never tests them itself.
	 */
	public static final int REPEAT_FLAG_REMOVE_AFTER_ALERT = 0x10000;
	public static final int REPEAT_FLAG_RESTART_AFTER_ALERT = 0x20000;
	
	/** Repeat types in display order: once, secondly, minutely, hourly, daily, weekly, monthly, yearly. */
	private static final int[] REPEAT = { REPEAT_NONE, REPEAT_SECONDLY, REPEAT_MINUTELY, REPEAT_HOURLY,
			REPEAT_DAILY, REPEAT_WEEKLY, REPEAT_MONTHLY, REPEAT_YEARLY };

	/**
	 * Has eight entries with Sunday both first and last: getDaysOfWeek walks seven indexes from
	 * repeatStartOfWeek, so a week that starts on Monday runs from index 1 to 7 and ends on
	 * Sunday.
	 */
	public static final int[] DAYS_OF_WEEK = { Calendar.SUNDAY, Calendar.MONDAY,
			Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
			Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };
	/**
	 * Entry n-1 is the template used when n days are selected; getDaysOfWeek fills one ^d token
	 * per selected day.
	 */
	private static final int[] DAYS_OF_WEEK_IDS = {
			R.string.repeat_alarm_days_of_week_1,
			R.string.repeat_alarm_days_of_week_2, R.string.repeat_alarm_days_of_week_3,
			R.string.repeat_alarm_days_of_week_4, R.string.repeat_alarm_days_of_week_5,
			R.string.repeat_alarm_days_of_week_6, R.string.repeat_alarm_days_of_week_7, };

	/**
	 * Suffixes for numbers ending in 1, 2 or 3; every other number uses the _4th resource.
	 */
	private static final int[] FREQ_ORDINAL_IDS = {
			R.string.repeat_alarm_freq_ordinal_1st, R.string.repeat_alarm_freq_ordinal_2nd,
			R.string.repeat_alarm_freq_ordinal_3rd, 				};
	private static final int[] DAY_ORDINAL_IDS = {
			R.string.repeat_alarm_day_ordinal_1st, R.string.repeat_alarm_day_ordinal_2nd,
			R.string.repeat_alarm_day_ordinal_3rd,				};

	/**
	 * substituteStr replaces only the first match of a token per call, so a template holding ^t
	 * twice is filled by two calls in order, start time first and stop time second.
	 */
	private static final String TIME_TOKEN = "^t";
	private static final String DATE_TOKEN = "^D";
	private static final String DAY_NAME_TOKEN = "^d";
	private static final String MONTH_NAME_TOKEN = "^m";
	private static final String DAYS_OF_WEEK_TOKEN = "^W";
	private static final String FREQUENCY_TOKEN = "^f";
	private static final String DAY_ORDINAL_TOKEN = "^x";
	private static final String WEEK_ORDINAL_TOKEN = "^w";

	/**
	 * Every other constructor calls this one first, so the calendar and week start are set before
	 * any fields are loaded.
	 */
	public AlarmRepeat() {
		mCalendar = Calendar.getInstance();
		/*
		 * Locales whose week starts on Monday start the week at index 1,
		 * otherwise at index 0 (Sunday).
		 */
		repeatStartOfWeek = (mCalendar.getFirstDayOfWeek() == Calendar.MONDAY ? 1 : 0);
	}

	public AlarmRepeat(AlarmRepeat source) {
		this();
		get(source);
	}

	public AlarmRepeat(Cursor cursor) {
		this();
		get(cursor);
	}

	public AlarmRepeat(Bundle inState) {
		this();
		get(inState);
	}

	public AlarmRepeat(SharedPreferences sp) {
		this();
		get(sp);
	}

	public AlarmRepeat(Parcel in) {
		this();
		get(in);
	}

	/**
	 * Compares the eight persisted fields, flags included; repeatStartOfWeek and the cached
	 * calendar and date format are not compared.
	 */
	public boolean equals(AlarmRepeat alarmRepeat) {
		return alarmRepeat != null && repeatType == alarmRepeat.repeatType
			&& repeatFrequency == alarmRepeat.repeatFrequency
			&& repeatOn == alarmRepeat.repeatOn
			&& repeatStartTime == alarmRepeat.repeatStartTime
			&& repeatEndTime == alarmRepeat.repeatEndTime
			&& startTime == alarmRepeat.startTime
			&& stopTime == alarmRepeat.stopTime
			&& mRepeatFlags == alarmRepeat.mRepeatFlags;
	}

	public void setRepeatFlags(int repeatFlags) {
		mRepeatFlags = repeatFlags;
	}

	public int getRepeatFlags() {
		return mRepeatFlags;
	}

	/**
	 * A null source leaves every field unchanged.
	 */
	public void get(final AlarmRepeat source) {
		if (source != null) {
			repeatStartTime = source.repeatStartTime;
			repeatType = source.repeatType;
			repeatFrequency = source.repeatFrequency;
			mRepeatFlags = source.mRepeatFlags;
			repeatOn = source.repeatOn;
			startTime = source.startTime;
			stopTime = source.stopTime;
			repeatEndTime = source.repeatEndTime;
		}
	}

	/**
	 * Columns are looked up by name: repeatStartTime comes from "time" and repeatEndTime from
	 * "end_date". A null cursor changes nothing.
	 */
	public void get(final Cursor cursor) {
		if (cursor != null) {
			repeatStartTime = cursor.getLong(cursor.getColumnIndex("time"));
			repeatType = cursor.getInt(cursor.getColumnIndex("repeat_type"));
			repeatFrequency = cursor.getInt(cursor
					.getColumnIndex("repeat_frequency"));
			mRepeatFlags = cursor.getInt(cursor.getColumnIndex("repeat_flags"));
			repeatOn = cursor.getInt(cursor.getColumnIndex("repeat_on"));
			startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
			stopTime = cursor.getLong(cursor.getColumnIndex("stop_time"));
			repeatEndTime = cursor.getLong(cursor.getColumnIndex("end_date"));
		}
	}

	/**
	 * Uses the same keys as put(Bundle); keys missing from the Bundle read as 0.
	 */
	public void get(final Bundle inState) {
		if (inState != null) {
			repeatStartTime = inState.getLong("time");
			repeatType = inState.getInt("repeat_type");
			repeatFrequency = inState.getInt("repeat_frequency");
			mRepeatFlags = inState.getInt("repeat_flags");
			repeatOn = inState.getInt("repeat_on");
			startTime = inState.getLong("start_time");
			stopTime = inState.getLong("stop_time");
			repeatEndTime = inState.getLong("end_date");
		}
	}

	/**
	 * Must read in the exact order put(Parcel) writes, with repeatOn before repeatFrequency;
	 * changing one order without the other shifts every later field.
	 */
	public void get(final Parcel in) {
		if (in != null) {
			repeatStartTime = in.readLong();
			repeatType = in.readInt();
			repeatOn = in.readInt();
			repeatFrequency = in.readInt();
			mRepeatFlags = in.readInt();
			startTime = in.readLong();
			stopTime = in.readLong();
			repeatEndTime = in.readLong();
		}
	}

	/**
	 * Missing keys default to weekly, every 1, weekdays, no flags and no end date. The start and
	 * stop values are stored as one int each, split into time fields by DateTime.Time, and then
	 * placed on the date of getRepeatTime().
	 */
	public void get(final SharedPreferences sp) {
		if (sp != null) {
			repeatType = sp.getInt("repeat_type", REPEAT_WEEKLY);
			repeatFrequency = sp.getInt("repeat_frequency", 1);
			repeatOn = sp.getInt("repeat_on", WEEKDAYS);
			mRepeatFlags = sp.getInt("repeat_flags", 0);
			repeatEndTime = sp.getLong("end_date", NO_END_DATE);
			// One Time object is reused for the start value and then the stop value.
			final DateTime.Time time = new DateTime.Time();
			time.set(sp.getInt("start_time", 0));
			startTime = getMillis(getRepeatTime(), time.millisecond, time.second, time.minute, time.hour);
			time.set(sp.getInt("stop_time", 0));
			stopTime = getMillis(getRepeatTime(), time.millisecond, time.second, time.minute, time.hour);
		}
	}

	/**
	 * Keeps only the time of day of startTime and stopTime, and does not store repeatStartTime.
	 * commit writes synchronously before returning.
	 */
	public void put(final SharedPreferences sp) {
		final SharedPreferences.Editor editor = sp.edit();
		editor.putInt("repeat_type", repeatType);
		editor.putInt("repeat_on", repeatOn);
		editor.putInt("repeat_frequency", repeatFrequency);
		editor.putInt("repeat_flags", mRepeatFlags);
		editor.putLong("end_date", repeatEndTime);
		editor.putInt("start_time", getMillisSinceMidnight(startTime));
		editor.putInt("stop_time", getMillisSinceMidnight(stopTime));
		editor.commit();
	}

	/**
	 * A null Bundle is ignored; the full start and stop timestamps are kept here, not just their
	 * time of day.
	 */
	public void put(final Bundle outState) {
		if (outState != null) {
			outState.putLong("time", repeatStartTime);
			outState.putInt("repeat_type", repeatType);
			outState.putInt("repeat_on", repeatOn);
			outState.putInt("repeat_frequency", repeatFrequency);
			outState.putInt("repeat_flags", mRepeatFlags);
			outState.putLong("start_time", startTime);
			outState.putLong("stop_time", stopTime);
			outState.putLong("end_date", repeatEndTime);
		}
	}

	/**
	 * Field order must match get(Parcel).
	 */
	public void put(final Parcel dest) {
		dest.writeLong(repeatStartTime);
		dest.writeInt(repeatType);
		dest.writeInt(repeatOn);
		dest.writeInt(repeatFrequency);
		dest.writeInt(mRepeatFlags);
		dest.writeLong(startTime);
		dest.writeLong(stopTime);
		dest.writeLong(repeatEndTime);
	}

	/**
	 * repeatStartTime is not put here, so the "time" column that get(Cursor) reads is not set by
	 * this method.
	 */
	public void put(final ContentValues values) {
		values.put("repeat_type", repeatType);
		values.put("repeat_on", repeatOn);
		values.put("repeat_frequency", repeatFrequency);
		values.put("repeat_flags", mRepeatFlags);
		values.put("end_date", repeatEndTime);
		values.put("start_time", startTime);
		values.put("stop_time", stopTime);
	}

	/**
	 * Keeps the date of timeInMillis and replaces its time of day. Example: noon on some day with
	 * hour 8, minute 30 and zeros for the rest gives 08:30:00.000 on that same day.
	 */
	public long getMillis(long timeInMillis, int millisecond, int second, int minute, int hour) {
		final Calendar calendar = getCalendar(timeInMillis);
		calendar.set(Calendar.MILLISECOND, millisecond);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		return calendar.getTimeInMillis();
	}

	/**
	 * Keeps the time of day and replaces the date; monthOfYear is zero-based, as Calendar.MONTH
	 * is.
	 */
	public long getMillis(long timeInMillis, int dayOfMonth, int monthOfYear, int year) {
		final Calendar calendar = getCalendar(timeInMillis);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.YEAR, year);
		return calendar.getTimeInMillis();
	}

	/**
	 * Drops the date and passes the time-of-day fields to DateTime.Time, which gives the int value
	 * that put(SharedPreferences) stores.
	 */
	public int getMillisSinceMidnight(final long timeInMillis) {
		final Calendar calendar = getCalendar(timeInMillis);
		final DateTime.Time time = new DateTime.Time(calendar.get(Calendar.MILLISECOND),
			calendar.get(Calendar.SECOND),
			calendar.get(Calendar.MINUTE),
			calendar.get(Calendar.HOUR_OF_DAY));
		return time.toMillis();
	}

	/**
	 * Sets the default repeat on days to weekdays when the specified time
	 * falls on a weekday, otherwise to weekends.
	 */
	public void setDefaultRepeatOnDays(final long alarmEnabledTime) {
		final Calendar calendar = getCalendar(alarmEnabledTime);
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
			setRepeatOn(WEEKENDS);
		} else {
			setRepeatOn(WEEKDAYS);
		}
	}

	/**
	 * Returns the position of repeatType in REPEAT, used to index the abbreviation array and, in
	 * getRepeatFreq, the "other" array. An unknown type falls back to 0. Example: REPEAT_WEEKLY
	 * gives 5.
	 */
	private int getRepeatIndex() {
		final int length = REPEAT.length;
		for (int index = 0; index < length; index++) {
			if (repeatType == REPEAT[index]) {
				return index;
			}
		}
		return 0;
	}

	/**
	 * Passes the default time zone and the current time to the inherited getAlarmTime.
	 */
	public long getAlarmTime() {
		return getAlarmTime(TimeZone.getDefault(), System.currentTimeMillis(), true);
	}

	/**
	 * An abbreviated request returns one array entry. Otherwise a template is chosen by type, with
	 * a plural variant carrying ^f when the frequency is above 1. Tokens are then filled, and
	 * repeating types also get an end-date sentence when an end date is set.
	 */
	public String getRepeatString(Context context, boolean abbrev) {
		if (abbrev) {
			final String[] repeats = context.getResources().getStringArray(R.array.repeat_abbrev);
			final int index = getRepeatIndex();
			// An index outside the array falls through to the full description below.
			if (index >= 0 && index < repeats.length) {
				return repeats[index];
			}
			context.getResources().getString(R.string.repeat_alarm_unknown_repeat_abbrev);
		}

		int resid;
		final DateFormat df = getDateFormat(context);
		switch (repeatType) {
			case REPEAT_SECONDLY:
				if (repeatFrequency > 1) {
					resid = R.string.repeat_alarm_secondly;
				} else {
					resid = R.string.repeat_alarm_every_second;
				}
				break;

			case REPEAT_MINUTELY:
				if (repeatFrequency > 1) {
					resid = R.string.repeat_alarm_minutely;
				} else {
					resid = R.string.repeat_alarm_every_minute;
				}
				break;

			case REPEAT_HOURLY:
				if (repeatFrequency > 1) {
					resid = R.string.repeat_alarm_hourly;
				} else {
					resid = R.string.repeat_alarm_every_hour;
				}
				break;

			case REPEAT_DAILY:
				if (repeatFrequency > 1) {
					resid = R.string.repeat_alarm_daily;
				} else {
					resid = R.string.repeat_alarm_every_day;
				}
				break;

			case REPEAT_WEEKLY:
				if (repeatFrequency > 1) {
					resid = R.string.repeat_alarm_weekly;
				} else {
					resid = R.string.repeat_alarm_every_week;
				}
				break;

			case REPEAT_MONTHLY:
				// A negative repeatOn picks the day-of-month wording; zero or above encodes a week
				// number and weekday (see below).
				if (repeatOn < 0) {
					if (repeatFrequency > 1) {
						resid = R.string.repeat_alarm_monthly_by_date;
					} else {
						resid = R.string.repeat_alarm_every_month_by_date;
					}
				} else {
					if (repeatFrequency > 1) {
						resid = R.string.repeat_alarm_monthly_by_day;
					} else {
						resid = R.string.repeat_alarm_every_month_by_day;
					}
				}
				break;

			case REPEAT_YEARLY:
				if (repeatFrequency > 1) {
					resid = R.string.repeat_alarm_yearly;
				} else {
					resid = R.string.repeat_alarm_every_year;
				}
				break;

			case REPEAT_NONE:
				resid = R.string.repeat_alarm_once;
				break;

			// An unknown type returns a fixed string with no tokens filled.
			default:
				return context.getResources().getString(R.string.repeat_alarm_unknown_repeat);
		}
		final StringBuilder builder = new StringBuilder(context.getResources().getString(resid));
		String repeatStr;
		// One-time alarms show only the start date through ^D; no frequency or end date is added.
		if (repeatType == REPEAT_NONE) {
			repeatStr = substituteStr(builder, DATE_TOKEN, df.formatDate(context, getCalendar(repeatStartTime),
				DateFormat.SHORT_FULL_DATE)).toString();
		} else {
			// Sub-daily types fill the two ^t tokens with the start and then the stop time, then
			// ^W with the selected days.
			if (repeatType == REPEAT_SECONDLY ||
				repeatType == REPEAT_MINUTELY ||
				repeatType == REPEAT_HOURLY) {
				substituteStr(builder, TIME_TOKEN, df.formatTime(context, new Date(startTime),
					DateFormat.REGULAR_TIME));
				substituteStr(builder, TIME_TOKEN, df.formatTime(context, new Date(stopTime),
					DateFormat.REGULAR_TIME));
				substituteStr(builder, DAYS_OF_WEEK_TOKEN, getDaysOfWeek(context, repeatOn));
			} else if (repeatType == REPEAT_WEEKLY) {
				substituteStr(builder, DAYS_OF_WEEK_TOKEN, getDaysOfWeek(context, repeatOn));
			} else if (repeatType == REPEAT_MONTHLY) {
				if (repeatOn >= 0) {
					// repeatOn packs week and weekday as week * 7 + day. Example: 15 gives
					// week-ordinal index 2 and DAYS[1].
					substituteStr(builder, WEEK_ORDINAL_TOKEN, getWeekNum(context, repeatOn / 7));
					substituteStr(builder, DAY_NAME_TOKEN, getDaysOfWeek(context, RepeatInfo.DAYS[repeatOn % 7]));
				} else {
					// By-date wording uses the day of month of repeatStartTime. Example: 22
					// becomes "22" plus the 2nd suffix.
					substituteStr(builder, DAY_ORDINAL_TOKEN, getDayOfMonth(context, getCalendar(repeatStartTime).get(Calendar.DAY_OF_MONTH)));
				}
			} else if (repeatType == REPEAT_YEARLY) {
				// c is the shared calendar, so month and day are both read before any other
				// getCalendar call.
				final Calendar c = getCalendar(repeatStartTime);
				substituteStr(builder, MONTH_NAME_TOKEN, df.getMonthString(context, c.get(Calendar.MONTH), false));
				substituteStr(builder, DAY_ORDINAL_TOKEN, getDayOfMonth(context, c.get(Calendar.DAY_OF_MONTH)));
			}
			// Only the plural templates are chosen when the frequency is above 1, so ^f is filled
			// only then.
			if (repeatFrequency > 1) {
				substituteStr(builder, FREQUENCY_TOKEN, getRepeatFreq(context, getRepeatIndex(), repeatFrequency));
			}
			// The end-on text is appended after ". ", and substituteStr then fills the first ^D
			// found anywhere in the builder. An empty resource leaves the description without this
			// suffix.
			if (getEndDate() != NO_END_DATE) {
				final String value = context.getResources().getString(R.string.repeat_alarm_end_on);
				if (!TextUtils.isEmpty(value)) {
					builder.append(". ");
					builder.append(value);
					substituteStr(builder, DATE_TOKEN, df.formatDate(context, getCalendar(repeatEndTime),
						DateFormat.SHORT_FULL_DATE));
				}
			}
			repeatStr = builder.toString();
		}
		return repeatStr;
	}

	/**
	 * Recreates the calendar if it is null, then moves it to timeInMillis and returns the same
	 * shared instance each time.
	 */
	public Calendar getCalendar(final long timeInMillis) {
		if (mCalendar == null) {
			mCalendar = Calendar.getInstance();
			repeatStartOfWeek = (mCalendar.getFirstDayOfWeek() == Calendar.MONDAY ? 1 : 0);
		}
		mCalendar.setTimeInMillis(timeInMillis);
		return mCalendar;
	}

	/**
	 * Only the date changes; the hour, minute and other time fields keep their previous values.
	 */
	public Calendar getCalendar(final int year, final int month, final int day) {
		if (mCalendar == null) {
			mCalendar = Calendar.getInstance();
			repeatStartOfWeek = (mCalendar.getFirstDayOfWeek() == Calendar.MONDAY ? 1 : 0);
		}
		mCalendar.set(year, month, day);
		return mCalendar;
	}

	/**
	 * DateTime.dayOfWeek takes a 1-based month, so one is added to Calendar.MONTH. Adding 7 before
	 * the modulo keeps the result within 0..6. Example: day 0 with a first day of 1 gives (0 - 1 +
	 * 7) % 7 = 6.
	 */
	public int getDayOfWeekIndex() {
		final Calendar c = getCalendar(getRepeatTime());
		final int day = DateTime.dayOfWeek(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.YEAR));
		return (day - getFirstDayOfWeek() + 7) % 7;
	}

	/**
	 * Replaces the calendar and the date format together and recomputes the week start from the
	 * new calendar.
	 */
	public void setDateFormat(final Context context) {
		mCalendar = Calendar.getInstance();
		mDateFormat = new DateFormat(context);
		repeatStartOfWeek = (mCalendar.getFirstDayOfWeek() == Calendar.MONDAY ? 1 : 0);
	}

	public DateFormat getDateFormat(final Context context) {
		if (mDateFormat == null) {
			mDateFormat = new DateFormat(context);
		}
		return mDateFormat;
	}

	/**
	 * Masks exactly equal to WEEKENDS or WEEKDAYS get one fixed string. Any other mask walks seven
	 * days from repeatStartOfWeek, keeps the selected days in week order and picks a template by
	 * their count. One day is given its full name, and several days get short names. No selected
	 * days gives an empty string.
	 */
	private String getDaysOfWeek(final Context context, final int days) {
		String daysOfWeekStr = "";
		if (days == WEEKENDS) {
			daysOfWeekStr = context.getResources().getString(R.string.repeat_alarm_weekends);
		} else if (days == WEEKDAYS) {
			daysOfWeekStr = context.getResources().getString(R.string.repeat_alarm_weekdays);
		} else {
			final int[] selectedDays = new int[7];
			int dayIndex = 0;
			int day = repeatStartOfWeek;
			final DateFormat df = getDateFormat(context);
			final StringBuilder daysOfWeekBuf = new StringBuilder();
			for (int index = 0; index < 7; index++, day++) {
				// A day counts as selected only when all of its DAYS bits are set in the mask.
				if ((DAYS[day] & days) == DAYS[day]) {
					selectedDays[dayIndex++] = DAYS_OF_WEEK[day];
				}
			}
			if (dayIndex > 0) {
				daysOfWeekBuf.append(context.getResources().getString(DAYS_OF_WEEK_IDS[dayIndex - 1]));
				if (dayIndex == 1) {
					// A single day of the week
					substituteStr(daysOfWeekBuf, DAY_NAME_TOKEN, df.getDayOfWeekString(context, selectedDays[0], false));
				} else {
					for (day = 0; day < dayIndex; day++) {
						substituteStr(daysOfWeekBuf, DAY_NAME_TOKEN, df.getDayOfWeekString(context, selectedDays[day], true));
					}
				}
			}
			daysOfWeekStr = daysOfWeekBuf.toString();
		}
		return daysOfWeekStr;
	}

	/**
	 * Numbers from 10 to 19 always take the 4th suffix; otherwise a last digit of 1 to 3 picks its
	 * own suffix. Examples: 21 has tens 2 and last digit 1, so 1st; 12 has tens 1, so 4th; 30 ends
	 * in 0, so 4th.
	 */
	private String getDayOfMonth(final Context context, final int day) {
		final StringBuilder builder = new StringBuilder(String.valueOf(day));
		int formatOrdinalID = R.string.repeat_alarm_day_ordinal_4th;
		final int tens = day / 10;
		if (tens != 1) {
			int lastDigit = day - tens * 10;
			if (lastDigit >= 1 && lastDigit <= 3) {
				formatOrdinalID = DAY_ORDINAL_IDS[lastDigit - 1];
			}
		}
		builder.append(context.getResources().getString(formatOrdinalID));
		return builder.toString();
	}

	/**
	 * A frequency of 1 or less gives "". A frequency of 2 uses a word from R.array.other, and 3 or
	 * more gives the number plus an ordinal suffix, chosen by the same rule as getDayOfMonth.
	 * Example: 23 gives "23" plus the 3rd suffix, and 13 gives the 4th.
	 */
	private String getRepeatFreq(final Context context, final int repeatIndex, final int repeatFrequency) {
		String repeatFreqStr = "";
		if (repeatFrequency > 1) {
			if (repeatFrequency == 2) {
				/** 1-based index in a 0-based array; */
				final String[] other = context.getResources().getStringArray(R.array.other);
				int index = repeatIndex - 1;
				if (index >= 0 && index < other.length) {
					repeatFreqStr = other[index];
				}
			} else {
				final StringBuilder builder = new StringBuilder(String.valueOf(repeatFrequency));
				int formatOrdinalID = R.string.repeat_alarm_freq_ordinal_4th;
				final int tens = repeatFrequency / 10;
				if (tens != 1) {
					int lastDigit = repeatFrequency - tens * 10;
					if (lastDigit >= 1 && lastDigit <= 3) {
						formatOrdinalID = FREQ_ORDINAL_IDS[lastDigit - 1];
					}
				}
				builder.append(context.getResources().getString(formatOrdinalID));
				repeatFreqStr += builder.toString();
			}
		}
		return repeatFreqStr;
	}

	/**
	 * num is repeatOn / 7; a value outside the week_ordinal array gives "".
	 */
	private String getWeekNum(final Context context, final int num) {
		final String[] weekOrdinal = context.getResources().getStringArray(R.array.week_ordinal);
		if (num >= 0 && num < weekOrdinal.length) {
			return weekOrdinal[num];
		}
		return "";
	}

	/**
	 * Replaces only the first match; a missing token leaves the builder as it was. Returns the
	 * same builder so calls can be chained.
	 */
	private static StringBuilder substituteStr(final StringBuilder str, final String token, final String substitute) {
		int index = str.indexOf(token, 0);
		if (index != -1) {
			str.replace(index, index + token.length(), substitute);
		}
		return str;
	}

	/** {@inheritDoc} */
	@Override
	public int describeContents() {
		// No file descriptors are written to the parcel.
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		put(dest);
	}

	/**
	 * Rebuilds instances through the Parcel constructor, which reads fields in the order
	 * put(Parcel) writes them.
	 */
	public static final Parcelable.Creator<AlarmRepeat> CREATOR = new Parcelable.Creator<AlarmRepeat>() {

		/** {@inheritDoc} */
		@Override
		public AlarmRepeat createFromParcel(Parcel in) {
			return new AlarmRepeat(in);
		}

		public AlarmRepeat[] newArray(int size) {
			return new AlarmRepeat[size];
		}
	};
}
