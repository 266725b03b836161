/*
 * Lets the user pick one audio track from the external media store. onCreate turns the incoming
 * existing URI into mSelectedId, runs a managed query of id, title, artist and duration sorted by
 * title, and binds it through a SimpleCursorAdapter whose ViewBinder is this activity. A tapped
 * row ends the activity with RESULT_OK.
 */
package com.syvanex.alarms;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Lists the audio tracks of the media store, marks the track given as
 * RingtoneManager.EXTRA_RINGTONE_EXISTING_URI and returns the picked track's URI as the result data.
 */
public class MusicPicker extends ListActivity implements SimpleCursorAdapter.ViewBinder {
	private static final String[] PROJECTION = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.DURATION,
	};

	private static final Uri TRACKS_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

	/**
	 * Id of the track to mark; stays -1 when no existing URI was given or it lies outside the
	 * tracks collection.
	 */
	private long mSelectedId = -1;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		BaseUtils.setTheme(this);
		setTitle(R.string.music_picker_title);
		setContentView(R.layout.music_picker);

		Uri existing = getIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
		// The trailing "/" admits only item URIs under the tracks collection, so parseId reads a
		// track id from the last segment and not from some other provider's path.
		if (existing != null && existing.toString().startsWith(TRACKS_URI.toString() + "/")) {
			mSelectedId = ContentUris.parseId(existing);
		}

		Cursor cursor = managedQuery(TRACKS_URI, PROJECTION, null, null, MediaStore.Audio.Media.TITLE);
		// The four projection columns feed the four views in order: _id drives play_indicator,
		// title goes to line1, artist to line2 and duration to the duration field.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.music_picker_item, cursor,
				PROJECTION, new int[] { R.id.play_indicator, R.id.line1, R.id.line2, R.id.duration });
		adapter.setViewBinder(this);
		setListAdapter(adapter);
	}

	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		switch (view.getId()) {
			case R.id.play_indicator:
				view.setVisibility(cursor.getLong(columnIndex) == mSelectedId ? View.VISIBLE : View.INVISIBLE);
				return true;
			case R.id.line2:
				String artist = cursor.getString(columnIndex);
				((TextView) view).setText(TextUtils.isEmpty(artist) ? getString(R.string.unknown_artist_name) : artist);
				return true;
			// The store gives milliseconds and formatElapsedTime wants seconds, so 185000 becomes
			// 185 and shows as 3:05.
			case R.id.duration:
				((TextView) view).setText(DateUtils.formatElapsedTime(cursor.getLong(columnIndex) / 1000));
				return true;
		}
		// Returning false leaves line1 to the adapter's own binding, which sets the title text.
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(TRACKS_URI, id)));
		finish();
	}
}
