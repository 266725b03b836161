/*
 * Converts between epoch milliseconds and calendar fields for 1970 to 2037, using a four-year
 * table of cumulative days that starts on the leap year 1968, so each leap day sits in a fixed
 * slot. DateTime holds an absolute year, month, day and time of day plus a TimeZone. set(long)
 * turns an instant into local fields, toMillis() turns the fields back into an instant, and
 * normalize() runs both to roll over out-of-range fields. The nested Date counts years from 1970
 * and days from 1970/1/1, and Time holds a time of day; getDate, getTime and the set overloads
 * copy fields between them and convert the year base.
 */
package com.syvanex.alarms;

import java.util.TimeZone;

public class DateTime {
	public static final int DAYS_IN_YEAR = 365;
	public static final int DAYS_IN_LEAP_YEAR = DAYS_IN_YEAR + 1;
	/**
	 * One leap day per four years, 1461 days; the year and day arithmetic below divides by this
	 * cycle.
	 */
	public static final int DAYS_IN_FOUR_YEARS = DAYS_IN_YEAR * 4 + 1;
	public static final int DAYS_IN_WEEK = 7;

	public static final int NUMBER_OF_YEARS = 68;
	public static final int FIRST_YEAR = 1970;
	/**
	 * 1968 is the start of the day table, so year % 4 == 0 selects the table's leap-year row.
	 */
	public static final int FIRST_LEAP_YEAR = FIRST_YEAR - 2;
	public static final int LAST_YEAR = FIRST_YEAR + NUMBER_OF_YEARS - 1;
	public static final int MONTHS_IN_YEAR = 12;

	public static final int HOURS_PER_DAY = 24;
	public static final int HOURS_IN_SECONDS = 60 * 60;
	public static final int HOURS_IN_MINUTES = 60;
	public static final int HOURS_IN_MILLIS = HOURS_IN_SECONDS * 1000;
	public static final int MINUTES_IN_SECONDS = 60;
	public static final int MINUTES_IN_MILLIS = MINUTES_IN_SECONDS * 1000;
	public static final int SECONDS_IN_MILLIS = 1000;

	public static final int DAYS_IN_SECONDS = HOURS_PER_DAY * HOURS_IN_SECONDS;
	public static final int DAYS_IN_MINUTES = DAYS_IN_SECONDS / MINUTES_IN_SECONDS;
	public static final int DAYS_IN_MILLIS = DAYS_IN_SECONDS * SECONDS_IN_MILLIS;
	// number of days from 1968/1/1 to 1970/1/1 : 365 * 2 + 1
	public static final int DAYS_IN_OFFSET = 731;
	public static final int SECONDS_IN_OFFSET = DAYS_IN_OFFSET * DAYS_IN_SECONDS;
	/**
	 * 17 cycles * 1461 - 1 = 24836, the last day index counted from 1970/1/1, which is 2037/12/31.
	 */
	public static final long MAX_DAYS = (NUMBER_OF_YEARS / 4) * DAYS_IN_FOUR_YEARS - 1;
	public static final long MAX_SECONDS = (MAX_DAYS + 1) * DAYS_IN_SECONDS - 1;
	public static final long MAX_MILLIS = MAX_SECONDS * SECONDS_IN_MILLIS - 1;

	public int millisecond;
	public int second;
	public int minute;
	public int hour;
	public int year;
	public int month;
	public int day;

	/**
	 * Read only by set(long) and toMillis(); it must be assigned before either runs.
	 */
	private TimeZone zone;

	public DateTime(TimeZone zone) {
		this.zone = zone;
		set(0, 0, 0);
	}

	public DateTime(TimeZone zone, long millis) {
		// Must precede set(millis), which calls zone.getOffset.
		this.zone = zone;
		set(millis);
	}

	public void set(int d, int m, int y) {
		this.set(0, 0, 0, 0,  d, m, y);
	}

	public void set(int ms, int s, int mi, int hh, int d, int m, int y) {
		this.millisecond = ms;
		this.second = s;
		this.minute = mi;
		this.hour = hh;

		this.day = d;
		this.month = m;
		this.year = y;
	}

	public void set(final long millis) {
		long millisLong = millis;
		// A negative instant (RepeatInfo's NO_END_DATE) stands for the end of the range.
		if (millisLong < 0) {
			millisLong = MAX_MILLIS;
		} else if (millisLong > MAX_MILLIS) {
			millisLong = MAX_MILLIS;
		}
		// The offset at that UTC instant includes DST, so this yields local wall time; the clamp
		// that follows keeps it in range, e.g. 0 in a zone west of UTC turns negative and becomes
		// 0.
		millisLong += zone.getOffset(millisLong);
		if (millisLong < 0) {
			millisLong = 0;
		} else if (millisLong > MAX_MILLIS) {
			millisLong = MAX_MILLIS;
		}

		// count days from 1968/1/1 so that the month table starts on a leap year
		long daysLong = millisLong / DAYS_IN_MILLIS + DAYS_IN_OFFSET;
		millisLong %= DAYS_IN_MILLIS;

		// Whole cycles since 1968; the remainder that follows is below 1461, so the month search
		// stops at or before the table's final 1461.
		year = FIRST_LEAP_YEAR + (int) (daysLong / DAYS_IN_FOUR_YEARS * 4);
		daysLong %= DAYS_IN_FOUR_YEARS;

		int prevMonth = 0;
		while (daysLong >= DAYS_IN_PREV_MONTHS[prevMonth]) {
			prevMonth++;
		}
		prevMonth--;

		// Trace for millis 0 in UTC: daysLong 731, the loop stops at index 25, so prevMonth 24
		// gives year 1968 + 2 = 1970, month 1, day 731 - 731 + 1 = 1.
		year += prevMonth / MONTHS_IN_YEAR;
		month = prevMonth % MONTHS_IN_YEAR + 1;
		day = (int) (daysLong - DAYS_IN_PREV_MONTHS[prevMonth] + 1);

		hour = (int) (millisLong / HOURS_IN_MILLIS);
		millisLong %= HOURS_IN_MILLIS;
		minute = (int) (millisLong / MINUTES_IN_MILLIS);
		millisLong %= MINUTES_IN_MILLIS;
		second = (int) (millisLong / SECONDS_IN_MILLIS);
		millisecond = (int) (millisLong % SECONDS_IN_MILLIS);
	}

	public long toMillis() {
		// days counted from 1968/1/1, then shifted back to 1970/1/1
		long days = (year - FIRST_LEAP_YEAR) / 4L * DAYS_IN_FOUR_YEARS;
		// Trace for 1970/1/1: (1970 - 1968) / 4 = 0 cycles, row 1970 % 4 = 2, table[24] = 731, and
		// 731 + 0 - 731 = 0 days.
		days += DAYS_IN_PREV_MONTHS[year % 4 * 12 + month - 1] + (day - 1) - DAYS_IN_OFFSET;

		long millis = days * DAYS_IN_MILLIS;
		millis += hour * (long) HOURS_IN_MILLIS;
		millis += minute * (long) MINUTES_IN_MILLIS;
		millis += second * (long) SECONDS_IN_MILLIS;
		millis += millisecond;

		// Subtracting the raw offset gives standard-time UTC; the sample one DST saving earlier is
		// the instant the wall time would map to under DST, and if that instant is in DST the
		// saving is removed too.
		millis -= zone.getRawOffset();
		java.util.Date sample = new java.util.Date(millis - zone.getDSTSavings());
		if (zone.inDaylightTime(sample)) {
			millis -= zone.getDSTSavings();
		}

		return millis;
	}

	/**
	 * Round-trips through milliseconds so fields such as hour 25 or day 32 carry into the next
	 * unit.
	 */
	public long normalize() {
		set(toMillis());
		return toMillis();
	}

	private static final int[] DAY_OF_WEEK = {
		4, 0, 6, 2, 4, 0, 2, 5, 1, 3, 6, 1
	};

	public static int daysInMonth(int month, int year) {
		// Index month in the year's row minus the entry before it: daysInMonth(2, 1968) = 60 - 31
		// = 29, daysInMonth(2, 1969) = 425 - 397 = 28.
		int months = month + year % 4 * 12;
		return DAYS_IN_PREV_MONTHS[months] - DAYS_IN_PREV_MONTHS[months - 1];
	}

	public static int dayOfWeek(int month, int day, int year) {
		int y = year;
		int m = month;
		int d = day;

		int correction = 0;
		// Adds one only for dates after February 2000.
		if (y > 2000) {
			correction = 1;
		} else if (y == 2000) {
			if (m > 2) {
				correction = 1;
			}
		}

		// zero-based
		m -= 1;

		// January and February count as part of the previous year, so a leap day falls at the end
		// of the counted year.
		if (m < 2) {
			y -= 1; // January and February
		}

		// Trace for 1970/1/1: y 1969, 1969 + 492 - 19 + 4 + 1 + 0 = 2447, and 2447 % 7 = 4.
		return ((y + y/4 - y/100+ DAY_OF_WEEK[m] + d + correction) % 7);
	}

	public static int dayOfMonth(int month, int day, int year) {
		int offset = dayOfWeek(month, day, year);
		// Whole weeks already past plus the weekday value; for day 15, (14 / 7) * 7 = 14, then the
		// weekday is added.
		return ((day - 1) / 7) * DAYS_IN_WEEK + offset;
	}

	/**
	 * Entry i is the days before month i of the cycle counted from 1968/1/1; each row of twelve is
	 * one year, and the final 1461 ends both search loops.
	 */
	private static final int[] DAYS_IN_PREV_MONTHS = {
		0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335, 366,		// leap year 1968
		397, 425, 456, 486, 517, 547, 578, 609, 639, 670, 700, 731,		// normal year 1969
		762, 790, 821, 851, 882, 912, 943, 974, 1004, 1035, 1065, 1096,	// normal year 1970
		1127, 1155, 1186, 1216, 1247, 1277, 1308, 1339, 1369, 1400, 1430, 1461 // normal year 1971
	};

	public static class Time {
		public int millisecond;
		public int second;
		public int minute;
		public int hour;

		public Time() {
			set(0, 0, 0, 0);
		}

		public Time(int ms, int s, int mi, int hh) {
			set(ms, s, mi, hh);
		}

		public void set(int ms, int s, int mi, int hh) {
			this.millisecond = ms;
			this.second = s;
			this.minute = mi;
			this.hour = hh;
		}

		public void set(int millis) {
			// DAYS_IN_MILLIS itself stays in range and gives hour 24.
			if (millis > DAYS_IN_MILLIS) {
				millis = DAYS_IN_MILLIS;
			} else if (millis < 0) {
				millis = 0;
			}
			hour = millis / HOURS_IN_MILLIS;
			millis %= HOURS_IN_MILLIS;
			minute = millis / MINUTES_IN_MILLIS;
			millis %= MINUTES_IN_MILLIS;
			second = millis / SECONDS_IN_MILLIS;
			millis %= SECONDS_IN_MILLIS;
			millisecond = millis;
		}

		/**
		 * Int arithmetic; the largest value set(int) allows is one day, 86,400,000 ms.
		 */
		public int toMillis() {
			int millis = hour * HOURS_IN_MILLIS;
			millis += minute * MINUTES_IN_MILLIS;
			millis += second * SECONDS_IN_MILLIS;
			millis += millisecond;
			return millis;
		}
	}

	/**
	 * year counts from 1970 (year 0 is 1970), unlike DateTime's absolute year.
	 */
	public static class Date {
		public int day;
		public int month;
		public int year;

		public Date() {
			set(0, 1, 1);
		}

		public Date(int d, int m, int y) {
			set(d, m, y);
		}

		public Date(Date that) {
			set(that);
		}

		public Date(DateTime that) {
			set(that);
		}

		public void set(int d, int m, int y) {
			this.day = d;
			this.month = m;
			this.year = y;
		}

		public void set(Date that) {
			this.set(that.day, that.month, that.year);
		}

		public void set(DateTime that) {
			this.set(that.day, that.month, that.year - FIRST_YEAR);
		}

		/**
		 * Days counted from 1970/1/1; only the upper end is clamped.
		 */
		public void set(long days) {
			if (days > MAX_DAYS) {
				days = MAX_DAYS;
			}

			// the table starts in 1968, two years before the 1970 that year counts from
			year = (int) ((days + DAYS_IN_OFFSET) / DAYS_IN_FOUR_YEARS * 4) - 2;
			// Trace for days 0: cycle 0 gives year -2, the remainder 731 finds prevMonth 24, so
			// the year becomes 0 and the date is day 1, month 1, which is 1970/1/1.
			days = (days + DAYS_IN_OFFSET) % DAYS_IN_FOUR_YEARS;

			int prevMonth = 0;
			while (days >= DAYS_IN_PREV_MONTHS[prevMonth]) {
				prevMonth++;
			}
			prevMonth--;

			year += prevMonth / MONTHS_IN_YEAR;
			month = prevMonth % MONTHS_IN_YEAR + 1;
			day = (int) (days - DAYS_IN_PREV_MONTHS[prevMonth] + 1);
		}

		/**
		 * Clamps the result to 0..MAX_DAYS; toDays() 10 with days -15 gives 0.
		 */
		public void adjust(int days) {
			long data = toDays();
			if (days < 0) {
				if (-days > data) {
					data = 0;
				} else {
					data -= -days;
				}
			} else {
				data += days;
				if (data > MAX_DAYS) {
					data = MAX_DAYS;
				}
			}
			set(data);
		}

		public long toDays() {
			// Adding 2 moves the year base to 1968; year 0 gives 0 cycles - 731, and table[24] =
			// 731 brings 1970/1/1 back to 0.
			long days = (year + 2) / 4 * DAYS_IN_FOUR_YEARS - DAYS_IN_OFFSET;
			days += DAYS_IN_PREV_MONTHS[(year + 2) % 4 * 12 + month - 1] + (day - 1);
			return days;
		}

		public boolean before(Date that) {
			return compare(this, that) < 0;
		}

		public boolean after(Date that) {
			return compare(this, that) > 0;
		}

		/**
		 * Orders by year, then month, then day, returning -1, 0 or 1; fields are compared as
		 * stored, without normalizing.
		 */
		public static int compare(Date lhs, Date rhs) {
			if (lhs.year > rhs.year) {
				return 1;
			} else if (lhs.year < rhs.year) {
				return -1;
			}

			if (lhs.month > rhs.month) {
				return 1;
			} else if (lhs.month < rhs.month) {
				return -1;
			}

			if (lhs.day > rhs.day) {
				return 1;
			} else if (lhs.day < rhs.day) {
				return -1;
			}

			return 0;
		}

	}

	public Date getDate() {
		// Converts the absolute year to Date's 1970-based year; set(Date) adds FIRST_YEAR back.
		return new Date(day, month, year - FIRST_YEAR);
	}

	public Time getTime() {
		return new Time(millisecond, second, minute, hour);
	}

	/**
	 * Copies the fields only; call normalize() to roll over out-of-range values.
	 */
	public void set(Date date, Time time) {
		this.set(date);
		this.set(time);
	}

	public void set(Time time) {
		this.millisecond = time.millisecond;
		this.second = time.second;
		this.minute = time.minute;
		this.hour = time.hour;
	}

	public void set(Date date) {
		this.day = date.day;
		this.month = date.month;
		this.year = date.year + FIRST_YEAR;
	}
}
