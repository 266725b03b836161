/*
 * An Android screen that edits one alarm or template record, or creates a new one, backed by the
 * app's events content provider. startEdit reads the intent's action, data and MIME type to choose
 * edit or insert state and alarm or template mode. setDBItem then loads mDBItem from the row's
 * URI, from a picked template, or from default preferences. put fills the widgets from mDBItem,
 * and get reads the unlistened widgets back before every save or state save. Pickers, dialogs and
 * child activities write straight into mDBItem and set mAlarmChanged. Saving updates the row at
 * mUri or inserts into the events directory, then rewrites the category links from
 * mCategoriesArray.
 */
package com.syvanex.alarms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * The responsibilities of this class are:
 * <ul>
 * <li>Edit an existed alarm</li>
 * <li>Edit an existed template</li>
 * <li>Create a new alarm</li>
 * <li>Create a new alarm based on user selected template</li>
 * <li>Create a new template</li>
 * </ul>
 */
public class EditAlarm extends Activity implements DialogInterface.OnClickListener, View.OnClickListener, 
        EnableAlarm.OnEnableAlarmClickListener, TextWatcher, SoundPicker.GetSoundCallback {

    private static final String TAG            = "EditAlarm";
    /**
     * Keys under which onSaveInstanceState stores the categories array, the record and the changed
     * flag; onRestoreInstanceState reads them back under the same keys.
     */
    private static final String CATEGORIES_ARRAY_BUNDLE_KEY = "categories_array";
    private static final String ALARM_DB_ITEM_BUNDLE_KEY    = "alarm_db_item";
    private static final String ALARM_CHANGED_BUNDLE_KEY    = "alarm_changed";
    /**
     * Request codes for startActivityForResult that onActivityResult dispatches on. The quick
     * notes pickers reuse the dialog ids 3 and 4 as their request codes, and those values do not
     * clash with these.
     */
    private static final int    EDIT_REPEAT_REQUEST         = 10;
    private static final int    EDIT_SOUND_REQUEST          = 20;
    private static final int    CATEGORIES_REQUEST          = 30;
    private static final int    PICK_TEMPLATE_REQUEST       = 40;
    /**
     * mState values set by startEdit: edit updates the row at mUri, insert creates a new row, and
     * unknown logs the intent and finishes.
     */
    private static final int    STATE_UNKNOWN               = 0;
    private static final int    STATE_EDIT                  = 1;
    private static final int    STATE_INSERT                = 2;
    /**
     * mMode decides the stored type, the window title, the delete texts and whether the template
     * menu items appear.
     */
    private static final int    MODE_ALARM                  = 0;
    private static final int    MODE_TEMPLATE               = 1;
    /**
     * Ids for showDialog, built in onCreateDialog; the title and note source ids also travel as
     * search app data and as request codes.
     */
    private static final int    TIME_DIALOG_ID              = 0;
    private static final int    DATE_DIALOG_ID              = 1;
    private static final int    DELETE_CONFIRMATION_DIALOG_ID   = 2;
    private static final int    SELECT_TITLE_SOURCE_DIALOG_ID   = 3;
    private static final int    SELECT_NOTE_SOURCE_DIALOG_ID    = 4;
    private static final int    SELECT_SOUND_TYPE_DIALOG_ID     = 5;
    private static final int    REPEAT_DIALOG_ID            = 6;
    /**
     * Column positions: _id is first in both PROJECTION and CATEGORIES_PROJECTION, and name is
     * second in the categories projection.
     */
    private static final int    INDEX_EVENTS_ID             = 0;
    private static final int    INDEX_CATEGORIES_ID         = 0;
    private static final int    INDEX_CATEGORIES_NAME       = 1;
    /**
     * Markers inside REPEAT_ON that getRepeatOn replaces with a real repeat_on value: WEEKDAYS
     * becomes RepeatInfo.WEEKDAYS, and DAY_OF_WEEK becomes the day bit for the alarm's date. Any
     * other value passes through unchanged.
     */
    private static final int    WEEKDAYS                    = 1;
    private static final int    DAY_OF_WEEK                 = 2;

    /**
     * Option menu item ids, handled in onOptionsItemSelected.
     */
    private static final int    SAVE_ID                     = Menu.FIRST;
    private static final int    DISCARD_ID                  = Menu.FIRST + 1;
    private static final int    DELETE_ID                   = Menu.FIRST + 2;
    private static final int    SAVE_AS_TEMPLATE_ID         = Menu.FIRST + 3;
    private static final int    ALARM_FROM_TEMPLATE_ID      = Menu.FIRST + 4;
    
    /**
     * Key in the search app data bundle telling onNewIntent which field a chosen suggestion fills.
     */
    private static final String SEARCH_BUNDLE_KEY_DIALOG_ID         = "dialog_id";
    /**
     * Item positions in the title/note source list dialog: position 0 opens quick notes, position
     * 1 opens recent search suggestions.
     */
    private static final int    SELECT_SOURCE_DLG_RECENT_INDEX      = 1;
    private static final int    SELECT_SOURCE_DLG_QUICK_NOTES_INDEX = 0;
    
    // Repeat type and repeat_on value for each predefined choice of the repeat dialog;
    // the position after the last one stands for a custom repeat.
    private static final int[] REPEAT_TYPE = new int[] { RepeatInfo.REPEAT_NONE, RepeatInfo.REPEAT_DAILY,
            RepeatInfo.REPEAT_WEEKLY, RepeatInfo.REPEAT_WEEKLY, RepeatInfo.REPEAT_MONTHLY };
    /**
     * Entries line up with REPEAT_TYPE: none and daily use 0, the two weekly entries use the
     * WEEKDAYS and DAY_OF_WEEK markers, and monthly uses -1, which getRepeatOn passes through
     * unchanged.
     */
    private static final int[] REPEAT_ON   = new int[] { 0, 0, WEEKDAYS, DAY_OF_WEEK, -1 };

    /**
     * Columns read by AlarmDBItem.get(cursor) through fromCursor. The trailing numbers give each
     * column's position, and INDEX_EVENTS_ID relies on _id being position 0.
     */
    public static final String[] PROJECTION = new String[] {
        "_id",                      // 0
        "type",                     // 1
        "title",                    // 2
        "enabled",                  // 3
        "time",                     // 4
        "repeat_type",              // 5
        "repeat_on",                // 6
        "repeat_frequency",         // 7
        "repeat_flags",             // 8
        "start_time",               // 9
        "stop_time",                // 10
        "end_date",                 // 11
        "volume",                   // 12
        "vibrate",                  // 13
        "led",                      // 14
        "repeat_sound_count",       // 15
        "repeat_sound_interval",    // 16
        "sound",                    // 17
        "reminder_sound",           // 18
        "repeat_alarm_count",       // 19
        "repeat_alarm_interval",    // 20
        "snooze_interval",          // 21
        "note",                     // 22
    };
    
    /**
     * Columns for category queries; setCategories and setCategoriesNames read position 0 as the id
     * and position 1 as the display name.
     */
    public static final String[] CATEGORIES_PROJECTION = new String[] {
        "_id",
        "name",
    };
    
    /**
     * The repeat_on value for each REPEAT_TYPE position, recomputed by initRepeatAdapter from the
     * alarm's current date. getRepeatPosition and onClick(DialogInterface) index it in parallel
     * with REPEAT_TYPE.
     */
    private int[]              mRepeatOn   = null;
    private EnableAlarm        mEnableAlarm;
    private EditText           mTitleEdit;
    private SoundPicker        mSoundPicker;
    private Spinner            mSnoozeSpinner;
    private EditText           mNoteEdit;
    private Button             mDateButton;
    private Button             mTimeButton;
    private Button             mRepeatButton;
    private Button             mCategoriesButton;
    /**
     * The record being edited. It stays null until setDBItem, fromCursor or a restore fills it,
     * and most handlers dereference it without a check.
     */
    private AlarmDBItem        mDBItem     = null;
    private int                mState;
    private int                mMode       = MODE_ALARM;
    /**
     * In edit state, the item URI rebuilt under the events directory. In insert state, the
     * directory URI until doSave replaces it with the inserted row's URI.
     */
    private Uri                mUri;
    private ArrayAdapter<CharSequence> mRepeatAdapter = null;
    /**
     * Ids of the categories the record belongs to. They are kept apart from mDBItem and written as
     * link rows after each insert or update.
     */
    private LongArray          mCategoriesArray       = null;
    /**
     * Comma-joined category names shown on the categories button. An empty value is replaced with
     * the categories_none text in updateCategories.
     */
    private String             mCategoriesNames    = null;
    private ContentResolver    mContentResolver;
    /**
     * Set by any edit made through the widgets, dialogs or child results, and kept across
     * recreation. Here it only decides whether save shows its toast.
     */
    private boolean            mAlarmChanged       = false;
    /**
     * Recent search suggestions for titles and notes, offered later through the search UI.
     */
    private SearchRecentSuggestions mSuggestions;
    
    /**
     * Moves the alarm to the picked day while keeping its time of day, then refreshes the date,
     * repeat label and enable header.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            AlarmItem item = mDBItem.getItem();
            AlarmRepeat repeat = mDBItem.getRepeat();
            
            // getMillis builds the new instant from the current alarm time and the picked day,
            // month and year. The same value becomes the repeat's anchor time, so item and repeat
            // stay equal.
            long timeInMilis = repeat.getMillis(item.getTime(), dayOfMonth, monthOfYear, year);
            item.setTime(timeInMilis);
            repeat.setRepeatTime(timeInMilis);
            
            int type = repeat.getRepeatType();
            // Minutely and hourly repeats also carry a start and stop window. Both ends move to
            // the picked date so the window stays on the alarm's day.
            if (type == RepeatInfo.REPEAT_MINUTELY || type == RepeatInfo.REPEAT_HOURLY) {
                repeat.setStartTime(repeat.getMillis(repeat.getStartTime(), dayOfMonth, monthOfYear, year));
                repeat.setStopTime(repeat.getMillis(repeat.getStopTime(), dayOfMonth, monthOfYear, year));
            }
            // The repeat label is recomputed because the day-of-week choice depends on the date.
            updateDate();
            updateRepeat();
            mEnableAlarm.setTitle(mDBItem);
            mAlarmChanged = true;
        }
    };
    
    /**
     * Sets the picked hour and minute on the alarm time, keeping its date.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            AlarmItem item = mDBItem.getItem();
            AlarmRepeat repeat = mDBItem.getRepeat();
            
            // getMillis receives 0, 0, the minute and the hour of day. Unlike the date listener,
            // the minutely/hourly window is not touched here; for those types the time button
            // opens EditRepeat instead of this dialog.
            long timeInMilis = repeat.getMillis(item.getTime(), 0, 0, minute, hourOfDay);
            item.setTime(timeInMilis);
            repeat.setRepeatTime(timeInMilis);
            updateTime();
            updateRepeat();
            mEnableAlarm.setTitle(mDBItem);
            mAlarmChanged = true;
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        // init must run before startEdit, because startEdit's put writes into the widgets init
        // looks up. The text watcher is added only on a fresh start and after put, so filling the
        // fields does not set mAlarmChanged; on recreation onRestoreInstanceState adds it after
        // its own put.
        super.onCreate(icicle);
        BaseUtils.setTheme(this);
        setContentView(R.layout.edit_alarm);
        // Suggestions are written to the app's recent suggestions provider authority, with that
        // provider's mode.
        mSuggestions = new SearchRecentSuggestions(this, "com.syvanex.alarms.SearchRecentSuggestionsProvider", 
                AlarmSearchRecentSuggestionsProvider.MODE);
        mContentResolver = getContentResolver();
        init();
        startEdit(getIntent(), icicle);
        if (icicle == null) {
            addTextWatcher();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        // get copies the widget values into mDBItem first, so the parcelled record includes
        // unsaved title, note, snooze and toggle changes.
        if (mDBItem != null) {
            get();
            icicle.putParcelable(ALARM_DB_ITEM_BUNDLE_KEY, mDBItem);
        }
        icicle.putParcelable(CATEGORIES_ARRAY_BUNDLE_KEY, mCategoriesArray);
        icicle.putBoolean(ALARM_CHANGED_BUNDLE_KEY, mAlarmChanged);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        // Runs after onCreate, which skipped setDBItem and put because the bundle was non-null.
        // Names are rebuilt from the restored ids instead of being parcelled themselves.
        mCategoriesArray = icicle.getParcelable(CATEGORIES_ARRAY_BUNDLE_KEY);
        setCategoriesNames();
        mAlarmChanged = icicle.getBoolean(ALARM_CHANGED_BUNDLE_KEY);
        mDBItem = icicle.getParcelable(ALARM_DB_ITEM_BUNDLE_KEY);
        // The record is reloaded from the database or defaults when the bundle holds none.
        if (mDBItem == null) {
            setDBItem();
        }
        // Widgets are refreshed before the watcher is attached, so restoring the text does not
        // count as an edit.
        put();
        addTextWatcher();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A search intent brings back a chosen recent suggestion. The dialog id that
        // doRecentSuggestions put in app data tells whether it becomes the title or the note.
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            Bundle appSearchData = intent.getBundleExtra(SearchManager.APP_DATA);
            if (appSearchData != null) {
                switch (appSearchData.getInt(SEARCH_BUNDLE_KEY_DIALOG_ID)) {
                case SELECT_TITLE_SOURCE_DIALOG_ID:
                    mDBItem.getItem().setTitle(intent.getStringExtra(SearchManager.QUERY));
                    updateTitle();
                    mAlarmChanged = true;
                    break;
                case SELECT_NOTE_SOURCE_DIALOG_ID:
                    mDBItem.getItem().setNote(intent.getStringExtra(SearchManager.QUERY));
                    updateNote();
                    mAlarmChanged = true;
                    break;
                }
                // Stores the current title and note as recent suggestions; this runs even when the
                // id matched neither field.
                saveSuggestions();
            }
            return;
        }
        // Any other new intent restarts editing, with a null bundle so the record is reloaded and
        // the widgets refilled.
        startEdit(intent, null);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Volume keys act on the alarm stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
        // Covers a start where neither startEdit nor a restore produced a record.
        if (mDBItem == null) {
            setDBItem();
        }
        // Date, time, repeat and the enable header are refreshed here rather than in put. This way
        // they use the current date format and are redrawn on each return to the screen, including
        // after results from child activities.
        mDBItem.getRepeat().setDateFormat(this);
        updateDate();
        updateTime();
        updateRepeat();
        mEnableAlarm.setEnabled(mDBItem);
    }
    
    @Override
    protected void onStop(){
        super.onStop();
        // Title and note are kept as suggestions whenever the screen leaves view, saved or not.
        saveSuggestions();
    }
    
    @Override
    public boolean onSearchRequested() {
        // The search key opens recent suggestions for the focused field: the note when it has
        // focus, otherwise the title. Returning true consumes the request.
        if (mNoteEdit.hasFocus()) {
            doRecentSuggestions(SELECT_NOTE_SOURCE_DIALOG_ID);
        } else {
            doRecentSuggestions(SELECT_TITLE_SOURCE_DIALOG_ID);
        }
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        menu.add(Menu.NONE, SAVE_ID, Menu.NONE, R.string.menu_save)
            .setAlphabeticShortcut('\n')
            .setIcon(android.R.drawable.ic_menu_save);
            
        menu.add(Menu.NONE, DISCARD_ID, Menu.NONE, R.string.menu_discard)
            .setAlphabeticShortcut('q')
            .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        
        // Only show delete for an existing item.
        if (mState == STATE_EDIT) {
            if (mMode == MODE_TEMPLATE) {
                menu.add(Menu.NONE, DELETE_ID, Menu.NONE, R.string.templates_delete)
                    .setAlphabeticShortcut('d')
                    .setIcon(android.R.drawable.ic_menu_delete);
            } else {
                menu.add(Menu.NONE, DELETE_ID, Menu.NONE, R.string.menu_delete)
                    .setAlphabeticShortcut('d')
                    .setIcon(android.R.drawable.ic_menu_delete);
            }
        }
        
        // Template actions only make sense while editing an alarm, so template mode hides them.
        if (mMode != MODE_TEMPLATE) {
            menu.add(Menu.NONE, ALARM_FROM_TEMPLATE_ID, Menu.NONE, R.string.menu_alarm_from_template)
                .setAlphabeticShortcut('a')
                .setIcon(R.drawable.ic_menu_add_from_template);
            
            menu.add(Menu.NONE, SAVE_AS_TEMPLATE_ID, Menu.NONE, R.string.menu_save_as_template)
                .setAlphabeticShortcut('s')
                .setIcon(R.drawable.ic_menu_save_as_template);
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        switch (item.getItemId()) {
        case SAVE_ID:
            doSave();
            break;
        case DELETE_ID:
            showDialog(DELETE_CONFIRMATION_DIALOG_ID);
            break;
        case SAVE_AS_TEMPLATE_ID:
            doSaveAsTemplate();
            break;
        case ALARM_FROM_TEMPLATE_ID:
            {
                // Lets the user pick a template; the result arrives as PICK_TEMPLATE_REQUEST and
                // overwrites the current values.
                Intent intent = new Intent(this, AlarmsList.class);
                intent.setAction(Intent.ACTION_PICK);
                intent.setData(Alarms.Templates.CONTENT_URI);
                startActivityForResult(intent, PICK_TEMPLATE_REQUEST);
            }
            break;
        case DISCARD_ID:
            doDiscard();
            break;
        default:
            rv = false;
        }
        return rv;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Back saves instead of discarding. doSave finishes the activity, so the key is consumed
        // here.
        case KeyEvent.KEYCODE_BACK:
            doSave();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. Each case compares the new value with the old
        // one only while mAlarmChanged is false, so an earlier change is never cleared.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case EDIT_REPEAT_REQUEST:
                {
                    // The returned repeat is copied into mDBItem's own repeat object with
                    // get(rep), not swapped in. Time is refreshed too, because a minutely or
                    // hourly window shows on the time button.
                    AlarmRepeat rep = data.getParcelableExtra("com.syvanex.alarms.extra.REPEAT"); 
                    if (!mAlarmChanged && !mDBItem.getRepeat().equals(rep)) {
                        mAlarmChanged = true;
                    }
                    
                    mDBItem.getRepeat().get(rep);
                    updateTime();
                    updateRepeat();
                    mEnableAlarm.setTitle(mDBItem);
                }
                break;
            case EDIT_SOUND_REQUEST:
                {
                    // We cannot save an original object as it is shared between DB class and sound picker
                    // So manually create a copy of tested fields
                    AlarmSound oldSound = null; 
                    // The copy is needed only while the flag can still change.
                    if (!mAlarmChanged) {
                        oldSound = new AlarmSound(mDBItem.getSound());
                    }
                    
                    // The picker writes its result straight into mDBItem's sound object, so
                    // oldSound is the only record of the previous value.
                    mSoundPicker.onActivityResult(mDBItem.getSound(), data);
                    if (!mAlarmChanged && !mDBItem.getSound().equals(oldSound)) {
                        mAlarmChanged = true;
                    }
                }
                break;
            case CATEGORIES_REQUEST:
                {
                    LongArray newCategoriesArray = data.getParcelableExtra("com.syvanex.alarms.extra.CATEGORIES"); 
                    // A null result leaves the flag alone but still replaces mCategoriesArray. The
                    // names then come out empty, and the button shows the categories_none text.
                    if (!mAlarmChanged && newCategoriesArray != null && !newCategoriesArray.equals(mCategoriesArray)) {
                        mAlarmChanged = true;
                    }
                    
                    mCategoriesArray = newCategoriesArray;
                    setCategoriesNames();
                    updateCategories();
                }
                break;
            case PICK_TEMPLATE_REQUEST:
                {
                    // fromCursor loads the template row into mDBItem and replaces the categories
                    // with the template's. put then refreshes text, sound, snooze, categories and
                    // note, and onResume redraws date, time and repeat.
                    Uri uri = data.getData();
                    if (uri != null) {
                        if (fromCursor(uri)) {
                            put();
                            mAlarmChanged = true;
                        }
                    }
                }
                break;
            // The quick notes pickers were started with these dialog ids as request codes and
            // return the chosen note's URI.
            case SELECT_TITLE_SOURCE_DIALOG_ID:
            case SELECT_NOTE_SOURCE_DIALOG_ID:
                onQuickNotesResult(data.getData(), requestCode);
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Initialize category picker button from the categories array.
     */
    private void setCategoriesNames() {
        // Rebuilds only the display string from mCategoriesArray. Every category is read in name
        // order, and those whose id is in the array are joined with commas. Example: ids {3, 7}
        // with rows (3, Work), (5, Home), (7, Gym) give "Gym, Work". A null or empty array, a
        // failed query, or no matches leave an empty string.
        mCategoriesNames = ""; //$NON-NLS-1$
        int count = 0;
        StringBuilder builder = new StringBuilder();
        
        if (mCategoriesArray != null && mCategoriesArray.size() > 0) {
            Cursor cursor = mContentResolver.query(Alarms.Categories.CONTENT_URI, CATEGORIES_PROJECTION, null, null,
                    "name ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (mCategoriesArray.indexOfKey(cursor.getLong(INDEX_CATEGORIES_ID)) >= 0) {
                        if (count > 0) {
                            builder.append(", "); //$NON-NLS-1$
                        }                   
                        builder.append(cursor.getString(INDEX_CATEGORIES_NAME));
                        count++;
                    }
                }
                if (count > 0) {
                    mCategoriesNames = builder.toString();
                }
                cursor.close();
            }
        }
    }
    
    private void setCategories(long id) {
        // Refills mCategoriesArray and the names from the database. The array is created if needed
        // and cleared, so afterwards it is never null.
        if (mCategoriesArray == null) {
            mCategoriesArray = new LongArray();
        }
        mCategoriesArray.clear();
        mCategoriesNames = ""; //$NON-NLS-1$
        
        Cursor cursor = null;
        // A positive id gives the categories linked to that event. Zero, used for a new record,
        // gives the display categories as the default selection.
        if (id > 0) {
            cursor = Alarms.Events.queryCategory(mContentResolver, CATEGORIES_PROJECTION, id);
        } else {
            cursor = Alarms.Categories.getDisplayCategories(mContentResolver, CATEGORIES_PROJECTION);
        }
        
        if (cursor != null) {
            int count = 0;
            StringBuilder builder = new StringBuilder();
            while (cursor.moveToNext()) {
                mCategoriesArray.append(cursor.getLong(INDEX_CATEGORIES_ID));
                if (count > 0) {
                    builder.append(", "); //$NON-NLS-1$
                }                   
                builder.append(cursor.getString(INDEX_CATEGORIES_NAME));
                count++;
            }
            if (count > 0) {
                mCategoriesNames = builder.toString();
            }
            cursor.close();            
        }
    }

    /**
     * Loads the first row at uri into mDBItem, creating it if needed, and replaces the categories
     * with that row's links. It returns false for an empty result, leaving mDBItem and the
     * categories as they were. It serves the edited row, a picked template and a template passed
     * in the intent.
     */
    private boolean fromCursor(Uri uri) {
        boolean rv = false;
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(uri, PROJECTION, null, null, null);
            if (cursor.moveToFirst()) {
                if (mDBItem == null) {
                    mDBItem = new AlarmDBItem();
                }
                mDBItem.get(cursor);
                // The row's own id is used, so a template's categories carry over to an alarm
                // built from it.
                setCategories(cursor.getLong(INDEX_EVENTS_ID));
                rv = true;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return rv;
    }

    private void setDBItem() {
        // Edit state loads the row at mUri and falls back to a fresh record if the row is gone;
        // insert state always starts fresh.
        if (mState == STATE_EDIT) {
            if (!fromCursor(mUri)) {
                newDBItem();
            }
        } else {
            newDBItem();
        }
    }

    private void newDBItem() {
        // Builds a record for insertion. It comes from a template passed as TEMPLATE_PICKED_URI
        // when that loads; otherwise it comes from default preferences, with the display
        // categories.
        boolean noDefaults = false;
        Intent intent = getIntent();
        if (intent.hasExtra("com.syvanex.alarms.extra.TEMPLATE_PICKED_URI")) {
            Uri uri = intent.getParcelableExtra("com.syvanex.alarms.extra.TEMPLATE_PICKED_URI");
            if (uri != null) {
                noDefaults = fromCursor(uri);
            }
        }
        if (!noDefaults) {
            if (mDBItem == null) {
                mDBItem = new AlarmDBItem(PreferenceManager.getDefaultSharedPreferences(this));
            } else {
                mDBItem.get(PreferenceManager.getDefaultSharedPreferences(this));
            }
            setCategories(0);
        }
        // The type is forced to match mMode whatever the source, so a template loaded into an
        // alarm screen becomes an alarm.
        AlarmItem item = mDBItem.getItem();
        if (mMode == MODE_TEMPLATE) {
            item.setType(Alarms.Events.TYPE_TEMPLATE);
        } else {
            item.setType(Alarms.Events.TYPE_ALARM);
        }
        // The default alarm sound is looked up at most once and shared by both empty fields. If
        // there is none, the fields stay empty.
        Uri defaultAlarmSound = null;
        AlarmSound sound = mDBItem.getSound();
        if (TextUtils.isEmpty(sound.getSound())) {
            defaultAlarmSound = Alarms.getDefaultAlarmSound(this);
            if (defaultAlarmSound != null) {
                sound.setSound(defaultAlarmSound.toString());
            }
        }
        if (TextUtils.isEmpty(sound.getReminderSound())) {
            if (defaultAlarmSound == null) {
                defaultAlarmSound = Alarms.getDefaultAlarmSound(this);
            }
            if (defaultAlarmSound != null) {
                sound.setReminderSound(defaultAlarmSound.toString());
            }
        }
    }
    
    private Uri insert(int mode) {
        Uri rv = null;
        get();
        ContentValues map = new ContentValues();
        int messageId = 0;
        AlarmItem item = mDBItem.getItem();
        if (mode == MODE_TEMPLATE) {
            messageId = R.string.template_created_toast;
            item.setType(Alarms.Events.TYPE_TEMPLATE);
        } else {
            messageId = R.string.alarm_created_toast;
            item.setType(Alarms.Events.TYPE_ALARM);
        }

        // The insert goes to the events directory (mUri is an item's URI while editing), and
        // categories are linked only when the provider returned a URI with the new id.
        mDBItem.put(map);
        rv = mContentResolver.insert(Alarms.Events.CONTENT_URI, map);
        if (rv != null) {
            // The new row's id is parsed from the returned URI and used to link the current
            // categories.
            long id = ContentUris.parseId(rv);
            Alarms.Events.addToCategory(mContentResolver, id, mCategoriesArray);
            Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
        }
        return rv;
    }

    private void save() {
        get();
        ContentValues values = new ContentValues();
        
        mSuggestions.saveRecentQuery(mDBItem.getItem().getTitle(), null);
        mSuggestions.saveRecentQuery(mDBItem.getItem().getNote(), null);
        
        int messageId = 0;
        AlarmItem item = mDBItem.getItem();
        if (mMode == MODE_TEMPLATE) {
            messageId = R.string.template_saved_toast;
            item.setType(Alarms.Events.TYPE_TEMPLATE);
        } else {
            messageId = R.string.alarm_saved_toast;
            item.setType(Alarms.Events.TYPE_ALARM);
        }

        mDBItem.put(values);
        
        // Category links are rewritten only when the update changed a row: old links are deleted,
        // current ones added, and display categories refreshed. The caller then gets RESULT_OK
        // with the URI, and the toast appears only if something was edited.
        if (mContentResolver.update(mUri, values, null, null) > 0) {
            long id = ContentUris.parseId(mUri);
            Alarms.Events.deleteFromCategory(mContentResolver, id);
            Alarms.Events.addToCategory(mContentResolver, id, mCategoriesArray);
            Alarms.Categories.updateDisplayCategories(mContentResolver);
            
            setResult(RESULT_OK, (new Intent()).setData(mUri));
            
            if (mAlarmChanged) {
                Toast.makeText(EditAlarm.this, messageId, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    private void delete() {
        // Marks the result canceled, deletes the row at mUri, then reschedules alarms through
        // Alarms.Events.
        setResult(RESULT_CANCELED);
        mContentResolver.delete(mUri, null, null);
        Alarms.Events.rescheduleAlarms(mContentResolver, 0);
    }

    void saveSuggestions() {
        // Empty title or note texts are skipped, so no blank suggestion is stored.
        String text = mDBItem.getItem().getTitle();
        if (!TextUtils.isEmpty(text)) {
            mSuggestions.saveRecentQuery(text, null);
        }
        text = mDBItem.getItem().getNote();
        if (!TextUtils.isEmpty(text)) {
            mSuggestions.saveRecentQuery(text, null);
        }
    }
    
    private void doSave() {
        // Dispatches on mState and finishes in every case. When the update or insert fails, no
        // result is set.
        if (mState == STATE_EDIT) {
            save();
        } else if (mState == STATE_INSERT) {
            mUri = insert(mMode);
            if (mUri != null) {
                setResult(RESULT_OK, (new Intent()).setData(mUri));
            }
        } else {
            Log.e(TAG, "Unknown state in doSave(): " + mState);
        }
        finish();
    }
    
    private void doSaveAsTemplate() {
        // Inserts a copy of the current values as a new template and stays on screen. mUri and
        // mState are untouched, so the alarm can still be saved afterwards.
        insert(MODE_TEMPLATE);
    }
    
    private void doDelete() {
        delete();
        finish();
    }

    private void doDiscard() {
        finish();
    }
    
    private void startEdit(Intent intent, Bundle icicle) {
        // Mode and state are reset first, so a restart from onNewIntent does not keep the previous
        // target.
        mMode = MODE_ALARM;
        mState = STATE_UNKNOWN;
        
        String action = intent.getAction();
        Uri uri = intent.getData();
        
        String type = intent.resolveType(this);
        
        // A data URI with the edit or view action edits that item, and a template item MIME type
        // switches to template mode. Any other intent inserts, and a template directory type
        // selects template mode.
        if (uri != null && (action.equals(Intent.ACTION_EDIT) || action.equals(Intent.ACTION_VIEW))) {
            mState = STATE_EDIT;
            if ("vnd.syvanex.cursor.item/template".equals(type)) {
                mMode = MODE_TEMPLATE;
            }
            // The item URI is rebuilt from its id under the events directory, so an id taken from
            // another URI addresses the same events row.
            mUri = ContentUris.withAppendedId(Alarms.Events.CONTENT_URI, ContentUris.parseId(uri));
        } else {
            mState = STATE_INSERT;
            if ("vnd.syvanex.cursor.dir/template".equals(type)) {
                mMode = MODE_TEMPLATE;
            }
            mUri = Alarms.Events.CONTENT_URI;
            // In insert state the intent's data is replaced with the events directory.
            intent.setData(mUri);
        }
        
        if (mState == STATE_UNKNOWN) {
            Log.e(TAG, "Cannot resolve intent: " + intent);
            finish();
        } else {
            int titleId;
            if (mState == STATE_EDIT) {
                if (mMode == MODE_TEMPLATE) titleId = R.string.templates_edit;
                else                        titleId = R.string.title_edit_alarm;
            } else {
                if (mMode == MODE_TEMPLATE) titleId = R.string.templates_new;
                else                        titleId = R.string.title_new_alarm;
            }
            setTitle(titleId);
            // With a saved bundle, the record comes from onRestoreInstanceState instead.
            if (icicle == null) {
                setDBItem();
                put();
            }
        }
    }
    
    private void init() {
        // Looks up the widgets and routes their clicks to this activity.
        mEnableAlarm = (EnableAlarm)findViewById(R.id.enable_alarm);
        mEnableAlarm.setOnEnableAlarmClickListener(this);
        mEnableAlarm.setTitleOff(getString(R.string.edit_alarm_enable_label));
        mEnableAlarm.setTitleOn(getString(R.string.edit_alarm_next_label));
        mEnableAlarm.getToggle().setNextFocusDownId(R.id.edit_alarm_title_edit);
        
        mTitleEdit = (EditText)findViewById(R.id.edit_alarm_title_edit);
        mDateButton = (Button)findViewById(R.id.edit_alarm_date_button);
        mDateButton.setOnClickListener(this);
        mTimeButton = (Button)findViewById(R.id.edit_alarm_time_button);
        mTimeButton.setOnClickListener(this);
        mRepeatButton = (Button)findViewById(R.id.edit_alarm_repeat_button);
        mRepeatButton.setOnClickListener(this);
        mSnoozeSpinner = (Spinner)findViewById(R.id.edit_alarm_snooze_spinner);
        mNoteEdit = (EditText)findViewById(R.id.edit_alarm_note_edit);
        mCategoriesButton = (Button)findViewById(R.id.edit_alarm_categories_button);
        mCategoriesButton.setOnClickListener(this);
        findViewById(R.id.save_button).setOnClickListener(this);
        findViewById(R.id.discard_button).setOnClickListener(this);
        findViewById(R.id.edit_alarm_select_title_source_button).setOnClickListener(this);
        findViewById(R.id.edit_alarm_select_note_source_button).setOnClickListener(this);
        mSoundPicker = (SoundPicker)findViewById(R.id.sound_picker);
        // The sound picker gets its request code and dialog id, so its results and dialog come
        // back through onActivityResult and onCreateDialog.
        mSoundPicker.set(EDIT_SOUND_REQUEST, SELECT_SOUND_TYPE_DIALOG_ID, 0, this);
    }
    
    private void addTextWatcher() {
        mTitleEdit.addTextChangedListener(this);
        mNoteEdit.addTextChangedListener(this);
    }
    
    private void get() {
        // Copies into mDBItem the widget values that have no listener: the enable toggle, title,
        // snooze and note.
        AlarmItem item = mDBItem.getItem();
        item.setEnabled(mEnableAlarm.isEnabled() ? 1 : 0);
        item.setTitle(mTitleEdit.getText().toString());
        // The stored snooze is the SNOOZE_VALUES entry at the spinner position, so the spinner
        // entries must follow that array's order; updateSnooze maps back the same way.
        item.setSnoozeInterval(Alarms.Events.SNOOZE_VALUES[mSnoozeSpinner.getSelectedItemPosition()]);
        item.setNote(mNoteEdit.getText().toString());
    }
    
    private void put() {
        // The reverse of get for text, sound, snooze, categories and note. Date, time and repeat
        // are drawn by onResume and the listeners.
        updateTitle();
        updateSound();
        updateSnooze();
        updateCategories();
        updateNote();
    }
    
    /**
     * Helper function that calculates the value of repeat_on for the repeat type being considered.
     * 
     * @return the repeat_on value for the given calendar date
     */
    private int getRepeatOn(int repeatOn, Calendar c) {
        // For DAY_OF_WEEK, DateTime.dayOfWeek takes a 1-based month, hence MONTH + 1, and its
        // result indexes RepeatInfo.DAYS.
        switch (repeatOn) {
        case WEEKDAYS:
            return RepeatInfo.WEEKDAYS;
        case DAY_OF_WEEK:
            int day = DateTime.dayOfWeek(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.YEAR));
            return RepeatInfo.DAYS[day];
        }
        return repeatOn;
    }

    private int getRepeatPosition() {
        // Finds the predefined choice matching the current repeat, or returns REPEAT_TYPE.length
        // for a custom one. Any repeat flag makes it custom. None matches on type alone; the
        // others also need frequency 1, no end date and the repeat_on computed for that position.
        // Example: a weekly repeat with the day bit of the alarm's date matches position 3, and
        // RepeatInfo.WEEKDAYS matches 2. It reads mRepeatOn, filled by initRepeatAdapter.
        AlarmRepeat repeat = mDBItem.getRepeat();
        int repeatType = repeat.getRepeatType();
        int len = REPEAT_TYPE.length;
        for (int i = 0; i < len; i++) {
            if (repeatType == REPEAT_TYPE[i] && repeat.getRepeatFlags() == 0) {
                if (repeatType == RepeatInfo.REPEAT_NONE) {
                    return i;
                }
                if (repeat.getRepeatFrequency() == 1 && 
                        repeat.getEndDate() == RepeatInfo.NO_END_DATE && repeat.getRepeatOn() == mRepeatOn[i]) {
                    return i;
                }
            }
        }
        return len;
    }

    /**
     * initializes repeat adapter according to the current repeat information.
     * 
     * @return the position that corresponds to the current repeat information
     */
    private int initRepeatAdapter() {
        // The adapter is built once from the repeat string array. Its entries must list the
        // predefined choices in REPEAT_TYPE order, because positions index both arrays and the
        // custom choice follows them.
        if (mRepeatAdapter == null) {
            mRepeatAdapter = new ArrayAdapter<CharSequence>(BaseUtils.getDefaultThemeContext(this), 
                    android.R.layout.select_dialog_singlechoice,
                    android.R.id.text1, this.getResources().getTextArray(R.array.repeat));
        }
        int len = REPEAT_ON.length;
        if (mRepeatOn == null) {
            mRepeatOn = new int[len];
        }
        
        // mRepeatOn is recomputed on each call, because the day-of-week choice depends on the
        // alarm's current date.
        long time = mDBItem.getItem().getTime();
        Calendar c = mDBItem.getRepeat().getCalendar(time);
        for (int i = 0; i < len; i++) {
            mRepeatOn[i] = getRepeatOn(REPEAT_ON[i], c);
        }
        return getRepeatPosition();
    }
    
    private void updateCategories() {
        // An empty name string is replaced with the categories_none text, which is also kept in
        // mCategoriesNames.
        if (TextUtils.isEmpty(mCategoriesNames)) {
            mCategoriesNames = getString(R.string.categories_none);
        }
        mCategoriesButton.setText(mCategoriesNames);
    }

    private void updateTitle() {
        mTitleEdit.setText(mDBItem.getItem().getTitle());
        // Selecting all lets typing replace the loaded text at once.
        mTitleEdit.selectAll();
    }
    
    private void updateNote() {
        mNoteEdit.setText(mDBItem.getItem().getNote());
        mNoteEdit.selectAll();
    }
    
    private void updateSound() {
        mSoundPicker.updateTitle(mDBItem.getSound());
    }
    
    private void updateRepeatTitle(int position) {
        // Custom repeats take their text from the repeat itself. Predefined ones reuse the adapter
        // label at that position.
        if (position == REPEAT_TYPE.length) {
            mRepeatButton.setText(mDBItem.getRepeat().getRepeatString(this, true));
        } else {
            mRepeatButton.setText(mRepeatAdapter.getItem(position));
        }
    }

    private void updateRepeat() {
        // The repeat is anchored on the alarm time before the position is recomputed, so the label
        // follows a date change.
        mDBItem.getRepeat().setRepeatTime(mDBItem.getItem().getTime());
        int pos = initRepeatAdapter();
        updateRepeatTitle(pos);
    }
    
    private void updateTime() {
        AlarmRepeat repeat = mDBItem.getRepeat();
        int type = repeat.getRepeatType();
        DateFormat dateFormat = repeat.getDateFormat(this);
        // Minutely and hourly repeats show their start and stop window, for example 9:00 - 17:00.
        // Other types show the alarm time.
        if (type == RepeatInfo.REPEAT_MINUTELY || type == RepeatInfo.REPEAT_HOURLY) {
            mTimeButton.setText(
                    new StringBuilder(String.valueOf(dateFormat.formatTime(this, new Date(repeat.getStartTime()), DateFormat.REGULAR_TIME)))
                    .append(" - ") //$NON-NLS-1$
                    .append(dateFormat.formatTime(this, new Date(repeat.getStopTime()), DateFormat.REGULAR_TIME))
                    .toString());
        } else {
            mTimeButton.setText(dateFormat.formatTime(this, new Date(mDBItem.getItem().getTime()), DateFormat.REGULAR_TIME));
        }   
    }
    
    private void updateDate() {
        AlarmRepeat repeat = mDBItem.getRepeat();
        int type = repeat.getRepeatType();
        Calendar c = repeat.getCalendar(mDBItem.getItem().getTime());
        DateFormat dateFormat  = repeat.getDateFormat(this);
        // Minutely and hourly repeats show the long date; the others the short full date.
        if (type == RepeatInfo.REPEAT_MINUTELY || type == RepeatInfo.REPEAT_HOURLY) {
            mDateButton.setText(dateFormat.formatDate(this, c, DateFormat.LONG_DATE));
        } else {
            mDateButton.setText(dateFormat.formatDate(this, c, 
                    DateFormat.SHORT_FULL_DATE));
        }
    }
    
    private void updateSnooze() {
        // findMapping turns the stored interval into its position in SNOOZE_VALUES for the
        // spinner.
        mSnoozeSpinner.setSelection(
                BaseUtils.findMapping(mDBItem.getItem().getSnoozeInterval(), Alarms.Events.SNOOZE_VALUES));
    }
    
    private void startEditRepeatActivity() {
        // Passes the current repeat. The edited one comes back as EDIT_REPEAT_REQUEST and is
        // merged there.
        startActivityForResult(
                new Intent(this, EditRepeat.class).putExtra("com.syvanex.alarms.extra.REPEAT", mDBItem.getRepeat()), 
                EDIT_REPEAT_REQUEST);
    }
    
    private void onTextSourceSelected(int dialogId, int which) {
        // which is the tapped position in the source list dialog; other positions do nothing.
        if (which == SELECT_SOURCE_DLG_RECENT_INDEX) {
            onRecentSelected(dialogId);
        } else if (which == SELECT_SOURCE_DLG_QUICK_NOTES_INDEX) {
            onQuickNotesSelected(dialogId);
        }
    }
    
    private void doRecentSuggestions(int dialogId) {
        // Opens the search UI with the dialog id in app data. onNewIntent handles the chosen
        // suggestion when it returns as an ACTION_SEARCH intent.
        Bundle appSearchData = new Bundle();
        appSearchData.putInt(SEARCH_BUNDLE_KEY_DIALOG_ID, dialogId);
        startSearch(null, false, appSearchData, false);
    }
    
    private void onRecentSelected(int dialogId) {
        doRecentSuggestions(dialogId);
    }
    
    private void onQuickNotesSelected(int dialogId) {
        // Opens the quick notes list with the field's current text. The dialog id is the request
        // code, so onActivityResult knows which field to fill.
        String text;
        if (dialogId == SELECT_TITLE_SOURCE_DIALOG_ID) {
            text = mTitleEdit.getText().toString();
        } else {
            text = mNoteEdit.getText().toString();
        }
        Intent intent = new Intent(this, QuickNotesList.class);
        intent.putExtra("com.syvanex.alarms.extra.QUICK_NOTES", text);
        startActivityForResult(intent, dialogId);
    }
    
    private void onQuickNotesResult(Uri uri, int dialogId) {
        // Reads the title column of the chosen note. A null URI, a failed query, an empty result
        // or an empty title leave the field unchanged.
        if (uri != null) {
            Cursor cursor = mContentResolver.query(uri, new String[] { "title" }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String title = cursor.getString(0);
                    if (!TextUtils.isEmpty(title)) {
                        AlarmItem item = mDBItem.getItem();
                        if (dialogId == SELECT_TITLE_SOURCE_DIALOG_ID) {
                            item.setTitle(title);
                            updateTitle();
                            mAlarmChanged = true;
                        } else {
                            item.setNote(title);
                            updateNote();
                            mAlarmChanged = true;
                        }
                    }
                }
                cursor.close();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates each dialog once per id and reuses it; onPrepareDialog resets the
        // pickers each time they open.
        Dialog dialog;
        switch (id) {
        case TIME_DIALOG_ID:
            {
                // Pickers start at the alarm's current time and date, read through the repeat's
                // calendar.
                Calendar c = mDBItem.getRepeat().getCalendar(mDBItem.getItem().getTime());
                dialog = new TimePickerDialog(BaseUtils.getDefaultThemeContext(this), mTimeSetListener, 
                        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
            }
            break;
        case DATE_DIALOG_ID:
            {
                Calendar c = mDBItem.getRepeat().getCalendar(mDBItem.getItem().getTime());
                dialog = new DatePickerDialog(BaseUtils.getDefaultThemeContext(this), mDateSetListener, 
                        c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            }
            break;
        case DELETE_CONFIRMATION_DIALOG_ID:
            {
                int titleId;
                int messageId;
                // Texts differ for a template and an alarm. Cancel does nothing, and OK deletes
                // and finishes.
                if (mMode == MODE_TEMPLATE) {
                    titleId = R.string.templates_delete;
                    messageId = R.string.templates_delete_template;
                } else {
                    titleId = R.string.menu_delete;
                    messageId = R.string.edit_alarm_delete_confirmation;
                }
                dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(titleId)
                    .setMessage(messageId)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            doDelete();
                        }
                    }).setCancelable(false).create();
            }
            break;
        case SELECT_TITLE_SOURCE_DIALOG_ID:
            dialog = BaseUtils.createListDialog(this, R.string.edit_alarm_select_title_source, 
                    R.array.title_source_entries, R.drawable.ic_dialog_bookmark, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onTextSourceSelected(SELECT_TITLE_SOURCE_DIALOG_ID, which);
                }
            });
            break;
        case SELECT_NOTE_SOURCE_DIALOG_ID:
            dialog = BaseUtils.createListDialog(this, R.string.edit_alarm_select_note_source, 
                    R.array.title_source_entries, R.drawable.ic_dialog_bookmark, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onTextSourceSelected(SELECT_NOTE_SOURCE_DIALOG_ID, which);
                }
            });
            break;
        case REPEAT_DIALOG_ID:
            // Single choice list of repeat choices. Taps arrive in onClick(DialogInterface).
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_dialog_repeat)
                .setTitle(R.string.edit_repeat_repeat_label)
                .setSingleChoiceItems(mRepeatAdapter, initRepeatAdapter(), this)
                .create();
            break;
        case SELECT_SOUND_TYPE_DIALOG_ID:
            // The sound type dialog is built by the sound picker itself.
            dialog = mSoundPicker.onCreateDialog();
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Cached picker dialogs would otherwise still show the values from when they were first
        // created.
        switch (id) {
        case TIME_DIALOG_ID:
            {
                Calendar c = mDBItem.getRepeat().getCalendar(mDBItem.getItem().getTime());
                ((TimePickerDialog) dialog).updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            }
            break;
        case DATE_DIALOG_ID:
            {
                Calendar c = mDBItem.getRepeat().getCalendar(mDBItem.getItem().getTime());
                ((DatePickerDialog) dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            }
            break;
        }
    }
    
    public void onClick(DialogInterface dialog, int which) {
        // Handles a tap in the repeat list. The last position opens EditRepeat for a custom
        // repeat. Other positions set that type with frequency 1, the computed repeat_on, the
        // alarm time as anchor, no end date and 0 for the last two arguments, and clear the flags.
        dialog.dismiss();

        if (which == REPEAT_TYPE.length) {
            startEditRepeatActivity();
        } else {
            AlarmRepeat repeat = mDBItem.getRepeat();
            repeat.set(REPEAT_TYPE[which], 1, mRepeatOn[which], 
                    mDBItem.getItem().getTime(), RepeatInfo.NO_END_DATE, 0, 0);
            repeat.setRepeatFlags(0);
            // The tapped position already names the label, so updateRepeat is not needed; the time
            // button is refreshed because the type may have left minutely or hourly.
            updateRepeatTitle(which);
            updateTime();
            mEnableAlarm.setTitle(mDBItem);
            mAlarmChanged = true;
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Save and discard buttons mirror the menu items; the other buttons open dialogs or child
        // activities.
        switch (view.getId()) {
        case R.id.save_button:
            doSave();
            break;
            
        case R.id.discard_button:
            doDiscard();
            break;
        
        case R.id.edit_alarm_select_title_source_button:
            showDialog(SELECT_TITLE_SOURCE_DIALOG_ID);
            break;
            
        case R.id.edit_alarm_date_button:
            showDialog(DATE_DIALOG_ID);
            break;
            
        case R.id.edit_alarm_time_button:
            // Minutely and hourly repeats have a start and stop window rather than one time, so
            // the time is edited in EditRepeat.
            int repeatType = mDBItem.getRepeat().getRepeatType();
            if (repeatType == RepeatInfo.REPEAT_MINUTELY || repeatType == RepeatInfo.REPEAT_HOURLY) {
                startEditRepeatActivity();
            } else {
                showDialog(TIME_DIALOG_ID);
            }
            break;
        
        case R.id.edit_alarm_repeat_button:
            {
                // This list is built fresh on each click instead of through showDialog, with the
                // current position preselected; taps arrive in onClick(DialogInterface).
                new AlertDialog.Builder(this)
                    .setTitle(R.string.edit_repeat_repeat_label)
                    .setIcon(R.drawable.ic_dialog_repeat)
                    .setSingleChoiceItems(mRepeatAdapter, getRepeatPosition(), this)
                    .show();
            }
            break;
            
        case R.id.edit_alarm_categories_button:
            // Passes the current ids so the list can preselect them; the result returns as
            // CATEGORIES_REQUEST.
            startActivityForResult(
                    new Intent(this, CategoriesList.class)
                        .putExtra("com.syvanex.alarms.extra.CATEGORIES", mCategoriesArray)
                        .setAction(Intent.ACTION_PICK), 
                    CATEGORIES_REQUEST);
            break;
            
        case R.id.edit_alarm_select_note_source_button:
            showDialog(SELECT_NOTE_SOURCE_DIALOG_ID);
            break;
        }
    }

    @Override
    public void onEnableAlarmClick(boolean enabled) {
        // The toggle is written into mDBItem at once, so the header title reflects it; get reads
        // it again before saving.
        mDBItem.getItem().setEnabled(enabled ? 1 : 0);
        mEnableAlarm.setTitle(mDBItem);
        mAlarmChanged = true;
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        // Any edit of title or note marks the record changed. The watcher is attached only after
        // the fields were first filled.
        mAlarmChanged = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not interesting
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Not interesting
    }

    @Override
    public AlarmSound getSound() {
        // Callback for the sound picker; it returns null before a record exists.
        return mDBItem != null ? mDBItem.getSound() : null;
    }
}
