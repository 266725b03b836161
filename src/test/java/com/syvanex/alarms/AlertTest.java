/*
 * Robolectric tests of the screen that opens when a due alarm fires. Each test adds events through
 * SystemDelivery.addAlarm with this test's track as the default sound, then calls system.fire().
 * It opens the Alert activity that the app started, acts on it, then closes it and runs
 * system.runService(). Results are read from the Alerts table, where state 3 rows count as
 * snoozed, and from the scheduled reminder, the notification with id 0, the latest toast and the
 * shadow media player. open and close go in pairs, because close requires the activity to be
 * finishing already.
 */
package com.syvanex.alarms;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvanex.alarms.stubs.MediaStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import static com.syvanex.alarms.SystemDelivery.posted;
import static com.syvanex.alarms.SystemDelivery.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	/**
	 * JUnit makes a new instance for each test, so these fields are built again for every test
	 * from that run's Robolectric application.
	 */
	private final Application app = AppRunner.app();
	private final ContentResolver cr = app.getContentResolver();
	/**
	 * getNotification(0) on this shadow reads the notification posted with id 0, or null once it
	 * is cancelled.
	 */
	private final ShadowNotificationManager notes =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	private Uri bells;
	/**
	 * Filled by the create listener in setUp with the shadow of the newest MediaPlayer, so
	 * play-state checks look at the player the alert screen made.
	 */
	private ShadowMediaPlayer player;
	private final SystemDelivery system = new SystemDelivery();

	@Before
	public void setUp() {
		// One 60000 ms track in the stub media store; its Uri becomes the sound of every alarm
		// addAlarm inserts.
		bells = MediaStoreStub.install().addTrack(app, "Bells", "Band", 60000);
		// Each MediaPlayer created later replaces the previous value of player, so a second alert
		// screen is checked through its own player.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
		// Reaches the events provider once, closing the cursor unread, before any alarm is added.
		cr.query(Alarms.Events.CONTENT_URI, null, null, null, null).close();
	}

	@Test
	public void snoozeOneByTheSpinnersInterval() throws Exception {
		long id = addAlarm("title", "Wake");
		system.fire();
		ActivityController<Alert> screen = open(AppRunner.nextStarted(Alert.class));
		Alert alert = screen.get();
		assertEquals("Alarm", text(alert, R.id.alerts_title));
		ListView list = alert.findViewById(R.id.alerts_list);
		assertEquals(1, list.getCount());
		assertEquals("Wake", text(list.getAdapter().getView(0, null, list), R.id.title));
		Spinner snooze = alert.findViewById(R.id.alarm_alert_snooze_spinner);
		assertEquals(View.VISIBLE, snooze.getVisibility());
		// A single alarm shows the snooze spinner, with "5 minutes" selected by default.
		assertEquals("5 minutes", snooze.getSelectedItem());
		assertTrue(player.isReallyPlaying());

		// Position 5 gives a 10-minute snooze, per the toast, which is 600000 ms in the time check
		// below.
		snooze.setSelection(5);
		// Taken before the click, so the snooze time must fall between before + 600000 and the
		// time after closing + 600000.
		long before = System.currentTimeMillis();
		alert.findViewById(R.id.alarm_alert_snooze_button).performClick();
		close(screen);
		assertFalse(player.isReallyPlaying());
		assertNull(notes.getNotification(0));
		assertEquals("Snoozing for 10 minutes.", ShadowToast.getTextOfLatestToast());
		long snoozed = snoozedUntil(id);
		assertTrue(snoozed >= before + 600000 && snoozed <= System.currentTimeMillis() + 600000);
		// The reminder action is scheduled for exactly the snoozed alert's time.
		assertEquals(snoozed, system.scheduled(Alarms.ALARM_REMINDER_ACTION).triggerAtTime);
	}

	@Test
	public void snoozeSeveralEachByItsOwnIntervalAndAChimeIsDismissed() throws Exception {
		// One second ahead, so all three events fall due on the same fire().
		long time = System.currentTimeMillis() + 1000;
		// The per-event interval is in seconds here: 120 and 900 show up as 120000 and 900000 ms
		// in the checks below.
		long a = addAlarm("time", time, "title", "A", "snooze_interval", 120);
		long b = addAlarm("time", time, "title", "B", "snooze_interval", 900);
		// Type 1 makes this a chime; it must end with no snoozed alert while the two alarms are
		// snoozed.
		long chime = addAlarm("time", time, "title", "Chime", "type", 1);
		system.fire();
		ActivityController<Alert> screen = open(AppRunner.nextStarted(Alert.class));
		assertEquals("3 alarms", text(screen.get(), R.id.alerts_title));
		// With several alarms the spinner is hidden, because each alarm snoozes by its own
		// snooze_interval.
		assertEquals(View.GONE, screen.get().findViewById(R.id.alarm_alert_snooze_spinner).getVisibility());

		long before = System.currentTimeMillis();
		screen.get().findViewById(R.id.alarm_alert_snooze_button).performClick();
		close(screen);
		long after = System.currentTimeMillis();
		assertEquals("Snoozing the alarms.", ShadowToast.getTextOfLatestToast());
		assertTrue(snoozedUntil(a) >= before + 120000 && snoozedUntil(a) <= after + 120000);
		assertTrue(snoozedUntil(b) >= before + 900000 && snoozedUntil(b) <= after + 900000);
		assertEquals(-1, snoozedUntil(chime));
		// The reminder follows the earliest snooze, which is a's: 120 s against b's 900 s.
		assertEquals(snoozedUntil(a), system.scheduled(Alarms.ALARM_REMINDER_ACTION).triggerAtTime);
	}

	@Test
	public void aTappedAlertOpensItsEditorThroughLauncherAndDismissAllEndsTheRest() throws Exception {
		long time = System.currentTimeMillis() + 1000;
		addAlarm("time", time, "title", "A");
		long b = addAlarm("time", time, "title", "B");
		system.fire();
		ActivityController<Alert> screen = open(AppRunner.nextStarted(Alert.class));
		ListView list = screen.get().findViewById(R.id.alerts_list);
		// Taps row 1, which must be B, because the Launcher intent checked below carries b's event
		// URI.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
		close(screen);
		// After tapping one row, posted() reports 1: the other alert is still up.
		assertEquals(1, posted());

		Intent launch = AppRunner.nextStarted(Launcher.class);
		Uri event = ContentUris.withAppendedId(Alarms.Events.CONTENT_URI, b);
		assertEquals(event, launch.getData());
		AppRunner.start(launch);
		// a fresh install: the trial's nag screen first
		AppRunner.follow(Registration.class).findViewById(R.id.cancel_button).performClick();
		EditAlarm editor = AppRunner.follow(EditAlarm.class);
		assertEquals(event, editor.getIntent().getData());
		assertEquals("B", ((TextView) editor.findViewById(R.id.edit_alarm_title_edit)).getText().toString());

		// the rest, reopened from the notification
		Notification n = notes.getNotification(0);
		// The notification's content intent is replayed as the intent that opens a new Alert
		// screen.
		screen = open(shadowOf(n.contentIntent).getSavedIntent());
		// Only A is left, because B was handled by the tap.
		assertEquals(1, ((ListView) screen.get().findViewById(R.id.alerts_list)).getCount());
		screen.get().findViewById(R.id.alarm_alert_dismiss_button).performClick();
		close(screen);
		assertEquals(0, posted());
		assertNull(notes.getNotification(0));
		assertFalse(player.isReallyPlaying());
	}

	@Test
	public void volumeKeysDismissAndOtherKeysSnooze() throws Exception {
		long a = addAlarm("title", "A");
		system.fire();
		ActivityController<Alert> screen = open(AppRunner.nextStarted(Alert.class));
		Alert alert = screen.get();
		// A non-volume key going up, then volume going down, must leave the screen open; only the
		// volume key's up event finishes it.
		alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
		alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(alert.isFinishing());
		alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(alert.isFinishing());
		close(screen);
		assertEquals(0, posted());
		// Dismissing leaves no state-3 row, so a is not snoozed.
		assertEquals(-1, snoozedUntil(a));

		long b = addAlarm("title", "B");
		system.fire();
		screen = open(AppRunner.nextStarted(Alert.class));
		// Releasing any other key, here the camera key, snoozes b into the future.
		screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
		close(screen);
		assertTrue(snoozedUntil(b) > System.currentTimeMillis());
	}

	private ActivityController<Alert> open(Intent intent) throws InterruptedException {
		// setup() runs create, start and resume; settle() then runs before the screen is used.
		ActivityController<Alert> screen = AppRunner.<Alert>controller(intent).setup();
		settle();
		return screen;
	}

	/** The screen goes away as the system takes it down after finish(). */
	private void close(ActivityController<Alert> screen) throws InterruptedException {
		// Fails unless the screen already called finish(), so tests must act before closing.
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		// Runs after destroy, so work the screen handed to the service is done before the asserts.
		system.runService();
	}

	private static String text(Object parent, int id) {
		// parent must be a View or an Alert; anything else fails the cast.
		View v = parent instanceof View ? ((View) parent).findViewById(id) : ((Alert) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** The snoozed alert's alarm time for the event, or -1 when it has no snoozed alert. */
	private long snoozedUntil(long event) {
		Cursor c = cr.query(Alarms.Alerts.CONTENT_URI, new String[] { "alarm_time" },
				"event_id=? AND state=3", new String[] { String.valueOf(event) }, null);
		// Only the first matching row is read; with no row the result is -1.
		long time = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return time;
	}


	/** An alarm as the editor saves it, with this test's default sound. */
	private long addAlarm(Object... columns) throws InterruptedException {
		// The sound default goes first; the columns come as alternating names and values, as the
		// calls show.
		ContentValues defaults = new ContentValues();
		defaults.put("sound", bells.toString());
		return SystemDelivery.addAlarm(defaults, columns);
	}
}
