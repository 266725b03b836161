/*
 * Gathers the provider contract and helper routines for an alarm app: the authority, content URIs,
 * column names, sort orders and coded values for events, instances, alerts, templates, categories,
 * data and quick notes. Static helpers turn stored VOLUME, VIBRATE and LED codes into an audio
 * gain, a vibration pattern and notification light settings. Backup copies database files from the
 * app's database folder to Alarms/backup/databases under external storage, and copyDbFromSDCard
 * copies them back; both use copy and closeStream. The Events, Instances and Categories wrappers
 * turn requests into ContentResolver calls. Some of these pass flags or times as the trailing id
 * of a special URI for the provider to interpret.
 */
package com.syvanex.alarms;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.BaseColumns;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final public class Alarms {

    public static final String AUTHORITY = "com.syvanex.alarms";
    /**
     * Every table URI below is built by appending a path segment to this base, so a change here
     * moves all of them.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final String DATABASE_NAME = "alarms.db";
    public final static String SUGGESTIONS_NAME = "suggestions.db";

    public static final boolean TRIAL_VERSION = true;

    public static final String START_ACTIVITY = "com.syvanex.alarms.start_activity";

    public static final String ALARM_REMINDER_ACTION = "com.syvanex.alarms.intent.action.ALARM_REMINDER";
    public static final String REPEAT_SOUND_ACTION = "com.syvanex.alarms.intent.action.REPEAT_SOUND";
    public static final String CLEAR_NOTIFICATIONS_ACTION = "com.syvanex.alarms.intent.action.CLEAR_NOTIFICATIONS";

    public static final String SEARCH_SUGGESTION_CLICKED = "com.syvanex.alarms.provider.action.SEARCH_SUGGESTION_CLICKED";

    public static final String ACTION_ALARM_CHANGED = "android.intent.action.ALARM_CHANGED";

    public static final String INTENT_BUNDLE_KEY_ALERT_ID = "com.syvanex.alarms.alert_id";
    public static final String INTENT_BUNDLE_KEY_ALARM_TIME = "com.syvanex.alarms.alarm_time";
    public static final String INTENT_BUNDLE_KEY_FLAGS = "com.syvanex.alarms.flags";
    public static final String INTENT_BUNDLE_KEY_ACTION = "com.syvanex.alarms.action";
    public static final String INTENT_BUNDLE_KEY_REPEAT_SOUND = "com.syvanex.alarms.repeat_sound";

    public static final String EXTRA_CHIME = "com.syvanex.alarms.extra.CHIME";
    public static final String EXTRA_CATEGORIES = "com.syvanex.alarms.extra.CATEGORIES";
    public static final String EXTRA_QUICK_NOTES = "com.syvanex.alarms.extra.QUICK_NOTES";
    public static final String EXTRA_REPEAT = "com.syvanex.alarms.extra.REPEAT";
    public static final String EXTRA_SOUND = "com.syvanex.alarms.extra.SOUND";
    public static final String EXTRA_TEMPLATE_PICKED_URI = "com.syvanex.alarms.extra.TEMPLATE_PICKED_URI";

    public static final String THEME_DEFAULT = "Default";
    public static final String THEME_LIGHT = "Light";

    /**
     * Picks the first alarm tone in the RingtoneManager list, which may differ from any tone the
     * user chose as the system default.
     */
    public static final Uri getDefaultAlarmSound(Context context) {
        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(RingtoneManager.TYPE_ALARM);
        manager.getCursor(); // getRingtoneUri reads only the cursor that this makes
        return manager.getRingtoneUri(0);
    }

    /**
     * Guards the index-to-gain conversion against a null manager and a stream whose reported
     * maximum is 0, returning 0 (silence) in both cases instead of dividing by zero.
     */
    public static final float volumeIndexToValue(AudioManager manager, int stream, int volumeIndex) {
        if (manager != null) {
            int max = manager.getStreamMaxVolume(stream);
            return max != 0 ? volumeIndexToValue(volumeIndex, max) : 0;
        } else
            return 0.f;
    }

    /**
     * The index is first scaled to a percentage of max and truncated, so volume 1 of max 7 becomes
     * 14. The gain is then exp((100 - value) * A), with A = -0.5 * ln10 / 20, which equals
     * 10^(-(100 - value) * 0.5 / 20). Worked numbers: 7 of 7 gives 100 and a gain of 1.0; 5 of 10
     * gives 50 and 10^-1.25, about 0.056; 14 gives 10^-2.15, about 0.0071. A percentage of 0
     * returns 0 instead of the small nonzero exp value.
     */
    public static final float volumeIndexToValue(int volume, int max) {
        // maps the volume percentage to a logarithmic gain (0.5 dB per percent step)
        final float MAX_VOLUME = 100;
        int value = (int) (volume / (float) max * MAX_VOLUME);
        final float DELTA = 0.5f;
        // 2.3025851 is ln 10, so multiplying by it lets Math.exp compute a power of ten, the usual
        // decibel-to-amplitude conversion.
        final float A = -DELTA * 2.3025851f / 20;
        return value != 0 ? (float) Math.exp((MAX_VOLUME - value) * A) : 0;
    }

    /**
     * Builds a pattern for Vibrator.vibrate, where element 0 is an initial delay and later
     * elements alternate on and off times in milliseconds. The repeat argument is -1 to play once
     * or 0 to loop from the start until the vibrator is cancelled. VIBRATE_OFF (0), any other
     * unlisted code, or a system mode where the AudioManager says not to vibrate, leaves valid
     * false and nothing is started.
     */
    public static final void vibrate(AudioManager audioManager, Vibrator vibrator, int vibrateIndex) {
        if (audioManager == null || vibrator == null)
            return;
        boolean valid = false;
        int repeat = 0;
        int len = 4;
        if (vibrateIndex == Events.VIBRATE_SYSTEM_PHONE) {
            // Both system modes keep the default len 4 and repeat 0, so when the ringer or
            // notification setting allows vibration they loop the same pulse as VIBRATE_REPEATED.
            valid = audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
        } else if (vibrateIndex == Events.VIBRATE_SYSTEM_NOTIFICATION) {
            valid = audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION);
        } else if (vibrateIndex == Events.VIBRATE_REPEATED) {
            valid = true;
            len = 4;
            repeat = 0;
        } else if (vibrateIndex >= 1 && vibrateIndex <=10) {
            valid = true;
            len = vibrateIndex * 2;
            repeat = -1;
        }
        if (valid) {
            long[] pattern = new long[len];
            if (pattern != null) {
                // No delay before the first pulse; every later slot, on or off, is 500 ms.
                pattern[0] = 0;
                final int length = pattern.length;
                for (int i = 1; i < length; ++i) {
                    pattern[i] = 500;
                }
                vibrator.vibrate(pattern, repeat);
            }
        }
    }

    /**
     * Returns true when the notification's light settings were set from a recognised LED code. It
     * returns false for a null notification, and for LED_NONE or any other unlisted code, in which
     * case both the custom-light flag and the default-lights bit are cleared. The method only ORs
     * flags in for valid codes, so it relies on the caller's notification not already carrying a
     * conflicting setting.
     */
    public static final boolean setLED(Notification notification, int index) {
        boolean valid = true;
        if (notification == null) {
            valid = false;
        } else if (index == Events.LED_SYSTEM_DEFAULTS) {
            notification.defaults |= Notification.DEFAULT_LIGHTS;
        } else if (index == Events.LED_OFF){
            // LED_OFF still raises FLAG_SHOW_LIGHTS but with colour 0 and zero on/off times, so
            // the notification explicitly asks for a dark light instead of falling back to
            // defaults.
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = Events.LED_OFF_ARGB;
            notification.ledOnMS = Events.LED_SOLID_ON;
            notification.ledOffMS = Events.LED_SOLID_OFF;
        } else if (index >= Events.LED_SOLID_RED
                && index <= Events.LED_SLOW_ORANGE) {
            // Codes LED_SOLID_RED..LED_SLOW_ORANGE (1..6) index positions 0..5 of the three
            // parallel LED_VALUES arrays. For example, LED_FAST_GREEN (4) gives i = 3, which
            // selects LED_GREEN_ARGB, LED_FAST_ON and LED_FAST_OFF.
            final int i = index - Events.LED_SOLID_RED;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = Events.LED_VALUES_COLOR[i];
            notification.ledOnMS = Events.LED_VALUES_ON[i];
            notification.ledOffMS = Events.LED_VALUES_OFF[i];
        } else {
            notification.flags &= ~Notification.FLAG_SHOW_LIGHTS;
            notification.defaults &= ~Notification.DEFAULT_LIGHTS;
            valid = false;
        }
        return valid;
    }

    /**
     * Returns 1 only if the main alarms database was copied; the suggestions copy is attempted
     * afterwards, but its result is ignored.
     */
    public static final int backup(Context context) {
        boolean success = backupDb(context, DATABASE_NAME, DATABASE_NAME);
        backupDb(context, SUGGESTIONS_NAME, SUGGESTIONS_NAME);
        return success ? 1 : 0;
    }

    /**
     * Restores a file from the backup databases folder into the app's database path, overwriting
     * what is there. It returns false when the folder cannot be made, the source is missing, or a
     * read or write fails. The exceptions are caught silently, and a failure part-way through can
     * leave a partly written destination.
     */
    public static final boolean copyDbFromSDCard(Context context, String srcFileName, String dstFileName) {
        boolean success = false;
        File path = ensureBackupDbDir();
        if (path != null) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(new File(path, srcFileName));
                out = new FileOutputStream(context.getDatabasePath(dstFileName));
                copy(in,out);
                success = true;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                closeStream(in);
                closeStream(out);
            }
        }
        return success;
    }

    /**
     * Mirror of copyDbFromSDCard: it reads from the app's database path and writes into the
     * external backup folder, reporting only success or failure.
     */
    private static final boolean backupDb(Context context, String srcFileName, String dstFileName) {
        boolean success = false;
        File path = ensureBackupDbDir();
        if (path != null) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(context.getDatabasePath(srcFileName));
                out = new FileOutputStream(new File(path, dstFileName));
                copy(in,out);
                success = true;
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                // Both streams are closed here even if opening the second one threw, because
                // closeStream skips nulls.
                closeStream(in);
                closeStream(out);
            }
        }
        return success;
    }

    /**
     * Resolves a relative path against the external storage root; the directory is not checked or
     * created here.
     */
    private static File getExternalFile(String filePath) {
        File path = Environment.getExternalStorageDirectory();
        return new File(path, filePath);
    }

    private static final String BACKUP_DIRECTORY = "Alarms/backup";
    private static File getBackupDir() {
        return getExternalFile(BACKUP_DIRECTORY);
    }

    private static final String DATABASES_DIRECTORY = "databases";
    /**
     * Returns <external>/Alarms/backup/databases, creating it with any missing parents. It returns
     * null only when the directory is absent and mkdirs fails, and callers treat that as a failed
     * copy. Restores call it too, so a restore attempt can create an empty backup folder.
     */
    private final static File ensureBackupDbDir() {
        File path = null;
        File dbPath = new File(getBackupDir(), DATABASES_DIRECTORY);
        if (!dbPath.exists()) {
            if (dbPath.mkdirs()) {
                path = dbPath;
            }
        } else {
            path = dbPath;
        }
        return path;
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. It neither flushes nor closes either
     * stream; the callers own both and close them in their finally blocks.
     */
    final private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        for (;;) {
            final int read = in.read(buffer);
            if (read == -1) {
                break;
            } else {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Null-safe close that swallows IOException, so a failing close never masks the copy result
     * already recorded by the caller.
     */
    private static final void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Columns added on top of the event and instance columns for posted alerts. The STATE column
     * holds one of the STATE_ codes.
     */
    public interface AlertsColumns {
        public static final String FIRST_ALARM_TIME = "first_alarm_time";
        public static final String RELEASE_TIME = "release_time";
        public static final String STATE = "state";
        public static final String REPEAT_ALARM = "repeat_alarm";
        /**
         * Newest release time first, then alarm type, then the most recent first alarm time and
         * event time, with title as the last tie-breaker.
         */
        public static final String ALERTS_SORT_ORDER =
            RELEASE_TIME + " DESC, "
            + EventsColumns.TYPE + " ASC, "
            + FIRST_ALARM_TIME + " DESC, "
            + EventsColumns.TIME + " DESC, "
            + EventsColumns.TITLE + " ASC";

        public static final int STATE_POSTED = 1;
        public static final int STATE_DISMISSED = 2;
        public static final int STATE_SNOOZED = 3;
    }

    public interface InstancesColumns {
        public static final String EVENT_ID = "event_id";
        public static final String ALARM_TIME = "alarm_time";

        /**
         * Orders instances by when they fire, with the event time and then the title breaking
         * ties.
         */
        public static final String DEFAULT_SORT_ORDER =
                ALARM_TIME + " ASC, " // asc is the default,
                + EventsColumns.TIME + " ASC, "
                + EventsColumns.TITLE + " ASC";
    }

    public static final class Instances implements BaseColumns, EventsColumns,
            InstancesColumns {
        public static final Uri CONTENT_URI = Uri.parse(Alarms.CONTENT_URI
                + "/instances");
        public static final Uri CONTENT_URI_BY_CATEGORY = Uri.parse(Alarms.CONTENT_URI
                + "/instances_by_category");

        /**
         * Uses no selection and the default ordering.
         */
        public static final Cursor query(ContentResolver cr,
                String[] projection, long inAlarmStart, long inAlarmStop) {
            return query(cr, projection, inAlarmStart, inAlarmStop, null,
                    DEFAULT_SORT_ORDER);
        }

        public static final Cursor query(ContentResolver cr,
                String[] projection, long inAlarmStart, long inAlarmStop, String where,
                String sortOrder) {
            Uri.Builder uri = CONTENT_URI.buildUpon();
            ContentUris.appendId(uri, inAlarmStart);
            ContentUris.appendId(uri, inAlarmStop);
            return cr.query(uri.build(), projection, where, null, sortOrder == null ? DEFAULT_SORT_ORDER : sortOrder);
        }

    }

    public final static class Alerts implements BaseColumns, EventsColumns, InstancesColumns, AlertsColumns {

        public final static Uri CONTENT_URI = Uri.parse(Alarms.CONTENT_URI + "/alerts");

    }

    /**
     * Templates share the event columns; TYPE_TEMPLATE marks such rows in the TYPE column.
     */
    public final static class Templates implements BaseColumns, EventsColumns {

        public final static Uri CONTENT_URI = Uri.parse(Alarms.CONTENT_URI + "/templates");

        public final static String CONTENT_TYPE = "vnd.syvanex.cursor.dir/template";
        public final static String CONTENT_ITEM_TYPE = "vnd.syvanex.cursor.item/template";

        public final static String DEFAULT_SORT_ORDER = DISPLAY_TITLE + " ASC";

    }

    public interface EventsColumns {
        public static final String TITLE = "title";
        public static final String DISPLAY_TITLE = "display_title";
        public static final String TYPE = "type";
        public static final String NOTE = "note";
        public static final String TIME = "time";
        public static final String START_TIME = "start_time";
        public static final String STOP_TIME = "stop_time";
        public static final String REPEAT_ON = "repeat_on";
        public static final String REPEAT_TYPE = "repeat_type";
        public static final String REPEAT_FREQUENCY = "repeat_frequency";
        public static final String END_DATE = "end_date";
        public static final String REPEAT_ALARM_COUNT = "repeat_alarm_count";
        public static final String REPEAT_ALARM_INTERVAL = "repeat_alarm_interval";
        public static final String SNOOZE_INTERVAL = "snooze_interval";
        public static final String REPEAT_SOUND_COUNT = "repeat_sound_count";
        public static final String REPEAT_SOUND_INTERVAL = "repeat_sound_interval";
        public static final String SOUND = "sound";
        public static final String VOLUME = "volume";
        public static final String VIBRATE = "vibrate";
        public static final String LED = "led";
        public static final String REMINDER_SOUND = "reminder_sound";
        public static final String ENABLED = "enabled";
        public static final String REPEAT_FLAGS = "repeat_flags";

        // values for TYPE column
        public static final int TYPE_ALARM = 0;
        public static final int TYPE_CHIME = 1;
        public static final int TYPE_TEMPLATE = 2;

        /**
         * Snooze choices in seconds, with the minute equivalents in the trailing comments.
         */
        public static final int[] SNOOZE_VALUES = {
            60,  // 1 min
           120,  // 2 min
           180,  // 3 min
           300,  // 5 min
           420,  // 7 min
           600,  // 10 min
           900,  // 15 min
          1200,  // 20 min
          1500,  // 25 min
          1800,  // 30 min
          2700,  // 45 min
          3600   // 60 min
        };
        // values for VIBRATE column
        public static final int VIBRATE_SYSTEM_PHONE = -1;
        public static final int VIBRATE_SYSTEM_NOTIFICATION = -2;
        public static final int VIBRATE_REPEATED = -3;
        public static final int VIBRATE_OFF = 0;
        // values up to 10 are for vibration duration in 0.5 s. multiples
        // values for VOLUME column
        public static final int VOLUME_SYSTEM_ALARM = -1;
        public static final int VOLUME_SYSTEM_RINGER = -2;
        public static final int VOLUME_SYSTEM_MEDIA = -3;
        public static final int VOLUME_ASCENDING = -4;
        public static final int VOLUME_IN_CALL = -5;
        public static final int VOLUME_SILENT = 0;
        public static final int VOLUME_LOW = 1;
        public static final int VOLUME_MEDIUM = 4;
        public static final int VOLUME_HIGH = 7;
        // values for LED column
        public static final int LED_NONE = 0;

        public static final int LED_SOLID_RED = 1;
        public static final int LED_SOLID_GREEN = 2;
        public static final int LED_SOLID_ORANGE = 3;
        public static final int LED_FAST_GREEN = 4;
        public static final int LED_SLOW_GREEN = 5;
        public static final int LED_SLOW_ORANGE = 6;
        public static final int LED_OFF = -2;
        public static final int LED_SYSTEM_DEFAULTS = -1;

        /**
         * The ON/OFF constants are fed to Notification.ledOnMS and ledOffMS, so they are
         * millisecond durations. The SOLID pair is 0 for both.
         */
        public static final int LED_OFF_ARGB = 0;
        public static final int LED_RED_ARGB = 0xffff0000;
        public static final int LED_GREEN_ARGB = 0xff00ff00;
        public static final int LED_ORANGE_ARGB = 0xffffff00;
        public static final int LED_SOLID_ON = 0x00;
        public static final int LED_SOLID_OFF = 0x00;
        public static final int LED_FAST_ON = 0x7d;
        public static final int LED_FAST_OFF = 0x36b;
        public static final int LED_SLOW_ON = 0x7d;
        public static final int LED_SLOW_OFF = 0xb3b;

        /**
         * The three LED_VALUES arrays are parallel and are read by setLED at index (code -
         * LED_SOLID_RED). Each must keep exactly one entry per code from LED_SOLID_RED to
         * LED_SLOW_ORANGE, in the same order, or setLED will read the wrong entry or run past the
         * end.
         */
        public static int[] LED_VALUES_COLOR = {
                LED_RED_ARGB, LED_GREEN_ARGB, LED_ORANGE_ARGB,
                LED_GREEN_ARGB, LED_GREEN_ARGB, LED_ORANGE_ARGB,
        };

        public static int[] LED_VALUES_ON = {
                LED_SOLID_ON, LED_SOLID_ON, LED_SOLID_ON,
                LED_FAST_ON, LED_SLOW_ON, LED_SLOW_ON,
        };

        public static int[] LED_VALUES_OFF = {
                LED_SOLID_OFF, LED_SOLID_OFF, LED_SOLID_OFF,
                LED_FAST_OFF, LED_SLOW_OFF, LED_SLOW_OFF,
        };
    }

    public interface CategoriesColumns {
        public final static String NAME = "name";
        public final static String NOTE = "note";
        public final static String SHOW = "show";
    }

    public final static class Categories implements BaseColumns, CategoriesColumns {

        public final static Uri CONTENT_URI = Uri.parse(Alarms.CONTENT_URI + "/categories");
        /**
         * Private, so other classes reach it only through updateDisplayCategories.
         */
        private final static Uri CONTENT_URI_UPDATE_DISPLAY = Uri.parse(Alarms.CONTENT_URI + "/categories_update_display");

        public final static String DEFAULT_SORT_ORDER = NAME + " ASC";

        public final static Cursor getDisplayCategories(ContentResolver resolver, String[] projection) {
            // Returns only categories whose SHOW flag is nonzero, ordered by name.
            return resolver.query(CONTENT_URI, projection, SHOW + " !=0", null, DEFAULT_SORT_ORDER);
        }

        public final static void updateDisplayCategories(ContentResolver resolver) {
            // Sends an update with no values or selection; the special URI alone tells the
            // provider what to recompute.
            resolver.update(CONTENT_URI_UPDATE_DISPLAY, null, null, null);
        }

    }

    public interface CategoryMembersColumns {
        public final static String EVENT_ID = "event_id";
        public final static String CATEGORY_ID = "category_id";
        public final static String NUMBER_OF_CATEGORY_MEMBERS = "num_category_members";
    }

    public final static class CategoryMembers implements BaseColumns,
            CategoryMembersColumns,
            CategoriesColumns {

        public final static Uri CONTENT_URI = Uri.parse(Alarms.CONTENT_URI + "/category_members");

        /**
         * Built from this class's own CONTENT_URI, so it resolves to
         * /category_members/by_category.
         */
        public final static Uri CONTENT_URI_BY_CATEGORY = Uri.parse(CONTENT_URI + "/by_category");
        public final static Uri CONTENT_URI_RAW = Uri.parse(Alarms.CONTENT_URI + "/category_members_raw");

        public final static String DEFAULT_SORT_ORDER = CATEGORY_ID + " ASC";

    }

    public interface DataColumns {
        public static final String DATA = "data";
        public static final String DATA_ID = "data_id";
    }

    public final static class Data implements BaseColumns, DataColumns {

        public final static Uri CONTENT_URI = Uri.parse(Alarms.CONTENT_URI + "/data");

    }

    public interface QuickNotesColumns {
        public static final String MODIFIED_DATE = "modified";
        public static final String CREATED_DATE = "created";
        public static final String TITLE = "title";

    }

    public final static class QuickNotes implements BaseColumns, QuickNotesColumns {

        public final static Uri CONTENT_URI = Uri.parse(Alarms.CONTENT_URI + "/quick_notes");

        public final static String DEFAULT_SORT_ORDER = MODIFIED_DATE + " DESC";

    }

    public final static class Events implements BaseColumns, EventsColumns {

        public static final String CONTENT_TYPE = "vnd.syvanex.cursor.dir/event";

        public static final String CONTENT_ITEM_TYPE = "vnd.syvanex.cursor.item/event";

        public static final Uri CONTENT_URI = Uri.parse(Alarms.CONTENT_URI + "/events");

        private static final Uri RESCHEDULE_ALARMS_URI = Uri.parse(Alarms.CONTENT_URI + "/reschedule_alarms");
        private static final Uri POST_ALARMS_URI = Uri.parse(Alarms.CONTENT_URI + "/post_alarms");
        private static final Uri DISMISS_ALL_ALARMS_URI = Uri.parse(Alarms.CONTENT_URI + "/dismiss_all_alarms");
        private static final Uri CLEAR_NOTIFICATIONS_URI = Uri.parse(Alarms.CONTENT_URI + "/clear_notifications");
        private static final Uri RESTORE_DB_URI = Uri.parse(Alarms.CONTENT_URI + "/restore_db");

        /**
         * An empty string, not null, is handed on as the sort order wherever this constant is
         * used.
         */
        public static final String DEFAULT_SORT_ORDER = "";

        public static final int NO_CATEGORIES = -1;
        public static final int ALL_CATEGORIES = 0;
        /**
         * Bit flags for rescheduleAlarms; for example, passing 3 sets both and requests
         * .../reschedule_alarms/3.
         */
        public static final int CLEAR_ALERTS_FLAG = 1;
        public static final int UPDATE_FORMAT_FLAG = 2;

        /**
         * Selection-argument arrays shared by every call in this class; each method fills them
         * just before its query or delete, overwriting the previous values.
         */
        private final static String[] sArguments1 = new String[1];
        private final static String[] sArguments2 = new String[2];
        private final static String sCategoryMembersEventIdSelection = CategoryMembers.EVENT_ID + "=?";
        private final static String sCategoryMembersSelection = sCategoryMembersEventIdSelection + " AND " + CategoryMembers.CATEGORY_ID + "=?";

        /**
         * Writes 1 or 0 to ENABLED on the single event row addressed by id.
         */
        public final static void setEnabled(ContentResolver resolver, long id, boolean enabled) {
            ContentValues values = new ContentValues();
            values.put(ENABLED, enabled ? 1 : 0);
            resolver.update(ContentUris.withAppendedId(CONTENT_URI, id), values, null, null);
        }

        public final static void rescheduleAlarms(ContentResolver resolver, int flags) {
            // The flags travel as the URI's trailing id rather than as ContentValues, so the
            // provider must parse them from the path.
            resolver.update(ContentUris.withAppendedId(RESCHEDULE_ALARMS_URI,
                    flags), null, null, null);
        }

        public final static int processTriggeredAlarms(ContentResolver resolver, long time) {
            // The trigger time is passed the same way, as the trailing path id, and the provider's
            // update count is returned unchanged.
            return resolver.update(ContentUris.withAppendedId(POST_ALARMS_URI,
                    time), null, null, null);
        }

        public final static int dismissAllAlarms(ContentResolver resolver) {
            return resolver.update(DISMISS_ALL_ALARMS_URI, null, null, null);
        }

        public final static int clearAllNotifications(ContentResolver resolver) {
            return resolver.update(CLEAR_NOTIFICATIONS_URI, null, null, null);
        }

        public final static int restore(ContentResolver resolver) {
            return resolver.update(RESTORE_DB_URI, null, null, null);
        }

        /**
         * Lists the membership rows for one event, sorted by the category NAME column through
         * Categories' sort order.
         */
        public final static Cursor queryCategory(ContentResolver resolver, String[] projection, long id) {
            sArguments1[0] = String.valueOf(id);
            return resolver.query(CategoryMembers.CONTENT_URI, projection, sCategoryMembersEventIdSelection, sArguments1, Categories.DEFAULT_SORT_ORDER);
        }

        /**
         * Inserts a single event-category pairing and returns the provider's URI for the new row.
         */
        public static Uri addToCategory(ContentResolver resolver, long eventId, long categoryId) {
            ContentValues cv = new ContentValues();
            cv.put(CategoryMembers.EVENT_ID, eventId);
            cv.put(CategoryMembers.CATEGORY_ID, categoryId);
            return resolver.insert(CategoryMembers.CONTENT_URI, cv);
        }

        /**
         * Does nothing for a null or empty array. Otherwise it reuses one ContentValues,
         * overwriting CATEGORY_ID with the value keyAt returns for each position and inserting one
         * row per entry, so a set of n categories makes n inserts.
         */
        public static void addToCategory(ContentResolver resolver, long eventId, LongArray categoryArray) {
            if (categoryArray != null) {
                final int size = categoryArray.size();
                if (size != 0) {
                    ContentValues cv = new ContentValues();
                    cv.put(Alarms.CategoryMembers.EVENT_ID, eventId);
                    for (int i = 0; i < size; ++i) {
                        cv.put(Alarms.CategoryMembers.CATEGORY_ID, categoryArray.keyAt(i));
                        resolver.insert(Alarms.CategoryMembers.CONTENT_URI, cv);
                    }
                }
            }
        }

        /**
         * Removes only the row matching both the event and the category.
         */
        public static void deleteFromCategory(ContentResolver resolver, long eventId, long categoryId) {
            sArguments2[0] = String.valueOf(eventId);
            sArguments2[1] = String.valueOf(categoryId);
            resolver.delete(CategoryMembers.CONTENT_URI, sCategoryMembersSelection, sArguments2);
        }

        /**
         * Removes every category membership of the event.
         */
        public static void deleteFromCategory(ContentResolver resolver, long eventId) {
            sArguments1[0] = String.valueOf(eventId);
            resolver.delete(CategoryMembers.CONTENT_URI, sCategoryMembersEventIdSelection, sArguments1);
        }

    }

}
