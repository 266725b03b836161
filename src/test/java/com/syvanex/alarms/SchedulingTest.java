/*
 * Robolectric tests check that the single ALARM_REMINDER scheduled with AlarmManager moves to the
 * soonest enabled alarm as alarms are added, disabled, edited and deleted, and after boot, time,
 * timezone and locale broadcasts. Each change goes through the content resolver or a broadcast,
 * then SystemDelivery.settle lets the provider's reschedule finish. assertScheduled then reads the
 * alarm's time and intent, the NEXT_ALARM_FORMATTED system setting and the last
 * ACTION_ALARM_CHANGED broadcast.
 */
package com.syvanex.alarms;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.syvanex.alarms.SystemDelivery.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
	private static final long HOUR = 3600000L;
	private final Application app = AppRunner.app();
	private final ContentResolver cr = app.getContentResolver();
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final SystemDelivery system = new SystemDelivery();

	@Test
	public void savingDisablingEditingAndDeletingMoveTheOneReminder() throws Exception {
		long now = System.currentTimeMillis();
		// The later alarm is added first, so the reminder must move when the sooner one arrives:
		// one hour ahead, not two.
		long later = addAlarm("Later", now + 2 * HOUR);
		long sooner = addAlarm("Sooner", now + HOUR);
		assertScheduled(now + HOUR);

		// Disabling the sooner alarm leaves the later one, two hours ahead, as the soonest.
		Alarms.Events.setEnabled(cr, sooner, false);
		settle();
		assertScheduled(now + 2 * HOUR);

		ContentValues edit = new ContentValues();
		edit.put("time", now + 3 * HOUR);
		cr.update(ContentUris.withAppendedId(Alarms.Events.CONTENT_URI, later), edit, null, null);
		settle();
		assertScheduled(now + 3 * HOUR);

		// deleted as the list and the editor delete: the row, then a reschedule
		cr.delete(ContentUris.withAppendedId(Alarms.Events.CONTENT_URI, later), null, null);
		// The delete is followed by an explicit reschedule, as the list and the editor do.
		Alarms.Events.rescheduleAlarms(cr, 0);
		settle();
		assertNull(reminder());
		assertEquals("", Settings.System.getString(cr, Settings.System.NEXT_ALARM_FORMATTED));
		// Default true, so a broadcast without alarmSet fails here.
		assertFalse(lastAlarmChanged().getBooleanExtra("alarmSet", true));
	}

	@Test
	public void bootTimeChangeAndTheProvidersCheckReschedule() throws Exception {
		long now = System.currentTimeMillis();
		addAlarm("Wake", now + HOUR);
		// the provider's own check, set when it started
		ScheduledAlarm check = system.scheduled(AlarmReceiver.RESCHEDULE);
		assertNotNull("no RESCHEDULE check", check);
		// The saved intent of the provider's own check plus the boot, time, timezone and locale
		// broadcasts; each must set the reminder again.
		Intent[] causes = { shadowOf(check.operation).getSavedIntent(),
				new Intent(Intent.ACTION_BOOT_COMPLETED), new Intent(Intent.ACTION_TIME_CHANGED),
				new Intent(Intent.ACTION_TIMEZONE_CHANGED), new Intent(Intent.ACTION_LOCALE_CHANGED) };
		for (Intent cause : causes) {
			// Cancelling first means the assertion below passes only if this cause scheduled the
			// reminder anew.
			am.cancel(reminder().operation);
			assertNull(reminder());
			SystemDelivery.receive(cause);
			settle();
			assertScheduled(now + HOUR);
		}
	}

	private long addAlarm(String title, long time) throws InterruptedException {
		return SystemDelivery.addAlarm(new ContentValues(), "title", title, "time", time);
	}

	private void assertScheduled(long time) {
		ScheduledAlarm reminder = reminder();
		assertNotNull("no ALARM_REMINDER", reminder);
		assertEquals(time, reminder.triggerAtTime);
		Intent intent = shadowOf(reminder.operation).getSavedIntent();
		assertEquals(Alarms.Alerts.CONTENT_URI, intent.getData());
		assertEquals(time, intent.getLongExtra(Alarms.INTENT_BUNDLE_KEY_ALARM_TIME, 0));
		String next = Settings.System.getString(cr, Settings.System.NEXT_ALARM_FORMATTED);
		// Only h:mm is compared, formatted in the default time zone, so the test doesn't depend on
		// the rest of the formatted text.
		assertTrue(next, next.contains(new SimpleDateFormat("h:mm").format(new Date(time))));
		// Default false, so a broadcast lacking alarmSet fails.
		assertTrue(lastAlarmChanged().getBooleanExtra("alarmSet", false));
	}

	private ScheduledAlarm reminder() {
		return system.scheduled(Alarms.ALARM_REMINDER_ACTION);
	}

	private Intent lastAlarmChanged() {
		// Keeps the last matching broadcast; stays null when none was sent.
		Intent last = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (Alarms.ACTION_ALARM_CHANGED.equals(i.getAction())) {
				last = i;
			}
		}
		return last;
	}
}
