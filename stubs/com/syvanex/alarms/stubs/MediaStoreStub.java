/*
 * Stand-in for the device's media store, which the Robolectric host lacks: a content provider at
 * the authority "media" that keeps the audio rows it is given and answers queries on them, so that
 * RingtoneManager's titles and alarm sounds and MusicPicker's track list work as on a device. Each
 * added track is also made known to the host's MediaPlayer, as the device's media files would be.
 */
package com.syvanex.alarms.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MediaStoreStub extends ContentProvider {
	private SQLiteDatabase mDb;

	/** Registers the stand-in at the authority "media" of this test's application. */
	public static MediaStoreStub install() {
		return Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
	}

	/** Adds an audio track as the device would hold it and returns its content URI. */
	public Uri addTrack(Context context, String title, String artist, int durationMs) {
		return addTrack(context, title, artist, durationMs, false);
	}

	/** The same, for a track that the device also offers as an alarm sound when isAlarm is set. */
	public Uri addTrack(Context context, String title, String artist, int durationMs, boolean isAlarm) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		values.put(MediaStore.Audio.Media.DURATION, durationMs);
		values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
		Uri uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		return uri;
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		// a table per volume: RingtoneManager asks the internal one too, which holds no tracks here
		for (String volume : new String[] { MediaStore.VOLUME_INTERNAL, MediaStore.VOLUME_EXTERNAL }) {
			mDb.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
					+ " title_key TEXT, artist TEXT, duration INTEGER, is_alarm INTEGER DEFAULT 0)");
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (isItem(uri)) {
			selection = "_id=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return mDb.query(volume(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// the device's sort key of the title, which RingtoneManager sorts on
		values.put(MediaStore.Audio.Media.TITLE_KEY,
				values.getAsString(MediaStore.Audio.Media.TITLE).toLowerCase());
		return ContentUris.withAppendedId(uri, mDb.insert(volume(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static String volume(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	private static boolean isItem(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+");
	}
}
