/*
 * Robolectric tests that drive the custom repeat editor of a new alarm by clicking its views and
 * answering its dialogs, then check labels, container visibility, the summary text and the
 * AlarmRepeat parcelled in the result. Helpers pick and idle act on whatever dialog or looper work
 * the previous click produced, so each must follow the click that caused it. The launcher in
 * mOpened keeps the alarm editor and request code, so a result can be handed back to that editor.
 * The last test opens the editor twice to show that a saved default carries over.
 */
package com.syvanex.alarms;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the repeat editor, opened from the alarm editor's "custom" repeat. */
@RunWith(RobolectricTestRunner.class)
public class EditRepeatTest {
	/**
	 * Order sets the digit positions in shown(): common, repeat-on, hourly, monthly,
	 * remove-after-alert.
	 */
	private static final int[] CONTAINERS = { R.id.edit_repeat_common_container,
			R.id.edit_repeat_repeat_on_container, R.id.edit_repeat_hourly_container,
			R.id.edit_repeat_monthly_container, R.id.edit_repeat_remove_after_alert_container };

	/**
	 * JUnit creates a fresh test instance for each test method, so every test gets its own
	 * launcher; its editor and request fields are read after open.
	 */
	private final AppRunner.FromNewAlarm mOpened = new AppRunner.FromNewAlarm();

	/** List → new alarm → repeat button → "custom" (the entry after the five presets). */
	private EditRepeat openRepeat() {
		return mOpened.open(EditRepeat.class, R.id.edit_alarm_repeat_button, 5);
	}

	/**
	 * Clicks a zero-based row of the most recent alert dialog, so it only works right after the
	 * click that opened that list.
	 */
	private static void pick(int position) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
	}

	/**
	 * Runs queued main-thread work so a picker's OK handler has reached the views before they are
	 * read.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Each container gives one digit, for example "10011" means common, monthly and
	 * remove-after-alert are visible.
	 */
	private static String shown(Activity a) {
		StringBuilder s = new StringBuilder();
		for (int id : CONTAINERS) {
			s.append(a.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
		}
		return s.toString();
	}

	/**
	 * n is zero-based, so day(a, 0) is the first box (labelled "Sun" by default); n outside 0 to 6
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static CheckBox day(Activity a, int n) {
		return (CheckBox) a.findViewById(new int[] { R.id.edit_repeat_day_of_week1_checkbox,
				R.id.edit_repeat_day_of_week2_checkbox, R.id.edit_repeat_day_of_week3_checkbox,
				R.id.edit_repeat_day_of_week4_checkbox, R.id.edit_repeat_day_of_week5_checkbox,
				R.id.edit_repeat_day_of_week6_checkbox, R.id.edit_repeat_day_of_week7_checkbox }[n]);
	}

	@Test
	public void weeklyDaysAndFrequencyGoBackToTheEditor() {
		EditRepeat edit = openRepeat();
		// a new alarm's default repeat: weekly on weekdays, weeks from Sunday
		assertEquals("Weekly", text(edit, R.id.edit_repeat_repeat_alarm_button));
		assertEquals("11000", shown(edit));
		assertEquals("Sun", text(edit, R.id.edit_repeat_day_of_week1_label));
		assertFalse(day(edit, 0).isChecked());
		// Only the second and sixth boxes are checked here, as a sample of the weekday set.
		assertTrue(day(edit, 1).isChecked() && day(edit, 5).isChecked());
		assertEquals("Every week on weekdays", text(edit, R.id.edit_repeat_repeat_info));

		// The seventh box is Saturday with weeks from Sunday, which the summary below confirms.
		day(edit, 6).performClick();
		((EditText) edit.findViewById(R.id.edit_repeat_repeat_frequency_edit_text)).setText("2");
		assertEquals("weeks", text(edit, R.id.edit_repeat_repeat_frequency_label));
		assertEquals("Every other week on Mon, Tue, Wed, Thu, Fri and Sat",
				text(edit, R.id.edit_repeat_repeat_info));
		click(edit, R.id.save_button);

		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		Intent result = shadowOf(edit).getResultIntent();
		// Feeds the result into the alarm editor so its repeat button can be checked.
		shadowOf(mOpened.editor).receiveResult(mOpened.request, Activity.RESULT_OK, result);
		AlarmRepeat back = result.getParcelableExtra("com.syvanex.alarms.extra.REPEAT");
		// 126 is binary 1111110, bits 1 to 6, matching boxes 1 to 6 checked after Saturday was
		// added.
		assertEquals(126, back.getRepeatOn());
		assertEquals(2, back.getRepeatFrequency());
		// not a preset any more: the editor shows the type's short name
		assertEquals("Weekly", text(mOpened.editor, R.id.edit_alarm_repeat_button));
	}

	@Test
	public void eachTypeShowsItsControls() {
		EditRepeat edit = openRepeat();
		// Indexed by list position; the lone remove-after-alert digit at type 0 shows that type
		// has no frequency, so its unit is empty and skipped below.
		String[] shown = { "00001", "11100", "11100", "10000", "11000", "10010", "10000" };
		String[] unit = { "", "minute", "hour", "day", "week", "month", "year" };
		for (int type = 0; type < shown.length; type++) {
			click(edit, R.id.edit_repeat_repeat_alarm_button);
			pick(type);
			// The unit is the failure message, naming the type that failed.
			assertEquals(unit[type], shown[type], shown(edit));
			if (type > 0) {
				assertEquals(unit[type], text(edit, R.id.edit_repeat_repeat_frequency_label));
			}
		}
		// Yearly is still selected from the last pass; only the first 14 characters are compared
		// because the rest names a day taken from the current date.
		assertEquals("Every year on ", text(edit, R.id.edit_repeat_repeat_info).substring(0, 14));

		// hourly starts as 08:00 to 20:00; the from button's time picker sets the start
		click(edit, R.id.edit_repeat_repeat_alarm_button);
		pick(2);
		assertEquals("8:00 AM", text(edit, R.id.edit_repeat_from_button));
		click(edit, R.id.edit_repeat_from_button);
		TimePickerDialog from = (TimePickerDialog) ShadowAlertDialog.getLatestDialog();
		// Hours are 24-hour, so (9, 30) reads back as 9:30 AM.
		from.updateTime(9, 30);
		from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("9:30 AM", text(edit, R.id.edit_repeat_from_button));
		assertTrue(text(edit, R.id.edit_repeat_repeat_info),
				text(edit, R.id.edit_repeat_repeat_info).startsWith("Every hour from 9:30 AM to 8:00 PM, "));

		// the frequency list: position 2 is every 3
		click(edit, R.id.edit_repeat_repeat_frequency_add);
		pick(2);
		assertEquals("3", text(edit, R.id.edit_repeat_repeat_frequency_edit_text));
		assertEquals("hours", text(edit, R.id.edit_repeat_repeat_frequency_label));
	}

	@Test
	public void monthlyByWeekdayAndEndDate() {
		EditRepeat edit = openRepeat();
		click(edit, R.id.edit_repeat_repeat_alarm_button);
		// Position 5 is the monthly type, as in the unit list above.
		pick(5);
		assertEquals("Day of the month", text(edit, R.id.edit_repeat_monthly_repeat_by_button));
		assertEquals(View.GONE, edit.findViewById(R.id.edit_repeat_monthly_repeat_by_day_container).getVisibility());
		click(edit, R.id.edit_repeat_monthly_repeat_by_button);
		pick(1);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_repeat_monthly_repeat_by_day_container).getVisibility());
		click(edit, R.id.edit_repeat_monthly_repeat_by_day_button);
		// The day list's fifth entry gives "Last"; the first weekday choice gives "Sunday".
		pick(4);
		click(edit, R.id.edit_repeat_monthly_repeat_by_day_choices_button);
		pick(0);
		assertEquals("Last", text(edit, R.id.edit_repeat_monthly_repeat_by_day_button));
		assertEquals("Sunday", text(edit, R.id.edit_repeat_monthly_repeat_by_day_choices_button));
		assertEquals("Every month on the last Sunday", text(edit, R.id.edit_repeat_repeat_info));

		// an end date in a year: the summary names it and remove-after-alert is offered
		Calendar end = Calendar.getInstance();
		end.add(Calendar.YEAR, 1);
		setEndDate(edit, end);
		assertEquals("10011", shown(edit));
		assertTrue(text(edit, R.id.edit_repeat_repeat_info).startsWith("Every month on the last Sunday. Until "));
		// Checked while the box is visible; the flag survives after the end date is cleared and
		// the box is hidden.
		click(edit, R.id.edit_repeat_remove_after_alert_checkbox);
		// an end date before the alarm's day means none
		end.add(Calendar.YEAR, -2);
		setEndDate(edit, end);
		assertEquals("No end date", text(edit, R.id.edit_repeat_end_on_button));
		assertEquals("10010", shown(edit));
		assertEquals("Every month on the last Sunday", text(edit, R.id.edit_repeat_repeat_info));

		click(edit, R.id.save_button);
		AlarmRepeat back = shadowOf(edit).getResultIntent().getParcelableExtra("com.syvanex.alarms.extra.REPEAT");
		assertEquals(28, back.getRepeatOn());
		assertEquals(AlarmRepeat.REPEAT_FLAG_REMOVE_AFTER_ALERT, back.getRepeatFlags());
		// -1 is what the result carries when there is no end date.
		assertEquals(-1, back.getEndDate());
	}

	/**
	 * Row 1 of the end-on list opens the date picker; Calendar months are zero-based, as
	 * DatePickerDialog expects.
	 */
	private static void setEndDate(EditRepeat edit, Calendar c) {
		click(edit, R.id.edit_repeat_end_on_button);
		pick(1);
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void setAsDefaultIsUsedByTheNextNewAlarm() {
		EditRepeat edit = openRepeat();
		click(edit, R.id.edit_repeat_repeat_alarm_button);
		pick(3);
		((EditText) edit.findViewById(R.id.edit_repeat_repeat_frequency_edit_text)).setText("3");
		// Menu ids are Menu.FIRST offsets: +2 stores the default, as the toast confirms, and +1
		// leaves with RESULT_CANCELED, so the daily every-3 repeat is never returned.
		shadowOf(edit).clickMenuItem(android.view.Menu.FIRST + 2);
		assertEquals("This repeat is now the default for new alarms", ShadowToast.getTextOfLatestToast());
		shadowOf(edit).clickMenuItem(android.view.Menu.FIRST + 1);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());

		// A second new alarm from the same launcher starts from the stored default.
		EditRepeat next = openRepeat();
		assertEquals("Daily", text(next, R.id.edit_repeat_repeat_alarm_button));
		assertEquals("3", text(next, R.id.edit_repeat_repeat_frequency_edit_text));
		assertEquals("Every 3rd day", text(next, R.id.edit_repeat_repeat_info));
	}
}
