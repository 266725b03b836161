/*
 * Fills an alert list row or toast view from a cursor laid out as Alert.ALERT_PROJECTION. The
 * title falls back to an untitled label when empty. The release time gets AM/PM markers, a date is
 * added unless the alert is recent and from today's weekday, and an empty note is hidden. One
 * Calendar and one DateFormat are reused for every row; setDateTimeFormat rebuilds them and is
 * also called from Alert.onResume.
 */
package com.syvanex.alarms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class AlertItem {
    /**
     * Shared scratch calendar: setTime sets it to the row's release time and bindView then reads
     * that value for the date, so setTime must run first.
     */
    private Calendar mCalendar;
    private DateFormat mFormat = null;
    private String mUntitledAlarm = null;

    public AlertItem(final Context context) {
        setDateTimeFormat(context);

    }

    public void showAlertToast(final Context context, final ContentResolver cr, final long alertId) {
        final Uri uri = ContentUris.withAppendedId(Alarms.Alerts.CONTENT_URI, alertId);
        // Reads the single alert row synchronously on the calling thread.
        final Cursor cursor = cr.query(uri, Alert.ALERT_PROJECTION, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = inflater.inflate(R.layout.alert_toast, null);
                bindView(view, context, cursor);
                final Toast toast = new Toast(context);
                toast.setView(view);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
    }

    public void bindView(final View view, final Context context, final Cursor cursor) {
        final TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getAlarmTitle(context, cursor));
        final TextView time = (TextView) view.findViewById(R.id.time);
        final TextView am = (TextView) view.findViewById(R.id.am);
        final TextView pm = (TextView) view.findViewById(R.id.pm);
        // The time shown is release_time, not first_alarm_time.
        final long alarmTime = cursor.getLong(Alert.INDEX_RELEASE_TIME);
        setTime(context, time, am, pm, alarmTime);
        final TextView dateView = (TextView) view.findViewById(R.id.date);
        if (dateView != null) {
            final long now = System.currentTimeMillis();
            final Calendar now_calendar = Calendar.getInstance();
            // Example: an alert released at 23:00 yesterday and viewed at 08:00 today is under a
            // day old, but the weekdays differ, so the date is shown.
            if (now - alarmTime < DateUtils.DAY_IN_MILLIS && mCalendar.get(Calendar.DAY_OF_WEEK) == now_calendar.get(Calendar.DAY_OF_WEEK)) {
                dateView.setVisibility(View.GONE);
            } else {
                dateView.setVisibility(View.VISIBLE);
                // A short date is used within the current year and a long date for any other year.
                if (mCalendar.get(Calendar.YEAR) == now_calendar.get(Calendar.YEAR)) {
                    dateView.setText(mFormat.formatDate(context, mCalendar, DateFormat.SHORT_DATE));
                } else {
                    dateView.setText(mFormat.formatDate(context, mCalendar, DateFormat.LONG_DATE));
                }
            }
        }

        final TextView note = (TextView) view.findViewById(R.id.note);
        final String alarmNote = cursor.getString(Alert.INDEX_NOTE);
        if (TextUtils.isEmpty(alarmNote)) {
            note.setVisibility(View.GONE);
        } else {
            note.setText(alarmNote);
            note.setVisibility(View.VISIBLE);
        }
    }

    public void setDateTimeFormat(final Context context) {
        mCalendar = Calendar.getInstance();
        mFormat = new DateFormat(context);
    }

    private String getAlarmTitle(final Context context, final Cursor cursor) {
        String title = cursor.getString(Alert.INDEX_TITLE);
        if (TextUtils.isEmpty(title)) {
            // The label is loaded once and cached for later rows.
            if (mUntitledAlarm == null) {
                mUntitledAlarm = context.getResources().getString(R.string.untitled_alarm);
            }
            title = mUntitledAlarm;
        }
        return title;
    }

    private void setTime(final Context context, final TextView time, final TextView am, final TextView pm, final long alarmTime) {
        mCalendar.setTimeInMillis(alarmTime);
        final String formattedTime = mFormat.formatTime(context, mCalendar.getTime(), DateFormat.SHORT_TIME);
        // In 24-hour format both markers are hidden; otherwise only the marker matching the hour
        // is shown.
        if (!mFormat.is24HourFormat()) {
            if (mCalendar.get(Calendar.AM_PM) == Calendar.AM) {
                am.setVisibility(View.VISIBLE);
                pm.setVisibility(View.GONE);
            } else {
                pm.setVisibility(View.VISIBLE);
                am.setVisibility(View.GONE);
            }
        } else {
            am.setVisibility(View.GONE);
            pm.setVisibility(View.GONE);
        }
        time.setText(formattedTime);
    }

}
