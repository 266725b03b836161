/*
 * Formats dates and times for display from the system's 12/24-hour and date-format settings plus
 * localized string resources. The constructor reads the settings once and caches time and date
 * SimpleDateFormat objects and whether the day comes before the month. Weekday and month name
 * arrays and the short time format are loaded lazily on first use. formatDate turns its type
 * constant into flags for formatDateAndTime, which fills a shared StringBuilder and Formatter that
 * are cleared before each format. Static helpers expose the raw settings without an instance.
 */
package com.syvanex.alarms;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class DateFormat
{
	private boolean mIs24Hour = false;

	private SimpleDateFormat mTimeFormat = null;
	private SimpleDateFormat mDateFormat = null;
	private SimpleDateFormat mShortTimeFormat = null;

	private String[] mWeekdays = null;
	private String[] mShortWeekdays = null;
	private String[] mMonths = null;
	private String[] mShortMonths = null;

	public static final int REGULAR_TIME = 0;
	public static final int SHORT_TIME = 1;
	public static final int DOW_TIME = 2;

	public static final int REGULAR_DATE = 3;
	public static final int SHORT_DATE = 4;
	public static final int SHORT_DATE_TIME = 5;
	public static final int SHORT_FULL_DATE = 6;
	public static final int SHORT_FULL_DATE_TIME = 7;
	public static final int LONG_DATE = 8;
	public static final int LONG_DATE_TIME = 9;
	public static final int LONG_FULL_DATE = 10;
	public static final int LONG_FULL_DATE_TIME = 11;

	public static final char DATE = 'd';
	public static final char DAY = 'E';
	public static final char MONTH = 'M';
	public static final char YEAR = 'y';

	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;
	/**
	 * True when the system date pattern puts 'd' before 'M'; it chooses between the day-month and
	 * month-day resource patterns.
	 */
	private boolean mDateBeforeMonth = false;

	public DateFormat(Context context)
	{
		String dateFormat = getDateFormatString(context);
		mIs24Hour = is24HourFormat(context);
		mDateFormat = new SimpleDateFormat(dateFormat);
		mTimeFormat = new SimpleDateFormat(getTimeFormatString(context, mIs24Hour));

		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		// The first 'd' or 'M' decides: "dd-MM-yyyy" sets true, while "MM-dd-yyyy" and
		// "yyyy-MM-dd" leave it false.
		for (char f : dateFormat.toCharArray()) {
			if (f == DATE) {
				mDateBeforeMonth = true;
				break;
			} else if (f == MONTH) {
				break;
			}
		}
	}

	public static final char[] getDateFormatOrder(Context context)
	{
		// Slots that the pattern never fills keep these starting letters.
		char[] fullDateFormatOrder = new char[]{DATE, MONTH, YEAR};
		boolean d = false, m = false, y = false;
		int index = 0;
		String dateFormat = getDateFormatString(context);
		// Records d, M and y in order of their first appearance; for example, "yyyy-MM-dd" gives
		// y, M, d.
		for (char f : dateFormat.toCharArray()) {
			if (!d && f == DATE) {
				d = true;
				fullDateFormatOrder[index] = DATE;
				++index;
			}
			if (!m && f == MONTH) {
				m = true;
				fullDateFormatOrder[index] = MONTH;
				++index;
			}
			if (!y && f == YEAR) {
				y = true;
				fullDateFormatOrder[index] = YEAR;
				++index;
			}
		}

		return fullDateFormatOrder;
	}

	public boolean is24HourFormat()
	{
		return mIs24Hour;
	}

	public static final boolean is24HourFormat(Context context)
	{
		String value = Settings.System.getString(context.getContentResolver(),
		                                         Settings.System.TIME_12_24);

		// With no explicit setting, the locale's long time pattern decides: it counts as 24-hour
		// if it contains 'H'. A pattern that is not a SimpleDateFormat falls through to false.
		if (value == null) {
			java.text.DateFormat natural =
					java.text.DateFormat.getTimeInstance(
							java.text.DateFormat.LONG,
							context.getResources().getConfiguration().locale);
			if (natural instanceof SimpleDateFormat) {
				SimpleDateFormat sdf = (SimpleDateFormat)natural;
				String pattern = sdf.toPattern();
				return pattern.indexOf('H') >= 0;
			}
		}

		// Any stored value other than "12", such as "24", means 24-hour.
		return (value != null) && !value.equals("12");
	}

	public static final String getTimeFormatString(Context context)
	{
		return getTimeFormatString(context, is24HourFormat(context));
	}

	/**
	 * is24Hour true selects the 24-hour format.
	 */
	public static final String getTimeFormatString(Context context, boolean is24Hour)
	{
		return is24Hour ?
				context.getResources().getString(R.string.twenty_four_hour_time_format) :
				context.getResources().getString(R.string.twelve_hour_time_format);
	}

	public static final String getDateFormatString(Context context)
	{
		String dateFormat = Settings.System.getString(context.getContentResolver(),
		                                              Settings.System.DATE_FORMAT);
		// Patterns shorter than six characters, such as "d/M/y", are replaced by the fallback.
		if (dateFormat == null || dateFormat.length() < 6) {
			dateFormat = "MM-dd-yyyy";
		}
		return dateFormat;
	}

	public static final java.text.DateFormat getTimeFormat(Context context)
	{
		return new SimpleDateFormat(getTimeFormatString(context));
	}

	public static final java.text.DateFormat getDateFormat(Context context)
	{
		return new SimpleDateFormat(getDateFormatString(context));
	}

	public String getDayOfWeekString(Context context, int day, boolean shortVariant)
	{
		String result;
		if (shortVariant) {
			if (mShortWeekdays == null) {
				mShortWeekdays = context.getResources().getStringArray(R.array.short_weekdays);
			}
			// Calendar.SUNDAY is 1, so Sunday maps to index 0; the resource arrays must start with
			// Sunday.
			result = mShortWeekdays[day - Calendar.SUNDAY];
		} else {
			if (mWeekdays == null) {
				mWeekdays = context.getResources().getStringArray(R.array.weekdays);
			}
			result = mWeekdays[day - Calendar.SUNDAY];
		}
		return result;
	}

	public String getMonthString(Context context, int month, boolean shortVariant)
	{
		String result;
		if (shortVariant) {
			if (mShortMonths == null) {
				mShortMonths = context.getResources().getStringArray(R.array.short_months);
			}
			// Calendar.JANUARY is 0, so the month number is used directly as the index.
			result = mShortMonths[month - Calendar.JANUARY];
		} else {
			if (mMonths == null) {
				mMonths = context.getResources().getStringArray(R.array.months);
			}
			result = mMonths[month - Calendar.JANUARY];
		}
		return result;
	}

	public String formatTime(Context context, Date date, int type)
	{
		String result;
		switch (type) {
			case SHORT_TIME:
				// Built on first use with the 12/24-hour choice read by the constructor.
				if (mShortTimeFormat == null) {
					String shortTimeFormatString = getShortTimeFormatString(context, mIs24Hour);
					mShortTimeFormat = new SimpleDateFormat(shortTimeFormatString);
				}
				result = mShortTimeFormat.format(date);
				break;
			case REGULAR_TIME:
			default:
				result = mTimeFormat.format(date);
				break;
		}
		return result;
	}

	private static final String getShortTimeFormatString(Context context, boolean is24Hour)
	{
		return is24Hour ?
				context.getResources().getString(R.string.short_twenty_four_hour_time_format) :
				context.getResources().getString(R.string.short_twelve_hour_time_format);
	}

	public String formatDate(Context context, Calendar calendar, int type)
	{
		String result;
		switch (type) {
			// The flags are shortMonth, full, withTime and defaultDate; LONG_DATE and
			// LONG_DATE_TIME use the system date pattern, so their month flag has no effect.
			case SHORT_DATE:
				result = formatDateAndTime(context, calendar, true, false, false, false);
				break;
			case SHORT_DATE_TIME:
				result = formatDateAndTime(context, calendar, true, false, true, false);
				break;
			case SHORT_FULL_DATE:
				result = formatDateAndTime(context, calendar, true, true, false, false);
				break;
			case SHORT_FULL_DATE_TIME:
				result = formatDateAndTime(context, calendar, true, true, true, false);
				break;
			case LONG_DATE:
				result = formatDateAndTime(context, calendar, true, true, false, true);
				break;
			case LONG_DATE_TIME:
				result = formatDateAndTime(context, calendar, true, true, true, true);
				break;
			case LONG_FULL_DATE:
				result = formatDateAndTime(context, calendar, false, true, false, false);
				break;
			case LONG_FULL_DATE_TIME:
				result = formatDateAndTime(context, calendar, false, true, true, false);
				break;
			case REGULAR_DATE:
				result = mDateFormat.format(calendar.getTime());
				break;
			case DOW_TIME:
			// Unknown types also land here and give the short weekday plus the regular time.
			default:
				mFormatBuilder.setLength(0);
				result = mFormatter.format(context.getResources().getString(R.string.wday_time),
				                           getDayOfWeekString(
						                           context, calendar.get(Calendar.DAY_OF_WEEK), true),
				                           mTimeFormat.format(calendar.getTime())).toString();
				break;
		}
		return result;
	}

	private String formatDateAndTime(Context context, Calendar calendar,
	                                 boolean shortMonth,
	                                 boolean full,
	                                 boolean withTime,
	                                 boolean defaultDate)
	{
		Resources resources = context.getResources();

		String wday = getDayOfWeekString(context, calendar.get(Calendar.DAY_OF_WEEK), true);
		String day =  String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		String month = getMonthString(context, calendar.get(Calendar.MONTH), shortMonth);

		String date;
		// defaultDate uses the system pattern; otherwise one of eight resource patterns is picked
		// by day order, month length and whether the year is included.
		if (defaultDate) {
			date = mDateFormat.format(calendar.getTime());
		} else {
			int resourceID;
			if (mDateBeforeMonth) {
				if (shortMonth) {
					resourceID = full ? R.string.abbrev_day_month_year : R.string.abbrev_day_month;
				} else {
					resourceID = full ? R.string.day_month_year : R.string.day_month;
				}
			} else {
				if (shortMonth) {
					resourceID = full ? R.string.abbrev_month_day_year : R.string.abbrev_month_day;
				} else {
					resourceID = full ? R.string.month_day_year : R.string.month_day;
				}
			}
			mFormatBuilder.setLength(0);
			if (full) {
				// Arguments are always passed as month, day, then year, whichever resource pattern
				// was chosen.
				date = mFormatter.format(resources.getString(resourceID), month, day, String.valueOf(calendar.get(Calendar.YEAR))).toString();
			} else {
				date = mFormatter.format(resources.getString(resourceID), month, day).toString();
			}
		}

		// The builder is cleared again because it still holds the date text, and the final string
		// prefixes the short weekday and optionally appends the regular time.
		mFormatBuilder.setLength(0);
		if (withTime) {
			return mFormatter.format(resources.getString(R.string.wday_date_time), wday, date, mTimeFormat.format(calendar.getTime())).toString();
		} else {
			return mFormatter.format(resources.getString(R.string.wday_date), wday, date).toString();
		}
	}
}
