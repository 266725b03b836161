/*
 * Robolectric tests of how a due alarm is posted, notified, played and shown. Each test adds
 * alarms through SystemDelivery.addAlarm, fires or delivers the trigger, then checks the posted
 * count, the notifications, the shadow media player, the vibrator and the started activities.
 * setUp installs the media-store stub, registers the raw built-in tone with the player shadow so
 * its data source can be compared, and captures each new player's shadow. play moves the main
 * looper's clock forward so timed sound passes run.
 */
package com.syvanex.alarms;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.syvanex.alarms.stubs.MediaStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static com.syvanex.alarms.AppRunner.count;
import static com.syvanex.alarms.SystemDelivery.posted;
import static com.syvanex.alarms.SystemDelivery.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {
	/**
	 * The notification id under which the LED notification is looked up.
	 */
	private static final int LED_ID = 15555;
	private final Application app = AppRunner.app();
	private final ContentResolver cr = app.getContentResolver();
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final ShadowNotificationManager notes =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	private MediaStoreStub media;
	private DataSource builtIn;
	/**
	 * Shadow of the newest MediaPlayer, replaced each time one is created, so checks read the
	 * latest player.
	 */
	private ShadowMediaPlayer player;
	private final SystemDelivery system = new SystemDelivery();

	@Before
	public void setUp() throws Exception {
		media = MediaStoreStub.install();
		// the built-in tone, known to the player as the device's raw resource is
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// With descriptors mapped to "asset@" plus the offset, the DataSource built here equals
		// the one the player receives when the same raw resource is opened for playback.
		try (AssetFileDescriptor tone = app.getResources().openRawResourceFd(R.raw.built_in_alarm)) {
			builtIn = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
		}
		// The built-in tone lasts 750 ms, with no preparation delay in the shadow.
		ShadowMediaPlayer.addMediaInfo(builtIn, new ShadowMediaPlayer.MediaInfo(750, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
		// Opens the provider once before any test adds rows.
		cr.query(Alarms.Events.CONTENT_URI, null, null, null, null).close();
	}

	@Test
	public void aDueAlarmIsPostedNotifiedPlayedAndShown() throws Exception {
		// A 3000 ms track in the stub store.
		Uri bells = media.addTrack(app, "Bells", "Band", 3000);
		// Columns go in as name/value pairs, on top of the default title.
		addAlarm("title", "Wake", "note", "Get up", "sound", bells.toString(), "vibrate", 2,
				"led", Alarms.Events.LED_SOLID_RED);
		system.fire();

		assertEquals(1, posted());
		Notification n = notes.getNotification(0);
		assertEquals("Wake", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Get up", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(DataSource.toDataSource(app, bells), player.getDataSource());
		assertTrue(player.isReallyPlaying());
		assertEquals(AudioManager.STREAM_ALARM, player.getTheAudioStreamType());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// The LED colour is set on a second notification, separate from the alarm's own.
		assertEquals(Alarms.Events.LED_RED_ARGB, notes.getNotification(LED_ID).ledARGB);
		// The alarm screen is started as well.
		AppRunner.nextStarted(Alert.class);
	}

	@Test
	public void theBuiltInToneAndTheMissedCount() throws Exception {
		// no sound, or one the device cannot play: the built-in tone
		addAlarm("title", "First", "note", "Note", "volume", Alarms.Events.VOLUME_SYSTEM_MEDIA);
		system.fire();
		assertEquals(builtIn, player.getDataSource());
		// The media-volume setting plays the tone on the music stream rather than the alarm
		// stream.
		assertEquals(AudioManager.STREAM_MUSIC, player.getTheAudioStreamType());

		long time = System.currentTimeMillis() + 1000;
		// Media id 99 is not in the stub store, so the built-in tone plays instead.
		addAlarm("time", time, "title", "Second", "sound", "content://media/external/audio/media/99");
		addAlarm("time", time, "title", "Third");
		system.fire();
		assertEquals(builtIn, player.getDataSource());
		assertTrue(player.isReallyPlaying());
		Notification n = notes.getNotification(0);
		assertEquals("Second", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Plus 2 missed alarms", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void aTriggerOlderThanHalfAnHourPostsNothing() throws Exception {
		// a late delivery of the provider's trigger, as after the device was off
		long late = System.currentTimeMillis() - 31 * 60000L;
		addAlarm("time", late);
		// Delivered directly, 31 minutes after its time; a trigger 29 minutes late still posts, so
		// the cut-off lies between the two.
		system.deliver(trigger(late));
		assertEquals(0, posted());
		assertNull(notes.getNotification(0));

		long lateButFresh = System.currentTimeMillis() - 29 * 60000L;
		addAlarm("time", lateButFresh);
		system.deliver(trigger(lateButFresh));
		assertEquals(1, posted());
		assertNotNull(notes.getNotification(0));
	}

	@Test
	public void remindersReArmTheAlertWithTheReminderSound() throws Exception {
		Uri bells = media.addTrack(app, "Bells", "Band", 3000);
		Uri chimes = media.addTrack(app, "Chimes", "Band", 3000);
		addAlarm("sound", bells.toString(), "reminder_sound", chimes.toString(),
				"repeat_alarm_count", 1, "repeat_alarm_interval", 1);
		// Taken before firing, to bound the reminder's time.
		long before = System.currentTimeMillis();
		system.fire();
		assertEquals(DataSource.toDataSource(app, bells), player.getDataSource());
		long reminder = system.scheduled(Alarms.ALARM_REMINDER_ACTION).triggerAtTime;
		// An interval of 1 puts the reminder 1000 ms after the fire, within the time the fire
		// itself took.
		assertTrue(reminder >= before + 1000 && reminder <= System.currentTimeMillis() + 1000);

		// Firing the reminder plays the reminder sound, posts no second alert and schedules no
		// further reminder, since its count of 1 is spent.
		system.fire();
		assertEquals(DataSource.toDataSource(app, chimes), player.getDataSource());
		assertTrue(player.isReallyPlaying());
		assertEquals(1, posted());
		assertNull("the count is used up", system.scheduled(Alarms.ALARM_REMINDER_ACTION));
	}

	@Test
	public void repeatSoundPassesWaitTheirIntervalHereOrForTheRepeatSoundAlarm() throws Exception {
		Uri bells = media.addTrack(app, "Bells", "Band", 3000);
		addAlarm("sound", bells.toString(), "repeat_sound_count", 2, "repeat_sound_interval", 30);
		system.fire();
		// The 3000 ms track ends, and the 30 s wait then runs on the main looper before the track
		// plays again.
		play(3000);
		assertFalse(player.isReallyPlaying());
		play(30000);
		assertTrue(player.isReallyPlaying());
		play(3000);
		play(30000);
		// After the second pass and another wait, the sound stays off.
		assertFalse(player.isReallyPlaying());
		// No LED was asked for, so no LED notification exists.
		assertNull(notes.getNotification(LED_ID));

		// above a minute, AlarmManager brings the next pass
		addAlarm("sound", bells.toString(), "repeat_sound_count", 2, "repeat_sound_interval", 90,
				"led", Alarms.Events.LED_SOLID_GREEN);
		system.fire();
		long before = System.currentTimeMillis();
		play(3000);
		assertFalse("replayed at once", player.isReallyPlaying());
		ScheduledAlarm next = system.scheduled(Alarms.REPEAT_SOUND_ACTION);
		// The next pass is due 90000 ms after the track ends, within the time elapsed around it.
		assertTrue(next.triggerAtTime >= before + 90000 && next.triggerAtTime <= System.currentTimeMillis() + 90000);
		// Cancelled, then its saved intent is delivered directly, as the alarm manager would
		// deliver it at that time.
		am.cancel(next.operation);
		system.deliver(shadowOf(next.operation).getSavedIntent());
		assertTrue(player.isReallyPlaying());
		play(3000);
		assertFalse(player.isReallyPlaying());
		// Once both passes are done, nothing more is scheduled and no LED notification is left.
		assertNull(system.scheduled(Alarms.REPEAT_SOUND_ACTION));
		assertNull(notes.getNotification(LED_ID));
	}

	@Test
	public void clearingTheNotificationDismissesAllAndRemovesAFinishedOneTimeAlarm() throws Exception {
		long time = System.currentTimeMillis() + 1000;
		// Once is given repeat_flags 65536; clearing the notification must remove it and keep
		// Kept.
		long once = addAlarm("time", time, "title", "Once", "repeat_flags", 65536);
		long kept = addAlarm("time", time, "title", "Kept");
		system.fire();
		assertEquals(2, posted());
		Notification n = notes.getNotification(0);
		assertEquals("Plus 1 missed alarm", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Delivers the notification's delete intent, as when the user clears the notification.
		system.deliver(shadowOf(n.deleteIntent).getSavedIntent());
		assertEquals(0, posted());
		assertFalse(player.isReallyPlaying());
		assertEquals(0, count(Alarms.Events.CONTENT_URI, "_id=" + once));
		assertEquals(1, count(Alarms.Events.CONTENT_URI, "_id=" + kept));
	}

	@Test
	public void aCallPausesTheSoundAndItsEndResumesIt() throws Exception {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		Uri bells = media.addTrack(app, "Bells", "Band", 60000);
		addAlarm("sound", bells.toString());
		system.fire();
		AppRunner.nextStarted(Alert.class);
		// a silent ringer leaves the sound on
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		settle();
		assertTrue(player.isReallyPlaying());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// With the ringer volume at 5, ringing pauses the sound, off-hook keeps it paused and idle
		// resumes it.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		settle();
		assertFalse(player.isReallyPlaying());
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		settle();
		assertFalse(player.isReallyPlaying());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		settle();
		assertTrue("not resumed", player.isReallyPlaying());

		// due during a call: the built-in tone, quietly, and the toast; the screen when the call ends
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		addAlarm("title", "Later", "sound", bells.toString());
		system.fire();
		assertEquals(builtIn, player.getDataSource());
		// During a call the built-in tone plays, at a left volume of 0.125.
		assertEquals(0.125f, player.getLeftVolume(), 0);
		// No activity starts while the call lasts; a toast carries the title instead, and the
		// alarm screen follows once the call ends.
		assertNull(shadowOf(app).getNextStartedActivity());
		TextView toastTitle = ShadowToast.getLatestToast().getView().findViewById(R.id.title);
		assertEquals("Later", toastTitle.getText().toString());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		settle();
		AppRunner.nextStarted(Alert.class);
	}

	/** Lets the sound play on for the given time. */
	private void play(long ms) throws InterruptedException {
		// idleFor advances the main looper's clock by ms and runs whatever falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}

	/** An alarm as the editor saves it, with this test's default title. */
	private long addAlarm(Object... columns) throws InterruptedException {
		ContentValues defaults = new ContentValues();
		defaults.put("title", "Wake");
		// Wake is the title unless the columns give one, as in the tests that set their own title.
		return SystemDelivery.addAlarm(defaults, columns);
	}

	private Intent trigger(long time) {
		// The reminder action on the alerts URI, carrying the alarm time that the late-trigger
		// test chooses.
		return new Intent(Alarms.ALARM_REMINDER_ACTION, Alarms.Alerts.CONTENT_URI)
				.putExtra(Alarms.INTENT_BUNDLE_KEY_ALARM_TIME, time);
	}

}
