/*
 * Robolectric tests that drive the alarms list activity as a user would, through its options and
 * context menus, dialogs, keys, checkboxes and search, then check the laid-out rows and the
 * provider's rows. setUp pins the time zone so the local time is 12:xx and sets a 12-hour clock.
 * Tests add alarms through the resolver and then call rows, titles or row, which first run the
 * main looper so pending changes reach the list. menu, press, confirm and categories open menus
 * and answer dialogs, and reopen starts the app from the home screen to show what the list keeps
 * between launches.
 */
package com.syvanex.alarms;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmsListTest {
	/**
	 * Milliseconds in one hour.
	 */
	private static final long HOUR = 3600000L;
	/**
	 * XML namespace of the android: attributes, needed by getAttributeValue when the searchable
	 * resource is read.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	/**
	 * The default zone from before setUp, restored in tearDown so later tests see the JVM's own
	 * zone again.
	 */
	private TimeZone mZone;
	private ContentResolver mResolver;

	@Before
	public void setUp() {
		// Today and Tomorrow depend on the time of day: this zone makes it 12:xx now.
		mZone = TimeZone.getDefault();
		// Whole hours since the epoch, modulo 24, give the current UTC hour, and an offset of 12
		// minus that hour moves local time to 12:xx. At 15:20 UTC the zone becomes GMT-3 and local
		// time 12:20; at 00:05 UTC it becomes GMT+12, so offsets stay between GMT-11 and GMT+12.
		long hour = System.currentTimeMillis() / HOUR % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - hour)));
		mResolver = AppRunner.app().getContentResolver();
		// A 12-hour clock makes rows show the am and pm markers that several tests assert.
		Settings.System.putString(mResolver, Settings.System.TIME_12_24, "12");
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mZone);
	}

	@Test
	public void listShowsEachAlarmAndItsCheckboxEnablesIt() {
		// Dentist falls tomorrow at 10:00. The untitled alarm is half an hour past 12:xx, so it is
		// still today. Old is a day gone, and Later falls in three days at 15:00.
		AlarmsList list = AppRunner.openList();
		long dentist = alarm("Dentist", at(1, 10));
		alarm("", System.currentTimeMillis() + HOUR / 2);
		alarm("Old", System.currentTimeMillis() - 24 * HOUR);
		alarm("Later", at(3, 15));
		View row = row(list, "Dentist");
		// At 10:00 on a 12-hour clock only the am marker shows; Later, at 15:00, shows pm.
		assertEquals("10:00", text(row, R.id.time));
		assertEquals(View.VISIBLE, row.findViewById(R.id.am).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.pm).getVisibility());
		assertEquals("Tomorrow", text(row, R.id.date));
		assertTrue(text(row, R.id.repeat), text(row, R.id.repeat).startsWith("Once on "));
		assertFalse(italic(row, R.id.title));
		assertEquals("Today", text(row(list, "Untitled alarm"), R.id.date));
		View later = row(list, "Later");
		assertEquals(View.VISIBLE, later.findViewById(R.id.pm).getVisibility());
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(at(3, 15));
		// Beyond tomorrow, the date column holds the short date that DateFormat gives for that
		// day.
		assertEquals(new DateFormat(list).formatDate(list, c, DateFormat.SHORT_DATE), text(later, R.id.date));
		// A past alarm's title carries a StyleSpan.
		assertTrue(italic(row(list, "Old"), R.id.title));

		CheckBox box = (CheckBox) row.findViewById(R.id.enabled);
		assertTrue(box.isChecked());
		// Each click writes the checkbox state to the enabled column, first 1 to 0 and then back.
		box.performClick();
		assertEquals(0, column(dentist, "enabled"));
		// The row is looked up again so the check reads it as bound after the update.
		box = (CheckBox) row(list, "Dentist").findViewById(R.id.enabled);
		assertFalse(box.isChecked());
		box.performClick();
		assertEquals(1, column(dentist, "enabled"));
	}

	@Test
	public void viewAndSortMenusChangeTheListAndAreKept() {
		AlarmsList list = AppRunner.openList();
		// With local time at 12:xx, alarms 30 and 60 minutes ahead both fall today, while Charlie,
		// at 9:00 tomorrow, does not.
		alarm("Alpha", System.currentTimeMillis() + HOUR / 2);
		alarm("Bravo", System.currentTimeMillis() + HOUR);
		alarm("Charlie", at(1, 9));
		Menu menu = menu(list);
		// Opening the view submenu shows the mode now in force, All.
		menu.performIdentifierAction(R.id.menu_view, 0);
		assertTrue(menu.findItem(R.id.menu_view_all).isChecked());
		menu.performIdentifierAction(R.id.menu_view_today, 0);
		// The heading names the chosen view after "Alarms - ".
		assertEquals("Alarms - Today", title(list));
		assertEquals(Arrays.asList("Alpha", "Bravo"), titles(list));
		menu.performIdentifierAction(R.id.menu_sort, 0);
		assertTrue(menu.findItem(R.id.menu_sort_by_time).isChecked());
		assertTrue(menu.findItem(R.id.menu_sort_ascending).isChecked());
		menu.performIdentifierAction(R.id.menu_sort_by_title, 0);
		menu.performIdentifierAction(R.id.menu_sort_descending, 0);
		// The list is now sorted by title, descending.
		assertEquals(Arrays.asList("Bravo", "Alpha"), titles(list));

		// Started again from the home screen: the same view and sort.
		list = reopen();
		assertEquals("Alarms - Today", title(list));
		assertEquals(Arrays.asList("Bravo", "Alpha"), titles(list));
		menu = menu(list);
		menu.performIdentifierAction(R.id.menu_view, 0);
		assertTrue(menu.findItem(R.id.menu_view_today).isChecked());
		menu.performIdentifierAction(R.id.menu_view_all, 0);
		assertEquals("Alarms", title(list));
		// The All view with the title-descending sort kept from before puts Charlie ahead of the
		// others.
		assertEquals(Arrays.asList("Charlie", "Bravo", "Alpha"), titles(list));
	}

	@Test
	public void viewModesTakeTheirDaysAndSortNoneDisablesTheOrder() {
		AlarmsList list = AppRunner.openList();
		// Now and Off are both 30 minutes ahead, and Off is disabled. Seventh day begins exactly
		// at midnight seven days out.
		alarm("Now", System.currentTimeMillis() + HOUR / 2);
		alarm("Off", System.currentTimeMillis() + HOUR / 2, "enabled", 0);
		alarm("Next day", at(1, 8));
		alarm("Sixth day", at(6, 23));
		alarm("Seventh day", at(7, 0));
		alarm("Past", System.currentTimeMillis() - HOUR);
		Menu menu = menu(list);
		menu.performIdentifierAction(R.id.menu_view_tomorrow, 0);
		assertEquals(Arrays.asList("Next day"), titles(list));
		menu.performIdentifierAction(R.id.menu_view_next_7_days, 0);
		// Next 7 days keeps Sixth day, at 23:00 six days out, but drops Seventh day, at 00:00
		// seven days out. Off is left out although it falls in the window, and so is Past.
		assertEquals(Arrays.asList("Now", "Next day", "Sixth day"), titles(list));
		menu.performIdentifierAction(R.id.menu_view_next_30_days, 0);
		assertEquals(Arrays.asList("Now", "Next day", "Sixth day", "Seventh day"), titles(list));
		assertEquals("Alarms - Next 30 days", title(list));
		menu.performIdentifierAction(R.id.menu_view_outdated, 0);
		// Outdated shows only the alarm whose time has passed.
		assertEquals(Arrays.asList("Past"), titles(list));

		// Choosing no sort order greys out the ascending and descending items, checked after the
		// sort submenu is opened again.
		menu.performIdentifierAction(R.id.menu_sort_none, 0);
		menu.performIdentifierAction(R.id.menu_sort, 0);
		assertTrue(menu.findItem(R.id.menu_sort_none).isChecked());
		assertFalse(menu.findItem(R.id.menu_sort_ascending).isEnabled());
		assertFalse(menu.findItem(R.id.menu_sort_descending).isEnabled());
	}

	@Test
	public void categoriesMenuFiltersTheListAndNamesTheCategory() {
		AlarmsList list = AppRunner.openList();
		// category() only looks the name up, so Personal and Work must already be rows of the
		// categories table.
		long personal = category("Personal");
		long work = category("Work");
		Alarms.Events.addToCategory(mResolver, alarm("Home", at(1, 8)), personal);
		Alarms.Events.addToCategory(mResolver, alarm("Office", at(1, 9)), work);
		// Both joins each category, so each category counts two members, and None belongs to
		// neither.
		long both = alarm("Both", at(1, 10));
		Alarms.Events.addToCategory(mResolver, both, personal);
		Alarms.Events.addToCategory(mResolver, both, work);
		alarm("None", at(1, 11));
		// Runs pending work and lays out the list before the menu is prepared.
		rows(list);
		Menu menu = menu(list);
		list.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_categories).isVisible());

		AlertDialog dialog = categories(menu);
		// Each dialog item is the category name followed by its member count.
		assertEquals(Arrays.asList("Personal (2)", "Work (2)"), items(dialog));
		shadowOf(dialog).clickOnItem(0);
		// Checking Personal and confirming filters the list to its members and shows the name in
		// the header.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		TextView header = (TextView) list.findViewById(R.id.category);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals("Personal", header.getText().toString());
		assertEquals(Arrays.asList("Home", "Both"), titles(list));

		dialog = categories(menu);
		// Personal stays checked from before, so ticking Work selects both: the header then reads
		// Multiple categories, and the list shows the members of either category.
		shadowOf(dialog).clickOnItem(1);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Multiple categories", header.getText().toString());
		assertEquals(Arrays.asList("Home", "Office", "Both"), titles(list));

		dialog = categories(menu);
		shadowOf(dialog).clickOnItem(0);
		shadowOf(dialog).clickOnItem(1);
		// Cancel discards both toggles, so the header keeps the previous choice.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Multiple categories", header.getText().toString());
	}

	@Test
	public void deleteAfterConfirmationFromContextMenuMenuAndKey() {
		AlarmsList list = AppRunner.openList();
		long first = alarm("First", at(1, 8));
		alarm("Second", at(1, 9));
		alarm("Third", at(1, 10));
		// Long-pressing the row's item view opens the context menu; the test reads its choices
		// from the latest AlertDialog.
		row(list, "First").findViewById(R.id.item).showContextMenu();
		AlertDialog context = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Edit alarm", "Delete alarm", "Change categories"), items(context));
		// Item 1 is Delete alarm, and the deletion waits for the confirmation.
		shadowOf(context).clickOnItem(1);
		assertEquals("The alarm \"First\" will be deleted.", confirm(DialogInterface.BUTTON_POSITIVE));
		assertEquals(Arrays.asList("Second", "Third"), titles(list));
		assertEquals(0, count("_id=" + first));

		// With the keys (not in touch mode) a row is selected: the menu and DEL delete it.
		list = reopen();
		// The rows are now Second and Third, so position 1 selects Third.
		list.setSelection(1);
		Menu menu = menu(list);
		list.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_delete).isVisible());
		// With a row selected, the menu offers Delete and hides Delete all; the delete-all test
		// shows the reverse in touch mode.
		assertFalse(menu.findItem(R.id.menu_delete_all).isVisible());
		menu.performIdentifierAction(R.id.menu_delete, 0);
		// The negative button keeps Third.
		assertEquals("The alarm \"Third\" will be deleted.", confirm(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(Arrays.asList("Second", "Third"), titles(list));

		list = reopen();
		list.setSelection(0);
		// DEL deletes the selected row after the same confirmation; position 0 is Second.
		list.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals("The alarm \"Second\" will be deleted.", confirm(DialogInterface.BUTTON_POSITIVE));
		assertEquals(Arrays.asList("Third"), titles(list));

		// The template picker's first row is its "add" header: DEL takes the selected template.
		shadowOf(list).clickMenuItem(R.id.menu_new_from_template);
		AlarmsList picker = AppRunner.follow(AlarmsList.class);
		rows(picker);
		// Position 0 is the header, so position 2 is the row the test expects to hold the Daily
		// template; its deletion is then declined.
		picker.setSelection(2);
		picker.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals("The template \"Daily\" will be deleted.", confirm(DialogInterface.BUTTON_NEGATIVE));
	}

	@Test
	public void deleteAllRemovesTheAlarmsOnlyAndResetsTheCategories() {
		AlarmsList list = AppRunner.openList();
		// The window manager puts the touched window in touch mode: no row is selected, and the
		// menu offers Delete all.
		list.getWindow().getDecorView().getViewRootImpl().touchModeChanged(true);
		long personal = category("Personal");
		Alarms.Events.addToCategory(mResolver, alarm("One", at(1, 8)), personal);
		alarm("Two", at(1, 9));
		// A type 1 row, which Delete all must keep.
		alarm("Chime", at(1, 9), "type", 1);
		// Template rows are counted first so their number can be compared after the deletion.
		int templates = count("type=2");
		rows(list);
		Menu menu = menu(list);
		AlertDialog dialog = categories(menu);
		shadowOf(dialog).clickOnItem(0);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The Personal filter hides Two, yet Delete all below removes it too.
		assertEquals(Arrays.asList("One"), titles(list));

		list.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_delete_all).isVisible());
		assertFalse(menu.findItem(R.id.menu_delete).isVisible());
		menu.performIdentifierAction(R.id.menu_delete_all, 0);
		assertEquals("All alarms will be deleted.", confirm(DialogInterface.BUTTON_POSITIVE));
		// Every type 0 row is gone, not just the filtered ones, while type 1 and template rows
		// stay.
		assertEquals(0, count("type=0"));
		assertEquals(1, count("type=1"));
		assertEquals(templates, count("type=2"));
		// The category filter is reset, so the header hides and a new alarm without a category
		// shows.
		assertEquals(View.GONE, list.findViewById(R.id.category).getVisibility());
		alarm("Three", at(1, 10));
		assertEquals(Arrays.asList("Three"), titles(list));
	}

	@Test
	public void searchListsMatchesSuggestsAndOpensTheClickedOne() throws Exception {
		AppRunner.openList();
		long appointment = alarm("Dentist appointment", at(1, 8));
		alarm("Call the dentist", at(1, 9));
		alarm("Gym", at(1, 10));
		// The search dialog sends the query to the searchable activity.
		AlarmsList found = AppRunner.start(new Intent(Intent.ACTION_SEARCH)
				.setClass(AppRunner.app(), AlarmsList.class).putExtra(SearchManager.QUERY, "dent"));
		// "dent" matches both dentist titles, in this order, and not Gym.
		assertEquals(Arrays.asList("Call the dentist", "Dentist appointment"), titles(found));
		assertEquals("Alarms", title(found));
		// Search results show no category header.
		assertEquals(View.GONE, found.findViewById(R.id.category).getVisibility());

		// What the search dialog reads: the searchable of AlarmsList and the provider's answers.
		XmlResourceParser xml = AppRunner.app().getResources().getXml(R.xml.alarms_searchable);
		// Skips the document start and any events before it to reach the root element, whose
		// attributes are read next.
		while (xml.getEventType() != XmlResourceParser.START_TAG) {
			xml.next();
		}
		String authority = xml.getAttributeValue(ANDROID, "searchSuggestAuthority");
		String action = xml.getAttributeValue(ANDROID, "searchSuggestIntentAction");
		String data = xml.getAttributeValue(ANDROID, "searchSuggestIntentData");
		// The query goes to the authority the searchable names and is sent in upper case, yet it
		// still finds both titles.
		Cursor c = mResolver.query(Uri.parse("content://" + authority + "/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY + "/DENTIST"), null, null, null, null);
		List<String> suggested = new ArrayList<String>();
		String id = null;
		while (c.moveToNext()) {
			suggested.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			// Only the last row's id is kept; the assertion below expects it to be the
			// appointment's.
			id = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		}
		c.close();
		assertEquals(Arrays.asList("Call the dentist", "Dentist appointment"), suggested);
		assertEquals(String.valueOf(appointment), id);

		// It finishes in onCreate, so the system goes no further than onCreate.
		AlarmsList clicked = AppRunner.<AlarmsList>controller(new Intent(action, Uri.parse(data + "/" + id))
				.setClass(AppRunner.app(), AlarmsList.class)).create().get();
		// The suggestion's intent, rebuilt from the searchable's action and data plus the id,
		// makes the activity start an edit of that event and finish.
		assertTrue(clicked.isFinishing());
		Intent edit = shadowOf(AppRunner.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(ContentUris.withAppendedId(Alarms.Events.CONTENT_URI, appointment), edit.getData());
		// The system resolves it with the type the provider gives the data.
		edit.setDataAndType(edit.getData(), edit.resolveType(AppRunner.app()));
		assertEquals(EditAlarm.class.getName(),
				edit.resolveActivity(AppRunner.app().getPackageManager()).getClassName());
	}

	@Test
	public void aboutDialogAndRegistrationMenu() {
		AlarmsList list = AppRunner.openList();
		Menu menu = menu(list);
		menu.performIdentifierAction(R.id.menu_about, 0);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("About", shadowOf(about).getTitle().toString());
		View view = shadowOf(about).getView();
		assertTrue(texts(view).contains("Copyright 2010 Syvanex"));

		menu.performIdentifierAction(R.id.menu_registration, 0);
		// The registration screen's trial text counts the days left.
		Registration registration = AppRunner.follow(Registration.class);
		String days = ((TextView) registration.findViewById(R.id.registration_trial_time)).getText().toString();
		assertTrue(days, days.contains("days left"));
	}

	@Test
	public void rowsOfWindowedAndDisabledAlarmsShowTheirTimesAndRepeat() {
		AlarmsList list = AppRunner.openList();
		// Hourly from 8:00 to 20:00 on weekdays, disabled: the window is shown, not a date.
		alarm("Hourly", at(1, 8), "enabled", 0, "repeat_type", 3, "repeat_on", 62,
				"start_time", at(0, 8), "stop_time", at(0, 20));
		alarm("Weekly", at(1, 8), "repeat_type", 5, "repeat_frequency", 2, "repeat_on", 2 | 8);
		View row = row(list, "Hourly");
		// For the windowed alarm the date view is gone, and the times show its window instead.
		assertEquals(View.GONE, row.findViewById(R.id.date).getVisibility());
		assertEquals("8:00", text(row, R.id.time));
		assertEquals(View.VISIBLE, row.findViewById(R.id.am).getVisibility());
		// The stop time comes from the stub, after the start time.
		List<View> times = new ArrayList<View>();
		// collect walks the tree in order, so the first time view holds the start and the second,
		// from the stub, holds the stop.
		collect(row, R.id.time, times);
		assertEquals(2, times.size());
		// The stop text keeps its leading " - "; on a 12-hour clock 20:00 shows as 8:00, with the
		// pm marker beside it.
		assertEquals(" - 8:00", ((TextView) times.get(1)).getText().toString());
		assertEquals(View.VISIBLE, ((View) times.get(1).getParent()).findViewById(R.id.pm).getVisibility());
		assertEquals("Every hour from 8:00 AM to 8:00 PM, weekdays", text(row, R.id.repeat));
		assertEquals("Every other week on Mon and Wed", text(row(list, "Weekly"), R.id.repeat));

		// In 24-hour mode no am/pm is shown.
		Settings.System.putString(mResolver, Settings.System.TIME_12_24, "24");
		// reopen rebinds the rows after the setting changes.
		row = row(reopen(), "Hourly");
		times.clear();
		collect(row, R.id.time, times);
		assertEquals("8:00", ((TextView) times.get(0)).getText().toString());
		// In 24-hour mode the stop time shows as 20:00.
		assertEquals(" - 20:00", ((TextView) times.get(1)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.am).getVisibility());
		assertEquals(View.GONE, ((View) times.get(1).getParent()).findViewById(R.id.pm).getVisibility());
	}

	/** Started again from the home screen. */
	private static AlarmsList reopen() {
		// The home intent relaunches the app, and follow returns the list activity it brings up.
		AppRunner.start(AppRunner.homeIntent());
		return AppRunner.follow(AlarmsList.class);
	}

	/** The confirmation's message, answered with the button. */
	private static String confirm(int button) {
		// The message is read before the press, since the click acts on the dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		press(dialog, button);
		return message;
	}

	private static Menu menu(AlarmsList list) {
		// openOptionsMenu builds the menu, and the shadow hands it back for
		// performIdentifierAction.
		list.openOptionsMenu();
		return shadowOf(list).getOptionsMenu();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the work the click posted to the main looper, such as deletions and list refreshes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The categories dialog, its list laid out. */
	private static AlertDialog categories(Menu menu) {
		menu.performIdentifierAction(R.id.menu_categories, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The list is laid out before its items are clicked by position.
		layout(dialog.getListView());
		return dialog;
	}

	private static List<String> items(AlertDialog dialog) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			items.add(dialog.getListView().getAdapter().getItem(i).toString());
		}
		return items;
	}

	/** Local time, days from today at the given hour. */
	private static long at(int days, int hour) {
		// at(1, 10) is tomorrow at 10:00:00.000 local time; Calendar.add rolls over month and year
		// ends.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private long alarm(String title, long time, Object... more) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("time", time);
		// Extra columns come as name/value pairs, each value stored as a long, so an int such as 0
		// goes in as 0L; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < more.length; i += 2) {
			values.put((String) more[i], ((Number) more[i + 1]).longValue());
		}
		return ContentUris.parseId(mResolver.insert(Alarms.Events.CONTENT_URI, values));
	}

	private long category(String name) {
		// Finds an existing category by name; it never creates one.
		Cursor c = mResolver.query(Alarms.Categories.CONTENT_URI, new String[] { "_id" },
				"name=?", new String[] { name }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	private int column(long id, String name) {
		Cursor c = mResolver.query(ContentUris.withAppendedId(Alarms.Events.CONTENT_URI, id),
				new String[] { name }, null, null, null);
		c.moveToFirst();
		int value = c.getInt(0);
		c.close();
		return value;
	}

	private int count(String selection) {
		return AppRunner.count(Alarms.Events.CONTENT_URI, selection);
	}

	/** The list laid out, after the pending changes have reached it. */
	private static ListView rows(AlarmsList list) {
		shadowOf(Looper.getMainLooper()).idle();
		// 480 by 4000 pixels leaves room for every row these tests add, and only laid-out rows
		// become children of the ListView.
		return (ListView) layout(list.getListView());
	}

	private static View layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 4000);
		return view;
	}

	private static List<String> titles(AlarmsList list) {
		ListView view = rows(list);
		List<String> titles = new ArrayList<String>();
		// Reads the child views, so only rows that were laid out are seen.
		for (int i = 0; i < view.getChildCount(); i++) {
			titles.add(text(view.getChildAt(i), R.id.title));
		}
		return titles;
	}

	private static View row(AlarmsList list, String title) {
		ListView view = rows(list);
		for (int i = 0; i < view.getChildCount(); i++) {
			if (title.equals(text(view.getChildAt(i), R.id.title))) {
				return view.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static String title(AlarmsList list) {
		// findViewById returns the first view with this id in the activity's tree, which these
		// tests read as the screen's heading.
		return ((TextView) list.findViewById(R.id.title)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void collect(View view, int id, List<View> found) {
		// The view is checked before its children, so matches come in tree order.
		if (view.getId() == id) {
			found.add(view);
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), id, found);
			}
		}
	}

	private static List<String> texts(View view) {
		List<View> views = new ArrayList<View>();
		// NO_ID matches the views that have no id, and only the text views among them are kept.
		collect(view, View.NO_ID, views);
		List<String> texts = new ArrayList<String>();
		for (View v : views) {
			if (v instanceof TextView) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}

	private static boolean italic(View row, int id) {
		CharSequence text = ((TextView) row.findViewById(id)).getText();
		// Any StyleSpan counts, not only italic ones.
		return text instanceof Spanned
				&& ((Spanned) text).getSpans(0, text.length(), StyleSpan.class).length > 0;
	}
}
