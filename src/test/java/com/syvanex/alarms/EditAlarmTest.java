package com.syvanex.alarms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvanex.alarms.stubs.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditAlarmTest {
	private static final int SAVE_AS_TEMPLATE = 4, DELETE = 3, FROM_TEMPLATE = 5; // EditAlarm's menu ids

	@Test
	public void newAlarmIsSavedWithItsFieldsAndCategoriesAndTheListShowsIt() {
		Uri track = MediaStoreStub.install().addTrack(AppRunner.app(), "Morning bells", "Band", 3000);
		PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit()
				.putString("snooze_interval", "600").commit();
		AlarmsList list = AppRunner.openList();
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_insert));
		Intent sent = AppRunner.nextStarted(EditAlarm.class);
		EditAlarm ed = AppRunner.start(sent);
		assertEquals("New alarm", ed.getTitle().toString());
		assertEquals("10 minutes", ((Spinner) ed.findViewById(R.id.edit_alarm_snooze_spinner)).getSelectedItem());
		assertEquals("No categories", text(ed, R.id.edit_alarm_categories_button));
		assertEquals("Next alarm", text(ed, R.id.enable_alarm_title));

		text(ed, R.id.edit_alarm_title_edit, "Dentist");
		text(ed, R.id.edit_alarm_note_edit, "Bring the card");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 2);
		click(ed, R.id.edit_alarm_date_button);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(Dialog.BUTTON_POSITIVE).performClick();
		click(ed, R.id.edit_alarm_time_button);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 30);
		time.getButton(Dialog.BUTTON_POSITIVE).performClick();
		click(ed, R.id.edit_alarm_repeat_button);
		item("Daily");
		assertEquals("Daily", text(ed, R.id.edit_alarm_repeat_button));
		((Spinner) ed.findViewById(R.id.edit_alarm_snooze_spinner)).setSelection(4);
		click(ed, R.id.enable_alarm);
		assertEquals("Turn alarm on", text(ed, R.id.enable_alarm_title));
		assertEquals(View.GONE, ed.findViewById(R.id.enable_alarm_summary).getVisibility());
		click(ed, R.id.enable_alarm);
		assertEquals(View.VISIBLE, ed.findViewById(R.id.enable_alarm_summary).getVisibility());

		click(ed, R.id.edit_alarm_categories_button);
		Intent pick = AppRunner.nextStarted(CategoriesList.class);
		CategoriesList categories = AppRunner.start(pick);
		clickRow(categories, "Work");
		click(categories, R.id.ok_button);
		answer(categories, ed, pick);
		assertEquals("Work", text(ed, R.id.edit_alarm_categories_button));

		click(ed, R.id.sound_picker_choose);
		item("Alarm sound");
		Intent picker = shadowOf(ed).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		shadowOf(ed).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, track));
		assertEquals("Morning bells", text(ed, R.id.sound_picker_choose));

		click(ed, R.id.save_button);
		assertTrue(ed.isFinishing());
		assertEquals("Alarm created", ShadowToast.getTextOfLatestToast());
		Uri uri = shadowOf(ed).getResultIntent().getData();
		Cursor c = query(uri, "title", "note", "time", "repeat_type", "snooze_interval", "sound", "enabled", "type");
		day.set(Calendar.HOUR_OF_DAY, 7);
		day.set(Calendar.MINUTE, 30);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		assertRow(c, "Dentist", "Bring the card", day.getTimeInMillis(), 4L, 420L, track.toString(), 1L, 0L);
		assertEquals("Work", categoriesOf(uri));

		answer(ed, list, sent);
		View row = row(list.getListView(), "Dentist");
		assertEquals(list.getListView().getPositionForView(row), list.getListView().getSelectedItemPosition());
	}

	// ---- helpers ----

	private static ContentResolver cr() {
		return AppRunner.app().getContentResolver();
	}

	/** Lets the list queries (run on a worker thread) come back and the lists lay out. */
	private static void settle() {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void text(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the item with that text in the newest list dialog (a menu, a choice). */
	private static void item(String label) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView lv = d.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			String s = o instanceof android.view.MenuItem ? ((android.view.MenuItem) o).getTitle().toString() : String.valueOf(o);
			if (s.equals(label)) {
				shadowOf(d).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no item " + label);
	}

	/** The row of a list screen that shows the text. */
	private static View row(ListView lv, String text) {
		settle();
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (has(lv.getChildAt(i), text)) {
				return lv.getChildAt(i);
			}
		}
		return null;
	}

	private static boolean has(View v, String text) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (has(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void clickRow(android.app.ListActivity a, String text) {
		ListView lv = a.getListView();
		View row = row(lv, text);
		assertNotNull(text, row);
		int pos = lv.getPositionForView(row);
		lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
	}

	/** Hands a finished screen's result back to the screen that started it. */
	private static void answer(Activity from, Activity to, Intent sent) {
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(sent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Cursor query(Uri uri, String... columns) {
		return cr().query(uri, columns, null, null, null);
	}

	private static void assertRow(Cursor c, Object... values) {
		assertTrue(c.moveToFirst());
		for (int i = 0; i < values.length; i++) {
			Object v = values[i] instanceof Long ? (Object) c.getLong(i) : c.getString(i);
			assertEquals(c.getColumnName(i), values[i], v);
		}
		c.close();
	}

	private static String categoriesOf(Uri event) {
		Cursor c = Alarms.Events.queryCategory(cr(), new String[] { "_id", "name" },
				android.content.ContentUris.parseId(event));
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(sb.length() > 0 ? ", " : "").append(c.getString(1));
		}
		c.close();
		return sb.toString();
	}
}
