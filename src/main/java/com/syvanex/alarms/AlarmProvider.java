/*
 * Serves an alarm clock's SQLite data through a ContentProvider: events and templates, their
 * computed next occurrences in Instances, fired alerts, categories with their memberships, quick
 * notes and a keyed Data table, each reached through a URI code from sURLMatcher. Reads go through
 * SQLiteQueryBuilder with per-table projection maps, while inserts, deletes and updates run inside
 * transactions and notify observers on the request URI. Changes to events lead to a background
 * AlarmsScheduler, which refills Instances, picks the earliest enabled instance or alert and sets
 * one wake-up broadcast with AlarmManager. Special update URIs post triggered alarms as alerts,
 * dismiss alerts, refresh category visibility and restore the database from a copied file. All
 * helpers share the single SQLiteDatabase from mOpenHelper, and the InsertHelper fields only exist
 * once DatabaseHelper.onOpen has run for that database.
 */
package com.syvanex.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.DatabaseUtils.InsertHelper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Alarm clock database provider
 */
public class AlarmProvider extends ContentProvider {

    private static final String TAG = "AlarmsProvider";

    /**
     * Tables a restored database must contain; restoreDb rejects a copied file that lacks any one
     * of them, while additional tables in the file are accepted.
     */
    private static final String[] TABLES_NAMES = new String[] {
        "Data", "Events", "Alerts",
        "Categories", "CategoryMembers",
        "Instances", "QuickNotes",
    };

    /**
     * Schema version handed to DatabaseHelper; an existing database at version 2 is brought up by
     * onUpgrade adding the built-in templates and the device id row.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Name under which restoreDb places the copied database while it is validated, before it is
     * renamed over alarms.db.
     */
    private static final String TEMP_DATABASE_NAME = "temp_alarms.db";

    /**
     * URI match codes returned by sURLMatcher and switched on in getType, query, insert, delete
     * and update; each *_ID code pairs with its collection code and takes the row id from the path
     * segment after the table name.
     */
    private static final int DATA = 1;

    private static final int DATA_ID = 2;

    private static final int EVENTS = 10;

    private static final int EVENTS_ID = 11;

    private static final int TEMPLATES = 14;

    private static final int TEMPLATES_ID = 15;

    private static final int INSTANCES = 20;

    private static final int INSTANCES_BY_CATEGORY = 21;

    private static final int ALERTS = 30;

    private static final int ALERTS_ID = 31;

    private static final int CATEGORIES = 40;

    private static final int CATEGORIES_ID = 41;

    private static final int CATEGORIES_UPDATE_DISPLAY = 42;

    private static final int CATEGORY_MEMBERS = 50;

    private static final int CATEGORY_MEMBERS_ID = 51;

    private static final int CATEGORY_MEMBERS_BY_CATEGORY = 52;

    private static final int CATEGORY_MEMBERS_RAW = 53;

    private static final int QUICK_NOTES = 60;

    private static final int QUICK_NOTES_ID = 61;

    /**
     * Registered both with and without a trailing query segment; query only adds a title filter
     * when that second segment is present.
     */
    private static final int SEARCH_SUGGESTIONS = 70;

    /**
     * From here on the codes name operations rather than tables: update() runs the operation and
     * does not write the passed values anywhere.
     */
    private static final int RESCHEDULE_ALARMS = 80;

    private static final int POST_ALARMS = 90;

    private static final int DISMISS_ALL_ALARMS = 100;

    private static final int CLEAR_NOTIFICATIONS = 110;

    private static final int RESTORE_DB = 120;

    /**
     * Maps paths under the com.syvanex.alarms authority to the codes above; an unmatched URI
     * yields NO_MATCH, which every switch in this class sends to its default branch, where an
     * exception is thrown.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    /**
     * Projection maps turn client column names into SQL expressions; with a map set,
     * SQLiteQueryBuilder rejects requested columns missing from it and, for a null projection,
     * selects every mapped expression.
     */
    private static final HashMap<String, String> sDataProjectionMap;

    private static final HashMap<String, String> sEventsProjectionMap;

    private static final HashMap<String, String> sInstancesProjectionMap;

    private static final HashMap<String, String> sAlertsProjectionMap;

    private static final HashMap<String, String> sSearchSuggestionsProjectionMap;

    private static final HashMap<String, String> sQuickNotesProjectionMap;

    private static final HashMap<String, String> sCategoriesProjectionMap;

    private static final HashMap<String, String> sCategoryMembersProjectionMap;

    /**
     * WHERE fragment appended after other conditions, hence the leading AND. It keeps events
     * belonging to at least one category with show!=0, or every event when no category is shown.
     * Example: with category A at show=1 and B at show=0 only members of A pass; with both at 0
     * all events pass.
     */
    private static final String sByCategorySelection =
            " AND (" +
            "Events._id" +
            " IN (" +
                    "SELECT event_id" +
                    " FROM CategoryMembers" +
                    " INNER JOIN Categories" +
                    " ON (category_id=Categories._id)" +
                    " WHERE show!=0" +
            ")" +
            " OR NOT EXISTS (" +
                    "SELECT _id" +
                    " FROM Categories" +
                    " WHERE show!=0" +
            ")" +
            ")";

    // @formatter:off
    private static final String sUpdateDisplayCategories =
        "UPDATE Categories" +
        " SET show=0" +
        " WHERE " +
        "show!=0" +
        " AND _id" +
        " NOT IN (" +
        "SELECT category_id" +
        " FROM CategoryMembers" +
        " INNER JOIN Categories" +
        " ON (category_id=Categories._id)" +
        " INNER JOIN Events" +
        " ON (event_id=Events._id)" +
        " WHERE " +
        "type=0" +
        ");";
    // @formatter:on

    private static final String[] REPEAT_PROJECTION = new String[] { "_id",
            "time", "repeat_type", "repeat_on",
            "repeat_frequency", "start_time", "stop_time",
            "end_date", };

    /**
     * Positions of the columns in REPEAT_PROJECTION, read by fillInstancesTableLocked; they must
     * follow that array's order.
     */
    private static final int REPEAT_INDEX_ID = 0;

    private static final int REPEAT_INDEX_TIME = 1;

    private static final int REPEAT_INDEX_TYPE = 2;

    private static final int REPEAT_INDEX_ON = 3;

    private static final int REPEAT_INDEX_FREQ = 4;

    private static final int REPEAT_INDEX_START = 5;

    private static final int REPEAT_INDEX_STOP = 6;

    private static final int REPEAT_INDEX_END = 7;

    /**
     * Columns of the due instances read by postTriggeredAlarmsLocked; the POST_INDEX_* values are
     * their positions.
     */
    private static final String[] POST_PROJECTION = new String[] { "event_id",
            "alarm_time", };

    private static final int POST_INDEX_EVENT_ID = 0;

    private static final int POST_INDEX_ALARM_TIME = 1;

    /**
     * Alert columns read when advancing repeated alerts in postTriggeredAlarmsLocked;
     * repeat_alarm_count and repeat_alarm_interval come from the joined Events row through
     * sAlertsProjectionMap, the rest from Alerts.
     */
    private static final String[] ALERTS_PROJECTION = new String[] { "_id",
            "alarm_time", "repeat_alarm", "repeat_alarm_count",
            "repeat_alarm_interval", };

    private static final int ALERTS_INDEX_ID = 0;

    private static final int ALERTS_INDEX_ALARM_TIME = 1;

    private static final int ALERTS_INDEX_REPEAT_ALARM = 2;

    private static final int ALERTS_INDEX_ALARM_COUNT = 3;

    private static final int ALERTS_INDEX_ALARM_INTERVAL = 4;

    /**
     * Schedule columns of the event behind a dismissed alert, used by
     * deleteAlarmAfterLastAlertLocked to ask AlarmRepeat whether another occurrence remains; the
     * DELETE_AFTER_INDEX_* values follow this order.
     */
    private static final String[] DELETE_AFTER_ALERT_PROJECTION = new String[] {
            "event_id", "time", "repeat_type",
            "repeat_on", "repeat_frequency", "start_time",
            "stop_time", "end_date", };

    private static final int DELETE_AFTER_INDEX_EVENT_ID = 0;

    private static final int DELETE_AFTER_INDEX_TIME = 1;

    private static final int DELETE_AFTER_INDEX_TYPE = 2;

    private static final int DELETE_AFTER_INDEX_ON = 3;

    private static final int DELETE_AFTER_INDEX_FREQ = 4;

    private static final int DELETE_AFTER_INDEX_START = 5;

    private static final int DELETE_AFTER_INDEX_STOP = 6;

    private static final int DELETE_AFTER_INDEX_END = 7;

    static {
        // Data, events, templates, alerts, quick notes, categories and category members each get a
        // collection path and a numeric id path; the # wildcard matches digits only.
        sURLMatcher.addURI("com.syvanex.alarms", "data", DATA);
        sURLMatcher.addURI("com.syvanex.alarms", "data/#", DATA_ID);
        sURLMatcher.addURI("com.syvanex.alarms", "events", EVENTS);
        sURLMatcher.addURI("com.syvanex.alarms", "events/#", EVENTS_ID);
        sURLMatcher.addURI("com.syvanex.alarms", "templates", TEMPLATES);
        sURLMatcher.addURI("com.syvanex.alarms", "templates/#", TEMPLATES_ID);
        // Both instance forms expect two segments, a start and a stop time in milliseconds like
        // alarm_time, which query parses as longs.
        sURLMatcher.addURI("com.syvanex.alarms", "instances/*/*", INSTANCES);
        sURLMatcher.addURI("com.syvanex.alarms", "instances_by_category/*/*", INSTANCES_BY_CATEGORY);
        sURLMatcher.addURI("com.syvanex.alarms", "alerts", ALERTS);
        sURLMatcher.addURI("com.syvanex.alarms", "alerts/#", ALERTS_ID);
        sURLMatcher.addURI("com.syvanex.alarms", "quick_notes", QUICK_NOTES);
        sURLMatcher.addURI("com.syvanex.alarms", "quick_notes/#", QUICK_NOTES_ID);
        sURLMatcher.addURI("com.syvanex.alarms", "categories", CATEGORIES);
        sURLMatcher.addURI("com.syvanex.alarms", "categories/#", CATEGORIES_ID);
        sURLMatcher.addURI("com.syvanex.alarms", "categories_update_display", CATEGORIES_UPDATE_DISPLAY);
        sURLMatcher.addURI("com.syvanex.alarms", "category_members", CATEGORY_MEMBERS);
        sURLMatcher.addURI("com.syvanex.alarms", "category_members/#", CATEGORY_MEMBERS_ID);
        // category_members/by_category does not collide with category_members/# because # only
        // accepts digits, so this path still reaches its own code.
        sURLMatcher.addURI("com.syvanex.alarms", "category_members/by_category",
                CATEGORY_MEMBERS_BY_CATEGORY);
        sURLMatcher.addURI("com.syvanex.alarms", "category_members_raw", CATEGORY_MEMBERS_RAW);
        // The * segment carries the flags for a reschedule or the trigger time for posting, both
        // parsed by update().
        sURLMatcher.addURI("com.syvanex.alarms", "reschedule_alarms/*", RESCHEDULE_ALARMS);
        sURLMatcher.addURI("com.syvanex.alarms", "post_alarms/*", POST_ALARMS);
        sURLMatcher.addURI("com.syvanex.alarms", "dismiss_all_alarms", DISMISS_ALL_ALARMS);
        sURLMatcher.addURI("com.syvanex.alarms", "clear_notifications", CLEAR_NOTIFICATIONS);
        sURLMatcher.addURI("com.syvanex.alarms", "restore_db", RESTORE_DB);
        sURLMatcher.addURI("com.syvanex.alarms", "search_suggest_query", SEARCH_SUGGESTIONS);
        sURLMatcher.addURI("com.syvanex.alarms", "search_suggest_query/*", SEARCH_SUGGESTIONS);

        sDataProjectionMap = new HashMap<String, String>();
        sDataProjectionMap.put("_id", "_id");
        sDataProjectionMap.put("data_id", "data_id");
        sDataProjectionMap.put("data", "data");

        sEventsProjectionMap = new HashMap<String, String>();
        sEventsProjectionMap.put("_id", "Events._id AS _id");
        sEventsProjectionMap.put("type", "type");
        sEventsProjectionMap.put("enabled", "enabled");
        sEventsProjectionMap.put("title", "title");
        sEventsProjectionMap.put("time", "time");
        sEventsProjectionMap.put("repeat_type", "repeat_type");
        sEventsProjectionMap.put("repeat_frequency", "repeat_frequency");
        sEventsProjectionMap.put("end_date", "end_date");
        sEventsProjectionMap.put("repeat_on", "repeat_on");
        sEventsProjectionMap.put("repeat_flags", "repeat_flags");
        sEventsProjectionMap.put("start_time", "start_time");
        sEventsProjectionMap.put("stop_time", "stop_time");
        sEventsProjectionMap.put("volume", "volume");
        sEventsProjectionMap.put("vibrate", "vibrate");
        sEventsProjectionMap.put("led", "led");
        sEventsProjectionMap.put("repeat_sound_count", "repeat_sound_count");
        sEventsProjectionMap.put("repeat_sound_interval",
                "repeat_sound_interval");
        sEventsProjectionMap.put("sound", "sound");
        sEventsProjectionMap.put("reminder_sound", "reminder_sound");
        sEventsProjectionMap.put("repeat_alarm_count", "repeat_alarm_count");
        sEventsProjectionMap.put("repeat_alarm_interval",
                "repeat_alarm_interval");
        sEventsProjectionMap.put("snooze_interval", "snooze_interval");
        sEventsProjectionMap.put("note", "note");

        // Instances and Alerts start from a copy of the Events map so joined queries can request
        // event columns, then override _id with their own table's id and add their own columns.
        sInstancesProjectionMap = new HashMap<String, String>(sEventsProjectionMap);
        sAlertsProjectionMap = new HashMap<String, String>(sEventsProjectionMap);

        sInstancesProjectionMap.put("_id", "Instances._id AS _id");
        sInstancesProjectionMap.put("event_id", "Instances.event_id AS event_id");
        sInstancesProjectionMap.put("alarm_time", "alarm_time");

        sAlertsProjectionMap.put("_id", "Alerts._id AS _id");
        sAlertsProjectionMap.put("event_id", "event_id");
        sAlertsProjectionMap.put("alarm_time", "alarm_time");
        sAlertsProjectionMap.put("state", "state");
        sAlertsProjectionMap.put("first_alarm_time", "first_alarm_time");
        sAlertsProjectionMap.put("release_time", "release_time");
        sAlertsProjectionMap.put("repeat_alarm", "repeat_alarm");

        sSearchSuggestionsProjectionMap = new HashMap<String, String>();
        sSearchSuggestionsProjectionMap.put("_id", "_id");
        // The intent's data points at the event's id.
        sSearchSuggestionsProjectionMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                "_id AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);

        sQuickNotesProjectionMap = new HashMap<String, String>();
        sQuickNotesProjectionMap.put("_id", "_id");
        sQuickNotesProjectionMap.put("title", "title");
        sQuickNotesProjectionMap.put("created", "created");
        sQuickNotesProjectionMap.put("modified", "modified");

        // _id is qualified because category-member queries join Categories with tables that also
        // have _id and carry this map.
        sCategoriesProjectionMap = new HashMap<String, String>();
        sCategoriesProjectionMap.put("_id", "Categories._id AS _id");
        sCategoriesProjectionMap.put("name", "name");
        sCategoriesProjectionMap.put("note", "note");
        sCategoriesProjectionMap.put("show", "show");

        sCategoryMembersProjectionMap = new HashMap<String, String>();
        sCategoryMembersProjectionMap.put("_id", "CategoryMembers._id AS _id");
        sCategoryMembersProjectionMap.put("category_id",
                "category_id");
        sCategoryMembersProjectionMap.put("event_id",
                "event_id");
        // count(*) only gives a per-category count when the query groups rows, as the
        // CATEGORY_MEMBERS_BY_CATEGORY branch does by category_id.
        sCategoryMembersProjectionMap.put("num_category_members",
                "count(*) AS num_category_members");
        // putAll runs last, so the categories map's _id entry replaces the CategoryMembers one
        // above: _id in category-member queries is Categories._id.
        sCategoryMembersProjectionMap.putAll(sCategoriesProjectionMap);
    }

    /**
     * Created in onCreate; the database itself opens on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Formatter for the next-alarm text, rebuilt from the Context when a reschedule carries
     * UPDATE_FORMAT_FLAG.
     */
    private DateFormat mFormat;

    /**
     * Guards the one-time creation of mAlarmManager, which is reached from request threads and
     * from AlarmsScheduler threads.
     */
    private Object mAlarmLock = new Object();

    private AlarmManager mAlarmManager = null;

    /**
     * Row inserters bound to the open connection, created in DatabaseHelper.onOpen and recreated
     * whenever the database is reopened; every user first obtains the database, which guarantees
     * onOpen has run.
     */
    private InsertHelper mAlertsInserter;

    private InsertHelper mCategoriesInserter;

    private InsertHelper mCategoryMembersInserter;

    private InsertHelper mDataInserter;

    private InsertHelper mEventsInserter;

    private InsertHelper mInstancesInserter;

    private InsertHelper mQuickNotesInserter;

    /**
     * Values of one built-in template row, filled in addTemplates and written into Events with
     * type TYPE_TEMPLATE; each field goes to the Events column of the same name, repeatTime into
     * time and repeatFreq into repeat_frequency.
     */
    private class AlarmTemplate {
        public int type;

        public int enabled;

        public int led;

        public int repeatFlags;

        public int repeatFreq;

        public int repeatOn;

        public int repeatSoundCount;

        public int repeatSoundInterval;

        public int repeatType;

        public int repeatAlarmCount;

        public int repeatAlarmInterval;

        public int snoozeInterval;

        public int vibrate;

        public int volume;

        public long endDate;

        public long repeatTime;

        public long startTime;

        public long stopTime;

        public String note;

        public String reminderSound;

        public String sound;

        public String title;
    }

    /**
     * Runnable that recomputes the alarm schedule off the calling thread at background priority;
     * rescheduleAlarms starts one new thread with it per call.
     */
    private class AlarmsScheduler implements Runnable {

        private int mFlags;

        public AlarmsScheduler(int flags) {
            mFlags = flags;
        }

        /**
         * An SQLException is logged and dropped, so a failed reschedule ends the thread quietly
         * instead of propagating.
         */
        public void run() {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runRescheduleAlarms(mFlags);
            } catch (SQLException e) {
                Log.e(TAG, "runRescheduleAlarms() failed", e);
            }
        }
    }

    /**
     * Opens alarms.db, builds the schema and seed rows on first creation, and rebuilds the
     * inserters on each open.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "alarms.db", null, DATABASE_VERSION);
        }

        /**
         * Creates every table, index and trigger, then seeds rows. Resources are looked up only
         * when a Context exists; without them the category and quick note seeds are skipped.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql;
            Resources res = null;
            Context context = getContext();

            if (context != null) {
                res = context.getResources();
            }

            // Data holds values keyed by data_id; UNIQUE ... ON CONFLICT REPLACE turns a second
            // write with the same data_id into a replacement instead of a failure.
            sql = "CREATE TABLE Data ("
                    + "_id INTEGER PRIMARY KEY"
                    + ", data_id INTEGER"
                    + ", data TEXT"
                    + ", UNIQUE (data_id) ON CONFLICT REPLACE);";
            db.execSQL(sql);
            sql = "INSERT INTO data ("
                    + "data_id"
                    + ", data"
                    + ") VALUES ";
            // Row data_id 1 records when the database was created, in milliseconds, stored as
            // quoted text; the lowercase table name works because SQLite table names are
            // case-insensitive.
            final long firstTime = System.currentTimeMillis();
            sql += "("
                    + 1
                    + ", "
                    + "'" + firstTime + "'"
                    + ");";
            db.execSQL(sql);

            sql = "CREATE TABLE Events ("
                    + "_id INTEGER PRIMARY KEY"
                    + ", type INTEGER"
                    + ", enabled INTEGER"
                    + ", title TEXT"
                    + ", time INTEGER"
                    + ", repeat_type INTEGER"
                    + ", repeat_frequency INTEGER"
                    + ", end_date INTEGER"
                    + ", repeat_on INTEGER"
                    + ", repeat_flags INTEGER"
                    + ", start_time INTEGER"
                    + ", stop_time INTEGER"
                    + ", volume INTEGER"
                    + ", vibrate INTEGER"
                    + ", led INTEGER"
                    + ", repeat_sound_count INTEGER"
                    + ", repeat_sound_interval INTEGER"
                    + ", sound TEXT"
                    + ", reminder_sound TEXT"
                    + ", repeat_alarm_count INTEGER"
                    + ", repeat_alarm_interval INTEGER"
                    + ", snooze_interval INTEGER"
                    + ", note TEXT"
                    + ");";

            db.execSQL(sql);
            db.execSQL("CREATE INDEX eventsTitleIndex ON Events (title);");

            sql = "CREATE TABLE Categories ("
                    + "_id INTEGER PRIMARY KEY"
                    + ", name TEXT NOT NULL"
                    + ", note TEXT"
                    + ", show INTEGER"
                    + ", UNIQUE(name)"
                    + ");";
            db.execSQL(sql);
            db.execSQL("CREATE INDEX categoriesNameIndex ON Categories (name);");
            // Categories start hidden with show 0 and an empty note; names go through
            // sqlEscapeString, and they must be distinct because UNIQUE(name) makes execSQL throw
            // on a repeat.
            if (res != null) {
                String categories[] = res.getStringArray(R.array.categories);

                if (categories != null) {
                    sql = "INSERT INTO Categories (name, note, show) VALUES ";
                    for (int i = 0, len = categories.length; i < len; ++i) {
                        db.execSQL(sql + "(" + DatabaseUtils.sqlEscapeString(categories[i]) + ", "
                                + DatabaseUtils.sqlEscapeString("") + ", "
                                + "0" + ");");
                    }
                }
            }

            // Each (event_id, category_id) pair appears once; inserting an existing pair replaces
            // the old row, so its _id changes. The two indexes serve lookups starting from either
            // side.
            sql = "CREATE TABLE CategoryMembers ("
                    + "_id INTEGER PRIMARY KEY"
                    + ", event_id INTEGER"
                    + " REFERENCES Events(_id)"
                    + ", category_id INTEGER"
                    + " REFERENCES Categories(_id)"
                    + ", UNIQUE ("
                    + "event_id, category_id"
                    + ") ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);
            db.execSQL("CREATE INDEX categoryMembersEventCategoryIndex ON CategoryMembers"
                    + " (event_id, category_id);");
            db.execSQL("CREATE INDEX categoryMembersCategoryEventIndex ON CategoryMembers"
                    + " (category_id, event_id);");

            // Instances holds at most one row per event, its next computed alarm_time;
            // fillInstancesTableLocked relies on this by using replace.
            sql = "CREATE TABLE Instances ("
                    + "_id INTEGER PRIMARY KEY"
                    + ", event_id INTEGER"
                    + " REFERENCES Events(_id)"
                    + ", alarm_time INTEGER"
                    + ", UNIQUE (event_id)"
                    + ");";

            db.execSQL(sql);
            db.execSQL("CREATE INDEX instancesAlarmTimeEventIndex ON Instances"
                    + " (alarm_time, event_id);");
            db.execSQL("CREATE INDEX instancesEventAlarmTimeIndex ON Instances"
                    + " (event_id, alarm_time);");

            // Alerts likewise keeps one row per event; state has no default and must always be
            // supplied.
            sql = "CREATE TABLE Alerts ("
                    + "_id INTEGER PRIMARY KEY"
                    + ", event_id INTEGER"
                    + " REFERENCES Events(_id)"
                    + ", alarm_time INTEGER"
                    + ", state INTEGER NOT NULL"
                    + ", first_alarm_time INTEGER"
                    + ", release_time INTEGER"
                    + ", repeat_alarm INTEGER"
                    + ", UNIQUE (event_id)"
                    + ");";

            db.execSQL(sql);
            db.execSQL("CREATE INDEX alertsAlarmTimeEventIndex ON Alerts"
                    + " (alarm_time, event_id);");
            db.execSQL("CREATE INDEX alertsEventAlarmTimeIndex ON Alerts"
                    + " (event_id, alarm_time);");

            sql = "CREATE TABLE QuickNotes ("
                    + "_id INTEGER PRIMARY KEY"
                    + ", title TEXT"
                    + ", created INTEGER"
                    + ", modified INTEGER"
                    + ");";

            db.execSQL(sql);
            if (res != null) {
                String notes[] = res.getStringArray(R.array.quick_notes);

                if (notes != null) {
                    // Seed notes get created and modified set to now plus their index, so each has
                    // a distinct, increasing time; with now=1000 and three notes they get 1000,
                    // 1001 and 1002.
                    sql = "INSERT INTO QuickNotes (title, created, modified) VALUES ";
                    long now = System.currentTimeMillis();

                    for (int i = 0, len = notes.length; i < len; ++i) {
                        db.execSQL(sql + "(" + DatabaseUtils.sqlEscapeString(notes[i]) + ", "
                                + (i + now) + ", " + (i + now) + ");");
                    }
                }
            }

            // When any schedule column of an event changes, its alert is reset to alarm_time 0 and
            // repeat_alarm 0. Because != yields NULL when either side is NULL, a change from or to
            // NULL does not fire it.
            sql = "CREATE TRIGGER events_update UPDATE ON Events"
                    + " WHEN new.time != old.time"
                    + " OR new.repeat_type != old.repeat_type"
                    + " OR new.repeat_frequency != old.repeat_frequency"
                    + " OR new.repeat_on != old.repeat_on"
                    + " OR new.repeat_flags != old.repeat_flags"
                    + " OR new.start_time != old.start_time"
                    + " OR new.stop_time != old.stop_time"
                    + " OR new.end_date != old.end_date"
                    + " BEGIN"
                    + " UPDATE Alerts"
                    + " SET alarm_time=0"
                    + ", repeat_alarm=0"
                    + " WHERE event_id=old._id;"
                    + "END";
            db.execSQL(sql);
            // Deleting an event also removes its memberships, instance and alert, so delete() and
            // deleteAlarmAfterLastAlertLocked never clean those tables themselves.
            sql = "CREATE TRIGGER events_cleanup_delete DELETE ON Events BEGIN"
                    + " DELETE FROM CategoryMembers"
                    + " WHERE event_id=old._id"
                    + ";"
                    + "DELETE FROM Instances"
                    + " WHERE event_id=old._id"
                    + ";"
                    + "DELETE FROM Alerts"
                    + " WHERE event_id=old._id"
                    + ";"
                    + "END";
            db.execSQL(sql);
            // Deleting a category removes its memberships but leaves the member events in place.
            sql = "CREATE TRIGGER categories_cleanup_delete DELETE ON Categories BEGIN"
                    + " DELETE FROM CategoryMembers"
                    + " WHERE category_id=old._id"
                    + ";"
                    + "END";
            db.execSQL(sql);

            // Insert built-in templates

            addTemplates(db);
        }

        /**
         * Runs on every open, including the reopen after restoreDb closes the connection, so the
         * inserters always point at the current database.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            // create insert helpers on open
            mAlertsInserter = new InsertHelper(db, "Alerts");
            mCategoriesInserter = new InsertHelper(db, "Categories");
            mCategoryMembersInserter = new InsertHelper(db, "CategoryMembers");
            mDataInserter = new InsertHelper(db, "Data");
            mEventsInserter = new InsertHelper(db, "Events");
            mInstancesInserter = new InsertHelper(db, "Instances");
            mQuickNotesInserter = new InsertHelper(db, "QuickNotes");
        }

        /**
         * A version number going down drops and recreates everything, losing all rows; a database
         * at version 2 keeps its rows and gains the templates and the device id row.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion > newVersion) {
                Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                        + ", which will destroy all old data");
                dropTables(db);
                onCreate(db);
            } else if (oldVersion == 2) {
                addTemplates(db);
                insertId(db);
            }
        }

        /**
         * In SQLite dropping a table also drops its indexes and triggers, so onCreate can recreate
         * them without name clashes.
         */
        private void dropTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS Alerts;");
            db.execSQL("DROP TABLE IF EXISTS Categories;");
            db.execSQL("DROP TABLE IF EXISTS CategoryMembers;");
            db.execSQL("DROP TABLE IF EXISTS Data;");
            db.execSQL("DROP TABLE IF EXISTS Events;");
            db.execSQL("DROP TABLE IF EXISTS Instances;");
            db.execSQL("DROP TABLE IF EXISTS QuickNotes;");
        }

        /**
         * Stores the value from RegistrationData.getAndroidId in the Data row with data_id 4; an
         * empty or null id writes nothing, and a repeated call replaces the row through Data's ON
         * CONFLICT REPLACE.
         */
        private void insertId(final SQLiteDatabase db) {
            final Context context = getContext();
            final ContentResolver cr = context.getContentResolver();
            final String id = RegistrationData.getAndroidId(cr);

            if (!TextUtils.isEmpty(id)) {
                final ContentValues values = new ContentValues();

                values.put("data_id", 4);
                values.put("data", id);
                db.insert("Data", null, values);
            }
        }

        /**
         * Builds one template per title in R.array.templates with shared defaults, then customizes
         * the first seven; the array needs at least seven titles or list.get throws
         * IndexOutOfBoundsException. Titles beyond the seventh keep time 0 and no repeat.
         */
        private void addTemplates(SQLiteDatabase db) {
            final Context context = getContext();
            final Resources res = context.getResources();
            String sql;
            Uri defaultUri;
            String defaultSound = "";
            ArrayList<AlarmTemplate> list;
            long repeatTime;
            final Calendar calendar = Calendar.getInstance();

            // When no default alarm sound is found, both sound and reminder_sound are stored as
            // empty strings.
            defaultUri = Alarms.getDefaultAlarmSound(context);
            if (defaultUri != null) {
                defaultSound = defaultUri.toString();
            }
            list = new ArrayList<AlarmTemplate>();
            String[] templateTitles = res.getStringArray(R.array.templates);
            for (int i = 0, len = templateTitles.length; i < len; ++i) {
                AlarmTemplate template = new AlarmTemplate();
                template.type = Alarms.Events.TYPE_TEMPLATE;
                template.enabled = 1;
                template.title = templateTitles[i];
                template.repeatTime = 0;
                template.repeatOn = 0;
                template.repeatType = RepeatInfo.REPEAT_NONE;
                template.repeatFlags = 0;
                template.startTime = 0;
                template.stopTime = 0;
                template.repeatFreq = 1;
                template.endDate = RepeatInfo.NO_END_DATE;
                template.volume = Alarms.Events.VOLUME_SYSTEM_ALARM;
                template.vibrate = Alarms.Events.VIBRATE_SYSTEM_PHONE;
                template.led = Alarms.Events.LED_FAST_GREEN;
                template.repeatSoundCount = 10;
                template.repeatSoundInterval = 0;
                template.sound = defaultSound;
                template.reminderSound = defaultSound;
                template.repeatAlarmCount = 2;
                template.repeatAlarmInterval = 300;
                template.snoozeInterval = 300;
                template.note = "";
                list.add(template);
            }

            /* set default values */
            {
                // The base time is today at 12:00:00.000 in the default time zone; later blocks
                // change only the hour on the same calendar, so minutes and seconds stay zero.
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                repeatTime = calendar.getTimeInMillis();
            }

            {
                AlarmTemplate template = list.get(0);

                template.repeatTime = repeatTime;
                template.repeatType = RepeatInfo.REPEAT_NONE;
                // The first template fires once and carries REPEAT_FLAG_REMOVE_AFTER_ALERT, which
                // deleteAlarmAfterLastAlertLocked checks to delete such an event after its alert
                // is dismissed and no occurrence remains.
                template.repeatFlags = AlarmRepeat.REPEAT_FLAG_REMOVE_AFTER_ALERT;
            }

            {
                AlarmTemplate template = list.get(1);

                template.repeatTime = repeatTime;
                template.repeatType = RepeatInfo.REPEAT_DAILY;
            }

            {
                AlarmTemplate template = list.get(2);

                // Hourly template: first alarm and window start at 08:00 and the window stops at
                // 20:00, every day.
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                final long startTime = calendar.getTimeInMillis();
                template.repeatTime = startTime;
                template.startTime = startTime;
                calendar.set(Calendar.HOUR_OF_DAY, 20);
                template.stopTime = calendar.getTimeInMillis();
                template.repeatType = RepeatInfo.REPEAT_HOURLY;
                template.repeatOn = RepeatInfo.EVERYDAY;
            }

            {
                AlarmTemplate template = list.get(3);

                template.repeatTime = repeatTime;
                template.repeatType = RepeatInfo.REPEAT_MONTHLY;
                template.repeatOn = -1;
            }

            {
                AlarmTemplate template = list.get(4);

                template.repeatTime = repeatTime;
                template.repeatType = RepeatInfo.REPEAT_WEEKLY;
                template.repeatOn = RepeatInfo.WEEKDAYS;
            }

            {
                AlarmTemplate template = list.get(5);

                template.repeatTime = repeatTime;
                template.repeatType = RepeatInfo.REPEAT_YEARLY;
            }

            {
                AlarmTemplate template = list.get(6);

                // The seventh template repeats weekly on RepeatInfo.WEEKDAYS at 06:00 instead of
                // noon.
                calendar.set(Calendar.HOUR_OF_DAY, 6);
                template.repeatTime = calendar.getTimeInMillis();
                template.repeatType = RepeatInfo.REPEAT_WEEKLY;
                template.repeatOn = RepeatInfo.WEEKDAYS;
            }

            // Each template becomes one INSERT built by hand; text fields go through
            // appendEscapedSQLString so quotes in titles cannot break the statement, and the
            // appended values must keep the column list's order.
            for (int i = 0, len = list.size(); i < len; ++i) {
                final AlarmTemplate template = list.get(i);

                sql = "INSERT INTO Events (type, "
                        + "enabled, title, "
                        + "time, repeat_type, "
                        + "repeat_frequency, end_date, "
                        + "repeat_on, repeat_flags, "
                        + "start_time, "
                        + "stop_time, volume, "
                        + "vibrate, led, "
                        + "repeat_sound_count, repeat_sound_interval, "
                        + "sound, reminder_sound, "
                        + "repeat_alarm_count, repeat_alarm_interval, "
                        + "snooze_interval, note) VALUES ";
                final StringBuilder builder = new StringBuilder();
                builder.append(sql);
                builder.append("(");
                builder.append(template.type);
                builder.append(", ");
                builder.append(template.enabled);
                builder.append(", ");
                DatabaseUtils.appendEscapedSQLString(builder, template.title);
                builder.append(", ");
                builder.append(template.repeatTime);
                builder.append(", ");
                builder.append(template.repeatType);
                builder.append(", ");
                builder.append(template.repeatFreq);
                builder.append(", ");
                builder.append(template.endDate);
                builder.append(", ");
                builder.append(template.repeatOn);
                builder.append(", ");
                builder.append(template.repeatFlags);
                builder.append(", ");
                builder.append(template.startTime);
                builder.append(", ");
                builder.append(template.stopTime);
                builder.append(", ");
                builder.append(template.volume);
                builder.append(", ");
                builder.append(template.vibrate);
                builder.append(", ");
                builder.append(template.led);
                builder.append(", ");
                builder.append(template.repeatSoundCount);
                builder.append(", ");
                builder.append(template.repeatSoundInterval);
                builder.append(", ");
                DatabaseUtils.appendEscapedSQLString(builder, template.sound);
                builder.append(", ");
                DatabaseUtils.appendEscapedSQLString(builder, template.reminderSound);
                builder.append(", ");
                builder.append(template.repeatAlarmCount);
                builder.append(", ");
                builder.append(template.repeatAlarmInterval);
                builder.append(", ");
                builder.append(template.snoozeInterval);
                builder.append(", ");
                DatabaseUtils.appendEscapedSQLString(builder, template.note);
                builder.append(")");
                db.execSQL(builder.toString());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreate() {
        // Builds the display_title expression once a Context exists: the title when it is non-null
        // and non-empty, else the escaped untitled_alarm string. A row whose title is '' therefore
        // returns the localized untitled text in that column.
        final Context context = getContext();
        final StringBuilder builder = new StringBuilder();

        builder.append("CASE WHEN (");
        builder.append("title");
        builder.append(" IS NOT NULL AND ");
        builder.append("title");
        builder.append(" != '') THEN ");
        builder.append("title");
        builder.append(" ELSE ");
        DatabaseUtils.appendEscapedSQLString(builder,
                context.getResources().getString(R.string.untitled_alarm));
        builder.append(" END");

        final String displayTitle = builder.toString();
        final String displayAsTitle = displayTitle + " AS " + "display_title";

        // The projection maps are static, so these entries are shared by every provider instance
        // and rewritten on each onCreate.
        sEventsProjectionMap.put("display_title", displayAsTitle);
        sInstancesProjectionMap.put("display_title", displayAsTitle);
        sAlertsProjectionMap.put("display_title", displayAsTitle);
        sSearchSuggestionsProjectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
                displayTitle + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);

        // Only the helper object is built here; the database opens on the first request.
        mFormat = new DateFormat(context);
        mOpenHelper = new DatabaseHelper(context);

        boolean result = true;

        if (mOpenHelper == null) {
            result = false;
        } else {
            // Schedules a RESCHEDULE broadcast to AlarmReceiver one second from now with flags 0,
            // instead of recomputing the schedule inside onCreate.
            rescheduleAlarmsCheck(System.currentTimeMillis() + DateUtils.SECOND_IN_MILLIS, 0);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType(Uri url) {
        // Only events, templates, instances, alerts, quick notes, categories and category members
        // have MIME types; data, instances_by_category, category_members/by_category, raw members,
        // search suggestions and every operation URI throw IllegalArgumentException.
        String type;
        switch (sURLMatcher.match(url)) {
            case EVENTS:
                type = "vnd.syvanex.cursor.dir/event";
                break;

            case EVENTS_ID:
                type = "vnd.syvanex.cursor.item/event";
                break;

            case TEMPLATES:
                type = "vnd.syvanex.cursor.dir/template";
                break;

            case TEMPLATES_ID:
                type = "vnd.syvanex.cursor.item/template";
                break;

            case INSTANCES:
                type = "vnd.syvanex.cursor.dir/event-instance";
                break;

            case ALERTS:
                type = "vnd.syvanex.cursor.dir/alert";
                break;

            case ALERTS_ID:
                type = "vnd.syvanex.cursor.item/alert";
                break;

            case QUICK_NOTES:
                type = "vnd.syvanex.cursor.dir/quick-note";
                break;

            case QUICK_NOTES_ID:
                type = "vnd.syvanex.cursor.item/quick-note";
                break;

            case CATEGORIES:
                type = "vnd.syvanex.cursor.dir/categories";
                break;

            case CATEGORIES_ID:
                type = "vnd.syvanex.cursor.item/categories";
                break;

            case CATEGORY_MEMBERS:
                type = "vnd.syvanex.cursor.dir/category-members";
                break;

            case CATEGORY_MEMBERS_ID:
                type = "vnd.syvanex.cursor.item/category-members";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + url);
        }

        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs,
            String sort) {
        // Each case sets the builder's tables, projection map and WHERE; the instance and
        // by_category cases run their own query and return early, the others share the query at
        // the end, whose cursor watches the request URI for notifyChange.
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor ret;

        switch (sURLMatcher.match(url)) {
            case DATA_ID:
                // The id segment goes straight into the WHERE text; the # pattern has already
                // restricted it to digits.
                qb.appendWhere("Data._id=");
                qb.appendWhere(url.getPathSegments().get(1));
                // Fall through.

            case DATA:
                qb.setTables("Data");
                qb.setProjectionMap(sDataProjectionMap);
                break;

            // Events and templates share the Events table and none of these cases filters by type,
            // so the caller's selection decides which kind of row comes back.
            case EVENTS_ID:
            case TEMPLATES_ID:
                qb.appendWhere("Events._id=");
                qb.appendWhere(url.getPathSegments().get(1));
                // Fall through.

            case EVENTS:
            case TEMPLATES:
                qb.setTables("Events");
                qb.setProjectionMap(sEventsProjectionMap);
                break;

            case ALERTS_ID:
                qb.appendWhere("Alerts._id=");
                qb.appendWhere(url.getPathSegments().get(1));
                // The trailing AND joins the id test to the join condition the ALERTS case appends
                // next, giving for example Alerts._id=5 AND Events._id=Alerts.event_id.
                qb.appendWhere(" AND ");
                // Fall through.

            case ALERTS:
                // Alerts are joined with their events, so alert rows can carry event columns such
                // as title or display_title.
                qb.setTables("Alerts, Events");
                qb.setProjectionMap(sAlertsProjectionMap);
                qb.appendWhere("Events._id=Alerts.event_id");
                break;

            case INSTANCES_BY_CATEGORY:
                // Fall through.

            case INSTANCES: {
                long inAlarmStart = 0, inAlarmStop = 0;

                try {
                    // Segment 0 is instances or instances_by_category, so segments 1 and 2 are
                    // start and stop; a non-numeric value becomes an IllegalArgumentException
                    // naming the segment.
                    inAlarmStart = Long.valueOf(url.getPathSegments().get(1));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Cannot parse inAlarmStart "
                            + url.getPathSegments().get(1));
                }
                try {
                    inAlarmStop = Long.valueOf(url.getPathSegments().get(2));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Cannot parse inAlarmStop "
                            + url.getPathSegments().get(2));
                }
                // The URI is matched again because both codes reach this branch and only
                // INSTANCES_BY_CATEGORY turns on the category filter.
                ret = handleInstanceQuery(qb, inAlarmStart, inAlarmStop, projectionIn, selection,
                        selectionArgs, sort, sURLMatcher.match(url) == INSTANCES_BY_CATEGORY);
                ret.setNotificationUri(getContext().getContentResolver(), url);
                return ret;
            }

            case CATEGORIES_ID:
                qb.appendWhere("Categories._id=");
                qb.appendWhere(url.getPathSegments().get(1));
                // Fall through.

            case CATEGORIES:
                qb.setTables("Categories");
                qb.setProjectionMap(sCategoriesProjectionMap);
                break;

            case CATEGORY_MEMBERS_ID:
                qb.appendWhere("CategoryMembers._id=");
                qb.appendWhere(url.getPathSegments().get(1));
                qb.appendWhere(" AND ");
                // Fall through.

            case CATEGORY_MEMBERS:
                // All three tables are joined in the WHERE, so a membership whose category or
                // event no longer exists does not appear.
                qb.setTables("Categories, CategoryMembers, Events");
                qb.setProjectionMap(sCategoryMembersProjectionMap);
                qb.appendWhere("Categories._id=CategoryMembers.category_id"
                        + " AND Events._id=CategoryMembers.event_id");
                break;

            case CATEGORY_MEMBERS_BY_CATEGORY: {
                qb.setTables("Categories, CategoryMembers, Events");
                qb.setProjectionMap(sCategoryMembersProjectionMap);
                qb.appendWhere("Categories._id=CategoryMembers.category_id"
                        + " AND Events._id=CategoryMembers.event_id");
                // Grouping by category_id gives one row per category with its member count in
                // num_category_members; categories without members produce no row.
                final String groupBy = "category_id";
                ret = qb.query(db, projectionIn, selection, selectionArgs, groupBy, null, sort);
                ret.setNotificationUri(getContext().getContentResolver(), url);
                return ret;
            }

            case CATEGORY_MEMBERS_RAW: {
                // No projection map is set, so the caller's projection is passed to the
                // CategoryMembers table unchanged.
                qb.setTables("CategoryMembers");
                break;
            }

            case QUICK_NOTES_ID:
                qb.appendWhere("QuickNotes._id=");
                qb.appendWhere(url.getPathSegments().get(1));
                // Fall through.

            case QUICK_NOTES:
                qb.setTables("QuickNotes");
                qb.setProjectionMap(sQuickNotesProjectionMap);
                break;

            case SEARCH_SUGGESTIONS: {
                // Callers may not choose an order; suggestions are always sorted by the display
                // title.
                if (sort != null && !"".equals(sort)) {
                    throw new IllegalArgumentException("Sort ordering not allowed for this URI");
                }
                sort = SearchManager.SUGGEST_COLUMN_TEXT_1 + " ASC";
                qb.setTables("Events");
                qb.setProjectionMap(sSearchSuggestionsProjectionMap);
                // Only events of type 0 are searched.
                qb.appendWhere("type");
                qb.appendWhere("=");
                qb.appendWhere(String.valueOf(Alarms.Events.TYPE_ALARM));
                final int pathSegmentSize = url.getPathSegments().size();
                // search_suggest_query alone has one segment and returns every alarm; a second
                // segment is the typed query.
                if (pathSegmentSize > 1) {
                    // The query is uppercased and compared with UPPER of the display title, so
                    // matching ignores case. For "wake" the three GLOB patterns become WAKE*, *
                    // WAKE* and <WAKE*.
                    final String searchCriteria = url.getLastPathSegment().toUpperCase();
                    final StringBuilder whereClause = new StringBuilder();

                    qb.appendWhere(" AND ");
                    // Match titles starting with the query, or having a word
                    // starting with it.
                    whereClause.append("(");
                    whereClause.append("UPPER(");
                    whereClause.append(SearchManager.SUGGEST_COLUMN_TEXT_1);
                    whereClause.append(") GLOB ");
                    DatabaseUtils.appendEscapedSQLString(whereClause, searchCriteria + "*");
                    whereClause.append(" OR UPPER(");
                    whereClause.append(SearchManager.SUGGEST_COLUMN_TEXT_1);
                    whereClause.append(") GLOB ");
                    DatabaseUtils.appendEscapedSQLString(whereClause, "* " + searchCriteria + "*");
                    whereClause.append(" OR UPPER(");
                    whereClause.append(SearchManager.SUGGEST_COLUMN_TEXT_1);
                    whereClause.append(") GLOB ");
                    DatabaseUtils.appendEscapedSQLString(whereClause, "<" + searchCriteria + "*");
                    whereClause.append(")");
                    qb.appendWhere(whereClause.toString());
                }
                break;
            }

            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        // Shared path: the caller's projection, selection and sort apply within the table and
        // WHERE restrictions set above.
        ret = qb.query(db, projectionIn, selection, selectionArgs, null, null, sort);
        ret.setNotificationUri(getContext().getContentResolver(), url);

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        // Every insert runs in one transaction; observers of the request URI are notified only
        // when a row was created.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Uri newUrl = null;

        db.beginTransaction();
        try {
            switch (sURLMatcher.match(url)) {
                case DATA: {
                    // InsertHelper returns the new row id, or -1 on failure; only a positive id
                    // yields a result URI, otherwise null is returned. Data's ON CONFLICT REPLACE
                    // makes an existing data_id replace its row.
                    final long rowId = mDataInserter.insert(initialValues);

                    if (rowId > 0) {
                        newUrl = Uri.parse(Alarms.Data.CONTENT_URI + "/" + rowId);
                    }
                    break;
                }

                case EVENTS: {
                    // Missing columns get defaults from getEventsContentValues, and a created
                    // alarm starts a background reschedule so the new event can become the next
                    // wake-up.
                    final ContentValues values = getEventsContentValues(initialValues);
                    final long rowId = mEventsInserter.insert(values);

                    if (rowId > 0) {
                        newUrl = Uri.parse(Alarms.Events.CONTENT_URI + "/" + rowId);
                        rescheduleAlarms(0);
                    }
                    break;
                }

                case TEMPLATES: {
                    final ContentValues values = getEventsContentValues(initialValues);
                    // Templates get the same defaults, including type TYPE_ALARM unless the caller
                    // sets type, and do not trigger a reschedule.
                    final long rowId = mEventsInserter.insert(values);

                    if (rowId > 0) {
                        newUrl = Uri.parse(Alarms.Templates.CONTENT_URI + "/" + rowId);
                    }
                    break;
                }

                case ALERTS: {
                    // Only the presence of event_id is checked here. Alerts' UNIQUE(event_id) has
                    // no conflict clause, so a second alert for the same event fails, InsertHelper
                    // returns -1 and the result is null, unlike the replace used in
                    // postTriggeredAlarmsLocked.
                    if (!initialValues.containsKey("event_id")) {
                        throw new IllegalArgumentException(
                                "Alerts values must contain an event_id");
                    }
                    final long rowId = mAlertsInserter.insert(initialValues);

                    if (rowId > 0) {
                        newUrl = Uri.parse(Alarms.Alerts.CONTENT_URI + "/" + rowId);
                    }
                    break;
                }

                case CATEGORIES: {
                    // No defaults are added for categories; with name NOT NULL and UNIQUE(name), a
                    // missing or repeated name makes the insert return -1 and the result null.
                    final long rowId = mCategoriesInserter.insert(initialValues);
                    if (rowId > 0) {
                        newUrl = Uri.parse(Alarms.Categories.CONTENT_URI + "/" + rowId);
                    }
                    break;
                }

                case CATEGORY_MEMBERS: {
                    if (!initialValues.containsKey("event_id")) {
                        throw new IllegalArgumentException(
                                "CategoryMembers values must contain an event_id");
                    }
                    if (!initialValues.containsKey("category_id")) {
                        throw new IllegalArgumentException(
                                "CategoryMembers values must contain a category_id");
                    }
                    // A pair that already exists replaces the earlier membership row through ON
                    // CONFLICT REPLACE and returns the new row id.
                    final long rowId = mCategoryMembersInserter.insert(initialValues);
                    if (rowId > 0) {
                        newUrl = Uri.parse(Alarms.CategoryMembers.CONTENT_URI + "/" + rowId);
                    }
                    break;
                }

                case QUICK_NOTES: {
                    // getQuickNotesContentValues supplies created, modified and a title when the
                    // caller left them out.
                    final ContentValues values = getQuickNotesContentValues(initialValues);
                    final long rowId = mQuickNotesInserter.insert(values);
                    if (rowId > 0) {
                        newUrl = Uri.parse(Alarms.QuickNotes.CONTENT_URI + "/" + rowId);
                    }
                    break;
                }

                default: {
                    throw new UnsupportedOperationException("Cannot insert into URL: " + url);
                }
            }
            // Marking success after the switch means an exception thrown by any case leaves the
            // transaction unmarked, and endTransaction in finally rolls it back.
            db.setTransactionSuccessful();

            if (newUrl != null) {
                getContext().getContentResolver().notifyChange(url, null);
            }
        } finally {
            db.endTransaction();
        }

        return newUrl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        // Resolves the table and optional row id, merges the id into the caller's where, then
        // deletes; the triggers carry event and category deletes into related tables. Observers
        // are notified even when nothing matched.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String table = null;
        String id = null;
        int numRowsAffected = 0;

        db.beginTransaction();
        try {
            switch (sURLMatcher.match(url)) {
                case DATA_ID:
                    id = url.getLastPathSegment();
                    // Fall through.

                case DATA:
                    table = "Data";
                    break;

                // Deleting through templates or events hits the same Events table; the type column
                // is not checked.
                case EVENTS_ID:
                case TEMPLATES_ID:
                    id = url.getLastPathSegment();
                    // Fall through.

                case EVENTS:
                case TEMPLATES:
                    table = "Events";
                    break;

                case ALERTS_ID:
                    id = url.getLastPathSegment();
                    // Fall through.

                case ALERTS:
                    table = "Alerts";
                    break;

                case CATEGORIES_ID:
                    id = url.getLastPathSegment();
                    // Fall through.

                case CATEGORIES:
                    table = "Categories";
                    break;

                case CATEGORY_MEMBERS_ID:
                    id = url.getLastPathSegment();
                    // Fall through.

                case CATEGORY_MEMBERS:
                    table = "CategoryMembers";
                    break;

                case QUICK_NOTES_ID:
                    id = url.getLastPathSegment();
                    // Fall through.

                case QUICK_NOTES:
                    table = "QuickNotes";
                    break;

                default: {
                    throw new UnsupportedOperationException("Cannot delete that URL: " + url);
                }
            }

            where = addIdToWhereClause(id, where);
            // With no id and a null where, every row of the table is deleted, as
            // SQLiteDatabase.delete does.
            numRowsAffected = db.delete(table, where, whereArgs);
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(url, null);
        } finally {
            db.endTransaction();
        }

        return numRowsAffected;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int update(Uri url, ContentValues initialValues, String where, String[] whereArgs) {
        // Operation URIs run their work and return their own count; every other URI is a table
        // update done in a transaction.
        int count = 0;

        switch (sURLMatcher.match(url)) {
            case RESCHEDULE_ALARMS: {
                int flags = 0;

                try {
                    // Starts a background reschedule with the parsed flags and reports 1 at once,
                    // before that work has finished.
                    flags = Integer.valueOf(url.getPathSegments().get(1));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Cannot parse reschedule alarms flags "
                            + url.getPathSegments().get(1));
                }
                rescheduleAlarms(flags);
                count = 1;
                break;
            }

            case POST_ALARMS: {
                long when = 0;

                try {
                    // Posts the instances due between the given time and now; the count is -1 when
                    // that time is too old, as postTriggeredAlarmsLocked decides.
                    when = Long.valueOf(url.getPathSegments().get(1));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Cannot parse alarm trigger time "
                            + url.getPathSegments().get(1));
                }
                count = processTriggeredAlarms(when);
                break;
            }

            case DISMISS_ALL_ALARMS: {
                // Dismisses posted alerts without an inline reschedule and then starts a
                // background one; clear_notifications below does the same work with the reschedule
                // inside the transaction.
                count = dismissAllAlarms(false);
                rescheduleAlarms(0);
                break;
            }

            case CLEAR_NOTIFICATIONS: {
                count = dismissAllAlarms(true);
                break;
            }

            case RESTORE_DB: {
                // Returns 1 when the database file was replaced and 0 otherwise.
                count = restore();
                break;
            }

            case CATEGORIES_UPDATE_DISPLAY: {
                // The count stays 0 for this operation whatever rows it changes.
                updateDisplayCategories();
                break;
            }

            default: {
                String id = null;
                final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                String table = null;

                db.beginTransaction();
                try {
                    // Only these codes can be updated; the Events and Templates collections,
                    // categories without an id and every category member URI reach the default and
                    // throw.
                    switch (sURLMatcher.match(url)) {
                        case DATA_ID:
                            id = url.getLastPathSegment();
                            // Fall through.

                        case DATA:
                            table = "Data";
                            break;

                        case EVENTS_ID:
                        case TEMPLATES_ID:
                            table = "Events";
                            id = url.getLastPathSegment();
                            break;

                        case ALERTS_ID:
                            id = url.getLastPathSegment();
                            // Fall through.

                        case ALERTS:
                            table = "Alerts";
                            break;

                        // Category updates discard the caller's where and affect only the row in
                        // the URI; a rename first merges other categories of the new name into
                        // this one.
                        case CATEGORIES_ID:
                            where = null;
                            table = "Categories";
                            id = url.getLastPathSegment();
                            mergeCategoriesIfNeeded(initialValues, id);
                            break;

                        case QUICK_NOTES_ID:
                            id = url.getLastPathSegment();
                            // Fall through.

                        case QUICK_NOTES:
                            table = "QuickNotes";
                            break;

                        default: {
                            throw new UnsupportedOperationException("Cannot update URL: " + url);
                        }
                    }

                    where = addIdToWhereClause(id, where);
                    count = db.update(table, initialValues, where, whereArgs);
                    db.setTransactionSuccessful();
                    // A count of zero skips both the reschedule and the notification; only
                    // EVENTS_ID reschedules, so template and other edits leave the alarm schedule
                    // as it was.
                    if (count > 0) {
                        switch (sURLMatcher.match(url)) {
                            case EVENTS_ID:
                                rescheduleAlarms(0);
                                break;
                        }

                        getContext().getContentResolver().notifyChange(url, null);
                    }
                } finally {
                    db.endTransaction();
                }
                break;
            }
        }

        return count;
    }

    /**
     * Merge categories with the same name. If there are several categories
     * with the same name, we want to keep one of them only.
     * 
     * @param values
     *            contain new values for the category
     * @param id
     *            category id
     */
    private void mergeCategoriesIfNeeded(ContentValues values, String id) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // Runs only on a rename, inside update()'s transaction on the same connection. Memberships
        // of other categories with newName move to this id, where CategoryMembers' ON CONFLICT
        // REPLACE drops duplicate pairs; deleting those categories afterwards frees the name for
        // this row under UNIQUE(name).
        if (values.containsKey("name")) {
            final String newName = values.getAsString("name");

            // @formatter:off
            db.execSQL("UPDATE CategoryMembers SET category_id"
                    + "=" + id
                    + " WHERE "
                    + "_id"
                    + " IN (" +
                    "SELECT CategoryMembers._id AS _id" +
                    " FROM CategoryMembers, Categories" +
                    " WHERE "
                    + "name=" + DatabaseUtils.sqlEscapeString(newName)
                    + " AND Categories._id != " + id
                    + " AND Categories._id"
                    + "=CategoryMembers.category_id"
                    + ");");
            // The memberships were moved first, so categories_cleanup_delete finds nothing left to
            // remove for these categories.
            db.execSQL("DELETE FROM Categories"
                    + " WHERE name=" + DatabaseUtils.sqlEscapeString(newName)
                    + " AND Categories._id != " + id
                    + ";");
            // @formatter:on
        }
    }

    /**
     * Prefixes _id=<id> to the caller's where, wrapping it in parentheses so an OR inside stays
     * bound: id 7 with a=1 OR b=2 gives _id=7 AND (a=1 OR b=2). An empty where gives _id=7, and a
     * null id returns where unchanged.
     */
    private static String addIdToWhereClause(String id, String where) {
        String newWhere;

        if (id != null) {
            final StringBuilder whereSb = new StringBuilder("_id");

            whereSb.append("=");
            whereSb.append(id);

            if (!TextUtils.isEmpty(where)) {
                whereSb.append(" AND (");
                whereSb.append(where);
                whereSb.append(')');
            }
            newWhere = whereSb.toString();
        } else {
            newWhere = where;
        }

        return newWhere;
    }

    /**
     * Returns a copy of the given values in which every Events column the caller left out holds a
     * default; a null argument yields a complete default row, and values the caller set always
     * win.
     */
    private ContentValues getEventsContentValues(ContentValues initialValues) {
        ContentValues values;

        if (initialValues != null) {
            // Copy the new event's values into the ContentValues object we'll
            // work with.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        if (!values.containsKey("type")) {
            values.put("type", Alarms.Events.TYPE_ALARM);
        }

        if (!values.containsKey("title")) {
            values.put("title", "");
        }

        if (!values.containsKey("enabled")) {
            values.put("enabled", 1);
        }

        // A missing time defaults to the moment of the insert.
        if (!values.containsKey("time")) {
            values.put("time", System.currentTimeMillis());
        }

        if (!values.containsKey("repeat_type")) {
            values.put("repeat_type", RepeatInfo.REPEAT_NONE);
        }

        if (!values.containsKey("repeat_on")) {
            values.put("repeat_on", 0);
        }

        if (!values.containsKey("repeat_frequency")) {
            values.put("repeat_frequency", 1);
        }

        if (!values.containsKey("repeat_flags")) {
            values.put("repeat_flags", 0);
        }

        if (!values.containsKey("start_time")) {
            values.put("start_time", 0);
        }

        if (!values.containsKey("stop_time")) {
            values.put("stop_time", 0);
        }

        if (!values.containsKey("end_date")) {
            values.put("end_date", RepeatInfo.NO_END_DATE);
        }

        if (!values.containsKey("volume")) {
            values.put("volume", Alarms.Events.VOLUME_SYSTEM_ALARM);
        }

        if (!values.containsKey("vibrate")) {
            values.put("vibrate", Alarms.Events.VIBRATE_SYSTEM_PHONE);
        }

        if (!values.containsKey("led")) {
            values.put("led", Alarms.Events.LED_NONE);
        }

        if (!values.containsKey("repeat_sound_count")) {
            values.put("repeat_sound_count", 0);
        }

        if (!values.containsKey("repeat_sound_interval")) {
            values.put("repeat_sound_interval", 0);
        }

        if (!values.containsKey("sound")) {
            values.put("sound", "");
        }

        if (!values.containsKey("reminder_sound")) {
            values.put("reminder_sound", "");
        }

        if (!values.containsKey("repeat_alarm_count")) {
            values.put("repeat_alarm_count", 0);
        }

        if (!values.containsKey("repeat_alarm_interval")) {
            values.put("repeat_alarm_interval", 300);
        }

        if (!values.containsKey("snooze_interval")) {
            values.put("snooze_interval", 300);
        }

        if (!values.containsKey("note")) {
            values.put("note", "");
        }

        return values;
    }

    /**
     * Copies the values, fills created and modified with one shared timestamp and the title with
     * the system untitled string when they are missing.
     */
    private ContentValues getQuickNotesContentValues(ContentValues initialValues) {
        ContentValues values;

        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        final Long now = Long.valueOf(System.currentTimeMillis());

        if (!values.containsKey("created")) {
            values.put("created", now);
        }

        if (!values.containsKey("modified")) {
            values.put("modified", now);
        }

        if (!values.containsKey("title")) {
            values.put("title", Resources.getSystem().getString(
                    android.R.string.untitled));
        }

        return values;
    }


    /**
     * Fetches the AlarmManager once and caches it; without a Context it logs and returns null,
     * leaving the field null so a later call tries again. Each caller checks for null before use.
     */
    private AlarmManager getAlarmManager() {
        synchronized (mAlarmLock) {
            if (mAlarmManager == null) {
                final Context context = getContext();

                if (context == null) {
                    Log.e(TAG, "getAlarmManager() cannot get Context");
                    return null;
                }
                mAlarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
            }

            return mAlarmManager;
        }
    }

    /**
     * Refreshes Instances before reading it. A range of 0..0 or MAX..MAX means everything: each
     * event is computed from now and the read spans 0 to Long.MAX_VALUE. Any other range computes
     * from inAlarmStart, only for events whose time is at most inAlarmStop, and the read keeps
     * alarm_time within that range.
     */
    private Cursor handleInstanceQuery(SQLiteQueryBuilder qb, long inAlarmStart,
            long inAlarmStop, String[] projectionIn, String selection,
            String[] selectionArgs, String sort, boolean byCategory) {
        SQLiteDatabase db;
        long inAlarmStartLocal = inAlarmStart;
        long inAlarmStopLocal = inAlarmStop;

        // Writable even for a read, because filling Instances writes rows.
        db = mOpenHelper.getWritableDatabase();
        if ((inAlarmStart == 0 && inAlarmStop == 0) ||
                (inAlarmStart == Long.MAX_VALUE && inAlarmStop == Long.MAX_VALUE)) {
            inAlarmStartLocal = 0;
            inAlarmStopLocal = Long.MAX_VALUE;

            final long now = System.currentTimeMillis();

            // Build the list of instances for all events in the database.
            fillInstancesTable(db, now, inAlarmStopLocal, true, byCategory);
        } else {
            fillInstancesTable(db, inAlarmStartLocal, inAlarmStopLocal, false, byCategory);
        }

        // Events is joined so callers can select, filter and sort on columns such as enabled, time
        // and title.
        qb.setTables("Instances INNER JOIN Events ON (Instances.event_id=Events._id)");
        qb.setProjectionMap(sInstancesProjectionMap);
        qb.appendWhere("alarm_time <= ");
        qb.appendWhere(String.valueOf(inAlarmStopLocal));
        qb.appendWhere(" AND ");
        qb.appendWhere("alarm_time >= ");
        qb.appendWhere(String.valueOf(inAlarmStartLocal));
        if (byCategory) {
            qb.appendWhere(sByCategorySelection);
        }

        return qb.query(db, projectionIn, selection, selectionArgs, null, null, sort);
    }

    // This method ensures the Instances table is correct with respect to the
    // supplied time
    private void fillInstancesTable(SQLiteDatabase db, long inAlarmStart, long inAlarmStop,
            boolean processAllEvents, boolean byCategory) {
        // Runs in its own transaction; inside a caller's transaction on the same connection this
        // nests, and the rows become permanent only when the outer one commits.
        db.beginTransaction();
        try {
            fillInstancesTableLocked(db, inAlarmStart, inAlarmStop, processAllEvents, byCategory);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * For each non-template event, computes the next alarm time from inAlarmStart with AlarmRepeat
     * and stores it as that event's single Instances row. Without byCategory, rows of events not
     * selected here stay as they were; with it the table is emptied first, so only events passing
     * sByCategorySelection remain.
     */
    private void fillInstancesTableLocked(SQLiteDatabase db, long inAlarmStart, long inAlarmStop,
            boolean processAllEvents, boolean byCategory) {
        Cursor events = null;
        try {
            // Every event that is not a template
            final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("Events");
            qb.setProjectionMap(sEventsProjectionMap);
            qb.appendWhere("type");
            qb.appendWhere("!=");
            qb.appendWhere(String.valueOf(Alarms.Events.TYPE_TEMPLATE));
            if (!processAllEvents) {
                qb.appendWhere(" AND (");
                qb.appendWhere("time");
                qb.appendWhere("<=");
                qb.appendWhere(String.valueOf(inAlarmStop));
                qb.appendWhere(")");
            }
            if (byCategory) {
                qb.appendWhere(sByCategorySelection);
                db.execSQL("DELETE FROM Instances;");
            }

            events = qb.query(db, REPEAT_PROJECTION, null, null, null, null, null);
            final AlarmRepeat alarmRepeat = new AlarmRepeat();
            // The same ContentValues is reused; each put overwrites the previous event's event_id
            // and alarm_time.
            final ContentValues values = new ContentValues();

            TimeZone zone = TimeZone.getDefault();

            for (events.moveToPosition(-1); events.moveToNext();) {
                // alarmRepeat is also reused: set replaces all its schedule fields from the
                // current row before getAlarmTime is asked.
                alarmRepeat.set(events.getInt(REPEAT_INDEX_TYPE),
                        events.getInt(REPEAT_INDEX_FREQ), events.getInt(REPEAT_INDEX_ON),
                        events.getLong(REPEAT_INDEX_TIME), events.getLong(REPEAT_INDEX_END),
                        events.getLong(REPEAT_INDEX_START), events.getLong(REPEAT_INDEX_STOP));
                values.put("event_id", events.getLong(REPEAT_INDEX_ID));
                values.put(
                        "alarm_time",
                        alarmRepeat.getAlarmTime(zone, inAlarmStart, true));
                // replace relies on UNIQUE(event_id) to overwrite the event's earlier instance
                // rather than add a second one.
                mInstancesInserter.replace(values);
            }
        } finally {
            if (events != null) {
                events.close();
            }
        }
    }

    /**
     * Applies the flag bits and recomputes the schedule in one transaction. CLEAR_ALERTS_FLAG
     * empties Alerts first, and UPDATE_FORMAT_FLAG rebuilds mFormat from the Context before the
     * next-alarm text is formatted.
     */
    private void runRescheduleAlarms(int flags) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            // Flags form a bitmask; each test requires every bit of the flag value to be set.
            final boolean clearAlerts = (flags & Alarms.Events.CLEAR_ALERTS_FLAG)
                    == Alarms.Events.CLEAR_ALERTS_FLAG;

            if (clearAlerts) {
                db.delete("Alerts", null, null);
            }
            if ((flags & Alarms.Events.UPDATE_FORMAT_FLAG) == Alarms.Events.UPDATE_FORMAT_FLAG) {
                mFormat = new DateFormat(getContext());
            }
            runRescheduleAlarmsLocked(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the single ALARM_REMINDER wake-up with one at the earliest enabled instance or
     * alert from now on, then updates the status bar flag and the saved next-alarm text. Every
     * caller runs it inside its own transaction on db.
     */
    private void runRescheduleAlarmsLocked(SQLiteDatabase db) {
        final AlarmManager am = getAlarmManager();
        final long now;

        if (am == null) {
            Log.e(TAG, "Failed to find the AlarmManager. Could not schedule the next alarm!");
            return;
        }

        final Context context = getContext();
        final Intent intent = new Intent("com.syvanex.alarms.intent.action.ALARM_REMINDER");

        intent.setData(Alarms.Alerts.CONTENT_URI);
        // FLAG_NO_CREATE returns the existing PendingIntent or null; PendingIntent matching
        // ignores extras, so this finds the one set earlier with an alarm_time extra.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            am.cancel(pending);
        }
        // now is read once and used for the cleanup, the Instances refill and the range start, so
        // all three agree.
        now = System.currentTimeMillis();

        final StringBuilder builder =  new StringBuilder();

        builder.append("state");
        builder.append("=");
        builder.append(Alarms.Alerts.STATE_DISMISSED);
        builder.append(" OR (");
        builder.append("state");
        builder.append("=");
        builder.append(Alarms.Alerts.STATE_SNOOZED);
        builder.append(" AND ");
        builder.append("alarm_time");
        builder.append("<");
        builder.append(now);
        builder.append(")");
        // Drops dismissed alerts and snoozed alerts whose time has passed, so neither can be
        // chosen as the next alarm.
        db.delete("Alerts", builder.toString(), null);

        // Build the Instances table.
        fillInstancesTable(db, now, Long.MAX_VALUE, false, false);

        Cursor cursor = null;
        long nextAlarmTime = 0;
        try {
            // LIMIT 1 returns only the earliest match; its time goes into the intent extra, and
            // FLAG_CANCEL_CURRENT creates a fresh PendingIntent carrying that extra.
            cursor = queryAlarmsInRange(db, now, Long.MAX_VALUE, 1);
            if (cursor != null && cursor.moveToFirst()) {
                nextAlarmTime = cursor.getLong(cursor.getColumnIndex("alarm_time"));
                intent.putExtra(
                        "com.syvanex.alarms.alarm_time",
                        nextAlarmTime);
                pending = PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                am.set(AlarmManager.RTC_WAKEUP, nextAlarmTime, pending);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Update the status bar and the next alarm text.
        if (nextAlarmTime != 0) {
            // nextAlarmTime stays 0 when nothing was found, which clears the icon flag and the
            // saved text in the else branch.
            setStatusBarIcon(context, true);
            Calendar timeCal = Calendar.getInstance();

            timeCal.setTimeInMillis(nextAlarmTime);
            saveNextAlarm(context, formatDayAndTime(context, timeCal, mFormat));
        } else {
            setStatusBarIcon(context, false);
            saveNextAlarm(context, "");
        }
    }

    /**
     * Merges enabled events' instances and alerts whose alarm_time lies in [start, end], ordered
     * by time then title. Alerts reset to alarm_time 0 are left out whenever start is above 0.
     * Both branches select the same four columns, as UNION ALL requires.
     */
    private Cursor queryAlarmsInRange(SQLiteDatabase db, long start, long end, long limit) {
        // @formatter:off
        final String query =
                "SELECT" +
                " alarm_time" +
                ", event_id" +
                ", enabled" +
                ", title" +
                " FROM Instances" +
                " INNER JOIN Events" +
                " ON (Events._id = Instances.event_id)" +
                " WHERE enabled != 0" +
                " AND alarm_time >= " + start +
                " AND alarm_time <= " + end +

                " UNION ALL" +

                " SELECT" +
                " alarm_time" +
                ", event_id" +
                ", enabled" +
                ", title" +
                " FROM Alerts" +
                " INNER JOIN Events" +
                " ON (Events._id = Alerts.event_id)" +
                " WHERE enabled != 0" +
                " AND alarm_time >= " + start +
                " AND alarm_time <= " + end +

                " ORDER BY alarm_time ASC, title ASC" +
                " LIMIT " + limit;
        // @formatter:on

        return db.rawQuery(query, null);
    }

    /**
     * Turns instances due between start and now into posted alerts, then advances repeating alerts
     * in that window. Returns -1 without changes when now is more than 1,800,000 ms (30 minutes)
     * past start, otherwise the number of alerts written.
     */
    private int postTriggeredAlarmsLocked(SQLiteDatabase db, long start) {
        final long now = System.currentTimeMillis();
        int count = 0;

        // Be sure there are not too stale alarms.
        if (now > start + 1800000L) {
            return -1;
        }

        // First post the due instances as alerts.
        String selection = "enabled != 0";

        {
            Cursor cursor = null;

            try {
                final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

                // Not a full range, so Instances is first recomputed from start for events whose
                // time is at most now, then read within [start, now] with enabled events only.
                cursor = handleInstanceQuery(qb, start, now, POST_PROJECTION,
                        selection, null, "alarm_time ASC, time ASC, title ASC", false);
                if (cursor != null) {
                    final ContentValues values = new ContentValues();

                    for (cursor.moveToPosition(-1); cursor.moveToNext();) {
                        final long eventId = cursor.getLong(POST_INDEX_EVENT_ID);
                        final long instanceTime = cursor.getLong(POST_INDEX_ALARM_TIME);

                        values.put("event_id", eventId);
                        values.put("alarm_time", instanceTime);
                        values.put("state", Alarms.Alerts.STATE_POSTED);
                        values.put("first_alarm_time", instanceTime);
                        values.put("release_time", instanceTime);
                        values.put("repeat_alarm", 0);
                        // replace keeps one alert per event: an existing alert for the same event
                        // is overwritten, and a failed replace returns -1 and is not counted.
                        if (mAlertsInserter.replace(values) != -1L) {
                            ++count;
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Then check repeating alarms.
        {
            Cursor cursor = null;

            try {
                final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

                // The alerts just written fall inside this window too, so each newly posted alert
                // passes here at once and gets its first repeat scheduled.
                qb.setTables("Alerts INNER JOIN Events ON (Alerts.event_id=Events._id)");
                qb.setProjectionMap(sAlertsProjectionMap);
                qb.appendWhere("alarm_time >= ");
                qb.appendWhere(String.valueOf(start));
                qb.appendWhere(" AND ");
                qb.appendWhere("alarm_time<= ");
                qb.appendWhere(String.valueOf(now));
                cursor = qb.query(db, ALERTS_PROJECTION, null, null, null, null,
                        "alarm_time ASC, time ASC, title ASC");

                if (cursor != null) {
                    final ContentValues values = new ContentValues();

                    for (cursor.moveToPosition(-1); cursor.moveToNext();) {
                        final long id = cursor.getLong(ALERTS_INDEX_ID);
                        final int repeatCount = cursor.getInt(ALERTS_INDEX_ALARM_COUNT);
                        final int repeatAlarm = cursor.getInt(ALERTS_INDEX_REPEAT_ALARM);
                        final int repeatInterval = cursor.getInt(ALERTS_INDEX_ALARM_INTERVAL);
                        final long instanceTime = cursor.getLong(ALERTS_INDEX_ALARM_TIME);
                        long time = 0;

                        values.put("state", Alarms.Alerts.STATE_POSTED);
                        values.put("release_time", instanceTime);
                        // Worked example with repeat_alarm_count 2 and interval 300: posting sets
                        // repeat_alarm 1 and alarm_time now+300000; the next trigger sets 2 and
                        // again now+300000; the one after finds 2 < 2 false, writes alarm_time 0
                        // and repeat_alarm 3, after which queryAlarmsInRange no longer selects it.
                        if (repeatAlarm < repeatCount) {
                            // The interval is treated as seconds; multiplying by the long
                            // SECOND_IN_MILLIS makes the product long, so a large interval cannot
                            // overflow int.
                            time = now + repeatInterval * DateUtils.SECOND_IN_MILLIS;
                        }
                        values.put("repeat_alarm", repeatAlarm + 1);
                        values.put("alarm_time", time);
                        db.update("Alerts", values, "_id=" + id, null);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return count;
    }

    /**
     * Posting and rescheduling share one transaction, so Alerts observers hear about it only after
     * both succeeded; a count of 0 or -1 sends no notification.
     */
    private int processTriggeredAlarms(long start) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;

        db.beginTransaction();
        try {
            count = postTriggeredAlarmsLocked(db, start);
            runRescheduleAlarmsLocked(db);
            db.setTransactionSuccessful();
            // Notify this change.
            if (count > 0) {
                getContext().getContentResolver().notifyChange(Alarms.Alerts.CONTENT_URI, null);
            }
        } finally {
            db.endTransaction();
        }

        return count;
    }

    /**
     * Dismisses posted alerts, deletes finished one-shot events and, when asked, recomputes the
     * schedule inline. The order matters: the delete step looks for dismissed alerts, including
     * the ones just dismissed. Alerts observers are notified only when some were dismissed, Events
     * observers only when some were deleted.
     */
    private int dismissAllAlarms(boolean rescheduleAlarms) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;

        db.beginTransaction();
        try {
            count = dismissAllAlarmsLocked(db);
            final int deleteCount = deleteAlarmAfterLastAlertLocked(db);
            if (rescheduleAlarms) {
                runRescheduleAlarmsLocked(db);
            }
            db.setTransactionSuccessful();
            // Notify this change.
            if (count > 0) {
                getContext().getContentResolver().notifyChange(Alarms.Alerts.CONTENT_URI, null);
            }
            if (deleteCount > 0) {
                getContext().getContentResolver().notifyChange(Alarms.Events.CONTENT_URI, null);
            }
        } finally {
            db.endTransaction();
        }

        return count;
    }

    /**
     * Hides every shown category that has no member event of type 0, inside a transaction.
     */
    private void updateDisplayCategories() {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            db.execSQL(sUpdateDisplayCategories);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets every posted alert to dismissed with alarm_time 0 and returns how many rows changed.
     */
    private int dismissAllAlarmsLocked(SQLiteDatabase db) {
        final ContentValues values = new ContentValues();
        final StringBuilder builder = new StringBuilder();

        builder.append("state");
        builder.append("=");
        builder.append(Alarms.Alerts.STATE_POSTED);
        values.put("alarm_time", 0);
        values.put("state", Alarms.Alerts.STATE_DISMISSED);

        return db.update("Alerts", values, builder.toString(), null);
    }

    /**
     * Deletes the events behind dismissed alerts whose event has REPEAT_FLAG_REMOVE_AFTER_ALERT
     * set and for which AlarmRepeat.getAlarmTime from now returns 0. Each delete fires
     * events_cleanup_delete, which removes the alert as well. Returns the number of events
     * deleted.
     */
    private int deleteAlarmAfterLastAlertLocked(SQLiteDatabase db) {
        int count = 0;
        Cursor cursor = null;

        try {
            final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

            qb.setTables("Alerts INNER JOIN Events ON (Alerts.event_id=Events._id)");
            qb.setProjectionMap(sAlertsProjectionMap);
            qb.appendWhere("state=");
            qb.appendWhere(String.valueOf(Alarms.Alerts.STATE_DISMISSED));
            qb.appendWhere(" AND ");
            // The bit test repeat_flags & FLAG = FLAG holds only when that bit is set, whatever
            // other flags the event carries.
            qb.appendWhere("repeat_flags&");
            qb.appendWhere(String.valueOf(AlarmRepeat.REPEAT_FLAG_REMOVE_AFTER_ALERT));
            qb.appendWhere("=");
            qb.appendWhere(String.valueOf(AlarmRepeat.REPEAT_FLAG_REMOVE_AFTER_ALERT));
            cursor = qb.query(db, DELETE_AFTER_ALERT_PROJECTION, null, null, null, null,
                    "alarm_time ASC, time ASC, title ASC");

            // With no matching rows nothing is computed and the count stays 0.
            if ((cursor != null) && (cursor.getCount() > 0)) {
                final TimeZone tz = TimeZone.getDefault();
                final AlarmRepeat alarmRepeat = new AlarmRepeat();
                final long now = System.currentTimeMillis();

                for (cursor.moveToPosition(-1); cursor.moveToNext();) {
                    alarmRepeat.set(cursor.getInt(DELETE_AFTER_INDEX_TYPE),
                            cursor.getInt(DELETE_AFTER_INDEX_FREQ),
                            cursor.getInt(DELETE_AFTER_INDEX_ON),
                            cursor.getLong(DELETE_AFTER_INDEX_TIME),
                            cursor.getLong(DELETE_AFTER_INDEX_END),
                            cursor.getLong(DELETE_AFTER_INDEX_START),
                            cursor.getLong(DELETE_AFTER_INDEX_STOP));
                    // getAlarmTime is asked from now with the same third argument
                    // fillInstancesTableLocked uses; only a result of 0 leads to deletion.
                    if (alarmRepeat.getAlarmTime(tz, now, true) == 0) {
                        db.delete("Events",
                                "_id=" + cursor.getLong(DELETE_AFTER_INDEX_EVENT_ID), null);
                        ++count;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Starts a new AlarmsScheduler thread on each call; calls are not merged, so two quick changes
     * run two reschedules.
     */
    private void rescheduleAlarms(int flags) {
        final Thread t = new Thread(new AlarmsScheduler(flags));
        t.start();
    }

    /**
     * Replaces any pending RESCHEDULE broadcast to AlarmReceiver with one at startTime carrying
     * the flags; the old one is found through FLAG_NO_CREATE and cancelled, and
     * FLAG_CANCEL_CURRENT makes the new PendingIntent carry the new extra.
     */
    private void rescheduleAlarmsCheck(long startTime, int flags) {
        final AlarmManager am = getAlarmManager();

        if (am == null) {
            Log.e(TAG, "rescheduleAlarmsCheck() cannot get AlarmManager");
        } else {
            final Context context = getContext();
            final Intent intent = new Intent("com.syvanex.alarms.intent.action.RESCHEDULE");
            intent.setClass(context, AlarmReceiver.class);
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_NO_CREATE);

            if (pending != null) {
                am.cancel(pending);
            }

            intent.putExtra("com.syvanex.alarms.flags", flags);
            pending = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            am.set(AlarmManager.RTC_WAKEUP, startTime, pending);
        }
    }

    /**
     * Tells the StatusBar whether the alarm is set or not
     * 
     * @param context application context
     * @param enabled true if alarm is set
     */
    private static void setStatusBarIcon(Context context, boolean enabled) {
        // The state travels as the alarmSet extra of an ALARM_CHANGED broadcast.
        final Intent alarmChanged = new Intent("android.intent.action.ALARM_CHANGED");
        alarmChanged.putExtra("alarmSet", enabled);
        context.sendBroadcast(alarmChanged);
    }

    /**
     * Save next alarm text to the system settings.
     * 
     * @param context application context
     * @param timeString next alarm text
     */
    private static void saveNextAlarm(Context context, String timeString) {
        // An empty string, as runRescheduleAlarmsLocked and cancelAlarm pass when no alarm is set,
        // clears the stored text.
        android.provider.Settings.System
                .putString(context.getContentResolver(),
                        android.provider.Settings.System.NEXT_ALARM_FORMATTED,
                        timeString);
    }

    /**
     * Display date and time for the next alarm to start
     * 
     * @param context application context
     * @param c time to display
     * @param format instance of {@link DateFormat}
     * @return formatted date and time
     */
    private static String formatDayAndTime(Context context, Calendar c, DateFormat format) {
        // Picks a format by closeness to today: same year and month uses DOW_TIME, same year but
        // another month SHORT_DATE_TIME, another year LONG_DATE_TIME. An alarm later in the
        // current month gets DOW_TIME even when it is weeks away.
        final Calendar now = Calendar.getInstance();
        String timeString = null;

        if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            if (c.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
                timeString = format.formatDate(context, c, DateFormat.DOW_TIME);
            } else {
                timeString = format.formatDate(context, c, DateFormat.SHORT_DATE_TIME);
            }
        } else {
            timeString = format.formatDate(context, c, DateFormat.LONG_DATE_TIME);
        }

        return timeString;
    }

    /**
     * Disable alarms
     * 
     * @param context application context
     */
    private void cancelAlarm(Context context) {
        // Cancels the ALARM_REMINDER broadcast set by runRescheduleAlarmsLocked, matched by action
        // and data; only when one existed are the status bar flag and next-alarm text cleared too.
        final AlarmManager am = getAlarmManager();

        if (am == null) {
            Log.e(TAG, "Failed to find the AlarmManager. Could not schedule the next alarm!");
            return;
        }

        final Intent intent = new Intent("com.syvanex.alarms.intent.action.ALARM_REMINDER");
        intent.setData(Alarms.Alerts.CONTENT_URI);
        final PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            am.cancel(pending);
            setStatusBarIcon(context, false);
            saveNextAlarm(context, "");
        }
    }

    /**
     * Stops any playing sound through an ALERT_SERVICE broadcast and cancels the pending alarm
     * before swapping files. Registration state is read before restoreDb and written back only
     * when the swap worked. suggestions.db is copied regardless of the result, and the reschedule
     * runs on this thread with CLEAR_ALERTS_FLAG, so alerts from the restored file are dropped.
     */
    private int restore() {
        final Context context = getContext();
        final Intent intent = new Intent("com.syvanex.alarms.intent.action.ALERT_SERVICE");
        intent.putExtra("com.syvanex.alarms.command", "stop_sound");
        context.sendBroadcast(intent);
        cancelAlarm(context);

        final ContentResolver cr = context.getContentResolver();
        final boolean registered = RegistrationData.isRegistered(cr);
        boolean restored = restoreDb(context);

        if (restored && registered) {
            RegistrationData.writeRegistration(cr);
        }
        Alarms.copyDbFromSDCard(context, "suggestions.db",
                "suggestions.db");
        runRescheduleAlarms(Alarms.Events.CLEAR_ALERTS_FLAG);

        return restored ? 1 : 0;
    }

    /**
     * Copies the backup to TEMP_DATABASE_NAME, checks that it opens read-only and holds every
     * table in TABLES_NAMES, and only then renames it over alarms.db; failures while reading or
     * validating the copy delete the temporary file and return false.
     */
    private boolean restoreDb(final Context context) {
        if (!Alarms.copyDbFromSDCard(context,
                "alarms.db", TEMP_DATABASE_NAME)) {
            return false;
        }

        SQLiteDatabase db = null;
        final File fileDB = context.getDatabasePath(TEMP_DATABASE_NAME);
        String path;

        try {
            path = fileDB.getCanonicalPath();
        } catch (IOException e) {
            return false;
        }

        final Cursor cursor;
        ArrayList<String> list = null;

        try {
            // Opened read-only so checking the copy cannot change it.
            db = SQLiteDatabase.openDatabase(path, null,
                    SQLiteDatabase.OPEN_READONLY);
            // Table names come back sorted by name, which Arrays.binarySearch below requires;
            // SQLite's default BINARY ordering and String.compareTo agree for these ASCII names.
            cursor = db.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' ORDER BY name",
                    null);
            if (cursor != null) {
                for (cursor.moveToPosition(-1); cursor.moveToNext();) {
                    if (list == null) {
                        list = new ArrayList<String>();
                    }
                    list.add(cursor.getString(0));
                }
                cursor.close();
            } else {
                fileDB.delete();
                return false;
            }
        } catch (SQLiteException e) {
            // database is corrupt
            fileDB.delete();
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // A file with no tables at all is rejected.
        if (list == null || list.size() == 0) {
            fileDB.delete();
            return false;
        }
        boolean equal = true;
        final String[] dbTables = list.toArray(new String[list.size()]);

        for (int i = 0, len = TABLES_NAMES.length; i < len; ++i) {
            // binarySearch returns a negative value for a missing name, and one missing required
            // table is enough to reject the file.
            if (Arrays.binarySearch(dbTables, TABLES_NAMES[i]) < 0) {
                equal = false;
                break;
            }
        }

        if (!equal) {
            fileDB.delete();
            return false;
        }
        // Closing the open connection lets the rename replace the file; the helper reopens
        // alarms.db on the next request, which runs onOpen and rebuilds the inserters.
        final SQLiteDatabase alarmsDb = mOpenHelper.getReadableDatabase();
        alarmsDb.close();

        // renameTo reports whether the move worked, which restore() turns into 1 or 0.
        return fileDB.renameTo(context.getDatabasePath("alarms.db"));
    }
}
