/*
 * Shows a list of alarms or templates from the alarms content provider and lets the user add,
 * edit, delete, enable, filter and pick them. The intent action and type passed to onCreate choose
 * one of four modes, which then drive the menus, the query URI and projection, the row layout and
 * what a row click does. Queries run asynchronously through QueryHandler into AlarmsListAdapter,
 * except text-filter queries, which run synchronously on the adapter's filter thread. Fields such
 * as mEventId, mListId and mListPosition carry a chosen row across context menus, dialogs,
 * activity results and the next finished query, where they are used once and reset to -1. View and
 * sort choices persist in the default shared preferences, and time, date, timezone or provider
 * changes trigger a requery.
 */
package com.syvanex.alarms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class AlarmsList extends ListActivity
		implements View.OnFocusChangeListener, DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {
	/**
	 * View modes are stored in preferences and compared by value only; they are never combined,
	 * even though they look like bit flags.
	 */
	public static final int VIEW_MODE_ALL = 0;
	public static final int VIEW_MODE_TODAY = 1;
	public static final int VIEW_MODE_TOMORROW = 2;
	public static final int VIEW_MODE_NEXT_7_DAYS = 4;
	public static final int VIEW_MODE_NEXT_30_DAYS = 8;
	public static final int VIEW_MODE_OUTDATED = 16;
	public static final int SORT_MODE_BY_TIME = 0;
	public static final int SORT_MODE_BY_NAME = 1;
	public static final int SORT_MODE_NONE = 255;
	public static final int SORT_METHOD_ASCENDING = 0;
	public static final int SORT_METHOD_DESCENDING = 1;
	public static final int SORT_METHOD_NONE = 255;
	/**
	 * Show modes are bit flags tested with a mask in bindView; the default show mode combines
	 * both, so rows show the alarm time and the repeat text.
	 */
	public static final int SHOW_MODE_ALARM_TIME = 1;
	public static final int SHOW_MODE_REPEAT_INFO = 2;
	public static final String PREFS_KEY_VIEW_MODE = "view_mode";
	public static final String PREFS_KEY_SORT_MODE = "sort_mode";
	public static final String PREFS_KEY_SORT_METHOD = "sort_method";
	public static final String PREFS_KEY_SHOW_MODE = "show_mode";
	/**
	 * Column positions in INSTANCES_PROJECTION, and equally in EVENTS_PROJECTION, which has the
	 * same first ten columns; changing either projection's order breaks every read in bindView.
	 */
	public static final int INDEX_REPEAT_ON = 5;
	private static final int INSERT_ALARM_REQUEST = 1;
	private static final int EDIT_ALARM_REQUEST = 2;
	private static final int DELETE_CONFIRMATION_DIALOG_ID = 1;
	private static final int DELETE_ALL_CONFIRMATION_DIALOG_ID = 2;
	private static final int ABOUT_DIALOG_ID = 3;
	private static final String BUNDLE_KEY_LIST_STATE = "list_state";
	private static final String BUNDLE_KEY_LIST_FOCUS = "list_focused";
	private static final String BUNDLE_KEY_EVENT_ID = "list_event_id";
	private static final String BUNDLE_KEY_LIST_ID = "list_id";
	private static final String BUNDLE_KEY_LIST_POSITION = "list_position";
	private static final int CATEGORIES_REQUEST = 30;
	private static final int SETTINGS_REQUEST = 60;
	private static final int REGISTRATION_REQUEST = 50;
	/**
	 * Zero, the value set at the start of onCreate, is the plain alarm list; the other modes come
	 * from the intent action, and bindView tests for zero directly.
	 */
	private static final int MODE_QUERY = 1;
	private static final int MODE_PICK_ALARM = 2;
	private static final int MODE_PICK_TEMPLATE = 4;
	private static final int PICK_TEMPLATE_REQUEST = 70;
	private static final int CHIME_REQUEST = 40;
	private static final int INDEX_DISPLAY_TITLE = 1;
	private static final int INDEX_ENABLED = 2;
	private static final int INDEX_TIME = 3;
	private static final int INDEX_REPEAT_TYPE = 4;
	private static final int INDEX_REPEAT_FREQUENCY = 6;
	private static final int INDEX_START_TIME = 7;
	private static final int INDEX_STOP_TIME = 8;
	private static final int INDEX_END_DATE = 9;
	private static final int INDEX_ALARM_TIME = 10;
	private static final int INDEX_EVENT_ID = 0;
	/**
	 * Positions in CATEGORIES_PROJECTION, used for display categories and an event's categories.
	 */
	private static final int INDEX_CATEGORIES_ID = 0;
	private static final int INDEX_CATEGORIES_NAME = 1;
	/**
	 * Positions in CATEGORY_MEMBERS_PROJECTION, read while building the category visibility
	 * dialog.
	 */
	private static final int INDEX_CATEGORY_MEMBERS_CATEGORY_ID = 1;
	private static final int INDEX_CATEGORY_MEMBERS_NAME = 2;
	private static final int INDEX_CATEGORY_MEMBERS_SHOW = 3;
	/**
	 * Row projection for alarm instances; alarm_time at index 10 exists only here, so bindView
	 * reads it only in the plain list mode.
	 */
	private static final String[] INSTANCES_PROJECTION = { "event_id", "display_title",
			"enabled", "time", "repeat_type", "repeat_on", "repeat_frequency",
			"start_time", "stop_time", "end_date", "alarm_time", "_id" };
	/**
	 * Row projection for template mode, which queries events directly; _id sits in slot 0 so
	 * INDEX_EVENT_ID still yields the event id.
	 */
	private static final String[] EVENTS_PROJECTION = { "_id", "display_title", "enabled", "time",
			"repeat_type", "repeat_on", "repeat_frequency",
			"start_time", "stop_time", "end_date" };
	private static final String[] CATEGORIES_PROJECTION = { "_id", "name", "show" };
	public static final String[] CATEGORY_MEMBERS_PROJECTION = { "_id",
			"category_id", "name", "show" };
	private static final String[] NUM_CATEGORY_MEMBERS_PROJECTION = new String[] {
		"num_category_members" };
	/**
	 * Shared scratch argument arrays, static and so common to every instance; each query
	 * overwrites them just before use.
	 */
	private static String[] sArguments1 = new String[1];
	private static String[] sArguments2 = new String[2];
	private static String sTypeSelection;
	private static String sNumCategoryMembersSelection;
	
	static {
		// Builds "type=?" and "type=? AND category_id=?", which are filled from sArguments1 and
		// sArguments2 respectively.
		StringBuilder selection = new StringBuilder();
		selection.append("type");
		selection.append("=?");
		sTypeSelection = selection.toString();
		sNumCategoryMembersSelection = sTypeSelection + " AND " +
			"category_id" + "=?";
	}
	/**
	 * The arrays VIEW_MODE_VALUES, VIEW_MODE_MENU_IDS, VIEW_MODE_STRING_ID and VIEW_MODE_DAYS are
	 * parallel: the same index means the same mode, so all four must keep the same order.
	 */
	public static final int[] VIEW_MODE_VALUES = {
		VIEW_MODE_ALL, VIEW_MODE_TODAY, VIEW_MODE_TOMORROW, VIEW_MODE_NEXT_7_DAYS,
		VIEW_MODE_NEXT_30_DAYS, VIEW_MODE_OUTDATED
	};
	public static final int[] VIEW_MODE_MENU_IDS = {
		R.id.menu_view_all, R.id.menu_view_today, R.id.menu_view_tomorrow, R.id.menu_view_next_7_days,
		R.id.menu_view_next_30_days, R.id.menu_view_outdated
	};
	/**
	 * -1 marks the "all" mode, which adds no suffix to the title.
	 */
	public static final int[] VIEW_MODE_STRING_ID = {
		-1, R.string.menu_view_today, R.string.menu_view_tomorrow, R.string.menu_view_next_7_days,
		R.string.menu_view_next_30_days, R.string.menu_view_outdated
	};
	/**
	 * Length in days of the window ending each mode, counted from today's midnight; tomorrow uses
	 * 2 so its window ends at the end of tomorrow.
	 */
	public static final int[] VIEW_MODE_DAYS = { 1, 1, 2, 7, 30, 1 };
	/**
	 * Parallel to SORT_MODE_MENU_IDS, and the sort method arrays likewise; findListIndex maps
	 * between a value and its menu id through the shared index.
	 */
	public static final int[] SORT_MODE_VALUES = {
		SORT_MODE_BY_TIME, SORT_MODE_BY_NAME, SORT_MODE_NONE
	};
	public static final int[] SORT_MODE_MENU_IDS = {
		R.id.menu_sort_by_time, R.id.menu_sort_by_title, R.id.menu_sort_none
	};
	public static final int[] SORT_METHOD_VALUES = {
		SORT_METHOD_ASCENDING, SORT_METHOD_DESCENDING
	};
	public static final int[] SORT_METHOD_MENU_IDS = {
		R.id.menu_sort_ascending, R.id.menu_sort_descending
	};
	/**
	 * Content URI of the list, taken from the intent or defaulted to the events URI; it is the
	 * base for insert and edit intents.
	 */
	private Uri mUri;
	private TextView mTitle;
	private TextView mCategory;
	private AlarmsListAdapter mAdapter;
	/**
	 * Categories cursor kept open between calls; queryCategoriesCursor replaces it, onStop
	 * deactivates it and onDestroy closes it.
	 */
	private Cursor mCategoriesCursor = null;
	/**
	 * Category ids and checked flags for the open visibility dialog, index-aligned; null means the
	 * dialog had no entries.
	 */
	private ArrayList<Long> mCategoryIds = null;
	private boolean[] mCheckedCategories = null;
	private int mMode;
	private String mSortOrder;
	private int mViewMode;
	private int mShowMode;
	private int mSortMode;
	private int mSortMethod;
	private int mThemeId;
	/**
	 * Restore state saved by onSaveInstanceState and applied once after the next query completes,
	 * since list contents are loaded asynchronously.
	 */
	private Parcelable mListState = null;
	private boolean mListHasFocus = false;
    private int mListPosition = -1;
    private long mListId = -1;
	/**
	 * Event id targeted by the last context menu or delete request, read later by dialogs and
	 * onActivityResult; -1 means none.
	 */
	private long mEventId = -1;
	private QueryHandler mQueryHandler;
	ContentResolver mContentResolver;

	/**
	 * Time, date or timezone changes move alarm times and the Today/Tomorrow labels, so the list
	 * is requeried.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_TIME_CHANGED)
					|| action.equals(Intent.ACTION_DATE_CHANGED)
					|| action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				updateList(false, null);
			}
		}
	};
	/**
	 * Self notifications are delivered too, so changes made by this activity, such as deletes or
	 * checkbox toggles, also requery the list.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() { return true;  }
	
		@Override
		public void onChange(boolean selfChange) {
			updateList(false, null);
		}
	};
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The theme must be set before any view is created; onActivityResult compares it against
		// the current setting to decide on a restart.
		mThemeId = BaseUtils.getThemeId(this);
        setTheme(mThemeId);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.alarms_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.alarms_list_title);
        mTitle = (TextView) findViewById(R.id.title);
        mCategory = (TextView) findViewById(R.id.category);

		final Intent intent = getIntent();
		final String action = intent.getAction();
        mUri = intent.getData();
		mMode = 0;

		// A clicked search suggestion is forwarded to an edit activity for its URI, and this
		// activity finishes without building its list.
		if ("com.syvanex.alarms.provider.action.SEARCH_SUGGESTION_CLICKED".equals(action)) {
			Intent newIntent = new Intent(Intent.ACTION_EDIT, intent.getData());
			startActivity(newIntent);
			finish();
		} else {
			if (Intent.ACTION_SEARCH.equals(action)) {
				getSearchPrefs(PreferenceManager.getDefaultSharedPreferences(this));
			} else if (Intent.ACTION_PICK.equals(action)) {
	        	// A PICK whose resolved type is the template directory switches to template mode;
	        	// any other PICK picks an alarm.
	        	String type = intent.resolveType(this);
	        	if ("vnd.syvanex.cursor.dir/template".equals(type)) {
	        		getTemplatesPrefs();
	        	} else {
	        		mMode = MODE_PICK_ALARM;
	        		getListPrefs(PreferenceManager.getDefaultSharedPreferences(this));
	        	}
			} else {
				getListPrefs(PreferenceManager.getDefaultSharedPreferences(this));
			}
			// The defaulted URI is written back to the intent so later readers of getIntent see
			// the same data.
			if (mUri == null) {
				mUri = Alarms.Events.CONTENT_URI;
				intent.setData(mUri);
			}
			mContentResolver = getContentResolver();
			mQueryHandler = new QueryHandler(this, mContentResolver);
			
	        // Resets the one-shot restore state; onRestoreInstanceState runs after onCreate and
	        // may fill these in again.
	        mListState = null;
	        mListHasFocus = false;
	        mEventId = -1;
			mListPosition = -1;
			final ListView listView = getListView();
			// Template mode adds a header row at list position 0 for creating a template, so every
			// list position is one more than its cursor row.
			if (mMode == MODE_PICK_TEMPLATE) {
				View view = getLayoutInflater().inflate(R.layout.add_list_item, listView, false);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				textView.setText(R.string.templates_add_title);
				listView.addHeaderView(view);
				listView.setOnCreateContextMenuListener(
						new View.OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				        // Only adapter-backed menu info carries a position; anything else gets no
				        // menu.
				        AdapterView.AdapterContextMenuInfo info;
				        try {
				             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				        } catch (ClassCastException e) {
				            return;
				        }
				        if (info.position == 0) {
							menu.setHeaderTitle(R.string.templates_add_title);
							menu.setHeaderIcon(R.drawable.ic_dialog_add);
					        menu.add(Menu.NONE, R.id.menu_insert, 0, R.string.templates_new);
				        }
					}
				});
			}
			if (mMode != MODE_QUERY) {
				// Text filtering ends in runQueryOnBackgroundThread; search mode already filters
				// by the search query.
				listView.setTextFilterEnabled(true);
			}
			listView.setItemsCanFocus(true);
			listView.setOnFocusChangeListener(this);
			// The list's own state saving is turned off; this activity saves and restores it
			// itself, after the asynchronous query has filled the list.
			listView.setSaveEnabled(false);

			// The adapter starts without a cursor; onResume starts the first query.
			mAdapter = new AlarmsListAdapter(this, null, mThemeId);
			setListAdapter(mAdapter);
			setTitle();
			setCategoriesTitle();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		// Save list state in the bundle so we can restore it after the QueryHandler has run
		super.onSaveInstanceState(icicle);
		icicle.putParcelable(BUNDLE_KEY_LIST_STATE, getListView().onSaveInstanceState());
		icicle.putBoolean(BUNDLE_KEY_LIST_FOCUS, getListView().hasFocus());
		icicle.putLong(BUNDLE_KEY_EVENT_ID, mEventId);
	    // A pending delete already stored a position and id, so those are kept; otherwise the
	    // current selection is recorded for restoring.
	    if (mListPosition == -1) {
	    	mListPosition = getSelectedItemPosition();
	    }
	    icicle.putInt(BUNDLE_KEY_LIST_POSITION, mListPosition);
	    if (mListId == -1) {
	    	mListId = getId();
	    }
	    icicle.putLong(BUNDLE_KEY_LIST_ID, mListId);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		// Only stores the values; restoreListState and setListSelection apply them when the next
		// query completes.
		mListState = icicle.getParcelable(BUNDLE_KEY_LIST_STATE);
		mListHasFocus = icicle.getBoolean(BUNDLE_KEY_LIST_FOCUS, false);
		mEventId = icicle.getLong(BUNDLE_KEY_EVENT_ID, -1);
	    mListId = icicle.getLong(BUNDLE_KEY_LIST_ID, -1);
	    mListPosition = icicle.getInt(BUNDLE_KEY_LIST_POSITION, -1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Volume keys adjust the alarm stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_ALARM);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		// Registered here and unregistered in onPause, so broadcasts and provider changes arrive
		// only while the activity is in the foreground.
		registerReceiver(mIntentReceiver, filter);

		mContentResolver.registerContentObserver(Alarms.Events.CONTENT_URI, true, mObserver);

		// Re-reads the date and time format each resume so a 12/24-hour change in system settings
		// applies to rows bound afterwards.
		mAdapter.setDateTimeFormat(this);
		// Clears any text left from an earlier filter so the full list loads.
		getListView().clearTextFilter();
		updateList(false, null);
	}

	@Override
	protected void onPause() {
		super.onPause();

		mContentResolver.unregisterContentObserver(mObserver);
		unregisterReceiver(mIntentReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Dropping the cursor closes it, which is standard CursorAdapter behaviour; loading is set
		// so the empty view stays hidden until the next query returns.
		mAdapter.setLoading(true);
		mAdapter.changeCursor(null);
		if (mCategoriesCursor != null) {
			// Deactivated rather than closed, because queryCategoriesCursor closes and requeries
			// it on the next use.
			mCategoriesCursor.deactivate();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCategoriesCursor != null) {
			mCategoriesCursor.close();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				result = true;
				break;
			case KeyEvent.KEYCODE_DEL:
		        delete(getId());
			default:
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Search mode offers only insert, template mode offers insert and delete-all, and the
		// other modes inflate the full menu resource.
		if (mMode == MODE_QUERY) {
	        menu.add(Menu.NONE, R.id.menu_insert, 0, R.string.menu_insert)
	        		.setIcon(android.R.drawable.ic_menu_add).setAlphabeticShortcut('n');
		} else if (mMode == MODE_PICK_TEMPLATE) {
	        menu.add(Menu.NONE, R.id.menu_insert, 0, R.string.templates_new)
        		.setIcon(android.R.drawable.ic_menu_add).setAlphabeticShortcut('n');
	        menu.add(R.id.menu_delete_all_group, R.id.menu_delete_all, 0, R.string.menu_delete_all);
		} else {
			getMenuInflater().inflate(R.menu.alarms_list_menu, menu);
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	    // Groups missing from the search-mode menu are skipped by this check; setting visibility
	    // on a group absent from a menu changes nothing.
	    if (mMode != MODE_QUERY) {
			boolean listNotEmpty;
			Cursor cursor = mAdapter.getCursor();
		    if (cursor != null && cursor.getCount() > 0) {
		    	listNotEmpty = true;
		    } else {
		    	listNotEmpty = false;
		    }
			// Subtracting the header count turns a selected list row into a cursor row; a negative
			// result means nothing or the template header is selected.
			int pos = getSelectedItemPosition() - getListView().getHeaderViewsCount();
	        menu.setGroupVisible(R.id.menu_edit_group, listNotEmpty && pos >= 0);
	        // Delete-all is offered only when the list has rows and no single row is selected,
	        // while the edit group needs a selected row.
	        menu.setGroupVisible(R.id.menu_delete_all_group, listNotEmpty && pos < 0);
	        menu.setGroupVisible(R.id.menu_categories_group, listNotEmpty &&
	        	mCategoriesCursor != null && mCategoriesCursor.getCount() > 0);
	    }
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.menu_insert:
                insert();
		        break;
			case R.id.menu_new_from_template:
				Intent intent = new Intent(this, AlarmsList.class);
				intent.setAction(Intent.ACTION_PICK);
				intent.setData(Alarms.Templates.CONTENT_URI);
				startActivityForResult(intent, PICK_TEMPLATE_REQUEST);
		        break;
			case R.id.menu_edit:
                edit(getId());
		        break;
			case R.id.menu_delete:
                delete(getId());
		        break;
			case R.id.menu_delete_all:
                deleteAll();
		        break;
			case R.id.menu_categories:
				// The dialog's positive button goes to this activity's onClick, which writes the
				// checked categories back.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						BaseUtils.getDefaultThemeContext(this))
	                    .setTitle(R.string.categories_display_categories_title)
	                    .setPositiveButton(android.R.string.ok, this)
	                    .setNegativeButton(android.R.string.cancel, null);
				setCategoryEntries(builder);
				builder.show();
		        break;
			case R.id.menu_view:
	    		// Marks the current choice in the submenu before it opens; returning through super
	    		// lets the submenu appear.
	    		initViewList(item.getSubMenu());
		        return super.onOptionsItemSelected(item);
			case R.id.menu_view_all:
			case R.id.menu_view_today:
			case R.id.menu_view_tomorrow:
			case R.id.menu_view_next_7_days:
			case R.id.menu_view_next_30_days:
			case R.id.menu_view_outdated:
				// The id is mapped to a mode and saved; the title and query then reflect it at
				// once.
				setViewMode(itemId);
				putViewPrefs(PreferenceManager.getDefaultSharedPreferences(this));
				setTitle();
				updateList(false, null);
				return super.onOptionsItemSelected(item);
			case R.id.menu_sort:
	    		initSortList(item.getSubMenu());
		        return super.onOptionsItemSelected(item);
			case R.id.menu_sort_by_time:
			case R.id.menu_sort_by_title:
			case R.id.menu_sort_none:
			case R.id.menu_sort_ascending:
			case R.id.menu_sort_descending:
				// One handler covers mode and method items: setSortMode changes only the field
				// whose array contains this id, and the sort string is rebuilt from both.
				setSortMode(itemId);
				setSortOrder();
				putSortPrefs(PreferenceManager.getDefaultSharedPreferences(this));
                updateList(false, null);
				return super.onOptionsItemSelected(item);
			case R.id.menu_chime:
				startChimeActivity();
		        break;
			case R.id.menu_settings:
				startActivityForResult(new Intent(this, Settings.class), SETTINGS_REQUEST);
		        break;
			case R.id.menu_registration:
				// Already-registered users get an information dialog; otherwise the registration
				// activity is started.
				if (RegistrationData.isRegistered(mContentResolver)) {
					new AlertDialog.Builder(this)
							.setTitle(R.string.menu_registration)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage(R.string.registration_registered_message)
							.setPositiveButton(R.string.done, null)
		                    .show();
				} else {
			        startActivityForResult(new Intent(this, Registration.class), REGISTRATION_REQUEST);
				}
		        break;
			case R.id.menu_about:
		        showDialog(ABOUT_DIALOG_ID);
		        break;
            default:
                return super.onOptionsItemSelected(item);
		}
		return true;				
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	Cursor cursor = mAdapter.getCursor();
    	if (cursor != null) {
    		// The tag is the ViewHolder set in bindView, so the row's event id and cursor position
    		// come from the view itself, not from the list's selection.
    		AlarmsListAdapter.ViewHolder vh = (AlarmsListAdapter.ViewHolder) view.getTag();
    		if (vh != null) {
   		        // Stored for onContextItemSelected and the dialogs, which run after this menu
   		        // closes.
   		        mEventId = vh.eventId;
   		        // Moves the shared adapter cursor so getAlarmTitle reads this row.
   		        cursor.moveToPosition(vh.position);
    	        menu.setHeaderTitle(mAdapter.getAlarmTitle(this, cursor));
		        if (mMode == MODE_PICK_TEMPLATE) {
			        menu.add(R.id.menu_edit_group, R.id.menu_edit, 0, R.string.templates_edit);
			        menu.add(R.id.menu_edit_group, R.id.menu_delete, 0, R.string.templates_delete);
		        } else {
			        menu.add(R.id.menu_edit_group, R.id.menu_edit, 0, R.string.menu_edit);
			        menu.add(R.id.menu_edit_group, R.id.menu_delete, 0, R.string.menu_delete);
		        }
		        menu.add(R.id.menu_edit_group, R.id.menu_categories, 0, R.string.menu_change_categories);
    		}
    	}
        
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.menu_edit:
				edit(mEventId);
				break;
			case R.id.menu_delete:
				delete(mEventId);
				break;
			case R.id.menu_insert:
				insert();
				break;
			case R.id.menu_categories:
				// The event's current category ids go to the picker; its reply is applied under
				// CATEGORIES_REQUEST in onActivityResult.
				startActivityForResult(new Intent(this, CategoriesList.class)
						.putExtra("com.syvanex.alarms.extra.CATEGORIES", getCategories(mEventId))
						.setAction(Intent.ACTION_PICK), CATEGORIES_REQUEST);
				break;
			default:
				handled = false;
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DELETE_CONFIRMATION_DIALOG_ID:
				// Managed dialogs are created once and reused; onPrepareDialog refreshes the
				// message each time the dialog is shown.
				int titleId = (mMode == MODE_PICK_TEMPLATE) ? R.string.templates_delete : R.string.menu_delete; 
			    dialog = new AlertDialog.Builder(this)
		        .setTitle(titleId)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setMessage(getDeleteDialogMessage(mEventId))
		        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelling clears the pending target and the saved selection, so the
						// next query result does not move the selection.
						mEventId = -1;
				        mListId = -1;
						mListPosition = -1;
					}
				})
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mEventId >= 0) {
							// The row count is taken before the delete; a count of 1 means the row
							// being deleted was the last one in the list.
							int count = 0;
							Cursor cursor = mAdapter.getCursor();
							if (cursor != null) {
								count = cursor.getCount();
							}
							mContentResolver.delete(ContentUris.withAppendedId(
									Alarms.Events.CONTENT_URI, mEventId), null, null);
							if (count == 1) {
								// Deleted the last alarm.
								// Update the Categories table to indicate that the
								// currently displayed categories do not contain any alarms.
								Alarms.Categories.updateDisplayCategories(mContentResolver);
								setCategoriesTitle();
							}
						}
						// mListPosition is left set, so after the observer's requery
						// setListSelection selects the row now at that position, clamped to the
						// new last row; for example, deleting row 4 of 5 selects row 3.
						mEventId = -1;
				        mListId = -1;
						Alarms.Events.rescheduleAlarms(mContentResolver, 0);
					}
				}).setCancelable(false).create();
			    break;
			case DELETE_ALL_CONFIRMATION_DIALOG_ID:
				dialog = new AlertDialog.Builder(this)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(R.string.menu_delete_all)
		        .setMessage(R.string.delete_alarm_all_confirmation)
		        .setNegativeButton(android.R.string.cancel, null)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Template mode removes only type 2 events, and the other modes only type
						// 0; only the alarm branch reschedules and refreshes the categories.
						if (mMode == MODE_PICK_TEMPLATE) {
							mContentResolver.delete(Alarms.Events.CONTENT_URI,
									"type=2", null);
						} else {
							mContentResolver.delete(Alarms.Events.CONTENT_URI,
									"type=0", null);
							Alarms.Events.rescheduleAlarms(mContentResolver, 0);
							// Update the Categories table to indicate that the
							// currently displayed categories do not contain any alarms.
							Alarms.Categories.updateDisplayCategories(mContentResolver);
							setCategoriesTitle();
						}
					}
				}).setCancelable(false).create();
			    break;
			case ABOUT_DIALOG_ID:
				dialog = new AlertDialog.Builder(this)
			        .setIcon(R.drawable.icon)
			        .setTitle(R.string.menu_about)
					.setView(LayoutInflater.from(BaseUtils.getDefaultThemeContext(this)).inflate(R.layout.about, null))
			        .setPositiveButton(R.string.done, null)
			        .create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		AlertDialog alert;
		switch(id) {
			case DELETE_CONFIRMATION_DIALOG_ID:
				alert = (AlertDialog) dialog;
				// Needed because showDialog reuses the dialog built by onCreateDialog, whose
				// message would still name the previous event.
				alert.setMessage(getDeleteDialogMessage(mEventId));
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK is handled; cancelled children leave all state unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case INSERT_ALARM_REQUEST:
				case EDIT_ALARM_REQUEST:
			        // The returned URI's id becomes the row to select once the refreshed query
			        // finishes, through findListPosition.
			        mListId = ContentUris.parseId(intent.getData());
					setCategoriesTitle();
					break;
				case SETTINGS_REQUEST:
					getShowPrefs(PreferenceManager.getDefaultSharedPreferences(this));
			        // The theme is applied only in onCreate, so a changed theme setting restarts
			        // this activity through a new main intent.
			        if (BaseUtils.getThemeId(this) != mThemeId) {
			        	startActivity(new Intent().setClass(this, AlarmsList.class)
		        			.setAction(Intent.ACTION_MAIN));
			        	finish();
			        }
					break;
				case CATEGORIES_REQUEST:
			        LongArray categories = intent.getParcelableExtra(
			        		"com.syvanex.alarms.extra.CATEGORIES");
			        // mEventId comes from the context menu; ids of zero or less are skipped.
			        // Membership is replaced by deleting all of the event's categories and adding
			        // the returned ones.
			        if (categories != null && mEventId > 0) {
				        Alarms.Events.deleteFromCategory(mContentResolver, mEventId);
				        Alarms.Events.addToCategory(mContentResolver, mEventId, categories);
				        // Update the Categories table to indicate that the categories
				        // displayed in the Categories menu may have changed.
				        Alarms.Categories.updateDisplayCategories(mContentResolver);
						setCategoriesTitle();
			        }
					break;
		        case PICK_TEMPLATE_REQUEST:
		        	// A picked template opens the editor in insert mode with the template URI as
		        	// an extra; its result returns as INSERT_ALARM_REQUEST.
		        	Intent i = new Intent(this, EditAlarm.class);
		        	i.setData(mUri);
		        	i.setAction(Intent.ACTION_INSERT);
		        	i.putExtra("com.syvanex.alarms.extra.TEMPLATE_PICKED_URI", intent.getData());
			        startActivityForResult(i, INSERT_ALARM_REQUEST);
                    break;
			}
		}
	}
	
	private void startChimeActivity() {
		boolean insert = true;
		Intent intent =  new Intent(this, Chime.class);
		// Looks for an event of type 1; the first match is edited, and with no match, or no
		// cursor, a new one is inserted.
		String selection = "type=1";
		Cursor cursor = mContentResolver.query(Alarms.Events.CONTENT_URI,
				new String[] { "_id" }, selection, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				intent.setAction(Intent.ACTION_EDIT);
				intent.setData(ContentUris.withAppendedId(Alarms.Events.CONTENT_URI,
						cursor.getLong(INDEX_EVENT_ID)));
				insert = false;
			}
			cursor.close();
		}
		if (insert) {
			intent.setData(Alarms.Events.CONTENT_URI);
			intent.setAction(Intent.ACTION_INSERT);
		}
        startActivityForResult(intent, CHIME_REQUEST);
	}

	private void insert() {
        Intent intent = new Intent(this, EditAlarm.class);
        intent.setData(mUri);
        intent.setAction(Intent.ACTION_INSERT);
        startActivityForResult(intent, INSERT_ALARM_REQUEST);
	}

	private void edit(long eventId) {
		// Negative ids, such as the -1 from getId when nothing is selected, are ignored.
		if (eventId >= 0) {
	        Intent intent = new Intent(this, EditAlarm.class);
            intent.setData(ContentUris.withAppendedId(mUri, eventId));
    		intent.setAction(Intent.ACTION_EDIT);
	        startActivityForResult(intent, EDIT_ALARM_REQUEST);
		}
	}

	private void delete(long eventId) {
		// Stored before showing the dialog because onPrepareDialog and the dialog's buttons read
		// mEventId, not this parameter.
		mEventId = eventId;
		if (mEventId >= 0) {
	        // Clearing the id makes setListSelection fall back to the saved position after the row
	        // is gone.
	        mListId = -1;
	        mListPosition = getSelectedItemPosition();
			showDialog(DELETE_CONFIRMATION_DIALOG_ID);
		}
	}

	private void deleteAll() {
		showDialog(DELETE_ALL_CONFIRMATION_DIALOG_ID);
	}

	/**
	 * Returns -1 when no row is selected (or the template picker's header) or no cursor is loaded.
	 */
	private long getId() {
		long id = -1;
		// List positions count the header views; cursor rows don't.
		int position = getSelectedItemPosition() - getListView().getHeaderViewsCount();
		if (position >= 0) {
			Cursor cursor = mAdapter.getCursor();
			if (cursor != null) {
				cursor.moveToPosition(position);
				id = cursor.getLong(INDEX_EVENT_ID);
			}
		}
		return id;
	}

	private int findListPosition(Cursor cursor, long id) {
		int index = -1;
		// Ids of zero or less never match, so -1 returns at once. On a match the cursor is left on
		// the found row.
		if (id > 0) {
			final int position = cursor.getPosition();
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				if (cursor.getLong(INDEX_EVENT_ID) == id) {
					index = cursor.getPosition();
					break;
				}
			}
			// Restore the cursor position only if the id was not found.
			if (index < 0) {
				cursor.moveToPosition(position);
			}
		}
		return index;
	}
	
	private void setListSelection(Cursor cursor) {
	    if (cursor != null) {
	    	// A remembered id wins, and the header count is added to turn its cursor row into a
	    	// list position.
	    	int index = findListPosition(cursor, mListId);
	    	if (index >= 0) {
				setSelection(index + getListView().getHeaderViewsCount());
	    	} else {
	    		if (mListPosition >= 0) {
			    	int position = mListPosition;
			        // Clamps a position past the end to the last row; an empty cursor gives -1 and
			        // no selection.
			        if (position >= cursor.getCount()) {
			        	position = cursor.getCount() - 1;
			        }
			        if (position >= 0) {
			        	cursor.moveToPosition(position);
	    				setSelection(position);
			        }
	    		}
	    	}
	        // Both are cleared after one use, so later queries keep the user's own selection.
	        mListPosition = -1;
	        mListId = -1;
	    }
	}

	private void restoreListState() {
		// Applied once per saved state; focus is requested only if the list had it when saved.
		if (mListState != null) {
			getListView().onRestoreInstanceState(mListState);
			if (mListHasFocus) {
				getListView().requestFocus();
			}
			mListHasFocus = false;
			mListState = null;
		}
	}

	/**
	 * Linear search returning the first index of value, or -1 when absent; callers use the index
	 * into a parallel array.
	 */
	public static int findListIndex(int[] list, int value) {
		final int len = list.length;
		for (int i = 0; i < len; i++) {
			if (value == list[i]) {
				return i;
			}
		}
		return -1;
	}

	private static void initSingleChoiceMenuGroup(Menu menu, int[] values, int[] ids, int value) {
		int index = findListIndex(values, value);
		// A value that is not in the array, for example an unknown preference value, leaves every
		// item unchecked.
		if (index != -1) {
			MenuItem item = menu.findItem(ids[index]);
			if (item != null) {
				item.setChecked(true);
			}
		}
	}

	private static void setEnabledMenuGroup(Menu menu, int[] ids, boolean enabled) {
		final int len = ids.length;
		for (int i = 0; i < len; i++) {
			MenuItem item = menu.findItem(ids[i]);
			if (item != null) {
				item.setEnabled(enabled);
			}
		}
	}

	private void initViewList(Menu menu) {
		initSingleChoiceMenuGroup(menu, VIEW_MODE_VALUES, VIEW_MODE_MENU_IDS, mViewMode);
	}

	private void initSortList(Menu menu) {
		initSingleChoiceMenuGroup(menu, SORT_MODE_VALUES, SORT_MODE_MENU_IDS, mSortMode);
		initSingleChoiceMenuGroup(menu, SORT_METHOD_VALUES, SORT_METHOD_MENU_IDS, mSortMethod);
		// Ascending and descending mean nothing without a sort key, so they are disabled when
		// sorting is off.
		setEnabledMenuGroup(menu, SORT_METHOD_MENU_IDS, mSortMode != SORT_MODE_NONE);
	}

	private void setViewMode(int id) {
		int index = findListIndex(VIEW_MODE_MENU_IDS, id);
		if (index != -1) {
    		// Unknown ids leave the mode unchanged.
    		mViewMode = VIEW_MODE_VALUES[index];
		}
	}

	private void setSortMode(int id) {
		int index = findListIndex(SORT_MODE_MENU_IDS, id);
		if (index != -1) {
			mSortMode = SORT_MODE_VALUES[index];
		}
		// The same id is looked up again in the method array; a mode id is absent there, so only
		// one field changes per call.
		index = findListIndex(SORT_METHOD_MENU_IDS, id);
		if (index != -1) {
			mSortMethod = SORT_METHOD_VALUES[index];
		}
	}

	private void setSortOrder() {
		StringBuilder sb = new StringBuilder();
		// Builds the ORDER BY clause with tie-breakers; by time ascending gives "alarm_time ASC,
		// time ASC, display_title ASC", and by name descending gives "display_title DESC,
		// alarm_time DESC, time ASC".
		if (mSortMode == SORT_MODE_BY_TIME) {
			sb.append("alarm_time");
			if (mSortMethod == SORT_METHOD_ASCENDING) {
				sb.append(" ASC, ");
				sb.append("time").append(" ASC, ").append("display_title"
						).append(" ASC");
			} else {
				sb.append(" DESC, ");
				sb.append("time").append(" DESC, ").append("display_title"
						).append(" ASC");
			}
		} else if (mSortMode == SORT_MODE_BY_NAME) {
			sb.append("display_title");
			if (mSortMethod == SORT_METHOD_ASCENDING) {
				sb.append(" ASC, ");
				sb.append("alarm_time").append(" ASC, ").append(
						"time").append(" ASC");
			} else {
				sb.append(" DESC, ");
				sb.append("alarm_time").append(" DESC, ").append(
						"time").append(" ASC");
			}
		} else {
			sb.append("");
		}
        mSortOrder = sb.toString();
    }

	private void setTitle() {
		String title;
		if (mMode == MODE_PICK_TEMPLATE) {
			title = getString(R.string.templates_select);
		} else {
			title = getString(R.string.app_name);
			// Search mode shows the bare app name; other modes append the view name, for example
			// the app name, " - " and the today string, while "all" has id -1 and no suffix.
			if (mMode != MODE_QUERY) {
		        int index = findListIndex(VIEW_MODE_VALUES, mViewMode);
		        if (index != -1) {
	        		int stringId = VIEW_MODE_STRING_ID[index];
		        	if (stringId != -1) {
		        		title = title + " - " + getString(stringId);
		        	}
		        }
			}
		}
		mTitle.setText(title);
	}

	private Cursor queryCategoriesCursor() {
		// Close the cursor if it has already been used - we need the latest list of categories.
		if (mCategoriesCursor != null) {
			mCategoriesCursor.close();
			mCategoriesCursor = null;
		}
		// Template mode leaves the cursor null, which hides the categories menu group and gives
		// the visibility dialog no entries.
		if (mMode != MODE_PICK_TEMPLATE) {
			sArguments1[0] = String.valueOf(Alarms.Events.TYPE_ALARM);
			mCategoriesCursor = mContentResolver.query(Alarms.CategoryMembers.CONTENT_URI_BY_CATEGORY,
				CATEGORY_MEMBERS_PROJECTION, sTypeSelection, sArguments1, "name ASC");
		}
		return mCategoriesCursor;
	}
	
	private void setCategoriesTitle() {
		if (mMode == MODE_QUERY || mMode == MODE_PICK_TEMPLATE) {
			mCategory.setVisibility(View.GONE);
		} else {
			// Called for its side effect of refreshing mCategoriesCursor, which
			// onPrepareOptionsMenu reads.
			queryCategoriesCursor();
			String categoryName = "";
			Cursor categoriesCursor = Alarms.Categories.getDisplayCategories(mContentResolver, CATEGORIES_PROJECTION);
			if (categoriesCursor != null) {
				final int count = categoriesCursor.getCount();
				// One display category shows its name, several show a shared label, and none hides
				// the view; a null cursor leaves the view as it was.
				if (count == 1) {
					mCategory.setVisibility(View.VISIBLE);
					if (categoriesCursor.moveToFirst()) {
						categoryName = categoriesCursor.getString(INDEX_CATEGORIES_NAME);
					}
				} else if (count > 1) {
					mCategory.setVisibility(View.VISIBLE);
					categoryName = getString(R.string.categories_multiple);
				} else {
					mCategory.setVisibility(View.GONE);
				}
				mCategory.setText(categoryName);
				categoriesCursor.close();
			}
		}
	}
	
	private LongArray getCategories(long id) {
		LongArray categories = new LongArray();
		// Ids of zero or less give an empty array, so the picker starts with nothing checked.
		if (id > 0) {
			Cursor cursor = Alarms.Events.queryCategory(mContentResolver,
					CATEGORIES_PROJECTION, id);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					categories.append(cursor.getLong(INDEX_CATEGORIES_ID)) ;
				}
				cursor.close();
			}
		}
		return categories;
	}
	
	private void setCategoryEntries(AlertDialog.Builder builder) {
		// Cleared first so a dialog built with no entries leaves onClick with nothing to write.
		mCategoryIds = null;
        mCheckedCategories = null;
        Cursor categoriesCursor = queryCategoriesCursor();
        if (categoriesCursor != null) {
        	final int count = categoriesCursor.getCount();
        	if (count > 0) {
        		int i = 0;
        		ArrayList<CharSequence> names = new ArrayList<CharSequence>(count);
        		ArrayList<Long> ids = new ArrayList<Long>(count);
        		boolean[] checkedCategories = new boolean[count];

        		// The first argument chooses which event type is counted: templates in template
        		// mode, alarms otherwise.
        		if (mMode == MODE_PICK_TEMPLATE) {
        			sArguments2[0] = String.valueOf(Alarms.Events.TYPE_TEMPLATE);
        		} else {
        			sArguments2[0] = String.valueOf(Alarms.Events.TYPE_ALARM);
        		}
		        // The kept cursor may already be past its rows from an earlier use, so iteration
		        // restarts from before the first row.
		        categoriesCursor.moveToPosition(-1);
        		while (categoriesCursor.moveToNext()) {
        			String categoryName;
        			long categoryId = categoriesCursor.getLong(INDEX_CATEGORY_MEMBERS_CATEGORY_ID);
        			categoryName = categoriesCursor.getString(INDEX_CATEGORY_MEMBERS_NAME);

        			// Append the number of alarms which belong to this category.
        			sArguments2[1] = String.valueOf(categoryId);
        			// One count query per category; the count is appended as "Name (3)" only when
        			// above zero.
        			Cursor numCursor = mContentResolver.query(Alarms.CategoryMembers.CONTENT_URI,
        					NUM_CATEGORY_MEMBERS_PROJECTION, sNumCategoryMembersSelection, sArguments2, null);
        			if (numCursor != null) {
        				if (numCursor.moveToFirst()) {
        					int numCategoryMembers = numCursor.getInt(0);
        					if (numCategoryMembers > 0) {
        						categoryName = categoryName + " (" + numCategoryMembers + ")";
        					}
        				}
        				numCursor.close();
        			}

        			ids.add(categoryId);
        			names.add(categoryName);
        			// This array is handed to the dialog, which records the user's toggles in it,
        			// so the empty multi-choice callback needs no code and the positive button
        			// reads it through mCheckedCategories.
        			checkedCategories[i] = categoriesCursor.getInt(INDEX_CATEGORY_MEMBERS_SHOW) != 0;
        			i++;
        		}
        		int size = names.size();
        		if (size > 0) {
        			mCategoryIds = ids;
        			mCheckedCategories = checkedCategories;
        			builder.setMultiChoiceItems(names.toArray(new CharSequence[size]),
        					checkedCategories, this);
        		}
        	}
        }
	}

	private String getDeleteDialogMessage(long eventId) {
		String title = null;
		// Looks up the event's title; a missing event, missing cursor or empty title falls back to
		// the generic confirmation text.
		if (eventId >= 0) {
			Cursor cursor = mContentResolver.query(ContentUris.withAppendedId(Alarms.Events.CONTENT_URI, eventId), new String[] { "display_title" },
					null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					title = cursor.getString(0);
				}
				cursor.close();
			}
		}
		if (!TextUtils.isEmpty(title)) {
			if (mMode == MODE_PICK_TEMPLATE) {
				return getString(R.string.templates_delete_confirmation, title); 
			} else {
				return getString(R.string.delete_alarm_confirmation, title); 
			}
		} else {
			if (mMode == MODE_PICK_TEMPLATE) {
				return getString(R.string.templates_delete_template);
			} else {
				return getString(R.string.edit_alarm_delete_confirmation);
			}
		}
	}

	private void getViewPrefs(SharedPreferences prefs) {
        // Absent keys give the defaults: view all, sort by time, ascending.
        mViewMode = prefs.getInt(PREFS_KEY_VIEW_MODE, VIEW_MODE_ALL);
	}
	
	private void getSortPrefs(SharedPreferences prefs) {
        mSortMode = prefs.getInt(PREFS_KEY_SORT_MODE, SORT_MODE_BY_TIME);
        mSortMethod = prefs.getInt(PREFS_KEY_SORT_METHOD, SORT_METHOD_ASCENDING);
	}
	
	private void getShowPrefs(SharedPreferences prefs) {
        mShowMode = prefs.getInt(PREFS_KEY_SHOW_MODE,
        		SHOW_MODE_ALARM_TIME | SHOW_MODE_REPEAT_INFO);
	}

	private void getListPrefs(SharedPreferences prefs) {
		// setSortOrder must run after the sort preferences are read because it builds the clause
		// from them.
		getSortPrefs(prefs);
		getViewPrefs(prefs);
		getShowPrefs(prefs);
        setSortOrder();
	}

	private void getSearchPrefs(SharedPreferences prefs) {
		// Search ignores saved preferences except the show mode, and always lists every alarm by
		// name, ascending.
		mMode = MODE_QUERY;
		mViewMode = VIEW_MODE_ALL;
		mSortMode = SORT_MODE_BY_NAME;
		mSortMethod = SORT_METHOD_ASCENDING;
		getShowPrefs(prefs);
        setSortOrder();
	}

	private void getTemplatesPrefs() {
		// Template mode uses a fixed name order and shows only the repeat text.
		mMode = MODE_PICK_TEMPLATE;
		mViewMode = VIEW_MODE_ALL;
		mSortMode = SORT_MODE_BY_NAME;
		mSortMethod = SORT_METHOD_ASCENDING;
		mShowMode = SHOW_MODE_REPEAT_INFO;
		StringBuilder sb = new StringBuilder();
		sb.append("display_title");
		if (mSortMethod == SORT_METHOD_ASCENDING) {
			sb.append(" ASC, ");
			sb.append("time").append(" ASC");
		} else {
			sb.append(" DESC, ");
			sb.append("time").append(" ASC");
		}
        mSortOrder = sb.toString();
	}

	private void putViewPrefs(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFS_KEY_VIEW_MODE, mViewMode);
        // commit writes synchronously, so the choice is stored before the next read.
        editor.commit();
	}
	
	private void putSortPrefs(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFS_KEY_SORT_MODE, mSortMode);
        editor.putInt(PREFS_KEY_SORT_METHOD, mSortMethod);
        editor.commit();
	}
	
	private Cursor updateList(boolean sync, String filter) {
		String filterString;
		// In search mode the filter is always the intent's search query, and the filter argument
		// is ignored.
		if (mMode == MODE_QUERY) {
        	filterString = getIntent().getStringExtra(SearchManager.QUERY);
		} else {
			filterString = filter;
		}
		ViewModeValues values = new ViewModeValues(this, mMode, mViewMode, filterString);
		String[] projection;
		Uri uri;
		// Template mode queries events; other modes query instances within the time window, with
		// start and end appended as path segments, such as "0/0" for the all and outdated views.
		if (mMode == MODE_PICK_TEMPLATE) {
			projection = EVENTS_PROJECTION;
			uri = Alarms.Events.CONTENT_URI;
		} else {
			projection = INSTANCES_PROJECTION;
			uri = Uri.withAppendedPath(Alarms.Instances.CONTENT_URI_BY_CATEGORY,
					values.start + "/" + values.end);
		}
		// Cancels any pending token 0 query so an older result cannot replace this one when it
		// arrives.
		mQueryHandler.cancelOperation(0);
		if (sync) {
			try {
				// The synchronous path returns the cursor to the adapter's filter; an
				// UnsupportedOperationException from the provider yields null.
				return mContentResolver.query(uri, projection, values.selection,
					values.selectionArgs, mSortOrder);
			} catch (UnsupportedOperationException e) {
			}
		} else {
			// Loading stays set until onQueryComplete, keeping the empty view hidden meanwhile.
			mAdapter.setLoading(true);
			mQueryHandler.startQuery(0, null, uri, projection, values.selection,
					values.selectionArgs, mSortOrder);
		}
		return null;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Marks the focused view as selected so it is drawn highlighted.
		v.setSelected(hasFocus);
	}

	static class AlarmsListAdapter extends CursorAdapter implements View.OnFocusChangeListener {
		private LayoutInflater mInflater;
		/**
		 * Scratch calendar shared by setTime and the date labels in bindView; each setTime call
		 * overwrites it with the time being shown.
		 */
		private Calendar mCalendar;
		private AlarmRepeat mRepeat = null;
		private boolean mLoading = true;
		private String mUntitledAlarm = null;
		private String mToday = null;
		private String mTomorrow = null;
		private DateFormat mFormat = null;
		private int mThemeId;
		/**
		 * Weak so the filter thread's runQueryOnBackgroundThread does not keep a finished activity
		 * alive.
		 */
		private final WeakReference<AlarmsList> mAlarmsList;

		public AlarmsListAdapter(Context context, Cursor c, int themeId) {
			super(context, c);
			mAlarmsList = new WeakReference<AlarmsList>((AlarmsList) context);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mThemeId = themeId;
    		setDateTimeFormat(context);
		}

		@Override
		public boolean isEmpty() {
			// Report the list as not empty until the query handler has returned.
			return mLoading ? false : super.isEmpty();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        final AlarmsList alarmsList = (AlarmsList) context;
			View view = mInflater.inflate(R.layout.alarms_list_item, parent, false);
			if (view != null) {
				ViewHolder vh = new ViewHolder();
				if (vh != null) {
					vh.item = view.findViewById(R.id.item);
					vh.item.setOnFocusChangeListener(this);
					// Row clicks go to onItemClick with the event id held in the tag, not through
					// the list's own item click.
					vh.item.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							ViewHolder vh = (ViewHolder) view.getTag();
							if (vh != null) {
								alarmsList.onItemClick(vh.eventId);
							}
						}
					});
					vh.enabled = (CheckBox) view.findViewById(R.id.enabled);
					final int mode = alarmsList.mMode;
					// Pick modes hide the enabled checkbox so a row can only be picked.
					if (mode == MODE_PICK_TEMPLATE || mode == MODE_PICK_ALARM) {
						vh.enabled.setVisibility(View.GONE);
					} else {
						vh.enabled.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								ViewHolder vh = (ViewHolder) view.getTag();
								if (vh != null) {
									view.setPressed(false);
									// The new checked state is written straight to the provider
									// for this event id.
									Alarms.Events.setEnabled(alarmsList.mContentResolver, vh.eventId, ((CheckBox) view).isChecked());
								}
							}
						});
					}
					vh.title = (TextView) view.findViewById(R.id.title);
					View timeLayout = view.findViewById(R.id.start_time_container);
					vh.time = (TextView) timeLayout.findViewById(R.id.time);
					vh.am = (TextView) timeLayout.findViewById(R.id.am);
					vh.pm = (TextView) timeLayout.findViewById(R.id.pm);
					vh.date = (TextView) timeLayout.findViewById(R.id.date);
					vh.repeat = (TextView) view.findViewById(R.id.repeat);
					// Long-pressing a row's item view opens the activity's onCreateContextMenu
					// with this view.
					alarmsList.registerForContextMenu(vh.item);
					view.setTag(vh);
				}
			}
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
	        AlarmsList alarmsList = (AlarmsList) context;
            int position = cursor.getPosition();
            int mode = alarmsList.mMode;
            // Alternating stripes are drawn only in the plain list mode with the light theme; odd
            // cursor rows get the odd stripe.
            if (mode == 0 && mThemeId == R.style.Theme_Light) {
		        if (position % 2 != 0) {
		        	view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.odd_stripe_light));
		        } else {
		        	view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.even_stripe_light));
		        }
            }
			ViewHolder vh = (ViewHolder) view.getTag();
			if (vh != null) {
				// The holder gets this row's position and id, and is tagged on the clickable child
				// views so their listeners can reach it.
				vh.position = position;
				vh.eventId = cursor.getLong(INDEX_EVENT_ID);
				if (vh.enabled != null) {
					vh.enabled.setTag(vh);
				}
				if (vh.item != null) {
					vh.item.setTag(vh);
				}
				Boolean enabled = false;
				long start = 0;
				long stop = 0;
				int repeatType = cursor.getInt(INDEX_REPEAT_TYPE);
				long time = cursor.getLong(INDEX_TIME);
				long alarmTime;
				enabled = cursor.getInt(INDEX_ENABLED) != 0;
				// Only the plain list reads the instance alarm_time column; other modes use the
				// event time. A value of 0 marks the row as having no coming alarm and is shown in
				// italics.
				if (mode == 0) {
					alarmTime = cursor.getLong(INDEX_ALARM_TIME);
				} else {
					alarmTime = time;
				}
				// Minutely and hourly repeats carry a start/stop window, which is shown as "start - stop"
				// when no alarm date is shown.
				if ((repeatType == RepeatInfo.REPEAT_MINUTELY) ||
						(repeatType == RepeatInfo.REPEAT_HOURLY)) {
					start = cursor.getLong(INDEX_START_TIME);
					stop = cursor.getLong(INDEX_STOP_TIME);
				}
				if (vh.enabled != null) {
					vh.enabled.setChecked(enabled);
				}
				TextView v = vh.title;
				if (v != null) {
					String title = getAlarmTitle(context, cursor);
					if (alarmTime == 0) {
						v.setText(BaseUtils.setItalic(title));
					} else {
						v.setText(title);
					}
				}
				v = vh.time;
				if (v != null) {
					boolean datePresent = ((alarmsList.mShowMode & SHOW_MODE_ALARM_TIME) ==
						SHOW_MODE_ALARM_TIME);
					// The alarm date is shown only when the show mode asks for it and the alarm is
					// enabled with a nonzero alarm time.
					datePresent = datePresent && enabled && alarmTime != 0;
					
					if (datePresent) {
						if (vh.stop != null) {
							vh.stop.setVisibility(View.GONE);
						}
						// Must run before the year and date checks below, because it sets
						// mCalendar to alarmTime, which those checks compare against now.
						setTime(context, vh.time, vh.am, vh.pm, alarmTime,
								alarmTime, null);
						Calendar calendar = Calendar.getInstance();
						// If the alarm is active on the same year, compare month and day.
						// Display 'Today' or 'Tomorrow' if applicable.
						if (mCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
							if ((mCalendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH))
									&& (mCalendar.get(Calendar.DATE) == calendar.get(Calendar.DATE))) {
								if (mToday == null) {
									mToday = context.getResources().getString(R.string.date_today);
								}
								vh.date.setText(mToday);
							} else {
								// Adding one day through Calendar rolls over months, so on 31
								// January the next day compares as 1 February.
								calendar.add(Calendar.DATE, 1);
								if ((mCalendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH))
										&& (mCalendar.get(Calendar.DATE) == calendar.get(Calendar.DATE))) {
									if (mTomorrow == null) {
										mTomorrow = context.getResources().getString(R.string.date_tomorrow);
									}
									vh.date.setText(mTomorrow);
								} else {
									vh.date.setText(mFormat.formatDate(context, mCalendar, DateFormat.SHORT_DATE));
								}
							}
						} else {
							// Otherwise, display the date including the year.
							vh.date.setText(mFormat.formatDate(context, mCalendar, DateFormat.SHORT_FULL_DATE));
						}
						vh.date.setVisibility(View.VISIBLE);
					} else {
						vh.date.setVisibility(View.GONE);
						if ((repeatType == RepeatInfo.REPEAT_MINUTELY) ||
									(repeatType == RepeatInfo.REPEAT_HOURLY)) {
							// Without a date, minutely and hourly repeats show their window as
							// "start - stop", with the stop part inflated on first use.
							setTime(context, vh.time, vh.am, vh.pm, start, alarmTime, null);
							if (vh.stop == null) {
								inflateStopTime(view, vh);
							}
							if (vh.stop != null) {
								setTime(context, vh.stop_time, vh.stop_am, vh.stop_pm,
										stop, alarmTime, " - ");
								vh.stop.setVisibility(View.VISIBLE);
							}
						} else {
							if (vh.stop != null) {
								vh.stop.setVisibility(View.GONE);
							}
							setTime(context, vh.time, vh.am, vh.pm, time,
									alarmTime, null);
						}
					}
				}
				v = vh.repeat;
				if (v != null) {
					boolean repeatPresent = ((alarmsList.mShowMode & SHOW_MODE_REPEAT_INFO) ==
						SHOW_MODE_REPEAT_INFO);

					if (repeatPresent) {
						// One AlarmRepeat is created lazily and reused for every row, refilled
						// from this row's repeat columns.
						if (mRepeat == null) {
							mRepeat = new AlarmRepeat();
						}
						mRepeat.set(repeatType,
					        	cursor.getInt(INDEX_REPEAT_FREQUENCY),
					        	cursor.getInt(INDEX_REPEAT_ON),
					        	time, cursor.getLong(INDEX_END_DATE), start, stop);
						String repeat = mRepeat.getRepeatString(context, false);
						if (alarmTime == 0) {
							v.setText(BaseUtils.setItalic(repeat));
						} else {
							v.setText(repeat);
						}
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(View.GONE);
					}
				}
			}
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			AlarmsList alarmsList = mAlarmsList.get();
			if (alarmsList != null) {
				// Called on the filter thread; the synchronous branch of updateList returns the
				// cursor the adapter then shows.
				return alarmsList.updateList(true, constraint.toString());
			}
			return null;
		}
		
		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
		}
		
		public String getAlarmTitle(Context context, Cursor cursor) {
			String title = cursor.getString(INDEX_DISPLAY_TITLE);
			// Empty titles show the untitled text, loaded once and cached.
			if (TextUtils.isEmpty(title)) {
				if (mUntitledAlarm == null) {
					mUntitledAlarm = context.getResources().getString(R.string.untitled_alarm);
				}
				title = mUntitledAlarm;
			}
			return title;
		}

		public void setLoading(boolean loading) {
			mLoading = loading;
		}

		private void inflateStopTime(View view, ViewHolder vh) {
		    // The stub disappears from the hierarchy once inflated, so the holder keeps the
		    // inflated views and later binds skip this step.
		    ViewStub stub = (ViewStub) view.findViewById(R.id.stub_add);
			if (stub != null) {
		        vh.stop = stub.inflate();
				vh.stop_time = (TextView) vh.stop.findViewById(R.id.time);
				vh.stop_am = (TextView) vh.stop.findViewById(R.id.am);
				vh.stop_pm = (TextView) vh.stop.findViewById(R.id.pm);
			}
		}

		private void setDateTimeFormat(Context context) {
    		// A fresh calendar and formatter pick up the current locale and time format settings.
    		mCalendar = Calendar.getInstance();
			mFormat = new DateFormat(context);
			if (mRepeat != null) {
				mRepeat.setDateFormat(context);
			}
		}

		private void setTime(Context context, TextView time, TextView am, TextView pm,
				long timeInMillis, long alarmTime, String prefix) {
			StringBuilder sb = new StringBuilder();
        	// The time is formatted from the shared calendar, so its state after this call is
        	// timeInMillis.
        	mCalendar.setTimeInMillis(timeInMillis);
			TextView visible = null;
			if (!TextUtils.isEmpty(prefix)) {
				sb.append(prefix);
			}
			sb.append(mFormat.formatTime(context, mCalendar.getTime(), DateFormat.SHORT_TIME));
			// In 12-hour format one AM or PM label is shown from the calendar's AM_PM field;
			// 24-hour format hides both.
			if (!mFormat.is24HourFormat()) {
				if (mCalendar.get(Calendar.AM_PM) == Calendar.AM) {
					visible = am;
					am.setVisibility(View.VISIBLE);
					pm.setVisibility(View.GONE);
				} else {
					visible = pm;
					pm.setVisibility(View.VISIBLE);
					am.setVisibility(View.GONE);
				}
			} else {
				am.setVisibility(View.GONE);
				pm.setVisibility(View.GONE);
			}
			// A zero alarm time italicises the text and the visible AM/PM label; otherwise the
			// label is reset to normal, since views are recycled.
			if (alarmTime == 0) {
				sb.append(" ");
				time.setText(BaseUtils.setItalic(sb.toString()));
				if (visible != null) {
					visible.setTypeface(null, Typeface.ITALIC);
				}
			} else {
				time.setText(sb.toString());
				if (visible != null) {
					visible.setTypeface(null, Typeface.NORMAL);
				}
			}
		}
		
		class ViewHolder {
			long eventId;
			int position;
			TextView title;
			TextView time;
			TextView am;
			TextView pm;
			TextView date;
			TextView repeat;
			CheckBox enabled;
			View item;
			/**
			 * The stop fields stay null until inflateStopTime inflates the stub.
			 */
			View stop;
			TextView stop_time;
			TextView stop_am;
			TextView stop_pm;
	    }

		public void onFocusChange(View v, boolean hasFocus) {
			v.setSelected(hasFocus);
		}

	}

	public void onItemClick(long id) {
		if (id >= 0) {
			// Pick modes return the event's content URI to the caller and finish; other modes open
			// the editor.
			if (mMode == MODE_PICK_TEMPLATE || mMode == MODE_PICK_ALARM) {
		        Uri uri = ContentUris.withAppendedId(Alarms.Events.CONTENT_URI, id);
				setResult(RESULT_OK, new Intent().setData(uri));
				finish();
			} else {
				edit(id);
			}
		}
	}

	// A dialog button was pressed
	public void onClick(DialogInterface dialog, int which) {
        // Only the positive button with entries applies changes; the show flag of each listed
        // category is written from the index-aligned arrays, reusing one ContentValues whose value
        // is overwritten each pass.
        if (which == DialogInterface.BUTTON_POSITIVE && mCategoryIds != null) {
    		ContentValues values = new ContentValues();
    		for(int i = 0; i < mCategoryIds.size(); i++) {
				values.put("show", mCheckedCategories[i]);
				mContentResolver.update(ContentUris.withAppendedId(
						Alarms.Categories.CONTENT_URI, mCategoryIds.get(i)),
						values, null, null);
    		}
    		// The display categories may have changed, so the title and the list are both
    		// refreshed.
    		setCategoriesTitle();
    		// Update the list.
    		updateList(false, null);
        }
	}

	// A category entry has been checked or unchecked.
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	}

	static private class ViewModeValues {
		public long start = 0;
		public long end = 0;
		public String selection = null;
		public String[] selectionArgs = null;

		public ViewModeValues(AlarmsList activity, int mode, int viewMode, String filterString) {
	        // Builds the SQL selection, its arguments and the time window for updateList from the
	        // mode, view mode and filter text.
	        selectionArgs = null;
	        StringBuilder where = new StringBuilder();
	        
		    // Template mode forces the all view, so templates get no time window.
		    if (mode == MODE_PICK_TEMPLATE) {
		    	where.append("type" + "=" + Alarms.Events.TYPE_TEMPLATE);
		    	viewMode = VIEW_MODE_ALL;
		    } else {
		    	where.append("type" + "=" + Alarms.Events.TYPE_ALARM);
		    }
	        if (!TextUtils.isEmpty(filterString)) {
	        	// The upper-cased term is matched three ways with GLOB: at the start of the title,
	        	// after a space, or after a leading "<"; for "mor" the patterns are "MOR*", "*
	        	// MOR*" and "<MOR*".
	        	String term = filterString.toUpperCase();
	        	selectionArgs = new String[3];
	        	selectionArgs[0] = term + "*";
	        	selectionArgs[1] = "* " + term + "*";
	        	selectionArgs[2] = "<" + term + "*";
	        	where.append(" AND ");
	        	where.append("(UPPER(").append("display_title").append(")");
	        	where.append(" GLOB ?");
	        	where.append(" OR ").append("UPPER(").append("display_title").append(")");
	        	where.append(" GLOB ?");
	        	where.append(" OR ").append("UPPER(").append("display_title").append(")");
	        	where.append(" GLOB ?)");
	        }
	        switch(viewMode) {
	        	case VIEW_MODE_TODAY:
	        	case VIEW_MODE_TOMORROW:
	        	case VIEW_MODE_NEXT_7_DAYS:
	        	case VIEW_MODE_NEXT_30_DAYS:
	        		Calendar calendar = Calendar.getInstance();
	        		calendar.set(Calendar.HOUR_OF_DAY, 0);
	        		calendar.set(Calendar.MINUTE, 0);
        	        calendar.set(Calendar.SECOND, 0);
        	        calendar.set(Calendar.MILLISECOND, 0);
	        		// Tomorrow starts at tomorrow's midnight; the other windows start now, so
	        		// alarms already past today are excluded.
	        		if (viewMode == VIEW_MODE_TOMORROW) {
	        			start = calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS;
	        		} else {
	        			start = System.currentTimeMillis();
	        		}
	        		int index = findListIndex(VIEW_MODE_VALUES, viewMode);
	        		long days = VIEW_MODE_DAYS[index];
	        		// End is today's midnight plus the mode's days, minus one second; next 7 days
	        		// ends at 23:59:59 six days after today, and tomorrow at 23:59:59 tomorrow.
	        		end = calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS * days
	        				- DateUtils.SECOND_IN_MILLIS;
	    	        where.append(" AND ");
		        	where.append("enabled").append(" != 0");
	        		break;
	            case VIEW_MODE_OUTDATED:
		        	start = 0;
		        	end = 0;
	    	        where.append(" AND ");
		        	where.append("alarm_time").append(" = 0");
	    	        break;
	        	case VIEW_MODE_ALL:
                default:
            		start = 0;
		        	end = 0;
		        	break;
	        }
	        selection = where.toString();
		}
	}

    private static class QueryHandler extends AsyncQueryHandler {
        /**
         * Weak so a query finishing after the activity is gone does not keep it alive.
         */
        private final WeakReference<AlarmsList> mActivity;

        public QueryHandler(Context context, ContentResolver cr) {
            super(cr);
            mActivity = new WeakReference<AlarmsList>((AlarmsList) context);
        }
    
        @Override
    	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final AlarmsList activity = mActivity.get();
            // The result is dropped and its cursor closed if the activity is gone or finishing,
            // since no adapter will take ownership of it.
            if (activity != null && !activity.isFinishing()) {
	            // Loading is cleared before the cursor swap so isEmpty reports the real count, and
	            // saved scroll state is restored before setListSelection so an explicit selection
	            // wins.
	            activity.mAdapter.setLoading(false);
	    		activity.mAdapter.changeCursor(cursor);
				activity.restoreListState();
	    	    activity.setListSelection(cursor);
            } else if (cursor != null) {
            	cursor.close();
            }
        }
    }

	@Override
	protected void onListItemClick(ListView l, View view, int position, long id) {
		// Only the template header at position 0 is handled here; data rows are handled by the
		// item view's click listener in newView.
		if (position == 0 && mMode == MODE_PICK_TEMPLATE) {	// Add template
			insert();
		}
	}
}
