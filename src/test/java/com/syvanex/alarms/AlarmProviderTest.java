/*
 * Robolectric tests of the alarms content provider, driven through the app's ContentResolver and
 * the Alarms contract URIs. Two helpers insert an event or a category and parse the new id from
 * the returned URI. The tests check column defaults, the MIME type of each path, refused requests,
 * category merging and cleanup on delete, and search suggestions. Several assertions count rows
 * the provider seeds on its own, such as the templates.
 */
package com.syvanex.alarms;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.syvanex.alarms.AppRunner.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Job 27: the provider, as the manifest registers it, through the app's URIs. */
@RunWith(RobolectricTestRunner.class)
public class AlarmProviderTest {
	private final ContentResolver mResolver = AppRunner.app().getContentResolver();

	private long insertEvent(String title) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		// The returned URI ends in the new row's id, which parseId reads back.
		return ContentUris.parseId(mResolver.insert(Alarms.Events.CONTENT_URI, values));
	}

	private long insertCategory(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		return ContentUris.parseId(mResolver.insert(Alarms.Categories.CONTENT_URI, values));
	}

	@Test
	public void newEventGetsItsDefaultsAndAnUntitledDisplayTitle() {
		// An empty title is what makes display_title fall back to "Untitled alarm".
		long id = insertEvent("");
		Cursor c = mResolver.query(ContentUris.withAppendedId(Alarms.Events.CONTENT_URI, id),
				new String[] { "type", "enabled", "repeat_frequency", "end_date", "volume",
						"repeat_alarm_interval", "snooze_interval", "display_title" }, null, null, null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		assertEquals(1, c.getInt(1));
		assertEquals(1, c.getInt(2));
		assertEquals(-1, c.getLong(3));
		assertEquals(-1, c.getInt(4));
		assertEquals(300, c.getInt(5));
		assertEquals(300, c.getInt(6));
		assertEquals("Untitled alarm", c.getString(7));
		c.close();
		// The seeded templates are type 2 rows of the same table.
		assertEquals(7, count(Alarms.Templates.CONTENT_URI, "type=2"));
	}

	@Test
	public void typesOfEveryUriAndUnknownOnesRefused() {
		// Each pair is a path under Alarms.CONTENT_URI and the type the provider must report:
		// collection paths give cursor.dir types, paths ending in an id give cursor.item types,
		// and the instances path takes two numeric segments.
		String[][] types = {
			{ "events", "vnd.syvanex.cursor.dir/event" }, { "events/1", "vnd.syvanex.cursor.item/event" },
			{ "templates", "vnd.syvanex.cursor.dir/template" }, { "templates/1", "vnd.syvanex.cursor.item/template" },
			{ "instances/0/1", "vnd.syvanex.cursor.dir/event-instance" },
			{ "alerts", "vnd.syvanex.cursor.dir/alert" }, { "alerts/1", "vnd.syvanex.cursor.item/alert" },
			{ "quick_notes", "vnd.syvanex.cursor.dir/quick-note" }, { "quick_notes/1", "vnd.syvanex.cursor.item/quick-note" },
			{ "categories", "vnd.syvanex.cursor.dir/categories" }, { "categories/1", "vnd.syvanex.cursor.item/categories" },
			{ "category_members", "vnd.syvanex.cursor.dir/category-members" },
			{ "category_members/1", "vnd.syvanex.cursor.item/category-members" },
		};
		for (String[] type : types) {
			// The path is the assertion message, so a failure names the URI that gave the wrong
			// type.
			assertEquals(type[0], type[1], mResolver.getType(Uri.withAppendedPath(Alarms.CONTENT_URI, type[0])));
		}
		try {
			mResolver.getType(Uri.withAppendedPath(Alarms.CONTENT_URI, "nothing"));
			fail("unknown URI");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// Inserting needs a collection URI; an item URI is refused with
			// UnsupportedOperationException, not IllegalArgumentException.
			mResolver.insert(ContentUris.withAppendedId(Alarms.Events.CONTENT_URI, 1), new ContentValues());
			fail("insert into an item URI");
		} catch (UnsupportedOperationException expected) {
		}
		try {
			// An alert row cannot be inserted without an event_id value.
			mResolver.insert(Alarms.Alerts.CONTENT_URI, new ContentValues());
			fail("alert without event_id");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// The segments of an instances range must be numbers, so "soon" is rejected.
			mResolver.query(Uri.withAppendedPath(Alarms.CONTENT_URI, "instances/soon/1"), null, null, null, null);
			fail("bad instances range");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void deletesCleanUpMembersAndRenamingOntoAnExistingCategoryMerges() {
		long work = insertCategory("Office");
		long jobs = insertCategory("Jobs");
		long a = insertEvent("a");
		long b = insertEvent("b");
		LongArray both = new LongArray();
		both.put(work);
		both.put(jobs);
		Alarms.Events.addToCategory(mResolver, a, both);
		Alarms.Events.addToCategory(mResolver, b, jobs);

		ContentValues rename = new ContentValues();
		rename.put("name", "Office");
		// Renaming "Jobs" to the name "Office" already holds merges the two categories: the
		// renamed row keeps the jobs id, and the row with the work id is removed, as the two
		// counts below confirm.
		mResolver.update(ContentUris.withAppendedId(Alarms.Categories.CONTENT_URI, jobs), rename, null, null);
		assertEquals(0, count(Alarms.Categories.CONTENT_URI, "name='Jobs'"));
		assertEquals(0, count(ContentUris.withAppendedId(Alarms.Categories.CONTENT_URI, work), null));
		// a sat in both: one membership remains; b moves along.
		assertEquals(2, count(Alarms.CategoryMembers.CONTENT_URI, "category_id=" + jobs));

		// Deleting an event drops its membership rows, leaving only b's.
		mResolver.delete(ContentUris.withAppendedId(Alarms.Events.CONTENT_URI, a), null, null);
		assertEquals(1, count(Alarms.CategoryMembers.CONTENT_URI, "category_id=" + jobs));
		mResolver.delete(ContentUris.withAppendedId(Alarms.Categories.CONTENT_URI, jobs), null, null);
		// category_members_raw is queried so every membership row is seen, and none survives the
		// category's deletion.
		assertEquals(0, count(Uri.withAppendedPath(Alarms.CONTENT_URI, "category_members_raw"), null));
	}

	@Test
	public void searchSuggestionsMatchWordStartsOfAlarmsOnly() {
		insertEvent("Morning run");
		insertEvent("Runner's club");
		insertEvent("Brunch");
		// The last path segment is the typed query; "run" matches at the start of a word in
		// "Morning run" and "Runner's club" but not inside "Brunch".
		Cursor c = mResolver.query(Uri.withAppendedPath(Alarms.CONTENT_URI, "search_suggest_query/run"),
				null, null, null, null);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Morning run", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		c.close();
		// The seeded "Daily" template is not offered.
		c = mResolver.query(Uri.withAppendedPath(Alarms.CONTENT_URI, "search_suggest_query/daily"), null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
		try {
			// Suggestion queries accept no sort order of their own; passing one throws
			// IllegalArgumentException.
			mResolver.query(Uri.withAppendedPath(Alarms.CONTENT_URI, "search_suggest_query"), null, null, null, "_id");
			fail("sort order");
		} catch (IllegalArgumentException expected) {
		}
	}
}
