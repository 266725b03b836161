/*
 * Lists saved quick notes newest first under a header row for adding one, and returns the tapped
 * note's content URI to the caller as the activity result. The field mId carries the note picked
 * through the header, options menu or context menu into the managed edit and delete dialogs, and
 * -1 means a new note. mId is saved across recreation. onCreateDialog builds each dialog once, and
 * onPrepareDialog refreshes its title and text every time it is shown. The cursor is requeried in
 * onResume and deactivated or released in onStop.
 */
package com.syvanex.alarms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class QuickNotesList extends ListActivity {

	private static final String BUNDLE_KEY_SAVED_ID = "saved_id";

	private static final int EDIT_DIALOG_ID = 1;
	private static final int DELETE_DIALOG_ID = 2;

	private static final int INDEX_ID = 0;
	private static final int INDEX_TITLE = 1;

	private static final String[] PROJECTION = {
		"_id",
		"title",
	};

	ContentResolver mContentResolver;

	/**
	 * Text the caller passes in the QUICK_NOTES extra. It is shown in the header and prefills the
	 * add dialog; null or empty hides the header line.
	 */
	private String mInsertedNote;

	/**
	 * Id of the note the next dialog acts on. Any value not above zero makes the edit dialog
	 * insert instead of update, and makes the delete dialog do nothing.
	 */
	private long mId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseUtils.setTheme(this);

		final Intent intent = getIntent();
		// On first launch the note comes from the intent. On recreation it and the target id are
		// restored, so a reopened dialog still refers to the same note.
		if(savedInstanceState == null) {
			mInsertedNote = intent.getStringExtra("com.syvanex.alarms.extra.QUICK_NOTES");
			mId = -1;
		} else {
			mInsertedNote = savedInstanceState.getString("com.syvanex.alarms.extra.QUICK_NOTES");
			mId = savedInstanceState.getLong(BUNDLE_KEY_SAVED_ID);
		}

		final ListView listView = getListView();

		final View headerView = getLayoutInflater().inflate(R.layout.add_quicknote, listView, false);
		final TextView current = (TextView)headerView.findViewById(R.id.quicknote);
		if(TextUtils.isEmpty(mInsertedNote)) {
			current.setVisibility(View.GONE);
		} else {
			final String message = new StringBuilder(getString(R.string.quick_notes_current))
				.append(" ").append(mInsertedNote).toString();
			current.setText(message);
		}
		// The header takes list position 0, so each note row sits one position above its cursor
		// row. The click and context-menu handlers rely on this offset.
		listView.addHeaderView(headerView);

		listView.setOnCreateContextMenuListener(this);

		mContentResolver = getContentResolver();
		// Sorting by modified descending puts a just-edited note on top, because the edit dialog
		// stamps modified on update.
		final Cursor cursor = mContentResolver.query(
			Alarms.QuickNotes.CONTENT_URI,
			PROJECTION,
			null, null,
			"modified DESC"
		);
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
			R.layout.quicknotes_list_item,
			cursor,
			new String[] { "title", },
			new int[] { android.R.id.text1, }
		);
		setListAdapter(adapter);
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		icicle.putString("com.syvanex.alarms.extra.QUICK_NOTES", mInsertedNote);
		icicle.putLong(BUNDLE_KEY_SAVED_ID, mId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Volume keys on this screen adjust the alarm stream.
		setVolumeControlStream(AudioManager.STREAM_ALARM);

		final SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
		Cursor cursor = adapter.getCursor();
		// A cursor deactivated in onStop is brought back with requery. One released by
		// changeCursor(null) is null here and is replaced by a fresh query.
		if(cursor != null) {
			cursor.requery();
		} else {
			cursor = mContentResolver.query(
				Alarms.QuickNotes.CONTENT_URI,
				PROJECTION,
				null, null,
				"modified DESC"
			);
			adapter.changeCursor(cursor);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		final SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
		// When finishing, changeCursor(null) closes and drops the cursor. Otherwise it is only
		// deactivated so onResume can requery it.
		if(isFinishing()) {
			adapter.changeCursor(null);
		} else {
			final Cursor cursor = adapter.getCursor();
			if(cursor != null) {
				cursor.deactivate();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem item = menu.add(Menu.NONE,
			R.id.menu_insert,
			Menu.NONE,
			R.string.quick_notes_add)
			.setIcon(android.R.drawable.ic_menu_add);
		item.setAlphabeticShortcut('n');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		switch(item.getItemId()) {
			case R.id.menu_insert: {
				ret = true;
				// Resetting the id makes the shared edit dialog open in add mode instead of
				// editing the last targeted note.
				mId = -1;
				showDialog(EDIT_DIALOG_ID);
			} break;

			default: {
				ret = super.onOptionsItemSelected(item);
			} break;
		}

		return ret;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu,
		final View v,
		final ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info;
		// Context menus that are not built from an adapter row carry another info type and get no
		// menu items.
		try {
			info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		} catch(ClassCastException e) {
			return;
		}

		if(info.position == 0) {
			mId = -1;
			menu.setHeaderIcon(R.drawable.ic_dialog_add);
			menu.setHeaderTitle(R.string.quick_notes_add);
			menu.add(ContextMenu.NONE,
				R.id.menu_insert,
				ContextMenu.NONE,
				R.string.quick_notes_new);
		} else {
			// One is subtracted for the header: a long press on position 3 reads cursor row 2.
			final Cursor cursor = (Cursor)getListAdapter().getItem(info.position - 1);
			if(cursor == null) {
				mId = -1;
			} else {
				// The note is remembered now because onContextItemSelected only receives the menu
				// item id.
				mId = cursor.getLong(INDEX_ID);

				menu.setHeaderIcon(R.drawable.ic_dialog_bookmark);
				menu.setHeaderTitle(cursor.getString(INDEX_TITLE));

				menu.add(ContextMenu.NONE,
					R.id.menu_edit,
					ContextMenu.NONE,
					R.string.quick_notes_edit);
				menu.add(ContextMenu.NONE,
					R.id.menu_delete,
					ContextMenu.NONE,
					R.string.quick_notes_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;

		switch(item.getItemId()) {
			// This case falls through into menu_edit after clearing mId, so insert opens the same
			// edit dialog in add mode.
			case R.id.menu_insert: {
				mId = -1;
			}
			case R.id.menu_edit: {
				showDialog(EDIT_DIALOG_ID);
			} break;

			case R.id.menu_delete: {
				showDialog(DELETE_DIALOG_ID);
			} break;

			default: {
				ret = false;
			} break;
		}

		return ret;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch(id) {
			case EDIT_DIALOG_ID: {
				// Null makes initEditDialog build a new dialog. This runs only on the first show;
				// later shows are updated by onPrepareDialog.
				dialog = initEditDialog(null);
			} break;

			case DELETE_DIALOG_ID: {
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.quick_notes_delete)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getDeleteConfirmationMessage())
					.setCancelable(false)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									// Only a positive id deletes. Afterwards mId is reset so a
									// later dialog cannot target the removed row.
									if(mId > 0) {
										final Uri uri = ContentUris.withAppendedId(
											Alarms.QuickNotes.CONTENT_URI,
											mId);
										mContentResolver.delete(uri, null, null);

										mId = -1;
									}
								}
							})
					.create();
			} break;

			default: {
				dialog = super.onCreateDialog(id);
			} break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
			case EDIT_DIALOG_ID: {
				// The existing dialog is reused: it gets a new title and its text is refilled for
				// the current mId.
				initEditDialog((AlertDialog)dialog);
			} break;

			case DELETE_DIALOG_ID: {
				((AlertDialog)dialog).setMessage(getDeleteConfirmationMessage());
			} break;

			default: {
				// Do nothing.
			} break;
		}
	}

	@Override
	protected void onListItemClick(final ListView l,
		final View v,
		final int position,
		final long id) {
		// The header row opens the add dialog and keeps the list open.
		if(position == 0) {
			mId = -1;
			showDialog(EDIT_DIALOG_ID);
		} else {
			// id is the row's _id from the adapter. Only a positive id is returned as a
			// quick-notes URI with RESULT_OK; otherwise the activity finishes without setting a
			// result.
			if(id > 0) {
				final Intent intent = new Intent();
				final Uri uri = ContentUris.withAppendedId(Alarms.QuickNotes.CONTENT_URI, id);
				intent.setData(uri);

				setResult(Activity.RESULT_OK, intent);
			}

			finish();
		}
	}

	/**
	 * Looks up the title of note mId with a single-row query. It returns an empty string when mId
	 * is not positive, the query returns null, or no row matches.
	 */
	private String getName() {
		String name = "";
		if(mId > 0) {
			final Uri uri = ContentUris.withAppendedId(
				Alarms.QuickNotes.CONTENT_URI,
				mId);
			final Cursor cursor = mContentResolver.query(uri, PROJECTION, null, null, null);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					name = cursor.getString(INDEX_TITLE);
				}
				cursor.close();
			}
		}
		return name;
	}

	private String getDeleteConfirmationMessage() {
		final String name = getName();
		// An empty name, for example after the note was removed, falls back to a generic prompt
		// without a title.
		return !TextUtils.isEmpty(name) ?
			getString(R.string.quick_notes_delete_confirmation, name) :
			getString(R.string.quick_notes_delete_note);
	}

	/**
	 * With mId above zero, the field is prefilled with the stored title under the edit heading;
	 * otherwise it gets the caller's note under the add heading. A null dialog is built fresh; a
	 * given one is updated in place.
	 */
	private Dialog initEditDialog(final AlertDialog dialog) {
		final String name;
		final int title;
		if(mId > 0) {
			name = getName();
			title = R.string.quick_notes_edit_title;
		} else {
			name = mInsertedNote;
			title = R.string.quick_notes_add;
		}

		AlertDialog ret = dialog;
		if(ret == null) {
			// The layout is inflated with the default theme context from BaseUtils, not with this
			// activity's theme.
			final Context context = BaseUtils.getDefaultThemeContext(this);
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View layout = inflater.inflate(R.layout.edit_template, null);
			final EditText editTemplate = (EditText)layout.findViewById(R.id.edit_template);
			editTemplate.setText(name);
			editTemplate.selectAll();

			ret = new AlertDialog.Builder(this)
				.setTitle(title)
				.setIcon(R.drawable.ic_dialog_bookmark)
				.setView(layout)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								final String newName = editTemplate.getText().toString();
								// Empty text saves nothing. mId is read when OK is pressed, not
								// when the dialog was built, so the reused dialog follows the
								// current target.
								if(!TextUtils.isEmpty(newName)) {
									final ContentValues cv = new ContentValues();
									cv.put("title", newName);
									if(mId > 0) {
										final Uri uri = ContentUris.withAppendedId(
											Alarms.QuickNotes.CONTENT_URI,
											mId);
										// Only updates stamp modified here, which moves the edited
										// note to the top of the list.
										cv.put("modified",
											System.currentTimeMillis());
										mContentResolver.update(uri, cv, null, null);
									} else {
										mContentResolver.insert(Alarms.QuickNotes.CONTENT_URI, cv);
									}
								}
							}
						})
					.create();
		} else {
			ret.setTitle(title);
			// The text field lives in this dialog's own view, so it is found through the dialog.
			final EditText editTemplate = (EditText)ret.findViewById(R.id.edit_template);
			editTemplate.setText(name);
			editTemplate.selectAll();
		}

		return ret;
	}
}
