/*
 * Robolectric walk through the chime screen that the alarms list's chime menu item opens. The
 * first visit arrives with ACTION_INSERT: it turns the chime on, picks a 30-minute interval and a
 * ringtone, and saves. The second visit arrives with ACTION_EDIT for the saved event and changes
 * its volume through EditSound before turning the chime off. After each save, chimes() reduces
 * every type 1 event to an "enabled frequency sound;" string, so the stored state is checked with
 * a single comparison.
 */
package com.syvanex.alarms;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvanex.alarms.stubs.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: the chime, from the list's "chime" menu item. */
@RunWith(RobolectricTestRunner.class)
public class ChimeTest {
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Only VISIBLE counts; both INVISIBLE and GONE give false.
	 */
	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static Spinner interval(Activity a) {
		return (Spinner) a.findViewById(R.id.chime_interval_spinner);
	}

	/** The type-1 events: enabled, repeat frequency, sound. */
	private static String chimes() {
		// With no chime the result is an empty string; each further chime adds another ";"-ended
		// part.
		Cursor c = AppRunner.app().getContentResolver().query(Alarms.Events.CONTENT_URI,
				new String[] { "enabled", "repeat_frequency", "sound" }, "type=1", null, null);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			s.append(c.getInt(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getString(2)).append(';');
		}
		c.close();
		return s.toString();
	}

	@Test
	public void newChimeIsSavedThenReopenedForEditing() {
		Uri bell = MediaStoreStub.install().addTrack(AppRunner.app(), "Morning bell", "Band", 3000);
		AlarmsList list = AppRunner.openList();
		shadowOf(list).clickMenuItem(R.id.menu_chime);
		Intent first = AppRunner.nextStarted(Chime.class);
		assertEquals(Intent.ACTION_INSERT, first.getAction());
		Chime chime = AppRunner.start(first);
		assertEquals("Turn chime on", text(chime, R.id.enable_alarm_title));
		// The interval and sound controls stay hidden until the chime is switched on.
		assertFalse(shown(chime, R.id.chime_container));

		chime.findViewById(R.id.enable_alarm).performClick();
		assertTrue(shown(chime, R.id.chime_container));
		assertEquals("Chime on, next:", text(chime, R.id.enable_alarm_title));
		assertEquals("Every hour", interval(chime).getSelectedItem());
		// Position 3 is "Every 30 minutes", stored as repeat_frequency 30 and read back on the
		// second visit; idling runs the main-looper work the selection queued.
		interval(chime).setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();

		// the sound button opens the sound-type dialog; the picked tone is the chime's sound
		chime.findViewById(R.id.sound_picker_choose).performClick();
		Dialog types = ShadowAlertDialog.getLatestDialog();
		// The sound button must open the sound-type list, not a time picker.
		assertFalse(types instanceof TimePickerDialog);
		// Item 0 of that list starts the ringtone picker for a result; the test answers it with
		// the stub track.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult sent = shadowOf(chime).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, sent.intent.getAction());
		shadowOf(chime).receiveResult(sent.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
		assertEquals("Morning bell", text(chime, R.id.sound_picker_choose));

		chime.findViewById(R.id.save_button).performClick();
		assertEquals("Chime is on", ShadowToast.getTextOfLatestToast());
		// One chime row: enabled 1, frequency 30, the picked track's URI.
		assertEquals("1 30 " + bell + ";", chimes());

		// "chime" again edits that event
		shadowOf(list).clickMenuItem(R.id.menu_chime);
		Intent again = AppRunner.nextStarted(Chime.class);
		assertEquals(Intent.ACTION_EDIT, again.getAction());
		Chime edit = AppRunner.start(again);
		assertTrue(shown(edit, R.id.chime_container));
		assertEquals("Every 30 minutes", interval(edit).getSelectedItem());
		assertEquals("Morning bell", text(edit, R.id.sound_picker_choose));

		// its sound editor leaves out repeats and reminders; what it returns is the chime's sound
		edit.findViewById(R.id.sound_picker_edit).performClick();
		Intent soundRequest = AppRunner.nextStarted(EditSound.class);
		EditSound sound = AppRunner.start(soundRequest);
		// Container hidden: the sound editor opened from a chime shows no repeat or reminder
		// settings.
		assertFalse(shown(sound, R.id.edit_sound_container));
		sound.findViewById(R.id.edit_sound_volume_button).performClick();
		// Volume entry 3 produces the "(silent)" suffix checked below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		sound.findViewById(R.id.save_button).performClick();
		// EditSound's result code and intent are handed back by hand, as the system would on
		// return.
		shadowOf(edit).receiveResult(soundRequest, shadowOf(sound).getResultCode(), shadowOf(sound).getResultIntent());
		assertEquals("Morning bell (silent)", text(edit, R.id.sound_picker_choose));

		// Toggling off before saving stores enabled 0, while frequency and sound stay the same.
		edit.findViewById(R.id.enable_alarm).performClick();
		edit.findViewById(R.id.save_button).performClick();
		assertEquals("0 30 " + bell + ";", chimes());
	}
}
