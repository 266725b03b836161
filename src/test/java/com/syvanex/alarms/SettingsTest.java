package com.syvanex.alarms;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static final int ALARM_BIT = 1 << AudioManager.STREAM_ALARM;

	private AlarmsList list;

	@Test
	public void silentModeBoxFlipsTheAlarmStreamBit() {
		Settings settings = openSettings();
		ContentResolver cr = settings.getContentResolver();
		String key = android.provider.Settings.System.MODE_RINGER_STREAMS_AFFECTED;
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("alarm_in_silent_mode");
		assertTrue(box.isChecked());
		click(settings, "alarm_in_silent_mode");
		assertEquals(ALARM_BIT, android.provider.Settings.System.getInt(cr, key, 0));
		click(settings, "alarm_in_silent_mode");
		assertEquals(0, android.provider.Settings.System.getInt(cr, key, 0));
	}

	@Test
	public void volumeDialogSetsTheAlarmStream() {
		Settings settings = openSettings();
		AudioManager audio = (AudioManager) settings.getSystemService(Activity.AUDIO_SERVICE);
		int start = audio.getStreamVolume(AudioManager.STREAM_ALARM);
		AlertDialog dialog = (AlertDialog) click(settings, "alarm_volume");
		SeekBar bar = dialog.findViewById(R.id.seekbar);
		assertEquals(start, bar.getProgress());
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		idle();
		assertEquals(start + 1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(start + 1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	@Test
	public void showAlertOffIsReadByTheService() throws Exception {
		Settings settings = openSettings();
		click(settings, "show_alert");
		assertFalse(((CheckBoxPreference) settings.findPreference("show_alert")).isChecked());
		addAlarm(settings, "Dentist", System.currentTimeMillis() + 1000);
		AlarmManager am = (AlarmManager) settings.getSystemService(Activity.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = reminder(am);
		Thread.sleep(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis() + 10));
		// Robolectric registers the manifest's receivers by action only, so no broadcast with data
		// reaches them: the alarm is delivered to the receiver the manifest names, as a device does.
		new AlertReceiver().onReceive(AppRunner.app(), shadowOf(alarm.operation).getSavedIntent());
		Intent service = shadowOf(AppRunner.app()).getNextStartedService();
		Robolectric.buildService(AlertService.class, service).create().startCommand(0, 1);
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(null, shadowOf(AppRunner.app()).getNextStartedActivity());
	}

	@Test
	public void backupWritesBothDatabasesAndRestoreBringsThemBack() {
		Settings settings = openSettings();
		new SearchRecentSuggestions(settings, AlarmSearchRecentSuggestionsProvider.AUTHORITY,
				AlarmSearchRecentSuggestionsProvider.MODE).saveRecentQuery("Dentist", null);
		long kept = addAlarm(settings, "Dentist");
		confirm(settings, "backup");
		assertEquals(settings.getString(R.string.success_backup), ShadowToast.getTextOfLatestToast());
		File dir = new File(Environment.getExternalStorageDirectory(), "Alarms/backup/databases");
		assertTrue(new File(dir, "alarms.db").length() > 0);
		assertTrue(new File(dir, "suggestions.db").length() > 0);

		long added = addAlarm(settings, "Added later");
		confirm(settings, "restore");
		assertEquals(settings.getString(R.string.success_restore), ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(settings, kept));
		assertEquals(0, count(settings, added));
	}

	@Test
	public void restoreRefusesABackupWithoutTheTables() {
		Settings settings = openSettings();
		long alarm = addAlarm(settings, "Dentist");
		File dir = new File(Environment.getExternalStorageDirectory(), "Alarms/backup/databases");
		dir.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "alarms.db"), null);
		db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY)");
		db.close();
		confirm(settings, "restore");
		assertEquals(settings.getString(R.string.error_restore), ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(settings, alarm));
	}

	private Settings openSettings() {
		AppRunner.start(AppRunner.homeIntent());
		return AppRunner.start(new Intent(AppRunner.app(), Settings.class));
	}

	/** Clicks the preference in the settings' list as a tap would; returns the dialog it opens. */
	private static android.app.Dialog click(Settings settings, String key) {
		ListView view = settings.getListView();
		ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				view.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError(key);
	}

	/** Opens a backup or restore preference and answers its dialog with the positive button. */
	private static void confirm(Settings settings, String key) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AlertDialog dialog = (AlertDialog) click(settings, key);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The ALARM_REMINDER that the provider's reschedule thread sets. */
	private static ShadowAlarmManager.ScheduledAlarm reminder(AlarmManager am) throws InterruptedException {
		for (int tries = 0; tries < 100; tries++) {
			for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
				if (shadowOf(a.operation).getSavedIntent().getAction().endsWith("ALARM_REMINDER")) {
					return a;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no ALARM_REMINDER");
	}

	private static long addAlarm(Activity activity, String title) {
		return addAlarm(activity, title, System.currentTimeMillis() + 3600000L);
	}

	private static long addAlarm(Activity activity, String title, long time) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("time", time);
		return Long.parseLong(activity.getContentResolver()
				.insert(Alarms.Events.CONTENT_URI, values).getLastPathSegment());
	}

	private static int count(Activity activity, long id) {
		try (Cursor c = activity.getContentResolver().query(Alarms.Events.CONTENT_URI,
				new String[] { "_id" }, "_id=?", new String[] { String.valueOf(id) }, null)) {
			return c.getCount();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
