package com.syvanex.alarms;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Sends the app's alarms and broadcasts and runs its alert service as the system does. */
final class SystemDelivery {
	private final Application app = AppRunner.app();
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private ServiceController<AlertService> service;
	private int startId;

	/** When the ALARM_REMINDER that AlarmManager holds comes due, AlarmManager sends it. */
	void fire() throws Exception {
		ScheduledAlarm due = scheduled(Alarms.ALARM_REMINDER_ACTION);
		assertNotNull("no ALARM_REMINDER", due);
		while (System.currentTimeMillis() < due.triggerAtTime) {
			Thread.sleep(20);
		}
		am.cancel(due.operation);
		deliver(shadowOf(due.operation).getSavedIntent());
	}

	/** The one alarm AlarmManager holds for the action, or null. */
	ScheduledAlarm scheduled(String action) {
		ScheduledAlarm found = null;
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				assertNull("more than one " + action, found);
				found = a;
			}
		}
		return found;
	}

	/** Delivers a broadcast as the system does, then runs the service. */
	void deliver(Intent sent) throws Exception {
		receive(sent);
		runService();
	}

	/** Hands a broadcast to the manifest's receiver, the type resolved by the provider, as the system does. */
	static void receive(Intent sent) throws Exception {
		Application app = AppRunner.app();
		Intent intent = new Intent(sent).setDataAndType(sent.getData(), sent.resolveTypeIfNeeded(app.getContentResolver()));
		List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(intent.toString(), 1, found.size());
		((BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).getDeclaredConstructor()
				.newInstance()).onReceive(app, intent);
	}

	/** Hands each intent the app started the service with to the one service, as the system does. */
	void runService() throws InterruptedException {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (service == null) {
				service = Robolectric.buildService(AlertService.class, i).create();
			}
			service.withIntent(i).startCommand(0, ++startId);
		}
		settle();
	}

	/** Lets the app's threads and loopers finish what is due now. */
	static void settle() throws InterruptedException {
		for (int n = 0; n < 3; n++) {
			joinThreads();
			for (Looper l : ShadowLooper.getAllLoopers()) {
				if (l.getThread().isAlive()) {
					shadowOf(l).idle();
				}
			}
		}
	}

	/** Waits for the app's worker threads to end. */
	static void joinThreads() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Thread-")) {
				t.join(10000);
			}
		}
	}

	/**
	 * An alarm as the editor saves it, due in a second unless given a time, with the caller's
	 * defaults and then the other columns given.
	 */
	static long addAlarm(ContentValues defaults, Object... columns) throws InterruptedException {
		ContentValues v = new ContentValues();
		v.put("type", 0);
		v.put("note", "");
		v.put("time", System.currentTimeMillis() + 1000);
		v.put("snooze_interval", 300);
		v.putAll(defaults);
		for (int i = 0; i < columns.length; i += 2) {
			if (columns[i + 1] instanceof String) {
				v.put((String) columns[i], (String) columns[i + 1]);
			} else {
				v.put((String) columns[i], ((Number) columns[i + 1]).longValue());
			}
		}
		long id = ContentUris.parseId(AppRunner.app().getContentResolver().insert(Alarms.Events.CONTENT_URI, v));
		settle();
		return id;
	}

	/** How many alerts are posted (fired and not yet snoozed or dismissed). */
	static int posted() {
		return AppRunner.count(Alarms.Alerts.CONTENT_URI, "state=1");
	}
}
