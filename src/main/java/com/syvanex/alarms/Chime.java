/*
 * Edits one chime entry, an alarm item whose type is forced to chime, and saves it through the
 * content resolver. startEdit picks edit or insert from the launching intent, setDBItem loads the
 * row (or newDBItem builds defaults) into mDBItem, and put pushes it into the widgets. The
 * widgets' callbacks write changes straight back into the shared mDBItem. Save, back and discard
 * all finish the activity: save and back first persist mDBItem by update (edit) or insert, while
 * discard drops it. init must run before startEdit, because put and the callbacks use the widgets
 * it binds.
 */
package com.syvanex.alarms;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * Chime editor activity.
 */
public class Chime
	extends Activity
	implements View.OnClickListener,
	           RepeatOn.OnDaysOfWeekSetListener,
	           FromToTime.OnTimeSetListener,
	           EnableAlarm.OnEnableAlarmClickListener,
	           SoundPicker.GetSoundCallback
{
	private static final String TAG = "Chime";

	private static final String CHIME_DB_ITEM_BUNDLE_KEY = "chime_db_item";

	/**
	 * Editing mode chosen in startEdit; doSave uses it to choose between update and insert.
	 */
	private static final int STATE_UNKNOWN = 0;
	private static final int STATE_EDIT = 1;
	private static final int STATE_INSERT = 2;

	/**
	 * Dialog ids registered with FromToTime and SoundPicker in init; onTimeSet receives the time
	 * ids back to tell start from stop.
	 */
	private static final int START_TIME_DIALOG_ID = 1;
	private static final int STOP_TIME_DIALOG_ID = 2;
	private static final int SELECT_SOUND_TYPE_DIALOG_ID = 3;

	private static final int SAVE_ID = Menu.FIRST;
	private static final int DISCARD_ID = Menu.FIRST + 1;

	private static final int EDIT_SOUND_REQUEST = 1;

	private int mState;
	private Uri mUri;
	/**
	 * Model shared by every callback; it stays null until setDBItem runs or a saved instance
	 * restores it.
	 */
	private AlarmDBItem mDBItem = null;

	private ContentResolver mContentResolver;
	private View mChimeContainer;
	private EnableAlarm mEnableAlarm;
	private Spinner mEverySpinner;
	private FromToTime mFromToTime;
	private RepeatOn mRepeatOn;
	private SoundPicker mSoundPicker;

	/**
	 * Repeat frequencies for a minutely repeat, indexed by spinner position; for example, position
	 * 6 gives 60, which matches the default in newDBItem.
	 */
	private static final int[] CHIME_INTERVAL = new int[]{
			15,
			20,
			25,
			30,
			40,
			45,
			60,
			90,
			120,
			180,
			240
	};

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		BaseUtils.setTheme(this);
		setContentView(R.layout.chime);

		mContentResolver = getContentResolver();

		init();

		// With a saved bundle, startEdit skips loading and leaves it to onRestoreInstanceState.
		startEdit(getIntent(), icicle);
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle)
	{
		super.onSaveInstanceState(icicle);
		if (mDBItem != null) {
			get();
			icicle.putParcelable(CHIME_DB_ITEM_BUNDLE_KEY, mDBItem);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle)
	{
		super.onRestoreInstanceState(icicle);
		mDBItem = icicle.getParcelable(CHIME_DB_ITEM_BUNDLE_KEY);
		// No parceled item, so the item is rebuilt from the database or from defaults, then put()
		// refreshes the spinner, sound title and visibility.
		if (mDBItem == null) {
			setDBItem();
		}
		put();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		String action = intent.getAction();
		if (Intent.ACTION_EDIT.equals(action) ||
		    Intent.ACTION_VIEW.equals(action) ||
		    Intent.ACTION_INSERT.equals(action)) {
			startEdit(intent, null);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Volume keys then change the alarm stream while the editor is shown.
		setVolumeControlStream(AudioManager.STREAM_ALARM);
		if (mDBItem == null) {
			setDBItem();
		}
		// The repeat's date format is refreshed first, so the time view below formats with the
		// current system settings.
		mDBItem.getRepeat().setDateFormat(this);
		mFromToTime.updateTime(mDBItem.getRepeat());
		mRepeatOn.setDaysOfWeek(this, mDBItem.getRepeat(), RepeatOn.SET_DAYS | RepeatOn.SET_LABELS);
		mEnableAlarm.setEnabled(mDBItem);
	}

	@Override
	protected void onActivityResult(int requestCode,
	                                int resultCode,
	                                Intent intent)
	{
		// Only a successful result from the sound picker is handled; the picker writes the chosen
		// sound into mDBItem's sound.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case EDIT_SOUND_REQUEST:
					mSoundPicker.onActivityResult(mDBItem.getSound(), intent);
					break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case START_TIME_DIALOG_ID:
				dialog = mFromToTime.onCreateFromDialog(mDBItem.getRepeat());
				break;
			case STOP_TIME_DIALOG_ID:
				dialog = mFromToTime.onCreateToDialog(mDBItem.getRepeat());
				break;
			case SELECT_SOUND_TYPE_DIALOG_ID:
				dialog = mSoundPicker.onCreateDialog();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id) {
			case START_TIME_DIALOG_ID:
				mFromToTime.onPrepareFromDialog(dialog, mDBItem.getRepeat());
				break;
			case STOP_TIME_DIALOG_ID:
				mFromToTime.onPrepareToDialog(dialog, mDBItem.getRepeat());
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		menu.add(0, SAVE_ID, 0, R.string.menu_save)
				.setAlphabeticShortcut('\n')
				.setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, DISCARD_ID, 0, R.string.menu_discard)
				.setAlphabeticShortcut('q')
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	// Called when an option menu item has been selected by the user.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId()) {
			case SAVE_ID:
				doSave();
				result = true;
				break;
			case DISCARD_ID:
				doDiscard();
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode,
	                         KeyEvent event)
	{
		boolean result;

		switch (keyCode) {
			// Back saves instead of discarding; returning true consumes the key, and doSave
			// finishes the activity.
			case KeyEvent.KEYCODE_BACK:
				doSave();
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}

		return result;
	}

	public void onClick(View view)
	{
		switch (view.getId()) {
			case R.id.save_button:
				doSave();
				break;
			case R.id.discard_button:
				doDiscard();
				break;
		}
	}

	public void onDaysOfWeekSet(View view)
	{
		AlarmRepeat repeat = mDBItem.getRepeat();
		// The days come from the RepeatOn widget, which reads them relative to the current repeat,
		// and the enable title is then refreshed to the new next-chime text.
		repeat.setRepeatOn(mRepeatOn.getDaysOfWeek(repeat));
		mEnableAlarm.setTitle(mDBItem);
	}

	public void onTimeSet(int dlgId, int hour, int minute)
	{
		AlarmRepeat repeat = mDBItem.getRepeat();
		switch (dlgId) {
			case START_TIME_DIALOG_ID:
				// The picked minute and hour are folded into millis based on the repeat's current
				// repeat time, with zeros for the other two fields.
				repeat.setStartTime(repeat.getMillis(repeat.getRepeatTime(), 0, 0, minute, hour));
				mFromToTime.updateFromTime(repeat);
				break;
			case STOP_TIME_DIALOG_ID:
				repeat.setStopTime(repeat.getMillis(repeat.getRepeatTime(), 0, 0, minute, hour));
				mFromToTime.updateToTime(repeat);
				break;
		}
		mEnableAlarm.setTitle(mDBItem);
	}

	public void onEnableAlarmClick(boolean enabled)
	{
		// Enabled is stored as 1 or 0, and the settings container is shown or hidden to match.
		mDBItem.getItem().setEnabled(enabled ? 1 : 0);
		mEnableAlarm.setTitle(mDBItem);
		setVisibility();
	}

	public AlarmSound getSound()
	{
		// Returns null until the item is loaded.
		return (mDBItem != null)? mDBItem.getSound() : null;
	}

	private void init()
	{
		mChimeContainer = findViewById(R.id.chime_container);

		mEnableAlarm = (EnableAlarm)findViewById(R.id.enable_alarm);
		mEnableAlarm.setOnEnableAlarmClickListener(this);
		mEnableAlarm.setTitleOff(getString(R.string.chime_enable_chime_label));
		mEnableAlarm.setTitleOn(getString(R.string.chime_next_label));

		mEverySpinner = (Spinner)findViewById(R.id.chime_interval_spinner);
		mEverySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent,
			                           View v, int position, long id)
			{
				// Spinner positions must line up with CHIME_INTERVAL.
				mDBItem.getRepeat().setRepeatFrequency(CHIME_INTERVAL[position]);
				mEnableAlarm.setTitle(mDBItem);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		mFromToTime = (FromToTime)findViewById(R.id.from_to_time);
		mFromToTime.setOnTimeSetListener(this, START_TIME_DIALOG_ID, STOP_TIME_DIALOG_ID);

		mRepeatOn = (RepeatOn)findViewById(R.id.edit_repeat_repeat_on);
		mRepeatOn.setOnDaysOfWeekSetListener(this);

		mSoundPicker = (SoundPicker)findViewById(R.id.sound_picker);
		mSoundPicker.set(EDIT_SOUND_REQUEST, SELECT_SOUND_TYPE_DIALOG_ID, SoundPicker.CHIME_SOUND_FLAG, this);

		findViewById(R.id.save_button).setOnClickListener(this);
		findViewById(R.id.discard_button).setOnClickListener(this);
	}

	private void setVisibility()
	{
		if (mDBItem.getItem().getEnabled() != 0) {
			mChimeContainer.setVisibility(View.VISIBLE);
		} else {
			mChimeContainer.setVisibility(View.GONE);
		}
	}

	private void startEdit(Intent intent,
	                       Bundle icicle)
	{
		mState = STATE_UNKNOWN;
		String action = intent.getAction();
		mUri = intent.getData();
		// Edit needs both a data URI and an EDIT or VIEW action; anything else, such as INSERT or
		// a missing URI, opens a new item.
		if (mUri != null && (Intent.ACTION_EDIT.equals(action) || Intent.ACTION_VIEW.equals(action))) {
			mState = STATE_EDIT;
		} else {
			mState = STATE_INSERT;
		}

		if (mState == STATE_UNKNOWN) {
			Log.e(TAG, "Cannot resolve intent: " + intent);
			finish();
		} else if (icicle == null) {
			setDBItem();
			put();
		}
	}

	private void doSave()
	{
		if (mState == STATE_EDIT) {
			save();
		} else if (mState == STATE_INSERT) {
			insert();
		} else {
			Log.e(TAG, "Unknown state in doSave(): " + mState);
		}

		// The activity finishes after a save, whatever the state.
		finish();
	}

	private void doDiscard()
	{
		finish();
	}

	private void setDBItem()
	{
		if (mState == STATE_EDIT) {
			Cursor cursor = mContentResolver.query(mUri, EditAlarm.PROJECTION, null, null, null);
			// An empty or missing cursor falls back to defaults, so an unknown URI still gives an
			// editable item; the cursor is closed on both paths.
			if (cursor != null && cursor.moveToFirst()) {
				if (mDBItem == null) {
					mDBItem = new AlarmDBItem();
				}
				mDBItem.get(cursor);
			} else {
				newDBItem();
			}
			if (cursor != null) {
				cursor.close();
			}
		} else {
			newDBItem();
		}
	}

	private void newDBItem()
	{
		// An existing item is reused, so sounds it already holds are kept; only empty sound fields
		// get defaults.
		if (mDBItem == null) {
			mDBItem = new AlarmDBItem();
		}
		AlarmItem item = mDBItem.getItem();
		AlarmRepeat repeat = mDBItem.getRepeat();
		AlarmSound sound = mDBItem.getSound();

		item.setEnabled(0);
		item.setType(Alarms.Events.TYPE_CHIME);
		item.setTitle(getString(R.string.chime_title));

		Uri defaultSound = null;
		if (TextUtils.isEmpty(sound.getSound())) {
			// The default alarm sound is looked up at most once and fills both the sound and the
			// reminder sound.
			defaultSound = Alarms.getDefaultAlarmSound(this);
			if (defaultSound != null) {
				sound.setSound(defaultSound.toString());
			}
		}
		if (TextUtils.isEmpty(sound.getReminderSound())) {
			if (defaultSound == null) {
				defaultSound = Alarms.getDefaultAlarmSound(this);
			}
			if (defaultSound != null) {
				sound.setReminderSound(defaultSound.toString());
			}
		}

		// Defaults: disabled, every 60 minutes from 8:00 to 20:00, every day, with no end date.
		repeat.setRepeatType(RepeatInfo.REPEAT_MINUTELY);
		repeat.setRepeatFrequency(60);
		repeat.setEndDate(RepeatInfo.NO_END_DATE);
		repeat.setRepeatFlags(0);
		repeat.setStartTime(repeat.getMillis(repeat.getRepeatTime(), 0, 0, 0, 8));
		repeat.setStopTime(repeat.getMillis(repeat.getRepeatTime(), 0, 0, 0, 20));
		repeat.setRepeatOn(RepeatInfo.EVERYDAY);
	}

	private void insert()
	{
		get();

		ContentValues values = new ContentValues();
		mDBItem.put(values);

		// mUri is replaced by the new row's URI, which is returned to the caller as the result
		// data.
		mUri = mContentResolver.insert(Alarms.Events.CONTENT_URI, values);
		setResult(RESULT_OK, (new Intent()).setData(mUri));

		if (mDBItem.getItem().getEnabled() != 0) {
			Toast.makeText(this, R.string.chime_enabled_toast, Toast.LENGTH_SHORT).show();
		}
	}

	private void save()
	{
		get();

		ContentValues values = new ContentValues();
		mDBItem.put(values);

		// Writes over the existing row at the URI the editor was opened with.
		mContentResolver.update(mUri, values, null, null);
		setResult(RESULT_OK, (new Intent()).setData(mUri));

		if (mDBItem.getItem().getEnabled() != 0) {
			Toast.makeText(this, R.string.chime_enabled_toast, Toast.LENGTH_SHORT).show();
		}
	}

	private void get()
	{
		AlarmItem item = mDBItem.getItem();
		// Fixes the fields the editor does not expose, before saving or parceling.
		item.setType(Alarms.Events.TYPE_CHIME);
		item.setTitle(getString(R.string.chime_title));

		AlarmSound sound = mDBItem.getSound();
		sound.setRepeatSoundCount(0);
		sound.setRepeatAlarmCount(0);
	}

	private void put()
	{
		// Pushes only the sound title, interval and visibility; times and days are refreshed in
		// onResume.
		updateSound();
		updateChimeInterval();
		setVisibility();
	}

	private void updateChimeInterval()
	{
		// Selects the spinner position that BaseUtils.findMapping gives for the stored frequency
		// in CHIME_INTERVAL.
		mEverySpinner.setSelection(
				BaseUtils.findMapping(mDBItem.getRepeat().getRepeatFrequency(), CHIME_INTERVAL));
	}

	private void updateSound()
	{
		mSoundPicker.updateTitle(mDBItem.getSound());
	}
}
