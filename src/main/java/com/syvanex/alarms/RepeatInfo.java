package com.syvanex.alarms;

import java.util.TimeZone;

/**
 * Repeat settings of an alarm. Computes the next or previous time
 * an alarm goes off.
 */
public class RepeatInfo {

    /**
     * Indicates no repeat
     */
    public static final int REPEAT_NONE = 0;
    /**
     * Indicates the alarm repeats at secondly intervals.
     */
    public static final int REPEAT_SECONDLY = 1;
    /**
     * Indicates the alarm repeats at minutely intervals.
     */
    public static final int REPEAT_MINUTELY = 2;
    /**
     * Indicates the alarm repeats at hourly intervals.
     */
    public static final int REPEAT_HOURLY = 3;
    /**
     * Indicates the alarm repeats at daily intervals.
     */
    public static final int REPEAT_DAILY = 4;
    /**
     * Indicates the alarm repeats at weekly intervals.
     */
    public static final int REPEAT_WEEKLY = 5;
    /**
     * Indicates the alarm repeats at monthly intervals.
     */
    public static final int REPEAT_MONTHLY = 6;
    /**
     * Indicates the alarm repeats at yearly intervals.
     */
    public static final int REPEAT_YEARLY = 7;

    /**
     * Sunday repeat day.
     */
    public static final int SUN = 0x01;
    /**
     * Monday repeat day.
     */
    public static final int MON = 0x02;
    /**
     * Tuesday repeat day.
     */
    public static final int TUE = 0x04;
    /**
     * Wednesday repeat day.
     */
    public static final int WED = 0x08;
    /**
     * Thursday repeat day.
     */
    public static final int THU = 0x10;
    /**
     * Friday repeat day.
     */
    public static final int FRI = 0x20;
    /**
     * Saturday repeat day.
     */
    public static final int SAT = 0x40;
    /**
     * Every day repeat.
     */
    public static final int EVERYDAY = SUN | MON | TUE | WED | THU | FRI | SAT;
    /**
     * Week end repeat.
     */
    public static final int WEEKENDS = SUN | SAT;
    /**
     * Week days repeat.
     */
    public static final int WEEKDAYS = EVERYDAY ^ WEEKENDS;
    /**
     * The last Sunday of the month.
     */
    public static final int LAST_SUNDAY = 28;

    /**
     * No end date
     */
    public static final long NO_END_DATE = -1;



    /**
     * Indexed by day of week, 0 for Sunday. SUN appears again at index 7 so that firstDayOfWeek +
     * i, with a first day of 1 and i up to 6, stays in range and wraps to Sunday.
     */
    public static final int DAYS[] = {SUN, MON, TUE, WED, THU, FRI, SAT, SUN};

    /**
     * One of the REPEAT_* types.
     */
    protected int repeatType;

    /**
     * Number of repeat units (seconds, minutes, hours, days, weeks, months, years)
     * between two alarms.
     */
    protected int repeatFrequency;

    /**
     * For weekly, hourly, minutely and secondly repeats a bitmask of the days
     * (SUN..SAT) to repeat on.
     * For monthly repeats a negative value repeats on the day of month of the
     * start date; otherwise it is the week of the month times 7 plus the day
     * of week, where values from LAST_SUNDAY on mean the last week of the month.
     */
    protected int repeatOn;

    /**
     * The first day of the week: 0 for Sunday, 1 for Monday.
     */
    protected int repeatStartOfWeek;

    /**
     * The start of the repeat, in milliseconds.
     */
    protected long repeatStartTime;

    /**
     * The end of the repeat, in milliseconds, or NO_END_DATE.
     */
    protected long repeatEndTime;

    /**
     * The start of the daily time window for hourly, minutely and secondly
     * repeats, in milliseconds.
     */
    protected long startTime;

    /**
     * The end of the daily time window for hourly, minutely and secondly
     * repeats, in milliseconds.
     */
    protected long stopTime;


    /**
     * Creates a new RepeatInfo object configured for none repeats.
     */
    public RepeatInfo() {
        set(REPEAT_NONE, 1, 0, 0, NO_END_DATE, 0, 0);
        repeatStartOfWeek = 0;
    }

    /**
     * Construct a repeat from repeatinfo that will share
     * all the same information.
     */
    public RepeatInfo(RepeatInfo repeatInfo) {
        set(repeatInfo);
    }

    /**
     * Creates a new RepeatInfo object configured for none repeats
     * with the given first day of week.
     */
    public RepeatInfo(int firstDayOfWeek) {
        set(REPEAT_NONE, 1, 0, 0, NO_END_DATE, 0, 0);
        setFirstDayOfWeek(firstDayOfWeek);
    }

    /**
     * Copies all settings of the given repeat.
     * @param repeatInfo the repeat to copy
     */
    public void set(RepeatInfo repeatInfo) {
        set(repeatInfo.repeatType, repeatInfo.repeatFrequency,
                repeatInfo.repeatOn, repeatInfo.repeatStartTime,
                repeatInfo.repeatEndTime, repeatInfo.startTime,
                repeatInfo.stopTime);
        setFirstDayOfWeek(repeatInfo.repeatStartOfWeek);
    }

    /**
     * Sets the repeat settings including the daily time window.
     * @param type what kind of repetition to use
     * @param frequency how many (days/weeks/months/...) to repeat this alarm
     * @param repeat days to repeat on
     * @param start start of the repeat
     * @param end end of the repeat
     * @param startTime start of the daily time window
     * @param stopTime end of the daily time window
     */
    public void set(int type, int frequency,
            int repeat, long start,
            long end, long startTime, long stopTime) {
        this.repeatType = type;
        this.repeatFrequency = frequency;
        this.repeatOn = repeat;
        this.repeatStartTime = start;
        this.repeatEndTime = end;
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    /**
     * Sets the repeat settings and clears the daily time window.
     * @param type what kind of repetition to use
     * @param frequency how many (days/weeks/months/...) to repeat this alarm
     * @param repeat days to repeat on
     * @param start start of the repeat
     * @param end end of the repeat
     */
    public void set(int type, int frequency,
            int repeat, long start,
            long end) {
        this.repeatType = type;
        this.repeatFrequency = frequency;
        this.repeatOn = repeat;
        this.repeatStartTime = start;
        this.repeatEndTime = end;
        this.startTime = 0;
        this.stopTime = 0;
    }

    /**
     * Creates a new RepeatInfo with the given settings.
     * @param type what kind of repetition to use
     * @param frequency how many (days/weeks/months/...) to repeat this alarm
     * @param repeat days to repeat on
     * @param firstDayOfWeek the first day of the week
     * @param start start of the repeat
     * @param end end of the repeat
     * @param startTime start of the daily time window
     * @param stopTime end of the daily time window
     */
    public RepeatInfo(int type, int frequency,
            int repeat, int firstDayOfWeek, long start,
            long end, int startTime, int stopTime) {
        set(type, frequency, repeat, start, end, startTime, stopTime);
        setFirstDayOfWeek(firstDayOfWeek);
    }

    /**
     * Sets the repetition type for this event.
     * @param type
     */
    public void setRepeatType(int type) {
        repeatType = type;
    }

    /**
     * Sets the repeat frequency for this repeat. THis is an integer such that:
     * repeatType has this unit. For example, REPEAT_MINUTELY with repeatFrequency 5
     * means every 5 minutes.
     * @param frequency
     */
    public void setRepeatFrequency(int frequency) {
        repeatFrequency = frequency;
    }

    /**
     * Sets the repeatOn value (days to repeat on)
     * @param repeatOn
     */
    public void setRepeatOn(int repeatOn) {
        this.repeatOn = repeatOn;
    }

    /**
     * Sets the start of the daily time window.
     * @param startTime time in milliseconds
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Sets the end of the daily time window.
     * @param stopTime time in milliseconds
     */
    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    /**
     * Sets the end date for the repeat.
     * @param endDate time in milliseconds
     */
    public void setEndDate(long endDate) {
        this.repeatEndTime = endDate;
    }

    /**
     * Sets the start date for the repeat.
     * @param date time in milliseconds
     */
    public void setRepeatTime(long date) {
        this.repeatStartTime = date;
    }

    /**
     * Sets the first day of this week: Monday for positive values, Sunday otherwise.
     * @param firstDayOfWeek
     */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        // Only 0 or 1 are kept, which keeps firstDayOfWeek + i within the eight entries of DAYS.
        repeatStartOfWeek = firstDayOfWeek > 0 ? 1 : 0;
    }

    /**
     * @return the repetition type of this event
     */
    public int getRepeatType() {
        return repeatType;
    }

    /**
     * @return the days to repeat on
     */
    public int getRepeatOn() {
        return repeatOn;
    }
    /**
     * @return the repetition frequency
     */
    public int getRepeatFrequency() {
        return repeatFrequency;
    }

    /**
     * @return the start of the daily time window
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return the end of the daily time window
     */
    public long getStopTime() {
        return stopTime;
    }

    /**
     * @return the end date for the repetition
     */
    public long getEndDate() {
        return repeatEndTime;
    }

    /**
     * @return the start date for the repetition
     */
    public long getRepeatTime() {
        return repeatStartTime;
    }

    /**
     * @return the first day of week: 0 for Sunday, 1 for Monday
     */
    public int getFirstDayOfWeek() {
        return repeatStartOfWeek;
    }

    /**
     * Gets the time of the alarm closest to the given time.
     * @param timeZone the time zone to compute in
     * @param raw the reference time in milliseconds
     * @param searchForward true to search for an alarm at or after raw,
     * false to search for an alarm at or before raw
     * @return the alarm time, or 0 if there is none
     */
    public final long getAlarmTime(TimeZone timeZone, long raw, boolean searchForward) {
        long time;

        if (repeatType != REPEAT_NONE) {
            DateTime.Date lastDate = new DateTime.Date();
            DateTime startTime = new DateTime(timeZone, repeatStartTime);
            DateTime endTime = new DateTime(timeZone, repeatEndTime);
            // The end date must be copied out before the next line turns endTime into the search
            // cursor, starting at raw.
            DateTime.Date endDate = endTime.getDate();
            endTime.set(raw);

            // A match can still fall on the wrong side of raw when it lands on raw's own day, for
            // example a daily 07:00 alarm searched forward from 09:00. The cursor then moves one
            // day in the search direction and the search repeats until findNextRepeat runs past
            // the start or end of the repeat.
            while (findNextRepeat(timeZone, startTime, endDate, endTime, searchForward)) {

                time = endTime.toMillis();

                if (searchForward) {
                    if (time >= raw) {
                        return time;
                    }
                } else {
                    if (time <= raw) {
                        return time;
                    }
                }

                lastDate.set(endTime);
                lastDate.adjust(searchForward ? 1 : -1);
                endTime.set(lastDate);
            }
        } else {
            // A repeat of type REPEAT_NONE goes off only at repeatStartTime.
            time = repeatStartTime;

            if (searchForward) {
                if (time >= raw) {
                    return time;
                }
            } else {
                if (time <= raw) {
                    return time;
                }
            }
        }

        // 0 means there is no alarm on this side of raw.
        return 0;
    }

    /**
     * Moves date to the next (or previous) day of a weekly repeat.
     * @param date the date to start from; set to the found date
     * @param start the start date of the repeat
     * @param frequency number of weeks between repeats
     * @param searchForward direction of the search
     * @return true if set was successful, false if no matches were found
     */
    private final boolean findNextWeeklyRepeat(DateTime.Date date, DateTime.Date start, int frequency, boolean searchForward) {
        int details = repeatOn;
        long currentDays = date.toDays();
        long startDays = start.toDays();
        // Position of 1 Jan 1970 within a week that begins on repeatStartOfWeek. Adding it to a
        // day count makes division by 7 count whole weeks from a week boundary. With a Sunday
        // start and Thursday as day 4, day 3 (Sunday 4 Jan) gives (4 + 3) / 7 = 1, the first new
        // week.
        int daysOffset = (DateTime.dayOfWeek(1, 1, 1970) - repeatStartOfWeek + 7) % 7;
        // Absolute day of week of the date, used to index DAYS. Date.year counts from 1970.
        int startWeekDay = DateTime.dayOfWeek(date.month, date.day, date.year+1970);
        // Position of the date within the user's week, 0 for the first day through 6 for the last.
        int weekDay = (startWeekDay - repeatStartOfWeek + 7) % 7;


        // Weeks from the start week modulo frequency; zero means the date lies in a repeat week.
        // findNextRepeat keeps the date at or after the start, so the value is never negative.
        // frequency must be at least 1.
        int weeksBetween =
            (int )(((daysOffset + currentDays) / 7 - (daysOffset+startDays) / 7) % frequency);

        int daysOff = 0;
        if (weeksBetween != 0) {
            if (searchForward) {
                // Skip to the first day of the next repeat week. Example: frequency 3,
                // weeksBetween 1 and weekDay 2 give 2 * 7 - 2 = 12 days ahead.
                daysOff = (frequency - weeksBetween) * 7 - weekDay;
                weekDay = 0;
                startWeekDay = (startWeekDay + daysOff) % 7;
            } else {
                // Step back to the last day of the previous repeat week. Example: weeksBetween 1
                // and weekDay 2 give 7 - 4 = 3 days back, the last day of the week before.
                daysOff = weeksBetween * 7 - (6 - weekDay);
                weekDay = 6;
                startWeekDay = (startWeekDay - daysOff % 7 + 7) % 7;
            }
        }

        if (searchForward) {
            // Scans at most seven days for a day selected in repeatOn. When the scan crosses the
            // end of the user's week, it also skips the frequency - 1 weeks without repeats.
            // repeatOn needs at least one day bit.
            for (int c = 0; c < 7 && (DAYS[startWeekDay]&details) != DAYS[startWeekDay]; c++) {
                ++daysOff;
                if (++startWeekDay == 7) startWeekDay = 0;
                if (++weekDay == 7) {
                    daysOff += (frequency-1)*7;
                }
            }

            // days after 1970 that can still be represented (up to 2038)
            if (daysOff + currentDays > DateTime.MAX_DAYS) {
                return false;
            }

            date.set(daysOff + currentDays);
        } else {
            // Mirror of the forward scan. Passing the first day of the week skips back over the
            // weeks without repeats.
            for (int c = 0; c < 7 && (DAYS[startWeekDay]&details) != DAYS[startWeekDay]; c++) {
                ++daysOff;
                if (startWeekDay == 0) startWeekDay = 6;
                else --startWeekDay;

                if (weekDay == 0) {
                    daysOff += (frequency-1)*7;
                    weekDay = 6;
                } else --weekDay;
            }

            if (currentDays - daysOff > currentDays) {
                return false;
            }

            date.set(currentDays - daysOff);
        }
        return true;
    }

    /**
     * Finds the next repeat time within the daily window from startTime to
     * stopTime (which may wrap past midnight). All times are milliseconds
     * of the day. Returns startTime if curTime is outside of the window or
     * the next repeat would leave it.
     */
    private final int findNextTimeRepeat(int startTime, int stopTime, int curTime, int frequency) {
        int defaultAlarmTime = startTime;
        int newRepeatTime;
        int count;

        if (startTime < stopTime) {
            if (curTime > startTime && curTime <= stopTime) {
                // Rounds up to the next multiple of frequency after startTime. Example: start
                // 09:00, stop 17:00, frequency 30 minutes and curTime 09:40 give count 1 with a
                // remainder, so count 2 and 10:00. frequency must be positive.
                count = (curTime - startTime) / frequency;
                if ((curTime - startTime - frequency * count) != 0) {
                    count++;
                }
                newRepeatTime = startTime + count * frequency;
                if (newRepeatTime > stopTime) {
                    newRepeatTime = defaultAlarmTime;
                }
            } else {
                newRepeatTime = defaultAlarmTime;
            }
        } else if (curTime > startTime) {
            count = (curTime - startTime) / frequency;
            if ((curTime - startTime - frequency * count) != 0) {
                count++;
            }
            newRepeatTime = startTime + count * frequency;
            // 86400000 milliseconds per day
            if (newRepeatTime >= DateTime.DAYS_IN_MILLIS) {
                newRepeatTime -= DateTime.DAYS_IN_MILLIS;
                if (newRepeatTime > stopTime) {
                    newRepeatTime = defaultAlarmTime;
                }
            }
        } else if (curTime <= stopTime) {
            // curTime lies in the morning part of a wrapped window, so the distance is measured
            // from the previous evening's start. Example: start 22:00, stop 02:00, hourly, curTime
            // 00:30: 2.5 hours round up to 3, giving 01:00.
            count = (curTime + DateTime.DAYS_IN_MILLIS - startTime) / frequency;
            if ((curTime + DateTime.DAYS_IN_MILLIS - startTime - frequency * count) != 0) {
                count++;
            }
            newRepeatTime = (count * frequency) + startTime - DateTime.DAYS_IN_MILLIS;
            if (newRepeatTime > stopTime) {
                newRepeatTime = defaultAlarmTime;
            }
        } else {
            newRepeatTime = defaultAlarmTime;
        }

        return newRepeatTime;
    }

    private DateTime.Time getNextTime(TimeZone timeZone, DateTime dt, DateTime time) {

        int frequency = repeatFrequency;
        switch (repeatType) {
            case REPEAT_SECONDLY: {
                // Frequency becomes milliseconds in an int. Secondly frequencies above 2147483,
                // minutely above 35791 or hourly above 596 overflow.
                frequency *= 1000;
            }
            break;
            case REPEAT_MINUTELY: {
                frequency *= 60*1000;
            }
            break;
            case REPEAT_HOURLY: {
                frequency *= 1000*60*60;
            }
            break;

            default:
                // Daily and longer repeats keep the time of day of the repeat start.
                return dt.getTime();
        }

        // Only the time of day of startTime and stopTime in the given zone matters; one DateTime
        // is reused for both.
        DateTime start = new DateTime(timeZone, startTime);
        int minStart = start.getTime().toMillis();
        start.set(stopTime);
        int minStop =  start.getTime().toMillis();
        DateTime.Time t =time.getTime();
        int millis =  findNextTimeRepeat(minStart, minStop, t.toMillis(), frequency);
        t.set(millis);
        return t;
    }

    /**
     * Sets time to the next (or previous) repeat at or after (before) its
     * current value.
     * @param timeZone the time zone to compute in
     * @param dt the start of the repeat
     * @param endDate the last valid date
     * @param time the time to start from; set to the found repeat
     * @param searchForward direction of the search
     * @return true if set was successful, false if no matches were found
     */
    private final boolean findNextRepeat(TimeZone timeZone, DateTime dt, DateTime.Date endDate, DateTime time, boolean searchForward) {
        // we must make sure that we choose a date within start ... date... end
        DateTime.Date date = dt.getDate();
        DateTime.Date current = time.getDate();
        DateTime.Date canidate = new DateTime.Date();

        // Clamp the search into the repeat's date range. Starting outside it on the far side of
        // the search direction means no match.
        if (searchForward) {
            if (current.after(endDate)) {
                return false;
            } else if (current.before(date)) {
                current.set(date);
            }
        } else {
            if (current.before(date)) {
                return false;
            } else if (current.after(endDate)) {
                current.set(endDate);
            }
        }

        int frequency = repeatFrequency;
        // day selection for monthly repeats
        int details = repeatOn;

        // the repeat algorithm is data driven (repeatType)
        switch (repeatType) {
            case REPEAT_YEARLY: {
                // the day and month stay same
                canidate.day = date.day;
                canidate.month = date.month;

                int yearOffset;
                if (searchForward) {
                    // Rounds the year distance up to a multiple of frequency. Example: start year
                    // 2000, current 2004 and frequency 3 give (4 + 2) / 3 * 3 = 6, so 2006.
                    yearOffset = (current.year-date.year + frequency-1) / frequency * frequency;

                    // move on to next repeat if we have already passed current in a repeat year
                    if ((current.month > date.month ||
                            (current.month == date.month &&
                             current.day > date.day)) && ((current.year-date.year) % frequency) == 0) {
                        yearOffset += frequency;
                    }
                } else {
                    // Rounds down instead: with the same numbers, 4 / 3 * 3 = 3, so 2003.
                    yearOffset = (current.year-date.year) / frequency * frequency;

                    // move on to previous repeat if current comes before it in a repeat year
                    if ((current.month < date.month ||
                            (current.month == date.month &&
                             current.day < date.day)) && ((current.year-date.year) % frequency) == 0) {
                        yearOffset -= frequency;
                    }
                }

                // A 29 February start falls on 28 February in years without that day.
                if (canidate.month == 2 && canidate.day == 29 &&
                        canidate.day > DateTime.daysInMonth(canidate.month, date.year+yearOffset+1970)) {
                    canidate.day = DateTime.daysInMonth(canidate.month, date.year+yearOffset+1970);
                }

                // if the years would put us past max date, return false
                if (date.year+yearOffset >= DateTime.NUMBER_OF_YEARS) {
                    return false;
                }

                canidate.year = date.year+yearOffset;
            } break;

            case REPEAT_MONTHLY: {
                if (details >= 0) {
                    // repeat on a day of week in a given week of the month
                    int monthsOff = (current.year-date.year)*12 + (current.month-date.month);
                    int totalMonthsOff;
                    if (searchForward) {
                        // Rounded up for a forward search and down for a backward one, to land on
                        // a repeat month.
                        totalMonthsOff = (monthsOff+frequency-1) / frequency * frequency;
                    } else {
                        totalMonthsOff = monthsOff / frequency * frequency;
                    }

                    while (true) {
                        int year = date.year + (date.month-1 + totalMonthsOff)/12;
                        // if the years would put us past max date, return false
                        if (year >= DateTime.NUMBER_OF_YEARS) {
                            return false;
                        }
                        canidate.year = year;
                        canidate.month = (date.month-1+totalMonthsOff) % 12 + 1;

                        int firstDay = DateTime.dayOfWeek(canidate.month, 1, canidate.year+1970);
                        int targetDay;
                        // details is week index * 7 + day of week, and firstDay is the day of week
                        // of the 1st. Example: details 9 is the second Tuesday. In a month
                        // beginning on Thursday (4), 9 % 7 = 2 is less than 4, so targetDay = 9 +
                        // 7 - 4 + 1 = 13.
                        if (details % 7 >= firstDay) {
                            targetDay = details - firstDay + 1;
                        } else {
                            targetDay = details + 7 - firstDay + 1;
                        }
                        // the last week may not exist in shorter months
                        if (details >= LAST_SUNDAY &&
                                targetDay > DateTime.daysInMonth(canidate.month, canidate.year+1970)) {
                            // Values from LAST_SUNDAY (week index 4) ask for a fifth occurrence.
                            // Where the month has none, the fourth is used, which is then the
                            // last.
                            targetDay -= 7;
                        }
                        canidate.day = targetDay;

                        // Steps frequency months at a time until the candidate lies on the correct
                        // side of current. The year check above ends a forward search.
                        if (searchForward) {
                            if (canidate.before(current)) {
                                totalMonthsOff += frequency;
                                continue;
                            }
                            break;
                        }
                        if (!canidate.after(current)) {
                            break;
                        }
                        totalMonthsOff -= frequency;
                    }
                } else {
                    // repeat on the day of month of the start date
                    int monthsOff = (current.year-date.year)*12 + (current.month-date.month);
                    int totalMonthsOff;
                    if (searchForward) {
                        totalMonthsOff = (monthsOff+frequency-1) / frequency * frequency;
                        // Only when the current month is itself a repeat month; otherwise the
                        // round-up already moved to a later month. Example: a start on the 20th
                        // every 2 months, searched from the 25th of a repeat month, moves 2 months
                        // ahead.
                        if (current.day > date.day && ((monthsOff % frequency) == 0)) {
                            totalMonthsOff += frequency;
                        }
                    } else {
                        totalMonthsOff = monthsOff / frequency * frequency;
                        if (current.day < date.day && ((monthsOff % frequency) == 0)) {
                            totalMonthsOff -= frequency;
                        }
                    }

                    int year = date.year + (date.month-1 + totalMonthsOff)/12;
                    // if the years would put us past max date, return false
                    if (year >= DateTime.NUMBER_OF_YEARS) {
                        return false;
                    }

                    canidate.year = year;
                    canidate.month = (date.month-1+totalMonthsOff) % 12 + 1;
                    canidate.day = date.day;

                    int end = DateTime.daysInMonth(canidate.month, canidate.year+1970);
                    // A start on the 31st falls on the 30th in April and on the 28th or 29th in
                    // February.
                    if (canidate.day > end) canidate.day = end;
                }
            } break;

            case REPEAT_HOURLY:
            case REPEAT_MINUTELY:
            case REPEAT_SECONDLY:
                // treated as a weekly repeat on the selected days
                frequency = 1;
                // fall through
            case REPEAT_WEEKLY:{
                canidate.set(current);
                if (!findNextWeeklyRepeat(canidate, date, frequency, searchForward)) {
                    return false;
                }
            } break;

            case REPEAT_DAILY: {
                long currentDays = current.toDays();
                long startDays = date.toDays();

                int daysOff = 0;
                if (searchForward) {
                    // Rounds up to a repeat day. Example: start day 100, current day 105 and
                    // frequency 3 give (5 + 2) / 3 * 3 = 6, so day 106.
                    daysOff = (int)((currentDays - startDays + frequency-1) / frequency * frequency);
                } else {
                    daysOff = (int)((currentDays - startDays) / frequency * frequency);
                }

                // days after 1970 that can still be represented (up to 2038)
                if (daysOff + startDays > DateTime.MAX_DAYS) {
                    return false;
                }

                // actually set the date to the correct julian day
                canidate.set(daysOff + startDays);
            } break;

            default:
                return false;
        }

        if (searchForward) {
            // the found date must not be past the end
            if (canidate.after(endDate)) {
                return false;
            }

            // here target must not be before current.
            if (canidate.before(current)) {
                return false;
            }
        } else {
            // here target must not be before the start date.
            if (canidate.before(date)) {
                return false;
            }
        }

        // now get the correct time and timezone; a later day starts at the start of its window
        if (canidate.after(time.getDate())) {
            time.set(new DateTime(timeZone, startTime).getTime());
        }
        time.set(getNextTime(timeZone, dt, time));
        time.set(canidate);
        return true;
    }

}
