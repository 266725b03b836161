/*
 * Forwards alarm broadcasts to AlertService and keeps the single status-bar alert notification in
 * step with the alert table. onReceive copies the incoming intent into a service intent and takes
 * a wake lock before starting the service. updateAlertNotification queries the posted alerts
 * newest first, shows the top row, and counts the rest as missed alarms. It cancels the
 * notification when nothing is posted. makeNewAlertNotification builds the notification: tapping
 * it opens the Alert activity, and dismissing it broadcasts CLEAR_NOTIFICATIONS back to this
 * receiver.
 */
package com.syvanex.alarms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

public class AlertReceiver extends BroadcastReceiver {
	/**
	 * The column order here must match the ALERT_INDEX_* constants below, which read the cursor by
	 * position.
	 */
	private static final String[] ALERT_PROJECTION = new String[] {
		"_id", // 0
		"release_time", // 1
		"title", // 2
		"note", // 3
	};
	private static final int ALERT_INDEX_ID = 0;
	private static final int ALERT_INDEX_RELEASE_TIME = 1;
	private static final int ALERT_INDEX_TITLE = 2;
	private static final int ALERT_INDEX_NOTE = 3;
	/**
	 * Built once in the static block as "state=" followed by the STATE_POSTED value, so queries
	 * return only posted alerts.
	 */
	private static String sAlertsSelection;
	static {
		StringBuilder builder = new StringBuilder();
		builder.append("state"); builder.append('=');
		builder.append(Alarms.Alerts.STATE_POSTED);
		sAlertsSelection = builder.toString();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent();
		serviceIntent.setClass(context, AlertService.class);
		// The service intent has no action of its own, so the original action travels as an extra
		// next to the copied extras.
		serviceIntent.putExtras(intent);
		serviceIntent.putExtra("com.syvanex.alarms.action", intent.getAction());

		// The wake lock is taken before startService so the device stays awake until the service
		// runs; the lock object is static, so all receiver instances share it.
		synchronized (mStartServiceSync) {
			AlertService.acquireWakeLock(context);
			context.startService(serviceIntent);
		}
	}

	private static final Object mStartServiceSync = new Object();

	public static long updateAlertNotification(Context context,
			boolean immediate) {

		ContentResolver cr = context.getContentResolver();
		// -1 is returned whenever there is no posted alert or no resolver.
		long alertID = -1;

		if (cr == null) {
			return alertID;
		}
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// query the fired alerts, most recently released first
		Cursor cursor = cr.query(Alarms.Alerts.CONTENT_URI,
				ALERT_PROJECTION, sAlertsSelection, null,
				"release_time DESC, type ASC, first_alarm_time DESC, time DESC, title ASC");
		// With no cursor or no rows, any notification still showing is cancelled so a stale alert
		// does not stay visible.
		if (cursor == null) {
			nm.cancel(Alert.NOTIFICATION_ID);
			return alertID;
		}
		if (!cursor.moveToFirst()) {
			cursor.close();

			nm.cancel(Alert.NOTIFICATION_ID);
			return alertID;
		}

		alertID = cursor.getLong(ALERT_INDEX_ID);
		long time = cursor.getLong(ALERT_INDEX_RELEASE_TIME);
		String title = cursor.getString(ALERT_INDEX_TITLE);
		if (TextUtils.isEmpty(title)) {
			Resources res = context.getResources();

			title = res.getString(R.string.untitled_alarm);
		}
		String note = cursor.getString(ALERT_INDEX_NOTE);

		// Ticker text is the title only when immediate is true, so quiet refreshes update without
		// a ticker; the row count drives the missed-alarm summary.
		Notification notification = makeNewAlertNotification(context, title,
				note, (immediate ? title : null), time, cursor.getCount());

		cursor.close();

		nm.notify(Alert.NOTIFICATION_ID, notification);

		return alertID;
	}

	public static Notification makeNewAlertNotification(Context context,
			String title, String note, String tickerText, long time,
			int numAlarms) {

		Resources res = context.getResources();

		Intent alarmAlert = new Intent();
		alarmAlert.setClass(context, Alert.class);
		alarmAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent clearNotification = new Intent();
		clearNotification.setClass(context, AlertReceiver.class);
		clearNotification
				.setAction("com.syvanex.alarms.intent.action.CLEAR_NOTIFICATIONS");

		if (TextUtils.isEmpty(title)) {
			title = res.getString(R.string.untitled_alarm);
		}

		String helperString = note;
		// The note is replaced by a missed-alarm count that excludes the alarm shown: 2 rows use
		// the single string formatted with 1, and 5 rows use the multiple string formatted with 4.
		if (numAlarms > 1) {
			if (numAlarms == 2) {
				helperString = res
						.getString(R.string.alarm_alert_missed_alarms_single);
			} else {
				helperString = res
						.getString(R.string.alarm_alert_missed_alarms_multiple);
			}
			helperString = String.format(helperString, numAlarms - 1);
		}

		Notification notification = new Notification(R.drawable.stat_notify_alarm, tickerText, time);
		notification.setLatestEventInfo(context, title, helperString,
				PendingIntent.getActivity(context, 0, alarmAlert, 0));
		// Swiping the notification away sends CLEAR_NOTIFICATIONS to this receiver, which
		// onReceive passes to AlertService as that action.
		notification.deleteIntent = PendingIntent.getBroadcast(context, 0,
				clearNotification, 0);

		return notification;
	}
}
