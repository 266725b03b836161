/*
 * Robolectric tests open the settings from the alarm list's menu and work each preference as a
 * user would. click finds a preference in the screen's root adapter and taps its row, choose picks
 * a list dialog entry by label, and confirm answers a backup or restore dialog with OK. Results
 * are checked where they land: the list's theme after closeSettings hands it the result, a new
 * alarm's snooze, the alarm stream's volume and silent-mode bit, the ALARM_REMINDER time and the
 * backup files on external storage. idle drains main-looper work after each action.
 */
package com.syvanex.alarms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.SearchRecentSuggestions;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.syvanex.alarms.AppRunner.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * System setting whose bits mark the audio streams the ringer's silent mode affects; ALARM_BIT
	 * is the alarm stream's bit in it.
	 */
	private static final String STREAMS = android.provider.Settings.System.MODE_RINGER_STREAMS_AFFECTED;
	private static final int ALARM_BIT = 1 << AudioManager.STREAM_ALARM;

	private AlarmsList list;
	private final SystemDelivery system = new SystemDelivery();

	@Test
	public void themeDefaultRestartsTheListAndTheEditorUsesIt() {
		Settings settings = openSettings();
		// The light theme is the default before any choice.
		assertEquals(R.style.Theme_Light, list.getThemeResId());
		click(settings, "theme");
		choose("Default (dark)");
		closeSettings(settings);
		// Changing the theme finishes the list, so the restarted list and the editor it opens must
		// pick up the dark theme.
		assertTrue(list.isFinishing());
		AlarmsList restarted = AppRunner.follow(AlarmsList.class);
		assertEquals(R.style.Theme, restarted.getThemeResId());
		assertTrue(shadowOf(restarted).clickMenuItem(R.id.menu_insert));
		assertEquals(R.style.Theme, AppRunner.follow(EditAlarm.class).getThemeResId());
	}

	@Test
	public void defaultSnoozeIsShownAndBecomesTheNextNewAlarmsSnooze() {
		Settings settings = openSettings();
		Preference snooze = settings.findPreference("snooze_interval");
		// The summary shows the current default, both before and after a choice.
		assertEquals("5 minutes", snooze.getSummary());
		click(settings, "snooze_interval");
		choose("10 minutes");
		assertEquals("10 minutes", snooze.getSummary());
		closeSettings(settings);
		// Unlike a theme change, a new snooze default doesn't finish the list.
		assertFalse(list.isFinishing());

		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_insert));
		EditAlarm editor = AppRunner.follow(EditAlarm.class);
		editor.findViewById(R.id.save_button).performClick();
		idle();
		Uri uri = shadowOf(editor).getResultIntent().getData();
		try (Cursor c = editor.getContentResolver().query(uri, new String[] { "snooze_interval" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			// Stored in seconds: the chosen 10 minutes is 600.
			assertEquals(600, c.getInt(0));
		}
	}

	@Test
	public void showAlertOffIsReadByTheService() throws Exception {
		Settings settings = openSettings();
		click(settings, "show_alert");
		assertFalse(((CheckBoxPreference) settings.findPreference("show_alert")).isChecked());
		closeSettings(settings);

		addAlarm("Dentist", System.currentTimeMillis() + 1000);
		system.fire();
		assertEquals(1, ShadowToast.shownToastCount());
		TextView toastTitle = ShadowToast.getLatestToast().getView().findViewById(R.id.title);
		assertEquals("Dentist", toastTitle.getText().toString());
		// With the alert screen off, firing the alarm shows only a toast whose custom view carries
		// the title, and no activity is started.
		assertNull(shadowOf(AppRunner.app()).getNextStartedActivity());
	}

	@Test
	public void silentModeBoxFlipsTheAlarmStreamBitOfTheSystemSetting() {
		ContentResolver cr = AppRunner.app().getContentResolver();
		// ALARM_BIT | 1: silent mode affects the alarm stream plus one other bit, so the box
		// starts unchecked.
		android.provider.Settings.System.putInt(cr, STREAMS, ALARM_BIT | 1);
		Settings settings = openSettings();
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("alarm_in_silent_mode");
		assertFalse(box.isChecked());
		click(settings, "alarm_in_silent_mode");
		assertTrue(box.isChecked());
		// Checking the box clears only the alarm bit and leaves the other bit, 1.
		assertEquals(1, android.provider.Settings.System.getInt(cr, STREAMS, 0));
		click(settings, "alarm_in_silent_mode");
		assertEquals(ALARM_BIT | 1, android.provider.Settings.System.getInt(cr, STREAMS, 0));
	}

	@Test
	public void volumeDialogSetsTheAlarmStreamAndCancelPutsItBack() {
		Settings settings = openSettings();
		AudioManager audio = (AudioManager) settings.getSystemService(Activity.AUDIO_SERVICE);
		int start = audio.getStreamVolume(AudioManager.STREAM_ALARM);
		AlertDialog dialog = (AlertDialog) click(settings, "alarm_volume");
		assertEquals(start, ((SeekBar) dialog.findViewById(R.id.seekbar)).getProgress());
		louder(dialog);
		// The stream changes as the slider moves, before any button is pressed.
		assertEquals(start + 1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(start + 1, audio.getStreamVolume(AudioManager.STREAM_ALARM));

		dialog = (AlertDialog) click(settings, "alarm_volume");
		louder(dialog);
		assertEquals(start + 2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel puts back the volume from when this dialog opened, start + 1, not the one from
		// before the first dialog.
		assertEquals(start + 1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	@Test
	public void backupWritesBothDatabasesAndRestoreDropsLaterAlarms() throws Exception {
		Settings settings = openSettings();
		// A saved recent query puts a row in the suggestions database before the backup.
		new SearchRecentSuggestions(settings, AlarmSearchRecentSuggestionsProvider.AUTHORITY,
				AlarmSearchRecentSuggestionsProvider.MODE).saveRecentQuery("Dentist", null);
		long keptTime = System.currentTimeMillis() + 7200000L;
		long kept = addAlarm("Dentist", keptTime);
		confirm(settings, "backup");
		assertEquals(settings.getString(R.string.success_backup), ShadowToast.getTextOfLatestToast());
		File dir = backupDir();
		assertTrue(new File(dir, "alarms.db").length() > 0);
		assertTrue(new File(dir, "suggestions.db").length() > 0);

		long addedTime = System.currentTimeMillis() + 3600000L;
		long added = addAlarm("Added later", addedTime);
		// The added alarm, one hour out, is sooner than the kept one two hours out, so the
		// reminder points at it.
		assertEquals(addedTime, reminder());
		confirm(settings, "restore");
		assertEquals(settings.getString(R.string.success_restore), ShadowToast.getTextOfLatestToast());
		// Restore replaces the alarms with the backup's: the alarm added afterwards is gone and
		// the reminder returns to the kept one.
		assertEquals(1, count(Alarms.Events.CONTENT_URI, "_id=" + kept));
		assertEquals(0, count(Alarms.Events.CONTENT_URI, "_id=" + added));
		assertEquals(keptTime, reminder());
	}

	@Test
	public void failedBackupAndRefusedRestoresShowTheErrorToast() throws Exception {
		Settings settings = openSettings();
		long alarm = addAlarm("Dentist", System.currentTimeMillis() + 3600000L);
		File storage = new File(Environment.getExternalStorageDirectory(), "Alarms");
		storage.getParentFile().mkdirs();
		// A plain file where the Alarms directory should be stops the backup from creating its
		// folders.
		assertTrue(storage.createNewFile());
		confirm(settings, "backup");
		assertEquals(settings.getString(R.string.error_backup), ShadowToast.getTextOfLatestToast());
		// Removed again, so each restore below fails for its own reason: no backup, then a file
		// that is not a database, then a database whose Events table has only _id.
		storage.delete();

		// Reset so the asserted toast is the one this step produced.
		ShadowToast.reset();
		confirm(settings, "restore");
		assertEquals(settings.getString(R.string.error_restore), ShadowToast.getTextOfLatestToast());

		File backup = new File(backupDir(), "alarms.db");
		try (FileOutputStream out = new FileOutputStream(backup)) {
			out.write("not a database".getBytes("UTF-8"));
		}
		ShadowToast.reset();
		confirm(settings, "restore");
		assertEquals(settings.getString(R.string.error_restore), ShadowToast.getTextOfLatestToast());

		backup.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(backup, null);
		db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY)");
		db.close();
		ShadowToast.reset();
		confirm(settings, "restore");
		assertEquals(settings.getString(R.string.error_restore), ShadowToast.getTextOfLatestToast());
		// The failed restores leave the current alarm in place.
		assertEquals(1, count(Alarms.Events.CONTENT_URI, "_id=" + alarm));
	}

	@Test
	public void closingTheScreenDuringABackupTakesItsProgressDialogAlong() {
		list = AppRunner.openList();
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_settings));
		ActivityController<Settings> screen = AppRunner.<Settings>controller(AppRunner.nextStarted(Settings.class)).setup();
		List<Runnable> running = new ArrayList<Runnable>(); // the backup still at work
		// The executor only collects the task, so the backup stays running while the screen is
		// torn down.
		ShadowPausedAsyncTask.overrideExecutor(running::add);
		AlertDialog dialog = (AlertDialog) click(screen.get(), "backup");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Destroying the screen must dismiss the progress dialog it showed.
		screen.pause().stop().destroy();
		assertFalse(progress.isShowing());
	}

	// ---- helpers ----

	/** The list's Settings menu, as a user opens it. */
	private Settings openSettings() {
		list = AppRunner.openList();
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_settings));
		return AppRunner.follow(Settings.class);
	}

	/** Back from the settings: the list gets their result. */
	private void closeSettings(Settings settings) {
		settings.onBackPressed();
		// Delivers the settings' result to the list as if it had been started for it.
		shadowOf(list).receiveResult(new Intent(list, Settings.class),
				shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		idle();
	}

	/** Taps the preference in the settings' list; returns the dialog it opens. */
	private static Dialog click(Settings settings, String key) {
		ListView view = settings.getListView();
		ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// Taps through the ListView so the preference's own click handling runs as it does
				// for a user.
				view.performItemClick(null, i, adapter.getItemId(i));
				idle();
				// Returns the newest dialog even when this tap opened none, as for check boxes;
				// only callers that need a dialog cast it.
				return ShadowDialog.getLatestDialog();
			}
		}
		// An unknown key fails with the key as message.
		throw new AssertionError(key);
	}

	/** Picks the entry with that text in the newest list dialog. */
	private static void choose(String label) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter adapter = dialog.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Entries are compared by their string form, so the label must match the displayed
			// text exactly.
			if (label.equals(String.valueOf(adapter.getItem(i)))) {
				dialog.getListView().performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError(label);
	}

	/** One step up on the volume slider, as the right key gives it. */
	private static void louder(AlertDialog dialog) {
		SeekBar bar = dialog.findViewById(R.id.seekbar);
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		idle();
	}

	/** Opens a backup or restore preference, answers its dialog with OK and lets the task end. */
	private static void confirm(Settings settings, String key) {
		// Runs the task on the calling thread, so it has ended and shown its toast by the time
		// idle returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AlertDialog dialog = (AlertDialog) click(settings, key);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static File backupDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Alarms/backup/databases");
		// Created here so tests can write into the folder before any backup has made it.
		dir.mkdirs();
		return dir;
	}

	/** When the ALARM_REMINDER is set, once the provider's reschedule has run. */
	private long reminder() throws InterruptedException {
		SystemDelivery.settle();
		// Reads the trigger time of the AlarmManager alarm with ALARM_REMINDER_ACTION; the test
		// fails if none is set.
		return system.scheduled(Alarms.ALARM_REMINDER_ACTION).triggerAtTime;
	}

	private static long addAlarm(String title, long time) throws InterruptedException {
		return SystemDelivery.addAlarm(new ContentValues(), "title", title, "time", time);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
