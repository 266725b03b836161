package com.syvanex.alarms;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** Job 16: next alarm times, computed as AlarmProvider does (AlarmRepeat.set, getAlarmTime forward). */
public class RepeatScheduleTest {
	private static final TimeZone ZONE = TimeZone.getTimeZone("Europe/Berlin");
	private Locale mLocale;

	@Before
	public void fixLocale() {
		mLocale = Locale.getDefault();
		Locale.setDefault(Locale.US); // weeks from Sunday
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(mLocale);
	}

	private static long at(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance(ZONE);
		c.clear();
		c.set(y, m - 1, d, h, min);
		return c.getTimeInMillis();
	}

	/** The next alarm at or after from, as the provider's instance pass computes it. */
	private static long next(int type, int freq, int on, long start, long end, long from, long winStart, long winStop) {
		AlarmRepeat repeat = new AlarmRepeat();
		repeat.set(type, freq, on, start, end, winStart, winStop);
		return repeat.getAlarmTime(ZONE, from, true);
	}

	private static long next(int type, int freq, int on, long start, long from) {
		return next(type, freq, on, start, -1, from, 0, 0);
	}

	@Test
	public void leapYearsCountFrom1970() {
		// daily at 07:00, searched from 28 Feb 2028 08:00: the leap day comes next
		assertEquals(at(2028, 2, 29, 7, 0), next(4, 1, 0, at(2028, 2, 1, 7, 0), at(2028, 2, 28, 8, 0)));
		// every 2 days from 1 Jan 2026: 2 Mar is day 60, so 4 Mar after 2 Mar's has passed
		assertEquals(at(2026, 3, 4, 7, 0), next(4, 2, 0, at(2026, 1, 1, 7, 0), at(2026, 3, 2, 8, 0)));
		assertEquals(at(2026, 3, 2, 7, 0), next(4, 2, 0, at(2026, 1, 1, 7, 0), at(2026, 3, 1, 8, 0)));
		// 1970 and 2030 have no 29 February
		assertEquals(at(1970, 3, 1, 7, 0), next(4, 1, 0, at(1970, 1, 1, 7, 0), at(1970, 2, 28, 8, 0)));
		assertEquals(at(2030, 3, 1, 7, 0), next(4, 1, 0, at(2030, 1, 1, 7, 0), at(2030, 2, 28, 8, 0)));
		// the week count runs through the days too: every other Wednesday across 29 Feb 2024
		assertEquals(at(2024, 3, 13, 9, 0), next(5, 2, RepeatInfo.WED, at(2024, 1, 3, 9, 0), at(2024, 3, 1, 0, 0)));
	}

	@Test
	public void yearlyEveryTwoYearsTakesTheNextRepeatYear() {
		long start = at(2025, 3, 12, 9, 0);
		assertEquals(at(2027, 3, 12, 9, 0), next(7, 2, 0, start, at(2026, 7, 1, 0, 0)));
		assertEquals(at(2027, 3, 12, 9, 0), next(7, 2, 0, start, at(2025, 7, 1, 0, 0)));
		assertEquals(at(2027, 3, 12, 9, 0), next(7, 2, 0, start, at(2026, 2, 1, 0, 0)));
		assertEquals(start, next(7, 2, 0, start, at(2024, 1, 1, 0, 0)));
		// searched backward from a year between repeats: the repeat year before it
		AlarmRepeat back = new AlarmRepeat();
		back.set(7, 2, 0, start, -1, 0, 0);
		assertEquals(start, back.getAlarmTime(ZONE, at(2026, 1, 1, 0, 0), false));
		// 29 February goes off on the 28th in other years
		assertEquals(at(2029, 2, 28, 9, 0), next(7, 1, 0, at(2028, 2, 29, 9, 0), at(2028, 3, 1, 0, 0)));
	}

	@Test
	public void timeWindowOnALaterDayStartsAtItsStart() {
		long from8 = at(2026, 1, 1, 8, 0), to20 = at(2026, 1, 1, 20, 0), start = at(2026, 1, 1, 8, 0);
		// hourly on weekdays from Saturday 10 Jan 12:30: Monday at 08:00
		assertEquals(at(2026, 1, 12, 8, 0),
				next(3, 1, RepeatInfo.WEEKDAYS, start, -1, at(2026, 1, 10, 12, 30), from8, to20));
		// inside the window the next step of the hour; past its end the next day's start
		assertEquals(at(2026, 1, 12, 13, 0),
				next(3, 1, RepeatInfo.WEEKDAYS, start, -1, at(2026, 1, 12, 12, 30), from8, to20));
		assertEquals(at(2026, 1, 13, 8, 0),
				next(3, 1, RepeatInfo.WEEKDAYS, start, -1, at(2026, 1, 12, 20, 30), from8, to20));
		// every 15 minutes on every day
		assertEquals(at(2026, 1, 12, 9, 15),
				next(2, 15, RepeatInfo.EVERYDAY, start, -1, at(2026, 1, 12, 9, 7), from8, to20));
		// a window past midnight: 22:00 to 02:00 every hour, reached from Saturday noon on weekdays
		assertEquals(at(2026, 1, 12, 22, 0), next(3, 1, RepeatInfo.WEEKDAYS, start, -1,
				at(2026, 1, 10, 12, 0), at(2026, 1, 1, 22, 0), at(2026, 1, 1, 2, 0)));
	}

	@Test
	public void everyTypeFindsItsNextDay() {
		// once: its own time, and none after it
		long once = at(2026, 5, 4, 10, 0);
		assertEquals(once, next(0, 1, 0, once, at(2026, 5, 1, 0, 0)));
		assertEquals(0, next(0, 1, 0, once, once + 1));
		// weekly every 2 weeks on Monday and Wednesday from Monday 5 Jan: the week of 19 Jan
		long monday = at(2026, 1, 5, 9, 0);
		assertEquals(at(2026, 1, 7, 9, 0), next(5, 2, RepeatInfo.MON | RepeatInfo.WED, monday, at(2026, 1, 6, 0, 0)));
		assertEquals(at(2026, 1, 19, 9, 0), next(5, 2, RepeatInfo.MON | RepeatInfo.WED, monday, at(2026, 1, 8, 0, 0)));
		// monthly by date from the 31st: the month's last day when it is shorter
		long jan31 = at(2026, 1, 31, 9, 0);
		assertEquals(at(2026, 2, 28, 9, 0), next(6, 1, -1, jan31, at(2026, 2, 1, 0, 0)));
		assertEquals(at(2026, 3, 31, 9, 0), next(6, 1, -1, jan31, at(2026, 3, 1, 0, 0)));
		assertEquals(at(2028, 2, 29, 9, 0), next(6, 1, -1, jan31, at(2028, 2, 1, 0, 0)));
		// monthly by weekday: the second Tuesday (1 * 7 + 2), the last Sunday (4 * 7 + 0)
		assertEquals(at(2026, 2, 10, 9, 0), next(6, 1, 9, at(2026, 1, 13, 9, 0), at(2026, 1, 14, 0, 0)));
		assertEquals(at(2026, 2, 22, 9, 0), next(6, 1, 28, at(2026, 1, 25, 9, 0), at(2026, 2, 1, 0, 0)));
		assertEquals(at(2026, 3, 29, 9, 0), next(6, 1, 28, at(2026, 1, 25, 9, 0), at(2026, 3, 1, 0, 0)));
		// an end date stops the repeat after its day
		long end = at(2026, 3, 5, 0, 0);
		assertEquals(at(2026, 3, 5, 7, 0), next(4, 1, 0, at(2026, 3, 1, 7, 0), end, at(2026, 3, 4, 8, 0), 0, 0));
		assertEquals(0, next(4, 1, 0, at(2026, 3, 1, 7, 0), end, at(2026, 3, 5, 8, 0), 0, 0));
	}
}
