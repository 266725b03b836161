/*
 * Shows the categories stored at Alarms.Categories.CONTENT_URI as a name-sorted list with an "add"
 * header row, and lets the user add, edit and delete them through dialogs. When started with a
 * LongArray extra of category ids, rows show checkboxes that add or remove ids from that array,
 * and OK returns it as the activity result; without the extra, tapping a row opens its edit
 * dialog. mId carries the category a dialog or context menu acts on, with values of zero or below
 * meaning a new category. List queries run asynchronously through QueryHandler, and a content
 * observer re-queries while the activity is resumed. Inserts are posted to a Handler and run later
 * through run(); the resulting id is kept in mSelectionId so the next query result scrolls to that
 * row.
 */
package com.syvanex.alarms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CategoriesList
extends ListActivity
implements View.OnClickListener, Runnable {
	/**
	 * Saved-state key for mId, so an open dialog keeps its target after recreation.
	 */
	private static final String BUNDLE_KEY_SAVED_ID = "saved_id";

	/**
	 * One key serves the incoming intent extra, the saved state and the result intent.
	 */
	private static final String EXTRA_CATEGORIES = "com.syvanex.alarms.extra.CATEGORIES";

	/**
	 * Column order must match the INDEX_ constants below, which the adapter and the dialogs use to
	 * read cursors.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id",		// 0
		"name",		// 1
		"note"		// 2
	};

	private static final int INDEX_ID = 0;
	private static final int INDEX_NAME = 1;
	private static final int INDEX_NOTE = 2;

	private static final int EDIT_DIALOG_ID = 1;
	private static final int DELETE_DIALOG_ID = 2;

	private static final int TIPS_ID = Menu.FIRST;

	/**
	 * Category that the edit and delete dialogs act on; every check is mId > 0, so -1 selects add
	 * mode.
	 */
	private long mId = -1;
	/**
	 * Row id to scroll to when the next list cursor arrives; setListSelection resets it to -1
	 * after one use.
	 */
	private long mSelectionId = -1;

	/**
	 * Non-null only in selection mode; holds the ids of the checked categories.
	 */
	private LongArray mCategoriesArray = null;

	private ContentResolver mContentResolver;
	private QueryHandler mQueryHandler;

	private Handler mHandler = new Handler();
	/**
	 * Shared by the edit dialog's OK handler and runInsert: the posted insert reads whatever these
	 * values hold when it runs.
	 */
	private ContentValues mContentValues = new ContentValues();

	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public boolean deliverSelfNotifications() {
			// Returning true lets this activity's own inserts, updates and deletes trigger a
			// re-query as well.
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			updateList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseUtils.setTheme(this);
		setContentView(R.layout.categories_list);

		// A fresh start takes the selection from the intent; a recreated activity restores both
		// the selection and the dialog target.
		if (savedInstanceState == null) { // fresh start, no state
			mCategoriesArray = (LongArray) getIntent().getParcelableExtra(EXTRA_CATEGORIES);
			mId = -1;
		} else {
			mCategoriesArray = (LongArray) savedInstanceState.getParcelable(EXTRA_CATEGORIES);
			mId = savedInstanceState.getLong(BUNDLE_KEY_SAVED_ID);
		}

		mContentResolver = getContentResolver();
		mQueryHandler = new QueryHandler(this, mContentResolver);

		View buttonBar = findViewById(R.id.button_bar_container);
		// The OK and Cancel bar exists only in selection mode.
		if (mCategoriesArray == null) {
			buttonBar.setVisibility(View.GONE);
		} else {
			buttonBar.setVisibility(View.VISIBLE);
			buttonBar.findViewById(R.id.ok_button).setOnClickListener(this);
			buttonBar.findViewById(R.id.cancel_button).setOnClickListener(this);
		}

		ListView listView = getListView();

		// Header item for adding a new category
		View view = getLayoutInflater().inflate(
			R.layout.add_list_item,
			listView, false);
		((TextView)view.findViewById(android.R.id.text1)).setText(R.string.categories_add_title);
		// The header occupies list position 0, so cursor rows start at position 1.
		listView.addHeaderView(view);
		listView.setOnCreateContextMenuListener(this);

		// The adapter starts without a cursor; onQueryComplete supplies one.
		setListAdapter(new CategoriesListAdapter(this, null));
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		icicle.putParcelable(EXTRA_CATEGORIES, mCategoriesArray);
		icicle.putLong(BUNDLE_KEY_SAVED_ID, mId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setVolumeControlStream(AudioManager.STREAM_ALARM);

		updateList();
		// Observing begins after the fresh query and stops in onPause; changes made while paused
		// are picked up by the query on the next resume.
		mContentResolver.registerContentObserver(Alarms.Categories.CONTENT_URI, true, mObserver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mContentResolver.unregisterContentObserver(mObserver);
	}

	@Override
	protected void onStop() {
		super.onStop();

		CategoriesListAdapter adapter = (CategoriesListAdapter)getListAdapter();
		// changeCursor(null) closes the current cursor; onResume queries again.
		adapter.changeCursor(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, R.id.menu_insert, 0, R.string.categories_add_title)
			.setIcon(android.R.drawable.ic_menu_add)
			.setAlphabeticShortcut('n');
		menu.add(0, TIPS_ID, 0, R.string.menu_tips)
			.setIcon(android.R.drawable.ic_menu_info_details)
			.setAlphabeticShortcut('t');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.menu_insert:
				// Resetting mId opens the shared edit dialog in add mode.
				mId = -1;
				showDialog(EDIT_DIALOG_ID);
				result = true;
				break;

			case TIPS_ID:
				showTips();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
		ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		// Only adapter-backed views supply AdapterContextMenuInfo; for any other info no menu
		// items are added.
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		if (info.position == 0) {
			mId = -1;
			menu.setHeaderTitle(R.string.categories_add_title);
			menu.setHeaderIcon(R.drawable.ic_dialog_add);
			menu.add(0, R.id.menu_insert, 0, R.string.categories_new);
		} else {
			// skip the header item
			Cursor cursor = (Cursor) getListAdapter().getItem(info.position - 1);
			// A null row adds no items, so no menu appears.
			if (cursor == null) {
				mId = -1;
			} else {
				// Remembered here because onContextItemSelected has no access to the row.
				mId = cursor.getLong(INDEX_ID);

				menu.setHeaderTitle(cursor.getString(INDEX_NAME));
				menu.add(0, R.id.menu_edit, 0, R.string.categories_edit);
				menu.add(0, R.id.menu_delete, 0, R.string.categories_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// No break: the insert case clears mId and then opens the same edit dialog as the edit
			// case.
			case R.id.menu_insert:
				mId = -1;
			case R.id.menu_edit:
				showDialog(EDIT_DIALOG_ID);
				break;

			case R.id.menu_delete:
				showDialog(DELETE_DIALOG_ID);
				break;

			case TIPS_ID:
				showTips();
				break;

			default:
				result = false;
				break;
		}
		return result;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position == 0) {
			mId = -1;
			showDialog(EDIT_DIALOG_ID);
		} else {
			// Selection mode: the checkbox state is mirrored into the array, e.g. checking the row
			// with id 5 calls put(5), and unchecking it calls delete(5).
			if (mCategoriesArray != null) {
				CheckBox check = (CheckBox)v.findViewById(android.R.id.checkbox);
				check.toggle();
				if (check.isChecked()) {
					mCategoriesArray.put(id);
				} else {
					mCategoriesArray.delete(id);
				}
			} else {
				mId = id;
				showDialog(EDIT_DIALOG_ID);
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok_button:
				// The possibly modified array is returned under the same key it arrived with.
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_CATEGORIES, mCategoriesArray));
				finish();
				break;

			case R.id.cancel_button:
				finish();
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
			case EDIT_DIALOG_ID:
				// showDialog creates this dialog once and then reuses it; onPrepareDialog refills
				// it with the current mId before each showing.
				result = initEditDialog(null);
				break;

			case DELETE_DIALOG_ID:
				result = new AlertDialog.Builder(this)
				.setTitle(R.string.categories_delete)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(getDeleteConfirmationMessage())
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The delete runs only for an existing row. The id is removed from the
						// selection only when exactly one row was deleted, so the returned array
						// does not keep an id that no longer exists.
						if (mId > 0) {
							if (mContentResolver.delete(
								ContentUris.withAppendedId(Alarms.Categories.CONTENT_URI, mId),
								null, null
							) == 1) {
								if (mCategoriesArray != null) {
									mCategoriesArray.delete(mId);
								}
							}
							mId = -1;
						}
					}
				})
				.create();
				break;

			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case EDIT_DIALOG_ID:
				initEditDialog((AlertDialog) dialog);
				break;

			case DELETE_DIALOG_ID:
				((AlertDialog)dialog).setMessage(getDeleteConfirmationMessage());
				break;
		}
	}

	/**
	 * Runs a synchronous query; returns null when mId is not positive or the row is not found.
	 */
	private String getName() {
		String result = null;
		if (mId > 0) {
			Cursor cursor = mContentResolver.query(
				ContentUris.withAppendedId(Alarms.Categories.CONTENT_URI, mId),
				PROJECTION, null, null, null
			);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = cursor.getString(INDEX_NAME);
				}
				cursor.close();
			}
		}
		return result;
	}


	private String getDeleteConfirmationMessage() {
		String name = getName();
		// An unknown or empty name falls back to a generic confirmation text.
		return !TextUtils.isEmpty(name) ?
			getString(R.string.categories_delete_confirmation, name) :
			getString(R.string.categories_delete_category);
	}

	private void showTips() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.menu_tips)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage(R.string.categories_tips)
		.setPositiveButton(R.string.done, null)
		.show();
	}

	/**
	 * Create the initial edit dialog if dialog is null; otherwise, reinitialize.
	 */
	private Dialog initEditDialog(AlertDialog dialog) {
		// Empty defaults serve add mode and a row that no longer exists.
		String name = "";
		String note = "";
		int title;
		int icon;
		if (mId > 0) {
			Cursor cursor = mContentResolver.query(
				ContentUris.withAppendedId(Alarms.Categories.CONTENT_URI, mId),
				PROJECTION, null, null, null
			);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					name = cursor.getString(INDEX_NAME);
					note = cursor.getString(INDEX_NOTE);
				}
				cursor.close();
			}

			title = R.string.categories_edit_title;
			icon = R.drawable.ic_dialog_edit;
		} else {
			title = R.string.categories_add_title;
			icon = R.drawable.ic_dialog_add;
		}

		// On first creation the view is built and the listener captures its EditTexts; later calls
		// refill those same fields.
		if (dialog == null) {
			View editView = LayoutInflater.from(BaseUtils.getDefaultThemeContext(this))
				.inflate(R.layout.edit_category, null);
			final EditText editName = (EditText) editView.findViewById(R.id.edit_category_name);
			editName.setText(name);
			// Selecting the text lets typing replace the prefilled value.
			editName.selectAll();

			final EditText editNote = (EditText) editView.findViewById(R.id.edit_category_note);
			editNote.setText(note);
			editNote.selectAll();

			return new AlertDialog.Builder(this)
			.setTitle(title)
			.setIcon(icon)
			.setView(editView)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String name = editName.getText().toString();
					// An empty name saves nothing and just closes the dialog.
					if (!TextUtils.isEmpty(name)) {
						mContentValues.clear();
						mContentValues.put("name", name);
						mContentValues.put("note", editNote.getText().toString());
						// Existing rows are updated at once; new rows are inserted later through
						// postInsert, which reads mContentValues.
						if (mId > 0) {
							mContentResolver.update(
								ContentUris.withAppendedId(Alarms.Categories.CONTENT_URI, mId),
								mContentValues, null, null
							);
						} else {
							postInsert();
						}
					}
				}
			})
			.create();
		} else {
			dialog.setTitle(title);
			dialog.setIcon(icon);
			// Clearing focus on the container before refilling the fields.
			dialog.findViewById(R.id.edit_category).clearFocus();

			EditText editText = (EditText) dialog.findViewById(R.id.edit_category_name);
			editText.setText(name);
			editText.selectAll();

			editText = (EditText) dialog.findViewById(R.id.edit_category_note);
			editText.setText(note);
			editText.selectAll();

			return dialog;
		}
	}

	/**
	 * Linear scan for the row whose _id equals id. It returns its cursor position, or -1 if no row
	 * matches or id is not positive. A match leaves the cursor on that row; no match restores the
	 * earlier position.
	 */
	private int findListPosition(Cursor cursor, long id) {
		int result = -1;
		if (id > 0) {
			int position = cursor.getPosition();
			cursor.moveToPosition(-1);
			for (;;) {
				if (!cursor.moveToNext()) {
					// not found: restore the original position
					cursor.moveToPosition(position);
					break;
				}
				if (cursor.getLong(INDEX_ID) == id) {
					result = cursor.getPosition();
					break;
				}
			}
		}
		return result;
	}

	private void setListSelection(Cursor cursor) {
		if (cursor != null) {
			int pos = findListPosition(cursor, mSelectionId);
			if (pos >= 0) {
				// Adds the header count to turn a cursor position into a list position, e.g.
				// cursor position 3 with one header gives list position 4.
				setSelection(pos + getListView().getHeaderViewsCount());
			}
			// Cleared even when no row matched, so a pending selection is tried only once per
			// cursor.
			mSelectionId = -1;
		}
	}

	private void updateList() {
		// Cancelling the pending token-0 query keeps an older result from arriving after a newer
		// one.
		mQueryHandler.cancelOperation(0);
		mQueryHandler.startQuery(
			0,
			null,
			Alarms.Categories.CONTENT_URI,
			PROJECTION,
			null,
			null,
			"name ASC"
		);
	}

	/**
	 * Holds the activity weakly so a pending query does not keep it alive; late results for a gone
	 * or finishing activity are closed and dropped.
	 */
	private static class QueryHandler extends AsyncQueryHandler {
		private final WeakReference<CategoriesList> mActivity;

		public QueryHandler(Context context, ContentResolver cr) {
			super(cr);
			// The context passed in must be a CategoriesList, or this cast fails.
			mActivity = new WeakReference<CategoriesList>((CategoriesList) context);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			CategoriesList activity = mActivity.get();
			if (activity == null || activity.isFinishing()) {
				if (cursor != null) {
					cursor.close();
				}
				return;
			}

			CategoriesListAdapter adapter = (CategoriesListAdapter)activity.getListAdapter();
			// changeCursor closes the adapter's previous cursor.
			adapter.changeCursor(cursor);
			// Scrolls to mSelectionId if an insert or duplicate lookup set it.
			activity.setListSelection(cursor);
		}
	}

	private void postInsert() {
		// Removing before posting leaves at most one pending insert, so several OK taps before it
		// runs lead to a single runInsert.
		mHandler.removeCallbacks(this);
		mHandler.post(this);
	}

	private void runInsert() {
		// An existing category with the same name is selected in the current list instead of being
		// inserted again.
		if (mContentValues.containsKey("name")) {
			String name = mContentValues.getAsString("name");

			// select an existing category with the same name instead of inserting a duplicate
			Cursor cursor = mContentResolver.query(
				Alarms.Categories.CONTENT_URI,
				new String[] { "_id" },
				"name=?",
				new String[] { name },
				"name ASC"
			);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// The projection here has only _id, so INDEX_ID (0) reads it.
					mSelectionId = cursor.getLong(INDEX_ID);
					cursor.close();
					CategoriesListAdapter adapter = (CategoriesListAdapter)getListAdapter();
					setListSelection(adapter.getCursor());
					return;
				}
				cursor.close();
			}
		}

		// Reached when no category has this name or the lookup returned no cursor; the new id is
		// kept for the next list query to select.
		Uri uri = mContentResolver.insert(Alarms.Categories.CONTENT_URI, mContentValues);
		if (uri != null) {
			mSelectionId = ContentUris.parseId(uri);
		}
	}

	/**
	 * Runnable entry point for the insert that postInsert posts to mHandler.
	 */
	public void run() {
		runInsert();
	}

	/**
	 * The adapter reads this to decide whether rows show checkboxes.
	 */
	public LongArray getCategories() {
		return mCategoriesArray;
	}

	/**
	 * Binds name and note to each row and, in selection mode, a checkbox that reflects the
	 * selection array.
	 */
	private static class CategoriesListAdapter extends CursorAdapter {
		private LayoutInflater mInflater;

		public CategoriesListAdapter(Context context, Cursor c) {
			super(context, c);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(
				R.layout.categories_list_item, parent, false
			);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView text = (TextView) view.findViewById(android.R.id.text1);
			text.setText(cursor.getString(INDEX_NAME));

			TextView text2 = (TextView) view.findViewById(android.R.id.text2);
			String note = cursor.getString(INDEX_NOTE);
			// The note line is hidden when the note is null or empty.
			if (TextUtils.isEmpty(note)) {
				text2.setVisibility(View.GONE);
			} else {
				text2.setVisibility(View.VISIBLE);
				text2.setText(note);
			}

			CategoriesList categoriesList = (CategoriesList)context;
			LongArray categories = categoriesList.getCategories();

			CheckBox check = (CheckBox)view.findViewById(android.R.id.checkbox);
			if (categories != null) {
				check.setVisibility(View.VISIBLE);
				// A row is checked when its _id is in the selection array.
				check.setChecked(categories != null && categories.indexOfKey(cursor.getLong(INDEX_ID)) >= 0);
			} else {
				check.setVisibility(View.GONE);
			}
		}
	}
}
