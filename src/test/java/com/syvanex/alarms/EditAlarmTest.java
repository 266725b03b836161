/*
 * Robolectric tests of the alarm editor and the screens it leads to: the alarms list, the template
 * picker, quick notes, categories, recent-text search and repeat presets. The tests drive the
 * screens as a user would, through the helpers at the end. follow starts the activity the app
 * asked for from a parcel-copied intent and records its controller in SCREENS. answer takes down a
 * finished screen and delivers its result to the caller between stopping and restarting it. row
 * and settle idle the main looper repeatedly, so list queries from worker threads arrive before
 * rows are searched. Two shadows make managed dialogs and startSearch behave as on a device.
 */
package com.syvanex.alarms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvanex.alarms.stubs.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * row() looks only at laid-out children, so the tall qualifier lets every list row be found
 * without scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", // tall enough for every row of the lists
		shadows = { EditAlarmTest.DeviceDialogs.class, EditAlarmTest.SearchDialog.class })
public class EditAlarmTest {
	/**
	 * Managed dialogs as the device runs them: Robolectric's showDialog neither creates the dialog's
	 * views before onPrepareDialog nor prepares it again on later shows; Activity's own code does.
	 */
	@Implements(Activity.class)
	public static class DeviceDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// The @Direct reflector call runs Activity's own showDialog instead of
			// ShadowActivity's, so onCreateDialog and onPrepareDialog run as they do on a device.
			return reflector(ActivityDialogs.class, activity).showDialog(id, args);
		}

		@ForType(Activity.class)
		interface ActivityDialogs {
			@Direct
			boolean showDialog(int id, Bundle args);
		}
	}

	/** The system's search dialog, which the device opens on startSearch: keeps the app data. */
	@Implements(SearchManager.class)
	public static class SearchDialog extends ShadowSearchManager {
		/**
		 * Holds the bundle of the latest startSearch and is null before any call; the search test
		 * reads it right after the editor starts a search.
		 */
		static Bundle appData;

		@Implementation
		protected void startSearch(String query, boolean select, ComponentName activity, Bundle data, boolean global) {
			appData = data;
		}
	}

	private static final int SAVE_AS_TEMPLATE = 4, DELETE = 3, FROM_TEMPLATE = 5; // EditAlarm's menu ids

	@Test
	public void newAlarmIsSavedWithItsFieldsAndCategoriesAndTheListShowsIt() {
		Uri track = MediaStoreStub.install().addTrack(AppRunner.app(), "Morning bells", "Band", 3000, true);
		AlarmsList list = AppRunner.openList();
		menu(list, R.id.menu_insert);
		EditAlarm ed = follow(EditAlarm.class);
		// Before any category is shown, the new alarm's button reads "No categories".
		assertEquals("No categories", text(ed, R.id.edit_alarm_categories_button));
		click(ed, R.id.discard_button);
		ContentValues shown = new ContentValues();
		shown.put("show", 1);
		// Sets show to 1 on the Personal row, so the next new alarm starts with Personal, as
		// checked a few lines below.
		cr().update(ContentUris.withAppendedId(Alarms.Categories.CONTENT_URI, category("Personal").keyAt(0)), shown, null, null);
		menu(list, R.id.menu_insert);
		ed = follow(EditAlarm.class);
		assertEquals("New alarm", ed.getTitle().toString());
		// A new, unsaved alarm is not offered Delete.
		assertFalse(offers(ed, DELETE));
		assertEquals("Personal", text(ed, R.id.edit_alarm_categories_button)); // the displayed ones
		assertEquals("Next alarm", text(ed, R.id.enable_alarm_title));
		assertEquals("Morning bells", text(ed, R.id.sound_picker_choose)); // the device's alarm sound

		text(ed, R.id.edit_alarm_title_edit, "Dentist");
		text(ed, R.id.edit_alarm_note_edit, "Bring the card");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 2);
		click(ed, R.id.edit_alarm_date_button);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		click(date.getButton(Dialog.BUTTON_POSITIVE));
		click(ed, R.id.edit_alarm_time_button);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 30);
		click(time.getButton(Dialog.BUTTON_POSITIVE));
		click(ed, R.id.edit_alarm_repeat_button);
		item("Daily");
		assertEquals("Daily", text(ed, R.id.edit_alarm_repeat_button));
		((Spinner) ed.findViewById(R.id.edit_alarm_snooze_spinner)).setSelection(4);
		// The first click turns the alarm off and hides the summary; the second turns it back on,
		// so the saved enabled is 1.
		click(ed, R.id.enable_alarm);
		assertEquals("Turn alarm on", text(ed, R.id.enable_alarm_title));
		assertEquals(View.GONE, ed.findViewById(R.id.enable_alarm_summary).getVisibility());
		click(ed, R.id.enable_alarm);
		assertEquals(View.VISIBLE, ed.findViewById(R.id.enable_alarm_summary).getVisibility());

		click(ed, R.id.edit_alarm_categories_button);
		CategoriesList categories = follow(CategoriesList.class);
		clickRow(categories, "Work");
		click(categories, R.id.ok_button);
		// Hands CategoriesList's OK result to the editor, which then lists Personal and the newly
		// checked Work.
		answer(categories, ed);
		assertEquals("Personal, Work", text(ed, R.id.edit_alarm_categories_button));

		click(ed, R.id.save_button);
		assertTrue(ed.isFinishing());
		assertEquals("Alarm created", ShadowToast.getTextOfLatestToast());
		Uri uri = shadowOf(ed).getResultIntent().getData();
		Cursor c = query(uri, "title", "note", "time", "repeat_type", "snooze_interval", "sound", "enabled", "type");
		// The expected time is the picked day at 07:30:00.000 local; Daily stores repeat_type 4,
		// and type 0 is a plain alarm.
		day.set(Calendar.HOUR_OF_DAY, 7);
		day.set(Calendar.MINUTE, 30);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		assertRow(c, "Dentist", "Bring the card", day.getTimeInMillis(), 4L, 420L, track.toString(), 1L, 0L);
		assertEquals("Personal, Work", categoriesOf(uri));

		answer(ed, list);
		View row = row(list.getListView(), "Dentist");
		// After the result comes back, the list selects the new alarm's row.
		assertEquals(list.getListView().getPositionForView(row), list.getListView().getSelectedItemPosition());
	}

	@Test
	public void existingAlarmIsSavedDiscardedAndDeleted() {
		Uri uri = alarm("Gym");
		ContentValues gone = new ContentValues(); // a track the device no longer has
		// The saved sound points at a track the stub has not got, so the editor must show "None".
		gone.put("sound", "content://media/external/audio/media/99");
		cr().update(uri, gone, null, null);
		AlarmsList list = AppRunner.openList();

		EditAlarm ed = edit(list, "Gym");
		assertEquals("Edit alarm", ed.getTitle().toString());
		assertEquals("None", text(ed, R.id.sound_picker_choose));
		assertEquals("Gym", text(ed, R.id.edit_alarm_title_edit));
		text(ed, R.id.edit_alarm_title_edit, "Gym class");
		// The Menu.FIRST item saves without leaving the row's URI, as the toast and result data
		// show.
		menu(ed, Menu.FIRST);
		assertEquals("Alarm saved", ShadowToast.getTextOfLatestToast());
		assertEquals(uri, shadowOf(ed).getResultIntent().getData());
		assertRow(query(uri, "title"), "Gym class");
		answer(ed, list);

		ed = edit(list, "Gym class");
		text(ed, R.id.edit_alarm_title_edit, "Swim");
		click(ed, R.id.discard_button);
		// Discard returns RESULT_CANCELED and leaves the stored title as it was.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ed).getResultCode());
		assertRow(query(uri, "title"), "Gym class");

		// Back saves; saving with nothing changed updates quietly.
		ed = edit(list, "Gym class");
		text(ed, R.id.edit_alarm_note_edit, "Towel");
		// Back saves the edited note, as the next row check shows.
		ed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertRow(query(uri, "note"), "Towel");
		int toasts = ShadowToast.shownToastCount();
		ed = edit(list, "Gym class");
		click(ed, R.id.save_button);
		// Saving with no change shows no toast but still returns RESULT_OK.
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());

		ed = edit(list, "Gym class");
		menu(ed, DELETE);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("This alarm will be deleted.", shadowOf(confirm).getMessage().toString());
		click(confirm.getButton(Dialog.BUTTON_POSITIVE));
		assertTrue(ed.isFinishing());
		// Deleting finishes with RESULT_CANCELED, and the row is gone from the table and from the
		// list.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(ed).getResultCode());
		assertEquals(0, count("title='Gym class'"));
		answer(ed, list);
		assertNull(row(list.getListView(), "Gym class"));
	}

	@Test
	public void templatesArePickedMadeEditedAndDeleted() {
		Uri standup = alarm("Standup");
		Alarms.Events.addToCategory(cr(), ContentUris.parseId(standup), category("Work"));
		AlarmsList list = AppRunner.openList();

		// New from template: the picker's choice prefills a new alarm, which stays an alarm.
		menu(list, R.id.menu_new_from_template);
		// The template picker is another AlarmsList screen, started for a result.
		AlarmsList picker = follow(AlarmsList.class);
		click(row(picker.getListView(), "Daily").findViewById(R.id.item));
		answer(picker, list);
		EditAlarm ed = follow(EditAlarm.class);
		assertEquals("New alarm", ed.getTitle().toString());
		assertEquals("Daily", text(ed, R.id.edit_alarm_title_edit));
		assertEquals("Daily", text(ed, R.id.edit_alarm_repeat_button));
		text(ed, R.id.edit_alarm_title_edit, "Stretch");
		menu(ed, SAVE_AS_TEMPLATE);
		assertEquals("Template created", ShadowToast.getTextOfLatestToast());
		// Save as template writes a separate type 2 row and keeps the editor open on the new
		// alarm.
		assertEquals(1, count("type=2 AND title='Stretch' AND repeat_type=4"));
		click(ed, R.id.save_button);
		// Saving afterwards still creates the type 0 alarm with the template's Daily repeat.
		assertEquals(1, count("type=0 AND title='Stretch' AND repeat_type=4"));
		answer(ed, list);

		// Save as template on a stored alarm makes a template of it as it stands.
		ed = edit(list, "Standup");
		text(ed, R.id.edit_alarm_title_edit, "Standup notes");
		menu(ed, SAVE_AS_TEMPLATE);
		assertFalse(ed.isFinishing());
		Cursor t = cr().query(Alarms.Events.CONTENT_URI, new String[] { "_id" }, "type=2 AND title='Standup notes'", null, null);
		assertTrue(t.moveToFirst());
		// The new template gets the edited title and the categories of the stored alarm.
		assertEquals("Work", categoriesOf(ContentUris.withAppendedId(Alarms.Events.CONTENT_URI, t.getLong(0))));
		t.close();
		// The stored alarm keeps its old title and stays type 0.
		assertRow(query(standup, "title", "type"), "Standup", 0L);
		// The editor's "new from template" loads a template, with its categories, over the fields.
		Cursor weekdays = cr().query(Alarms.Events.CONTENT_URI, new String[] { "_id" }, "type=2 AND title='Weekdays'", null, null);
		assertTrue(weekdays.moveToFirst());
		// Gives the Weekdays template a category, so loading it can be checked to replace the
		// editor's categories.
		Alarms.Events.addToCategory(cr(), weekdays.getLong(0), category("Personal"));
		weekdays.close();
		menu(ed, FROM_TEMPLATE);
		picker = follow(AlarmsList.class);
		click(row(picker.getListView(), "Weekdays").findViewById(R.id.item));
		answer(picker, ed);
		assertEquals("Weekdays", text(ed, R.id.edit_alarm_title_edit));
		assertEquals("Every weekday (Monday to Friday)", text(ed, R.id.edit_alarm_repeat_button));
		assertEquals("Personal", text(ed, R.id.edit_alarm_categories_button));
		click(ed, R.id.discard_button);
		// Discarding after loading the template leaves the stored alarm untouched.
		assertRow(query(standup, "title"), "Standup");

		// In the picker: add, edit, delete, delete all.
		menu(list, R.id.menu_new_from_template);
		picker = follow(AlarmsList.class);
		clickRow(picker, "Add template");
		ed = follow(EditAlarm.class);
		assertEquals("New template", ed.getTitle().toString());
		// A new template's editor offers none of Save as template, New from template or Delete.
		assertFalse(offers(ed, SAVE_AS_TEMPLATE) || offers(ed, FROM_TEMPLATE) || offers(ed, DELETE));
		text(ed, R.id.edit_alarm_title_edit, "Nap");
		click(ed, R.id.save_button);
		assertEquals("Template created", ShadowToast.getTextOfLatestToast());
		answer(ed, picker);
		// Long-pressing the row's item view opens the context menu that item() picks from.
		contextItem(picker, row(picker.getListView(), "Nap").findViewById(R.id.item), "Edit template");
		ed = follow(EditAlarm.class);
		assertEquals("Edit template", ed.getTitle().toString());
		text(ed, R.id.edit_alarm_title_edit, "Power nap");
		click(ed, R.id.save_button);
		assertEquals("Template saved", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("type=2 AND title='Power nap'"));
		answer(ed, picker);
		contextItem(picker, row(picker.getListView(), "Power nap").findViewById(R.id.item), "Edit template");
		ed = follow(EditAlarm.class);
		menu(ed, DELETE);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("This template will be deleted.", shadowOf(confirm).getMessage().toString());
		// Confirming deletes the template and removes it from the table.
		click(confirm.getButton(Dialog.BUTTON_POSITIVE));
		assertEquals(0, count("title='Power nap'"));
		answer(ed, picker);
		contextItem(picker, row(picker.getListView(), "Stretch").findViewById(R.id.item), "Delete template");
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
		assertEquals(0, count("type=2 AND title='Stretch'"));
		picker.finish();
		// In touch mode no row is selected, so Delete all works on the whole list rather than one
		// row.
		new Instrumentation().setInTouchMode(true); // no row selected, as after a tap
		menu(list, R.id.menu_new_from_template);
		picker = follow(AlarmsList.class);
		menu(picker, R.id.menu_delete_all);
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
		// Delete all removes every template and leaves both alarms, Standup and Stretch.
		assertEquals(0, count("type=2"));
		assertEquals(2, count("type=0"));
	}

	@Test
	public void quickNotesAreAddedEditedDeletedAndFillTheTitleAndNote() {
		AlarmsList list = AppRunner.openList();
		menu(list, R.id.menu_insert);
		EditAlarm ed = follow(EditAlarm.class);
		text(ed, R.id.edit_alarm_title_edit, "Buy milk");
		click(ed, R.id.edit_alarm_select_title_source_button);
		item("Quick notes");
		QuickNotesList notes = follow(QuickNotesList.class);
		// With a title typed, the picker's first row offers that text.
		assertNotNull(row(notes.getListView(), "Current text: Buy milk"));

		// The header adds a note, offering the current text; an empty one saves nothing.
		clickRow(notes, "Add quick note");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The add dialog is prefilled with the current text; OK stores it as a note.
		assertEquals("Buy milk", ((EditText) d.findViewById(R.id.edit_template)).getText().toString());
		click(d.getButton(Dialog.BUTTON_POSITIVE));
		assertEquals(1, notes("title='Buy milk'"));
		clickRow(notes, "Add quick note");
		((EditText) d.findViewById(R.id.edit_template)).setText("");
		click(d.getButton(Dialog.BUTTON_POSITIVE));
		// The empty entry added nothing: the total is still 4.
		assertEquals(4, notes(null));

		contextItem(notes, row(notes.getListView(), "Call back"), "Edit quick note");
		((EditText) d.findViewById(R.id.edit_template)).setText("Call mom");
		click(d.getButton(Dialog.BUTTON_POSITIVE));
		// Editing replaces "Call back" rather than adding a note beside it.
		assertEquals(0, notes("title='Call back'"));
		contextItem(notes, row(notes.getListView(), "Meeting"), "Delete quick note");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The quick note Meeting will be deleted.", shadowOf(confirm).getMessage().toString());
		click(confirm.getButton(Dialog.BUTTON_POSITIVE));
		assertEquals(0, notes("title='Meeting'"));

		// Tapping a note finishes the picker, and its text becomes the title.
		clickRow(notes, "Call mom");
		answer(notes, ed);
		assertEquals("Call mom", text(ed, R.id.edit_alarm_title_edit));
		click(ed, R.id.edit_alarm_select_note_source_button);
		item("Quick notes");
		notes = follow(QuickNotesList.class);
		// The note field is empty, so no "Current text" row is offered.
		assertNull(row(notes.getListView(), "Current text: "));
		clickRow(notes, "Take medicine");
		answer(notes, ed);
		assertEquals("Take medicine", text(ed, R.id.edit_alarm_note_edit));
		assertEquals("Call mom", text(ed, R.id.edit_alarm_title_edit));
	}

	@Test
	public void savedTitlesComeBackAsSuggestionsAndASearchFillsTheTitleOrNote() throws Exception {
		AlarmsList list = AppRunner.openList();
		menu(list, R.id.menu_insert);
		EditAlarm ed = follow(EditAlarm.class);
		text(ed, R.id.edit_alarm_title_edit, "Yoga class");
		text(ed, R.id.edit_alarm_note_edit, "Bring the mat");
		click(ed, R.id.save_button);
		answer(ed, list);
		// Both the saved title and the saved note come back from the recent-suggestions provider.
		assertEquals("Yoga class", suggestion(ed, "yoga"));
		assertEquals("Bring the mat", suggestion(ed, "mat"));

		menu(list, R.id.menu_insert);
		ed = follow(EditAlarm.class);
		// The controller is needed to deliver the search intent through newIntent, as the system
		// does.
		ActivityController<?> editor = SCREENS.get(ed);
		text(ed, R.id.edit_alarm_title_edit, "Walk");
		click(ed, R.id.edit_alarm_select_note_source_button);
		// "Recent" makes the editor start a search, which SearchDialog records as appData.
		item("Recent");
		// The system's search dialog answers with the query and the app data it was given.
		editor.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Bring the mat")
				.putExtra(SearchManager.APP_DATA, SearchDialog.appData));
		assertEquals("Bring the mat", text(ed, R.id.edit_alarm_note_edit));
		// With focus on the title, the next search result fills the title and leaves the note as
		// it is.
		ed.findViewById(R.id.edit_alarm_title_edit).requestFocus();
		assertTrue(ed.onSearchRequested());
		editor.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Yoga class")
				.putExtra(SearchManager.APP_DATA, SearchDialog.appData));
		assertEquals("Yoga class", text(ed, R.id.edit_alarm_title_edit));
		assertEquals("Bring the mat", text(ed, R.id.edit_alarm_note_edit));
	}

	@Test
	public void categoriesAreAddedMergedDeletedAndPickedForTheAlarm() {
		Uri report = alarm("Report"), party = alarm("Party");
		Alarms.Events.addToCategory(cr(), ContentUris.parseId(report), category("Work"));
		Alarms.Events.addToCategory(cr(), ContentUris.parseId(party), category("Birthdays"));
		AlarmsList list = AppRunner.openList();
		contextItem(list, row(list.getListView(), "Report").findViewById(R.id.item), "Change categories");
		CategoriesList cats = follow(CategoriesList.class);
		// The Menu.FIRST item of the categories screen shows the tips message.
		menu(cats, Menu.FIRST);
		assertEquals(cats.getString(R.string.categories_tips),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		// Adds Sport with the note Gym; the note shows in its row.
		category(cats, "Add category", "Sport", "Gym");
		assertNotNull(row(cats.getListView(), "Gym"));
		// A second Work is not created; the empty note only clears the field.
		category(cats, "Add category", "Work", ""); // an existing name adds nothing
		assertEquals(1, AppRunner.count(Alarms.Categories.CONTENT_URI, "name='Work'"));
		contextItem(cats, row(cats.getListView(), "Birthdays"), "Edit category");
		// No row is passed, because the context menu already opened the edit dialog; renaming
		// Birthdays to Sport merges it, and Party moves to Sport.
		category(null, null, "Sport", null); // renamed onto Sport: the two merge
		assertEquals(0, AppRunner.count(Alarms.Categories.CONTENT_URI, "name='Birthdays'"));
		assertEquals(1, AppRunner.count(Alarms.Categories.CONTENT_URI, "name='Sport'"));
		assertEquals("Sport", categoriesOf(party));
		contextItem(cats, row(cats.getListView(), "Sport"), "Delete category");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The category Sport will be deleted.", shadowOf(confirm).getMessage().toString());
		click(confirm.getButton(Dialog.BUTTON_POSITIVE));
		// Deleting Sport leaves Party with no category.
		assertEquals("", categoriesOf(party));

		assertTrue(checked(cats, "Work"));
		clickRow(cats, "Work");
		clickRow(cats, "Personal");
		// Rows toggle: Work is unchecked and Personal checked, so Report ends with only Personal.
		assertFalse(checked(cats, "Work"));
		click(cats, R.id.ok_button);
		answer(cats, list);
		assertEquals("Personal", categoriesOf(report));

		EditAlarm ed = edit(list, "Report");
		assertEquals("Personal", text(ed, R.id.edit_alarm_categories_button));
		click(ed, R.id.edit_alarm_categories_button);
		cats = follow(CategoriesList.class);
		clickRow(cats, "Work");
		click(cats, R.id.ok_button);
		answer(cats, ed);
		assertEquals("Personal, Work", text(ed, R.id.edit_alarm_categories_button));
		click(ed, R.id.edit_alarm_categories_button);
		cats = follow(CategoriesList.class);
		clickRow(cats, "Personal");
		// Cancel keeps the editor's earlier choice, "Personal, Work".
		click(cats, R.id.cancel_button);
		answer(cats, ed);
		assertEquals("Personal, Work", text(ed, R.id.edit_alarm_categories_button));
		// turned: the screen comes back with the categories' names
		Bundle state = new Bundle();
		ed.onSaveInstanceState(state);
		// A new editor is built from the saved state, as after rotation, and must show the same
		// names.
		EditAlarm turned = Robolectric.buildActivity(EditAlarm.class, ed.getIntent()).setup(state).get();
		assertEquals("Personal, Work", text(turned, R.id.edit_alarm_categories_button));
		// The original editor saves, so the stored categories match the chosen ones.
		click(ed, R.id.save_button);
		assertEquals("Personal, Work", categoriesOf(report));
	}

	@Test
	public void repeatPresetsFollowTheAlarmsDateAndCustomOpensTheRepeatEditor() {
		AlarmsList list = AppRunner.openList();
		menu(list, R.id.menu_insert);
		EditAlarm ed = follow(EditAlarm.class);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 3);
		click(ed, R.id.edit_alarm_date_button);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		click(date.getButton(Dialog.BUTTON_POSITIVE));
		// The last preset, "Custom…", is skipped in the loop because it opens EditRepeat.
		String[] presets = ed.getResources().getStringArray(R.array.repeat);
		for (int i = 0; i < presets.length - 1; i++) { // each is found again when the dialog reopens
			click(ed, R.id.edit_alarm_repeat_button);
			item(presets[i]);
			click(ed, R.id.edit_alarm_repeat_button);
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			// Reopening the dialog checks the preset just picked, at position i.
			assertEquals(presets[i], i, d.getListView().getCheckedItemPosition());
			d.dismiss();
		}
		click(ed, R.id.edit_alarm_repeat_button);
		item("Weekly on this day");
		click(ed, R.id.save_button);
		// Weekly is repeat_type 5; repeat_on has bit DAY_OF_WEEK-1 set, for example Wednesday (4)
		// gives 1 << 3 = 8.
		assertRow(query(shadowOf(ed).getResultIntent().getData(), "repeat_type", "repeat_on"),
				5L, (long) (1 << (day.get(Calendar.DAY_OF_WEEK) - 1)));

		menu(list, R.id.menu_insert);
		ed = follow(EditAlarm.class);
		click(ed, R.id.edit_alarm_repeat_button);
		item("Custom…");
		// Custom starts EditRepeat with a REPEAT parcelable extra.
		assertNotNull(AppRunner.nextStarted(EditRepeat.class).getParcelableExtra("com.syvanex.alarms.extra.REPEAT"));
	}

	// ---- helpers ----

	/** The screens the tests followed, to run their lifecycle as the system does. */
	private static final Map<Activity, ActivityController<? extends Activity>> SCREENS = new HashMap<>();

	/** What the recent-suggestions provider named by EditAlarm's searchable offers for a query. */
	private static String suggestion(Activity a, String query) throws Exception {
		// The authority comes from the first start tag of recent_searchable, the searchable
		// element.
		XmlResourceParser xml = a.getResources().getXml(R.xml.recent_searchable);
		while (xml.getEventType() != XmlResourceParser.START_TAG) {
			xml.next();
		}
		String authority = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority");
		Uri uri = Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		// Tries up to 100 times, 20 ms apart (about 2 s), and returns null if no suggestion ever
		// arrives.
		for (int i = 0; i < 100; i++) { // the suggestions are saved on a worker thread
			// The query text is passed as the only selection argument; the first row's
			// SUGGEST_COLUMN_QUERY is the answer.
			Cursor c = cr().query(uri, null, " ?", new String[] { query }, null);
			if (c.moveToFirst()) {
				String s = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY));
				c.close();
				return s;
			}
			c.close();
			Thread.sleep(20);
		}
		return null;
	}

	/** An alarm in the database, a day ahead. */
	private static Uri alarm(String title) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		// Rounded down to the whole minute, then one day on: 12:34:56.789 today becomes
		// 12:34:00.000 tomorrow.
		v.put("time", System.currentTimeMillis() / 60000 * 60000 + 86400000L);
		return cr().insert(Alarms.Events.CONTENT_URI, v);
	}

	/** Opens the editor on a list row, as a click on it does. */
	private static EditAlarm edit(AlarmsList list, String title) {
		View row = row(list.getListView(), title);
		assertNotNull(title, row);
		// Clicks the row's item view, which opens the editor.
		click(row.findViewById(R.id.item));
		return follow(EditAlarm.class);
	}

	private static int count(String where) {
		return AppRunner.count(Alarms.Events.CONTENT_URI, where);
	}

	private static int notes(String where) {
		return AppRunner.count(Alarms.QuickNotes.CONTENT_URI, where);
	}

	private static LongArray category(String name) {
		// Fails unless the category exists; only the first matching id is put in the returned
		// LongArray.
		Cursor c = cr().query(Alarms.Categories.CONTENT_URI, new String[] { "_id" }, "name=?", new String[] { name }, null);
		assertTrue(c.moveToFirst());
		LongArray ids = new LongArray();
		ids.put(c.getLong(0));
		c.close();
		return ids;
	}

	/** Fills the category dialog (opened by the row clicked, if any) and presses OK. */
	private static void category(CategoriesList cats, String row, String name, String note) {
		// A null row means the dialog is already open, as after an "Edit category" context item.
		if (row != null) {
			clickRow(cats, row);
		}
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit_category_name)).setText(name);
		if (note != null) {
			((EditText) d.findViewById(R.id.edit_category_note)).setText(note);
		}
		click(d.getButton(Dialog.BUTTON_POSITIVE));
		// Lets the categories list query again and lay out before the next row search.
		settle();
	}

	private static boolean checked(CategoriesList cats, String name) {
		return ((CheckBox) row(cats.getListView(), name).findViewById(android.R.id.checkbox)).isChecked();
	}

	private static boolean offers(Activity a, int id) {
		// Builds a fresh menu and runs both menu callbacks, so items hidden in
		// onPrepareOptionsMenu count as not offered.
		Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(id) != null && menu.findItem(id).isVisible();
	}

	/** Picks an item of the screen's options menu, which must offer it. */
	private static void menu(Activity a, int id) {
		assertTrue("menu item " + id, offers(a, id));
		// clickMenuItem must report that the activity handled the item; idling then runs what the
		// click posted.
		assertTrue(shadowOf(a).clickMenuItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a view and picks the item of its context menu. */
	private static void contextItem(Activity a, View v, String label) {
		// The long press must be handled; item() then finds the context menu as the newest list
		// dialog.
		assertTrue(v.performLongClick());
		item(label);
	}

	private static ContentResolver cr() {
		return AppRunner.app().getContentResolver();
	}

	/** Lets the list queries (run on a worker thread) come back and the lists lay out. */
	private static void settle() {
		// 25 rounds of idle plus 10 ms of sleep, about 250 ms, for worker-thread queries to
		// return.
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
		click(a.findViewById(id));
	}

	private static void click(View v) {
		// performClick must return true, meaning a listener handled the click; idling then runs
		// what it posted.
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the item with that text in the newest list dialog (a menu, a choice). */
	private static void item(String label) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView lv = d.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			// Menu entries are matched on their title, other entries on String.valueOf; the first
			// exact match is clicked.
			String s = o instanceof android.view.MenuItem ? ((android.view.MenuItem) o).getTitle().toString() : String.valueOf(o);
			if (s.equals(label)) {
				shadowOf(d).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no entry has that text.
		fail("no item " + label);
	}

	/** The row of a list screen that shows the text. */
	private static View row(ListView lv, String text) {
		// Only laid-out children are searched, and the first row holding the text wins; null if
		// none.
		settle();
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (has(lv.getChildAt(i), text)) {
				return lv.getChildAt(i);
			}
		}
		return null;
	}

	private static boolean has(View v, String text) {
		// Only a visible TextView counts, so hidden labels with the same text are ignored;
		// ViewGroups are searched depth first.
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
		// Uses the row's real position and id, as a tap on the list would.
		lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
	}

	/** Starts the screen the app asked for, with a copy of the intent as the system delivers it. */
	private static <T extends Activity> T follow(Class<T> cls) {
		// The intent is copied through a parcel before setup, and the controller is kept so answer
		// can run the screen's later lifecycle.
		ActivityController<T> screen = AppRunner.controller(delivered(AppRunner.nextStarted(cls)));
		SCREENS.put(screen.setup().get(), screen);
		return screen.get();
	}

	/**
	 * Closes a finished screen and hands its result back to the screen that started it, which
	 * comes back to the front (onActivityResult, then onResume) as on the device.
	 */
	private static void answer(Activity from, Activity to) {
		assertTrue(from.isFinishing());
		if (SCREENS.containsKey(from)) {
			// The finished screen is destroyed first, then the caller is stopped, given the
			// result, and restarted and resumed.
			SCREENS.remove(from).pause().stop().destroy();
		}
		// Screens not started through follow have no controller; they only receive the result.
		ActivityController<?> back = SCREENS.get(to);
		if (back != null) {
			back.pause().stop();
		}
		// The request intent stands in as the one the caller sent; the result intent is
		// parcel-copied too.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(),
				delivered(shadowOf(from).getResultIntent()));
		if (back != null) {
			back.restart().resume();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An intent as it reaches the other screen: through a parcel, not the same objects. */
	private static Intent delivered(Intent intent) {
		// A screen that set no result intent passes null through unchanged.
		if (intent == null) {
			return null;
		}
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		// Extras such as a LongArray are unparcelled with the app's class loader.
		copy.setExtrasClassLoader(LongArray.class.getClassLoader());
		return copy;
	}

	private static Cursor query(Uri uri, String... columns) {
		return cr().query(uri, columns, null, null, null);
	}

	private static void assertRow(Cursor c, Object... values) {
		assertTrue(c.moveToFirst());
		for (int i = 0; i < values.length; i++) {
			// A Long expected value reads the column with getLong; anything else is compared as a
			// string, so numbers must be given as long literals such as 4L.
			Object v = values[i] instanceof Long ? (Object) c.getLong(i) : c.getString(i);
			assertEquals(c.getColumnName(i), values[i], v);
		}
		c.close();
	}

	private static String categoriesOf(Uri event) {
		Cursor c = Alarms.Events.queryCategory(cr(), new String[] { "_id", "name" },
				ContentUris.parseId(event));
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			// Names are joined with ", " in cursor order; an event with no category gives an empty
			// string.
			sb.append(sb.length() > 0 ? ", " : "").append(c.getString(1));
		}
		c.close();
		return sb.toString();
	}
}
