/*
 * Lets the user edit one AlarmSound: the alarm and reminder sounds, volume, vibration, LED mode,
 * and how often the sound and the whole alert repeat. The item arrives as an intent extra or from
 * saved state, and put() copies it into the buttons and spinners. The spinner listeners, dialog
 * callbacks, picker results and onVolumeSet then write changes back into mItem, the one object
 * every handler shares. doSave, doSetAsDefault and onSaveInstanceState each call get() first,
 * which copies all four spinner positions into the item. Each choice list is a static int array
 * whose positions match a string-array resource, so a position picked in the UI indexes straight
 * into that array.
 */
package com.syvanex.alarms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

public class EditSound extends Activity implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener, SoundPicker.GetSoundCallback, VolumeDialog.OnVolumeSetListener {
	/**
	 * Key under which mItem is kept in the instance state bundle across recreation.
	 */
	private static final String ALARM_SOUND_BUNDLE_KEY = "alarm_sound";
	
	/**
	 * Dialog id for the slider dialog opened from the last row of the volume list.
	 */
	private static final int CUSTOM_VOLUME_DIALOG_ID = 4;
	/**
	 * Position of the custom entry in the volume lists. It equals VOLUME_VALUES.length, so it sits
	 * one past the last preset, and mapVolumeToIndex returns it for any volume that is not a
	 * preset.
	 */
	private static final int CUSTOM_VOLUME_INDEX = 5;

	/**
	 * Id of the preview notification posted while the LED list is open. It is cancelled on each
	 * new pick, on dismiss and in onPause.
	 */
	private static final int SAMPLE_NOTIFICATION_ID = 25555;

	/**
	 * Dialog id and request code for the alarm sound picker share the value 1 without clashing,
	 * because onCreateDialog and onActivityResult each switch on their own kind of id.
	 */
	private static final int SELECT_SOUND_TYPE_DIALOG_ID = 1;
	private static final int SELECT_SOUND_REQUEST = 1;

	private static final int SELECT_REMINDER_SOUND_TYPE_DIALOG_ID = 2;
	private static final int SELECT_REMINDER_SOUND_REQUEST = 2;

	private static final int SELECT_VOLUME_DIALOG_ID = 3;

	/**
	 * Preset volumes in the same order as the volume_entries and volume_values resources. A stored
	 * volume not in this list is shown as a custom level.
	 */
	private static final int[] VOLUME_VALUES = {
		Alarms.Events.VOLUME_SYSTEM_ALARM,
		Alarms.Events.VOLUME_SYSTEM_RINGER,
		Alarms.Events.VOLUME_SYSTEM_MEDIA,
		Alarms.Events.VOLUME_SILENT,
		Alarms.Events.VOLUME_ASCENDING,
	};

	/**
	 * Positions match the led_values resource, which labels both the button and the dialog rows.
	 */
	private static final int[] LED = {
		Alarms.Events.LED_NONE,
		Alarms.Events.LED_FAST_GREEN,
		Alarms.Events.LED_SLOW_GREEN,
		Alarms.Events.LED_SLOW_ORANGE,
		Alarms.Events.LED_SOLID_GREEN,
		Alarms.Events.LED_SOLID_ORANGE,
		Alarms.Events.LED_SOLID_RED,
	};

	/**
	 * Positions match vibrate_entries and vibrate_values. After the four named modes come the
	 * plain values 1 to 10, which are stored as they are.
	 */
	private static final int[] VIBRATE = {
		Alarms.Events.VIBRATE_SYSTEM_PHONE,
		Alarms.Events.VIBRATE_SYSTEM_NOTIFICATION,
		Alarms.Events.VIBRATE_OFF,
		Alarms.Events.VIBRATE_REPEATED,
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		8,
		9,
		10,
	};

	/**
	 * Play counts for the repeat-sound spinner. The list starts at 1, and the interval row is
	 * shown only for counts above 1.
	 */
	private static final int[] REPEAT_SOUND = {
		1,
		2,
		3,
		5,
		7,
		10,
		12,
		15,
		17,
		20,
		25,
		30,
		35,
		50,
		100,
		200,
		1000,
	};

	// Seconds
	private static final int[] REPEAT_SOUND_INTERVAL = {
		0,
		2,
		3,
		5,
		7,
		10,
		15,
		20,
		30,
		60,
		120,
		180,
		300,
		420,
		600,
	};

	/**
	 * Alert repeat counts. The first entry is 0, and choosing it hides the reminder sound and
	 * interval rows.
	 */
	private static final int[] REPEAT_ALERT = {
		0,
		1,
		2,
		3,
		5,
		7,
		10,
		12,
		15,
		17,
		20,
		25,
		50,
		1000,
	};

	// Seconds
	private static final int[] REPEAT_ALERT_INTERVAL = {
		30,
		60,
		120,
		180,
		300,
		420,
		600,
		900,
		1200,
		1500,
		1800,
		2400,
		2700,
		3600,
	};

	/**
	 * Menu item ids, handled in onMenuItemSelected.
	 */
	private static final int SAVE_ID = Menu.FIRST;
	private static final int DISCARD_ID = Menu.FIRST + 1;
	private static final int SET_AS_DEFAULT_ID = Menu.FIRST + 2;

	/**
	 * The item being edited. It stays null until onCreate or onRestoreInstanceState sets it.
	 */
	private AlarmSound mItem = null;
	
	private Button mVolumeButton;
	private Button mVibrationButton;
	private Button mLEDButton;
	/**
	 * Both adapters are built the first time their dialog opens and reused for every later dialog.
	 */
	private ArrayAdapter<CharSequence> mLEDAdapter = null;
	private ArrayAdapter<CharSequence> mVibrateAdapter = null;
	private Spinner mRepeatSoundIntervalSpinner;
	private Spinner mRepeatAlertIntervalSpinner;
	private Spinner mRepeatSoundSpinner;
	private Spinner mRepeatAlertSpinner;
	private SoundPicker mSoundPicker;
	private SoundPicker mReminderSoundPicker;
	private AlertDialog mLEDDialog;
	private AlertDialog mSelectVolumeDialog;
	private VolumeDialog mVolumeDialog;
	private AlertDialog mVibrateDialog;
	private AudioManager mAudioManager;
	private Vibrator mVibrator;
	private NotificationManager mNotificationManager;
	/**
	 * List position currently picked in whichever of the vibrate or LED dialogs is open. It is set
	 * when the dialog is built, moved by each row tap, and read when OK is pressed.
	 */
	private int mWhichClicked;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		BaseUtils.setTheme(this);
		setContentView(R.layout.edit_sound);
		
		init();
		
		// With saved state, the item is not read from the intent here; onRestoreInstanceState
		// restores it later in the start-up sequence.
		if (icicle == null) {
			mItem = (AlarmSound)getIntent().getParcelableExtra("com.syvanex.alarms.extra.SOUND");
			// Without the extra, a new AlarmSound with its own defaults is edited.
			if (mItem == null) {
				mItem = new AlarmSound();
			}
			put();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		mItem = (AlarmSound)icicle.getParcelable(ALARM_SOUND_BUNDLE_KEY);
		// Falls back to a fresh AlarmSound if the bundle holds none, then refreshes every control
		// from it.
		if (mItem == null) {
			mItem = new AlarmSound();
		}
		put();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		// The interval spinners have no listener, so their choices are read in first.
		get();
		icicle.putParcelable(ALARM_SOUND_BUNDLE_KEY, mItem);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops any vibration or LED preview left running by an open dialog, so it does not
		// continue while the activity is hidden.
		mVibrator.cancel();
		mNotificationManager.cancel(SAMPLE_NOTIFICATION_ID);
		if (mVolumeDialog != null) {
			mVolumeDialog.onStopActivity();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// This activity Notification's/Alert's audio stream
		setVolumeControlStream(AudioManager.STREAM_ALARM);

		// Pairs with the onStopActivity call in onPause for a volume dialog that already exists.
		if (mVolumeDialog != null) {
			mVolumeDialog.onRestartActivity();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Enter triggers save, and 'q' triggers discard.
		menu.add(0, SAVE_ID, 0, R.string.menu_save).setAlphabeticShortcut('\n').setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, DISCARD_ID, 0, R.string.menu_discard).setAlphabeticShortcut('q').setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, SET_AS_DEFAULT_ID, 0, R.string.menu_set_as_default).setIcon(android.R.drawable.ic_menu_set_as);

		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case SAVE_ID:
				doSave();
				return true;
			case DISCARD_ID:
				doDiscard();
				return true;
			case SET_AS_DEFAULT_ID:
				doSetAsDefault();
				return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back saves the edits and returns RESULT_OK. Only Discard returns RESULT_CANCELED.
			case KeyEvent.KEYCODE_BACK:
				doSave();
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Copies the spinner positions into the item, then returns it under the same extra key it was
	 * received with.
	 */
	private void doSave() {
		get();

		setResult(RESULT_OK, new Intent().putExtra("com.syvanex.alarms.extra.SOUND", mItem));
		finish();
	}

	private void doDiscard() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Writes the current settings to the default shared preferences but keeps the activity open,
	 * so the user can still save or discard.
	 */
	private void doSetAsDefault() {
		// Save the state first
		get();
		mItem.put(PreferenceManager.getDefaultSharedPreferences(this));
		Toast.makeText(this, R.string.edit_sound_set_as_toast, Toast.LENGTH_SHORT).show();
	}

	private static String getTitle(Context context, String uriString) {
		// A null or empty string is passed back unchanged. For example, "" returns "", which
		// getSoundTitle turns into the sound_none text.
		return TextUtils.isEmpty(uriString) ? uriString : getTitle(context, Uri.parse(uriString));
	}

	private static String getTitle(Context context, Uri uri) {
		// A sound that the device can no longer open gives no ringtone, and so no title.
		Ringtone ringtone = (uri == null) ? null : RingtoneManager.getRingtone(context, uri);
		return (ringtone == null) ? null : ringtone.getTitle(context);
	}

	/**
	 * Gives a display name for a sound. The sound_none text is used whenever no title is found,
	 * whether the uri is empty or gives no ringtone.
	 */
	public static String getSoundTitle(Context context, String uri) {
		String title = getTitle(context, uri);
		return TextUtils.isEmpty(title) ? context.getResources().getString(R.string.sound_none) : title;
	}

	public static String getSoundTitle(Context context, Uri uri) {
		String title = getTitle(context, uri);
		return TextUtils.isEmpty(title) ? context.getResources().getString(R.string.sound_none) : title;
	}

	private void init() {
		// No volume dialog exists until CUSTOM_VOLUME_DIALOG_ID is first shown, which is why
		// onPause, onResume and onPrepareDialog check it for null.
		mVolumeDialog = null;
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		mVolumeButton = (Button)findViewById(R.id.edit_sound_volume_button); 
		mVibrationButton = (Button)findViewById(R.id.edit_sound_vibrate_button); 
		mLEDButton = (Button)findViewById(R.id.edit_sound_led_button); 
		mVolumeButton.setOnClickListener(this);
		mVibrationButton.setOnClickListener(this);
		mLEDButton.setOnClickListener(this);

		mRepeatSoundIntervalSpinner = (Spinner)findViewById(R.id.edit_sound_repeat_sound_interval_spinner);
		mRepeatAlertIntervalSpinner = (Spinner)findViewById(R.id.edit_sound_repeat_alert_interval_spinner);

		mRepeatSoundSpinner = (Spinner)findViewById(R.id.edit_sound_repeat_sound_spinner);
		mRepeatSoundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			/*
			 * (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
			 */
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			/*
			 * (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
			 */
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Maps the spinner position to a count. For example, position 3 stores 5 plays,
				// which shows the interval row because 5 is above 1.
				mItem.setRepeatSoundCount(REPEAT_SOUND[position]);
				setRepeatSoundVisibility();
			}
		});

		mRepeatAlertSpinner = (Spinner)findViewById(R.id.edit_sound_repeat_alert_spinner);
		mRepeatAlertSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			/*
			 * (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
			 */
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			/*
			 * (non-Javadoc)
			 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
			 */
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// For example, position 0 stores a count of 0 and hides the reminder picker and
				// interval row.
				mItem.setRepeatAlarmCount(REPEAT_ALERT[position]);
				setRepeatAlertVisibility();
			}
		});

		mSoundPicker = (SoundPicker)findViewById(R.id.edit_sound_alarm_sound);
		// Gives the picker its request code, dialog id and flags. The reminder picker below gets
		// the second pair plus REMINDER_SOUND_FLAG.
		mSoundPicker.set(SELECT_SOUND_REQUEST, SELECT_SOUND_TYPE_DIALOG_ID, 0, this);
		mSoundPicker.setLabel(getString(R.string.edit_sound_alarm_sound_label));
		mSoundPicker.showEdit(false);

		mReminderSoundPicker = (SoundPicker)findViewById(R.id.edit_sound_reminder_sound);
		mReminderSoundPicker.set(SELECT_REMINDER_SOUND_REQUEST, SELECT_REMINDER_SOUND_TYPE_DIALOG_ID, SoundPicker.REMINDER_SOUND_FLAG, this);
		mReminderSoundPicker.setLabel(getString(R.string.edit_sound_reminder_sound_label));
		mReminderSoundPicker.showEdit(false);
		
		findViewById(R.id.save_button).setOnClickListener(this);
		findViewById(R.id.discard_button).setOnClickListener(this);

		// When the CHIME extra is true, the whole edit_sound_container view is hidden.
		if (getIntent().getBooleanExtra("com.syvanex.alarms.extra.CHIME", false)) {
			findViewById(R.id.edit_sound_container).setVisibility(View.GONE);
		}
	}

	/**
	 * Copies every field of mItem into the controls. Repeat-row visibility is not set here; it
	 * follows from the count spinners' listeners and from volume changes.
	 */
	private void put() {
		updateVolume();
		updateVibrate();
		updateLED();
		updateSound();
		updateRepeatSound();
		updateRepeatSoundInterval();
		updateRepeatAlert();
		updateRepeatAlertInterval();
	}

	/**
	 * Reads each spinner's position back through its value array. Because the position indexes the
	 * array directly, each spinner's entries must match its array in length and order.
	 */
	private void get() {
		mItem.setRepeatSoundCount(REPEAT_SOUND[mRepeatSoundSpinner.getSelectedItemPosition()]);
		mItem.setRepeatSoundInterval(REPEAT_SOUND_INTERVAL[mRepeatSoundIntervalSpinner.getSelectedItemPosition()]);
		mItem.setRepeatAlarmCount(REPEAT_ALERT[mRepeatAlertSpinner.getSelectedItemPosition()]);
		mItem.setRepeatAlarmInterval(REPEAT_ALERT_INTERVAL[mRepeatAlertIntervalSpinner.getSelectedItemPosition()]);
	}
	
	/**
	 * Returns the checked row for the volume list: the preset's position, or CUSTOM_VOLUME_INDEX
	 * for any other volume. For example, VOLUME_SILENT gives 3.
	 */
	private int mapVolumeToIndex() {
		int volume = mItem.getVolume();
		for (int i = 0; i < VOLUME_VALUES.length; i++) {
			if (VOLUME_VALUES[i] == volume) {
				return i;
			}
		}
		return CUSTOM_VOLUME_INDEX;
	}
	
	private void updateSound() {
		mSoundPicker.updateTitle(mItem);
		mReminderSoundPicker.updateTitle(mItem);
	}

	/**
	 * Labels the volume button. A preset uses its own text; any other volume is formatted into the
	 * custom entry. For example, a volume of 7 prints values[5] with 7 as the format argument.
	 */
	private void updateVolume() {
		boolean found = false;
		int i, volume = mItem.getVolume();
		String[] values = getResources().getStringArray(R.array.volume_values);
		for (i = 0; i < VOLUME_VALUES.length; i++) {
			if (VOLUME_VALUES[i] == volume) {
				found = true;
				break;
			}
		}
		if (found) {
			mVolumeButton.setText(values[i]);
		} else {
			mVolumeButton.setText(String.format(values[CUSTOM_VOLUME_INDEX], volume));
		}
	}

	private void updateVibrate() {
		String[] values = getResources().getStringArray(R.array.vibrate_values);
		// findMapping turns the stored mode into the position used to pick its label.
		mVibrationButton.setText(values[BaseUtils.findMapping(mItem.getVibrate(), VIBRATE)]);
	}

	private void updateLED() {
		String[] values = getResources().getStringArray(R.array.led_values);
		mLEDButton.setText(values[BaseUtils.findMapping(mItem.getLED(), LED)]);
	}

	private void updateRepeatSound() {
		// Each spinner is positioned at the index its stored value has in the matching array.
		mRepeatSoundSpinner.setSelection(BaseUtils.findMapping(mItem.getRepeatSoundCount(), REPEAT_SOUND));
	}

	private void updateRepeatSoundInterval() {
		mRepeatSoundIntervalSpinner.setSelection(BaseUtils.findMapping(mItem.getRepeatSoundInterval(), REPEAT_SOUND_INTERVAL));
	}

	private void updateRepeatAlert() {
		mRepeatAlertSpinner.setSelection(BaseUtils.findMapping(mItem.getRepeatAlarmCount(), REPEAT_ALERT));
	}
	
	private void updateRepeatAlertInterval() {
		mRepeatAlertIntervalSpinner.setSelection(BaseUtils.findMapping(mItem.getRepeatAlarmInterval(), REPEAT_ALERT_INTERVAL));
	}

	private void setRepeatSoundVisibility() {
		View view;
		boolean visible;
		
		view = findViewById(R.id.edit_sound_repeat_sound_container);
		// An ascending volume hides the repeat-sound container, and the interval row is updated
		// only while the volume is not ascending.
		if (mItem.getVolume() == Alarms.Events.VOLUME_ASCENDING) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			
			visible = mItem.getRepeatSoundCount() > 1;
			view = findViewById(R.id.edit_sound_repeat_sound_interval_container);
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private void setRepeatAlertVisibility() {
		View view;
		// The reminder picker, the interval row and the spinner's downward focus all follow
		// whether any repeat is set. With no repeat, focus moves from the spinner straight to the
		// save button.
		boolean visible = mItem.getRepeatAlarmCount() > 0;
		
		mReminderSoundPicker.setVisibility(visible ? View.VISIBLE : View.GONE);
		view = findViewById(R.id.edit_sound_repeat_alert_interval_container);
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		mRepeatAlertSpinner.setNextFocusDownId(visible ? R.id.edit_sound_repeat_alert_interval_spinner : R.id.save_button);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Android builds each id's dialog on its first showDialog and keeps it for later shows, so
		// values that must be fresh on each show are set in onPrepareDialog.
		switch (id) {
			case SELECT_SOUND_TYPE_DIALOG_ID:
				return mSoundPicker.onCreateDialog();
			case SELECT_REMINDER_SOUND_TYPE_DIALOG_ID:
				return mReminderSoundPicker.onCreateDialog();
			case SELECT_VOLUME_DIALOG_ID:
				// The checked row comes from mapVolumeToIndex only when this dialog is first
				// built.
				mSelectVolumeDialog = new AlertDialog.Builder(BaseUtils.getDefaultThemeContext(this))
									  	.setTitle(R.string.edit_sound_alarm_volume)
									  	.setSingleChoiceItems(R.array.volume_entries, mapVolumeToIndex(), this)
									  	.create();
				return mSelectVolumeDialog;
			case CUSTOM_VOLUME_DIALOG_ID:
				// Custom levels use the alarm stream, and the chosen level comes back through
				// onVolumeSet.
				mVolumeDialog = new VolumeDialog(this, R.string.edit_sound_custom_alarm_volume, AudioManager.STREAM_ALARM, false, this);
				return mVolumeDialog;
		}
		return super.onCreateDialog(id);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case CUSTOM_VOLUME_DIALOG_ID:
				if (mVolumeDialog != null) {
					int volume = mItem.getVolume();
					// A negative stored volume is replaced by the alarm stream's current level
					// before it seeds the slider.
					if (volume < 0) {
						volume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
					}
					mVolumeDialog.setVolume(volume);
					// The slider plays the item's own alarm sound as its sample.
					mVolumeDialog.setSample(Uri.parse(mItem.getSound()));
				}
				break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled picks leave the item as it is. The request code decides which picker receives
        // mItem and the returned intent.
        if (resultCode == RESULT_OK) {
        	switch (requestCode) {
        		case SELECT_SOUND_REQUEST:
        			mSoundPicker.onActivityResult(mItem, intent);
        			break;
        		case SELECT_REMINDER_SOUND_REQUEST:
        			mReminderSoundPicker.onActivityResult(mItem, intent);
        			break;
        	}
        }
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
        switch (view.getId()) {
        	// Bottom row
			case R.id.save_button:
				doSave();
				break;
			case R.id.discard_button:
				doDiscard();
				break;
				
			// Alarm Volume
			// Vibration
			// LED
			case R.id.edit_sound_volume_button:
				showDialog(SELECT_VOLUME_DIALOG_ID);
				break;
			case R.id.edit_sound_vibrate_button:
				if (mVibrateAdapter == null) {
					// Rows come from vibrate_entries, while the button label comes from
					// vibrate_values.
					mVibrateAdapter = new ArrayAdapter<CharSequence>(BaseUtils.getDefaultThemeContext(this), android.R.layout.select_dialog_singlechoice, android.R.id.text1, getResources().getTextArray(R.array.vibrate_entries));
				}
				// The dialog starts at the item's current mode, so pressing OK without a tap keeps
				// it.
				mWhichClicked = BaseUtils.findMapping(mItem.getVibrate(), VIBRATE);
				// A new dialog is built on each click. Cancel has no handler, so only onDismiss
				// stops a running preview in that case.
				mVibrateDialog = new AlertDialog.Builder(BaseUtils.getDefaultThemeContext(this))
									.setTitle(R.string.edit_sound_vibration)
									.setSingleChoiceItems(mVibrateAdapter, mWhichClicked, this)
									.setPositiveButton(android.R.string.ok, this)
									.setNegativeButton(android.R.string.cancel, null)
									.create();
				mVibrateDialog.setOnDismissListener(this);
				mVibrateDialog.show();
				break;
			case R.id.edit_sound_led_button:
				if (mLEDAdapter == null) {
					mLEDAdapter = new ArrayAdapter<CharSequence>(BaseUtils.getDefaultThemeContext(this), android.R.layout.select_dialog_singlechoice, android.R.id.text1, getResources().getTextArray(R.array.led_values));
				}
				mWhichClicked = BaseUtils.findMapping(mItem.getLED(), LED);
				mLEDDialog = new AlertDialog.Builder(BaseUtils.getDefaultThemeContext(this))
									.setTitle(R.string.edit_sound_led)
									.setSingleChoiceItems(mLEDAdapter, mWhichClicked, this)
									.setPositiveButton(android.R.string.ok, this)
									.setNegativeButton(android.R.string.cancel, null)
									.create();
				mLEDDialog.setOnDismissListener(this);
				mLEDDialog.show();
				break;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog == mVibrateDialog) {
			// BUTTON1 is the positive button. Row taps arrive with which set to the row position,
			// which is 0 or more.
			if (which == DialogInterface.BUTTON1) {	// OK
				// The range check keeps a position outside VIBRATE from being stored.
				if (mWhichClicked > -1 && mWhichClicked < VIBRATE.length) {
					mItem.setVibrate(VIBRATE[mWhichClicked]);
					updateVibrate();
				}
			} else {
				// Each tap stops the previous vibration before previewing the picked mode, and
				// remembers the row for OK.
				mVibrator.cancel();
				Alarms.vibrate(mAudioManager, mVibrator, VIBRATE[which]);
				mWhichClicked = which;
			}
		} else if (dialog == mLEDDialog) {
			if (which == DialogInterface.BUTTON1) {	// OK
				if (mWhichClicked > -1 && mWhichClicked < LED.length) {
					mItem.setLED(LED[mWhichClicked]);
					updateLED();
				}
			} else {
				// The previous sample is cancelled first, so a pick for which setLED returns false
				// leaves no earlier light showing.
				mNotificationManager.cancel(SAMPLE_NOTIFICATION_ID);

				Notification notification = new Notification();
				if (Alarms.setLED(notification, LED[which])) {
					mNotificationManager.notify(SAMPLE_NOTIFICATION_ID, notification);
				}
				
				mWhichClicked = which;
			}
		} else if (dialog == mSelectVolumeDialog) {
			// The volume list has no OK button, so a tap closes it and applies at once. The row at
			// CUSTOM_VOLUME_INDEX opens the slider dialog instead. For example, position 4 stores
			// VOLUME_ASCENDING and hides the repeat-sound rows.
			dialog.dismiss();
			if (which >= 0 && which < VOLUME_VALUES.length) {
				mItem.setVolume(VOLUME_VALUES[which]);
				updateVolume();
				// Runs the same refresh as onVolumeSet: button label, repeat-row visibility and
				// both picker titles.
				setRepeatSoundVisibility();
				mSoundPicker.updateTitle(mItem);
				mReminderSoundPicker.updateTitle(mItem);
			} else {
				showDialog(CUSTOM_VOLUME_DIALOG_ID);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on OK, cancel or back alike, so every way of closing the dialog ends the vibration
		// or LED preview.
		if (dialog == mVibrateDialog) {
			mVibrator.cancel();
		} else if (dialog == mLEDDialog) {
			mNotificationManager.cancel(SAMPLE_NOTIFICATION_ID);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see SoundPicker.GetSoundCallback#getSound()
	 */
	@Override
	public AlarmSound getSound() {
		// Hands the pickers the live item, so they read the same object the other handlers change
		// and doSave returns.
		return mItem;
	}

	/*
	 * (non-Javadoc)
	 * @see VolumeDialog.OnVolumeSetListener#onVolumeSet(int)
	 */
	@Override
	public void onVolumeSet(int volumeIndex) {
		// The slider's level is stored as the volume itself. Unless it equals a preset value,
		// updateVolume shows it through the custom label.
		mItem.setVolume(volumeIndex);
		updateVolume();
		setRepeatSoundVisibility();
		mSoundPicker.updateTitle(mItem);
		mReminderSoundPicker.updateTitle(mItem);
	}
}
