/*
 * Robolectric tests drive the sound editor opened from a new alarm's editor. They tap its buttons,
 * answer the newest alert dialog through pick and ok, and read labels and visibility back through
 * text and shown. Each helper runs the main looper with idle after acting, so posted work has
 * finished before the next assertion. The first test takes volume, vibration, LED and repeat
 * settings through a state save, a save to the alarm editor and a reopen. The second feeds answers
 * from the ringtone picker, the recorder and the app's own music list into the two sound pickers.
 */
package com.syvanex.alarms;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvanex.alarms.stubs.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17 to 19: the sound editor, opened from the alarm editor's sound edit button, and its choosers. */
@RunWith(RobolectricTestRunner.class)
public class EditSoundTest {
	/**
	 * Intent extra key under which the alarm editor and the sound editor pass the AlarmSound both
	 * ways; the tests read it from a started intent and from a result intent.
	 */
	private static final String SOUND = "com.syvanex.alarms.extra.SOUND";

	/**
	 * Holds the alarm editor opened for a new alarm and its request intent, both reused to rebuild
	 * the sound editor and to hand its result back.
	 */
	private final AppRunner.FromNewAlarm mOpened = new AppRunner.FromNewAlarm();

	/**
	 * Taps the alarm editor's sound edit button and returns the EditSound activity that tap
	 * starts.
	 */
	private EditSound openSound() {
		return mOpened.open(EditSound.class, R.id.sound_picker_edit);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the row at that position in the newest alert dialog, so it must follow the tap that
	 * opened the chooser.
	 */
	private static void pick(int position) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
		idle();
	}

	/**
	 * Presses the positive button of the newest alert dialog; the vibration and LED choosers keep
	 * a tapped row only after this.
	 */
	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * True only for VISIBLE; GONE and INVISIBLE both count as hidden.
	 */
	private static boolean shown(View parent, int id) {
		return parent.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void select(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		// Lets the spinner's selection listener run before the next check reads visibility or
		// state.
		idle();
	}

	@Test
	public void soundSettingsGoBackToTheEditor() throws Exception {
		// the device's first alarm tone, which can't be read: the slider's sample fails to load
		Uri gone = MediaStoreStub.install().addTrack(AppRunner.app(), "Gone", null, 1000, true);
		// Registering an IOException for this URI makes a MediaPlayer given it as data source
		// throw on load, as an unreadable file would.
		ShadowMediaPlayer.addException(DataSource.toDataSource(AppRunner.app(), gone), new IOException("unreadable"));
		// Every player created from here on gets ASSERT, so a call made in a state the player
		// doesn't allow fails the test instead of passing quietly.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		EditSound edit = openSound();
		View root = edit.getWindow().getDecorView();
		assertEquals("Alarm volume", text(root, R.id.edit_sound_volume_button));

		// a preset: ascending has no repeated sound
		root.findViewById(R.id.edit_sound_volume_button).performClick();
		// Row 4 of the volume chooser is the ascending preset; with it the repeat-sound settings
		// are hidden.
		pick(4);
		assertEquals("Ascending", text(root, R.id.edit_sound_volume_button));
		assertFalse(shown(root, R.id.edit_sound_repeat_sound_container));
		// custom: the slider's value on OK
		root.findViewById(R.id.edit_sound_volume_button).performClick();
		// Row 5 is custom and opens the VolumeDialog slider instead of setting a value at once.
		pick(5);
		VolumeDialog slider = (VolumeDialog) ShadowAlertDialog.getLatestDialog();
		SeekBar bar = (SeekBar) slider.findViewById(R.id.seekbar);
		// Moves the slider to 5 as a user drag would, then ends the touch.
		slider.onProgressChanged(bar, 5, true);
		slider.onStopTrackingTouch(bar);
		// A second end of touch, with a sample that never loaded, must not reach the player in a
		// state the ASSERT behaviour rejects.
		slider.onStopTrackingTouch(bar);
		ok();
		assertEquals("Custom volume 5", text(root, R.id.edit_sound_volume_button));
		assertTrue(shown(root, R.id.edit_sound_repeat_sound_container));

		// vibration: a tapped row is felt at once, OK keeps it
		root.findViewById(R.id.edit_sound_vibrate_button).performClick();
		// Row 5 of the vibration chooser vibrates at once with pattern 0, 500, 500, 500, which the
		// button then shows as 2 pulses and AlarmSound stores as 2.
		pick(5);
		Vibrator vibrator = (Vibrator) edit.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 0, 500, 500, 500 }, shadowOf(vibrator).getPattern());
		ok();
		assertEquals("Vibrate 2 pulses", text(root, R.id.edit_sound_vibrate_button));

		// LED: a tapped row shows on a sample notification until the dialog closes
		root.findViewById(R.id.edit_sound_led_button).performClick();
		// Row 6 of the LED chooser is red: the sample notification carries 0xffff0000 as its LED
		// colour, and AlarmSound later stores 1.
		pick(6);
		NotificationManager nm = (NotificationManager) edit.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification sample = shadowOf(nm).getNotification(25555);
		assertEquals(0xffff0000, sample.ledARGB);
		ok();
		// After OK the sample notification is cancelled, so the same id finds nothing.
		assertNull(shadowOf(nm).getNotification(25555));
		assertEquals("Red", text(root, R.id.edit_sound_led_button));

		// counts: an interval shows for more than one play and for any reminder
		assertFalse(shown(root, R.id.edit_sound_repeat_sound_interval_container));
		// Spinner positions are not the stored values: as the array below shows, repeat-sound
		// position 2 gives 3 plays and interval position 3 gives 5, while reminder position 3
		// gives 3 and interval position 1 gives 60.
		select(edit, R.id.edit_sound_repeat_sound_spinner, 2);
		select(edit, R.id.edit_sound_repeat_sound_interval_spinner, 3);
		assertTrue(shown(root, R.id.edit_sound_repeat_sound_interval_container));
		// With no reminder chosen yet, the reminder sound picker stays hidden.
		assertFalse(shown(root, R.id.edit_sound_reminder_sound));
		select(edit, R.id.edit_sound_repeat_alert_spinner, 3);
		select(edit, R.id.edit_sound_repeat_alert_interval_spinner, 1);
		assertTrue(shown(root, R.id.edit_sound_reminder_sound));
		// turned: the screen comes back with the intervals as they were chosen
		Bundle state = new Bundle();
		// Saves the state as a rotation would, then builds a second EditSound from the same
		// request intent with it, so the interval spinners must come back from the bundle.
		edit.onSaveInstanceState(state);
		EditSound turned = Robolectric.buildActivity(EditSound.class, mOpened.request).setup(state).get();
		assertEquals(3, ((Spinner) turned.findViewById(R.id.edit_sound_repeat_sound_interval_spinner)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) turned.findViewById(R.id.edit_sound_repeat_alert_interval_spinner)).getSelectedItemPosition());

		// Menu.FIRST + 2 is the item that makes this sound the default for new alarms, as the
		// toast confirms.
		shadowOf(edit).clickMenuItem(android.view.Menu.FIRST + 2);
		assertEquals("This sound is now the default for new alarms", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.save_button).performClick();
		// Hands the sound editor's result to the alarm editor as the system would deliver it.
		shadowOf(mOpened.editor).receiveResult(mOpened.request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// the editor holds it: its edit button hands it to the sound editor again
		mOpened.editor.findViewById(R.id.sound_picker_edit).performClick();
		// The editor now starts the sound editor with the saved sound, so the values are read from
		// that intent rather than from the result.
		AlarmSound back = AppRunner.nextStarted(EditSound.class).getParcelableExtra(SOUND);
		int[] got = { back.getVolume(), back.getVibrate(), back.getLED(), back.getRepeatSoundCount(),
				back.getRepeatSoundInterval(), back.getRepeatAlarmCount(), back.getRepeatAlarmInterval() };
		assertArrayEquals(new int[] { 5, 2, 1, 3, 5, 3, 60 }, got);

		// set as default: the next new alarm starts with it
		EditSound next = openSound();
		assertEquals("Custom volume 5", text(next.getWindow().getDecorView(), R.id.edit_sound_volume_button));
		assertEquals(3, ((Spinner) next.findViewById(R.id.edit_sound_repeat_alert_spinner)).getSelectedItemPosition());
	}

	@Test
	public void pickerAndRecorderAnswersSetTheSoundAndItsTitle() {
		// Two tracks in the stubbed media store: the bell has an artist and 3000 ms, the memo has
		// no artist and 2000 ms.
		MediaStoreStub store = MediaStoreStub.install();
		Uri bell = store.addTrack(AppRunner.app(), "Morning bell", "Band", 3000);
		Uri memo = store.addTrack(AppRunner.app(), "Voice memo", null, 2000);
		EditSound edit = openSound();
		View alarm = edit.findViewById(R.id.edit_sound_alarm_sound);
		View reminder = edit.findViewById(R.id.edit_sound_reminder_sound);
		assertEquals("Alarm sound", text(alarm, R.id.sound_picker_label));

		// alarm tones: the system's ringtone picker answers with the picked tone
		alarm.findViewById(R.id.sound_picker_choose).performClick();
		// Row 0 of the sound chooser sends the system ringtone picker for alarm tones; its answer
		// comes back through receiveResult with the picked URI.
		pick(0);
		ShadowActivity.IntentForResult sent = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, sent.intent.getAction());
		assertEquals(RingtoneManager.TYPE_ALARM, sent.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
		shadowOf(edit).receiveResult(sent.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
		assertEquals("Morning bell", text(alarm, R.id.sound_picker_choose));

		// the reminder sound from the recorder, whose answer is the recording's URI
		select(edit, R.id.edit_sound_repeat_alert_spinner, 1);
		reminder.findViewById(R.id.sound_picker_choose).performClick();
		// Row 4 starts the sound recorder, whose answer carries the recording's URI as intent data
		// rather than as an extra.
		pick(4);
		sent = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, sent.intent.getAction());
		shadowOf(edit).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().setData(memo));
		assertEquals("Voice memo", text(reminder, R.id.sound_picker_choose));
		// Setting the reminder sound leaves the alarm sound untouched.
		assertEquals("Morning bell", text(alarm, R.id.sound_picker_choose));

		// music: the app's own track list (job 19), by title, the current track marked
		alarm.findViewById(R.id.sound_picker_choose).performClick();
		// Row 3 starts MusicPicker with the current alarm sound as the existing URI, which is how
		// the bell's row gets its play indicator.
		pick(3);
		sent = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(bell, sent.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		MusicPicker music = AppRunner.start(sent.intent);
		ListView tracks = music.getListView();
		// A ListView creates row views only when laid out, so it is measured and laid out before
		// its children are read.
		tracks.measure(0, 0);
		tracks.layout(0, 0, 480, 800);
		assertEquals(2, tracks.getChildCount());
		assertTrue(shown(tracks.getChildAt(0), R.id.play_indicator));
		// The bell's 3000 ms show as 00:03.
		assertEquals("00:03", text(tracks.getChildAt(0), R.id.duration));
		View second = tracks.getChildAt(1);
		assertEquals("Voice memo", text(second, R.id.line1));
		// A track without an artist gets placeholder text on its second line.
		assertEquals("Unknown artist", text(second, R.id.line2));
		assertFalse(shown(second, R.id.play_indicator));
		shadowOf(tracks).performItemClick(1);
		// The music list's result goes back to the sound editor, which takes the tapped second
		// track.
		shadowOf(edit).receiveResult(sent.intent, shadowOf(music).getResultCode(), shadowOf(music).getResultIntent());
		assertEquals("Voice memo", text(alarm, R.id.sound_picker_choose));

		// silent volume marks both titles
		edit.findViewById(R.id.edit_sound_volume_button).performClick();
		// Row 3 of the volume chooser is silent; the alarm picker then appends (silent) to its
		// title.
		pick(3);
		assertEquals("Voice memo (silent)", text(alarm, R.id.sound_picker_choose));

		edit.findViewById(R.id.save_button).performClick();
		AlarmSound back = shadowOf(edit).getResultIntent().getParcelableExtra(SOUND);
		// After the music pick, both the alarm sound and the reminder sound are the memo URI.
		assertEquals(memo.toString(), back.getSound());
		assertEquals(memo.toString(), back.getReminderSound());
	}
}
