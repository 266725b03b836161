/*
 * Lets the user edit the repeat settings of one alarm and hands the edited copy back to the
 * caller. The incoming repeat is read from the launching intent and kept as mOriginalItem, and all
 * edits go to the mutable copy mItem. onResume calls put() to fill the views from mItem. Each
 * dialog result or view callback changes one field of mItem and then refreshes only the labels it
 * affects. Save, Back and the save button all return mItem with RESULT_OK. Discard returns
 * RESULT_CANCELED, and "set as default" writes mItem to the default shared preferences without
 * closing.
 */
package com.syvanex.alarms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class EditRepeat extends Activity implements View.OnClickListener,
		DialogInterface.OnClickListener, RepeatOn.OnDaysOfWeekSetListener,
		FromToTime.OnTimeSetListener {

	/**
	 * Key under which mItem survives a configuration change; onSaveInstanceState and
	 * onRestoreInstanceState must use the same key.
	 */
	private static final String ALARM_REPEAT_BUNDLE_KEY = "alarm_repeat";

	/**
	 * Options-menu item ids, dispatched in onMenuItemSelected.
	 */
	private static final int SAVE_ID = Menu.FIRST;
	private static final int DISCARD_ID = Menu.FIRST + 1;
	private static final int SET_AS_DEFAULT_ID = Menu.FIRST + 2;

	/**
	 * Dialog ids for showDialog; the Activity caches one dialog per id, so each value must be
	 * distinct. The two time ids are also handed to FromToTime and come back in onTimeSet.
	 */
	private static final int START_TIME_DIALOG_ID = 1;
	private static final int STOP_TIME_DIALOG_ID = 2;
	private static final int SELECT_DATE_DIALOG_ID = 5;
	private static final int REPEAT_FREQ_DIALOG_ID = 4;
	private static final int END_DATE_DIALOG_ID = 3;

	private static final int REPEAT_DIALOG_ID = 6;

	private static final int MONTHLY_REPEAT_BY_DIALOG_ID = 7;
	private static final int MONTHLY_REPEAT_BY_DAY_DIALOG_ID = 8;
	private static final int MONTHLY_REPEAT_BY_DAY_CHOICES_DIALOG_ID = 9;

	// Repeat types in the order of the repeat list: none, minutely, hourly,
	// daily, weekly, monthly, yearly
	private static final int[] REPEAT = { RepeatInfo.REPEAT_NONE, RepeatInfo.REPEAT_MINUTELY,
			RepeatInfo.REPEAT_HOURLY, RepeatInfo.REPEAT_DAILY, RepeatInfo.REPEAT_WEEKLY,
			RepeatInfo.REPEAT_MONTHLY, RepeatInfo.REPEAT_YEARLY };

	/**
	 * Row positions in the end-date choice list; onClick and onCreateDialog compare the dialog's
	 * selected index against these.
	 */
	private static final int INDEX_NO_END_DATE = 0;
	private static final int INDEX_CHOOSE_END_DATE = 1;

	/**
	 * Positions in REPEAT; setVisibility treats position 0 as "no repeat" and position 5 as
	 * monthly.
	 */
	private static final int INDEX_REPEAT_NONE = 0;
	private static final int INDEX_REPEAT_MONTHLY = 5;

	/**
	 * Row positions in the "repeat by" list; getMonthlyRepeatByIndex maps a negative repeatOn to
	 * by-date and any other value to by-day.
	 */
	private static final int INDEX_REPEAT_MONTHLY_BY_DATE = 0;
	private static final int INDEX_REPEAT_MONTHLY_BY_DAY = 1;

	/**
	 * View groups shown for each repeat type, in REPEAT order. initContainers relies on this
	 * order, so that entry i of mContainers belongs to REPEAT[i].
	 */
	private static final int[] REPEAT_CONTAINERS_NONE = { R.id.edit_repeat_remove_after_alert_container };
	private static final int[] REPEAT_CONTAINERS_MINUTELY = {
			R.id.edit_repeat_common_container,
			R.id.edit_repeat_repeat_on_container,
			R.id.edit_repeat_hourly_container };
	private static final int[] REPEAT_CONTAINERS_HOURLY = {
			R.id.edit_repeat_common_container,
			R.id.edit_repeat_repeat_on_container,
			R.id.edit_repeat_hourly_container };
	private static final int[] REPEAT_CONTAINERS_DAILY = { R.id.edit_repeat_common_container };
	private static final int[] REPEAT_CONTAINERS_WEEKLY = {
			R.id.edit_repeat_common_container,
			R.id.edit_repeat_repeat_on_container };
	private static final int[] REPEAT_CONTAINERS_MONTHLY = {
			R.id.edit_repeat_common_container,
			R.id.edit_repeat_monthly_container };
	private static final int[] REPEAT_CONTAINERS_YEARLY = { R.id.edit_repeat_common_container };

	/**
	 * Indexed by the same position as REPEAT, so it needs exactly one entry per repeat type.
	 * setEndDateNextFocus uses it only while the remove-after-alert row is hidden.
	 */
	private static final int[] END_DATE_NEXT_FOCUS_DOWN_IDS = {
			R.id.save_button, // REPEAT_CONTAINERS_NONE
			R.id.edit_repeat_from_button, // REPEAT_CONTAINERS_MINUTELY
			R.id.edit_repeat_from_button, // REPEAT_CONTAINERS_HOURLY
			R.id.save_button, // REPEAT_CONTAINERS_DAILY
			R.id.edit_repeat_day_of_week1_checkbox, // REPEAT_CONTAINERS_WEEKLY
			R.id.edit_repeat_monthly_repeat_by_button, // REPEAT_CONTAINERS_MONTHLY
			R.id.save_button // REPEAT_CONTAINERS_YEARLY
	};

	/**
	 * One list of views per REPEAT position. Several lists hold the same view, such as the common
	 * container, which is why setVisibility hides all other lists before showing the chosen one.
	 */
	private ArrayList<ArrayList<View>> mContainers;

	private Button mRepeatButton;
	private CheckBox mRemoveAfterAlertCheckbox;

	private ImageButton mAddButton;
	private TextView mFreqTextLabel;

	private EditText mEveryEditText;
	private Button mEndOnButton;

	private RepeatOn mRepeatOn;
	private FromToTime mFromToTime;

	private Button mMonthlyRepeatBy;
	private Button mMonthlyRepeatByDay;
	private Button mMonthlyRepeatByDayChoices;

	private TextView mAlarmText;
	private TextView mRepeatText;
	private View mRemoveAfterAlertContainer;
	private View mMonthlyRepeatByDayContainer;

	/**
	 * Dialogs created by onCreateDialog, kept so that onClick(DialogInterface, int) can tell which
	 * list dialog a selection came from by reference.
	 */
	private AlertDialog mRepeatsDlg;
	private AlertDialog mEndDateDlg;
	private AlertDialog mRepeatFreqDlg;
	private AlertDialog mMonthlyRepeatByDlg;
	private AlertDialog mMonthlyRepeatByDayDlg;
	private AlertDialog mMonthlyRepeatByDayChoicesDlg;

	/**
	 * mItem is the working copy that every edit changes. mOriginalItem is the untouched value from
	 * the intent; onRepeatChanged restores from it when the user returns to the original repeat
	 * type.
	 */
	private AlarmRepeat mItem = null;
	private AlarmRepeat mOriginalItem = null;
	/**
	 * Seven localized weekday names for the by-day choices, allocated once and refilled by put()
	 * through setMonthlyRepeatByDayChoices.
	 */
	private String[] mMonthlyRepeatByDayChoicesStr = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		BaseUtils.setTheme(this);

		setContentView(R.layout.edit_repeat);

		Intent intent = getIntent();
		mOriginalItem = intent.getParcelableExtra("com.syvanex.alarms.extra.REPEAT");

		// Views must be bound before anything touches mItem; put() in onResume reads them.
		init();

		// On recreation mItem is left null here and filled by onRestoreInstanceState, which runs
		// after onCreate and before onResume.
		if (icicle == null) {
			mItem = new AlarmRepeat(mOriginalItem);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		mItem = icicle.getParcelable(ALARM_REPEAT_BUNDLE_KEY);
		// Falls back to a fresh copy of the original if the bundle held no repeat.
		if (mItem == null) {
			mItem = new AlarmRepeat(mOriginalItem);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		icicle.putParcelable(ALARM_REPEAT_BUNDLE_KEY, mItem);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Hardware volume keys adjust the alarm stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_ALARM);

		put();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The newline shortcut lets the enter key save.
		menu.add(Menu.NONE, SAVE_ID, Menu.NONE, R.string.menu_save)
				.setAlphabeticShortcut('\n')
				.setIcon(android.R.drawable.ic_menu_save);

		menu.add(Menu.NONE, DISCARD_ID, Menu.NONE, R.string.menu_discard)
				.setAlphabeticShortcut('q')
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		menu.add(Menu.NONE, SET_AS_DEFAULT_ID, Menu.NONE,
				R.string.menu_set_as_default).setIcon(
				android.R.drawable.ic_menu_set_as);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case SAVE_ID: {
			doSave();
			break;
		}

		case DISCARD_ID: {
			doDiscard();
			break;
		}

		case SET_AS_DEFAULT_ID: {
			doSetAsDefault();
			break;
		}

		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		// Back saves and returns the edits rather than cancelling them; only Discard gives
		// RESULT_CANCELED.
		case KeyEvent.KEYCODE_BACK:
			doSave();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void doSave() {
		Intent intent = new Intent();
		intent.putExtra("com.syvanex.alarms.extra.REPEAT", mItem);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void doDiscard() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Stores the current edits as preferences through AlarmRepeat.put and stays on the screen, so
	 * the caller still receives nothing until save or discard.
	 */
	private void doSetAsDefault() {
		mItem.put(PreferenceManager.getDefaultSharedPreferences(this));
		Toast.makeText(EditRepeat.this, R.string.edit_repeat_set_as_toast, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Linear search of REPEAT for the item's type. An unknown type falls back to 0, which shows
	 * the "no repeat" layout. Example: REPEAT_WEEKLY sits at index 4.
	 */
	private int getRepeatIndex() {
		int index = 0;

		int repeatType = mItem.getRepeatType();
		int len = REPEAT.length;
		for (int i = 0; i < len; ++i) {
			if (repeatType == REPEAT[i]) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Ids not found in the layout are skipped, so a list can be shorter than its id array; callers
	 * loop over the list size, never the array length.
	 */
	private static ArrayList<View> setContainer(Activity activity, int[] ids) {
		int len = ids.length;
		ArrayList<View> viewList = new ArrayList<View>(len);
		for (int i = 0; i < len; ++i) {
			View view = activity.findViewById(ids[i]);
			if (view != null) {
				viewList.add(view);
			}
		}
		return viewList;
	}

	private void initContainers() {
		// Seven lists are added in REPEAT order, making list index and repeat position the same.
		mContainers = new ArrayList<ArrayList<View>>(7);

		ArrayList<View> viewList = setContainer(this, REPEAT_CONTAINERS_NONE);
		mContainers.add(viewList);

		viewList = setContainer(this, REPEAT_CONTAINERS_MINUTELY);
		mContainers.add(viewList);

		viewList = setContainer(this, REPEAT_CONTAINERS_HOURLY);
		mContainers.add(viewList);

		viewList = setContainer(this, REPEAT_CONTAINERS_DAILY);
		mContainers.add(viewList);

		viewList = setContainer(this, REPEAT_CONTAINERS_WEEKLY);
		mContainers.add(viewList);

		viewList = setContainer(this, REPEAT_CONTAINERS_MONTHLY);
		mContainers.add(viewList);

		viewList = setContainer(this, REPEAT_CONTAINERS_YEARLY);
		mContainers.add(viewList);
	}

	private void init() {
		initContainers();

		mRepeatButton = (Button) findViewById(R.id.edit_repeat_repeat_alarm_button);
		mRepeatButton.setOnClickListener(this);

		mRemoveAfterAlertCheckbox = (CheckBox) findViewById(R.id.edit_repeat_remove_after_alert_checkbox);
		mRemoveAfterAlertCheckbox.setOnClickListener(this);

		mAddButton = (ImageButton) findViewById(R.id.edit_repeat_repeat_frequency_add);
		mAddButton.setOnClickListener(this);

		mEndOnButton = (Button) findViewById(R.id.edit_repeat_end_on_button);
		mEndOnButton.setOnClickListener(this);

		mFromToTime = (FromToTime) findViewById(R.id.from_to_time);
		mFromToTime.setOnTimeSetListener(this, START_TIME_DIALOG_ID,
				STOP_TIME_DIALOG_ID);

		mRepeatOn = (RepeatOn) findViewById(R.id.edit_repeat_repeat_on);
		mRepeatOn.setOnDaysOfWeekSetListener(this);

		mMonthlyRepeatBy = (Button) findViewById(R.id.edit_repeat_monthly_repeat_by_button);
		mMonthlyRepeatByDay = (Button) findViewById(R.id.edit_repeat_monthly_repeat_by_day_button);
		mMonthlyRepeatByDayChoices = (Button) findViewById(R.id.edit_repeat_monthly_repeat_by_day_choices_button);
		mMonthlyRepeatBy.setOnClickListener(this);
		mMonthlyRepeatByDay.setOnClickListener(this);
		mMonthlyRepeatByDayChoices.setOnClickListener(this);

		mFreqTextLabel = (TextView) findViewById(R.id.edit_repeat_repeat_frequency_label);
		mEveryEditText = (EditText) findViewById(R.id.edit_repeat_repeat_frequency_edit_text);
		// Each edit of the frequency field, including programmatic setText calls, re-parses the
		// number into mItem and refreshes the frequency label, repeat summary and next-alarm text.
		mEveryEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				getRepeatFrequency();
				int repeatIndex = getRepeatIndex();
				updateFrequencyLabel(repeatIndex, mItem.getRepeatFrequency());
				updateRepeatStr();
				updateAlarmStr();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mAlarmText = (TextView) findViewById(R.id.edit_repeat_next_info);
		mRepeatText = (TextView) findViewById(R.id.edit_repeat_repeat_info);
		mRemoveAfterAlertContainer = findViewById(R.id.edit_repeat_remove_after_alert_container);
		mMonthlyRepeatByDayContainer = findViewById(R.id.edit_repeat_monthly_repeat_by_day_container);

		findViewById(R.id.save_button).setOnClickListener(this);
		findViewById(R.id.discard_button).setOnClickListener(this);
	}

	/**
	 * Fills every view from mItem. Labels and date formats are set before set() and
	 * setVisibility(), which read them. The null check covers a restore whose bundle yielded no
	 * item.
	 */
	private void put() {
		if (mItem == null) {
			mItem = new AlarmRepeat(mOriginalItem);
		}
		mItem.setDateFormat(this);
		// SET_LABELS here, whereas set() passes SET_DAYS when the type uses day checkboxes.
		mRepeatOn.setDaysOfWeek(this, mItem, RepeatOn.SET_LABELS);
		mFromToTime.updateTime(mItem);
		setMonthlyRepeatByDayChoices();
		int position = getRepeatIndex();
		set(mItem.getRepeatType(), position);
		setVisibility(position);
	}

	/**
	 * Hides the views of every other repeat type first and then shows those of the chosen
	 * position. Doing it the other way round would hide the shared common container whenever it
	 * also belongs to another list.
	 */
	private void setVisibility(int position) {
		int size = mContainers.size();
		for (int i = 0; i < size; i++) {
			if (i != position) {
				ArrayList<View> viewList = mContainers.get(i);
				int len = viewList.size();
				for (int j = 0; j < len; ++j) {
					View view = viewList.get(j);
					view.setVisibility(View.GONE);
				}
			}
		}
		ArrayList<View> viewList = mContainers.get(position);
		int len = viewList.size();
		for (int j = 0; j < len; ++j) {
			View view = viewList.get(j);
			view.setVisibility(View.VISIBLE);
		}
		// With no repeat, the remove-after-alert row is shown by its own container list. Other
		// types show it only when an end date is set.
		if (position != 0) {
			setRemoveAfterAlertVisibility(position);
		} else {
			setEndDateNextFocus(position);
		}
		// The by-day row inside the monthly container depends on the by-date or by-day choice, so
		// it is set after the container itself is made visible.
		if (position == INDEX_REPEAT_MONTHLY) {
			setMonthlyVisibility();
		}
	}

	/**
	 * The down-focus target after the end-date button is the remove-after-alert checkbox when that
	 * row is visible. Otherwise it is the first control of the current type's layout, taken from
	 * END_DATE_NEXT_FOCUS_DOWN_IDS.
	 */
	private void setEndDateNextFocus(int position) {
		if (mRemoveAfterAlertContainer.getVisibility() == View.VISIBLE) {
			mEndOnButton.setNextFocusDownId(R.id.edit_repeat_remove_after_alert_checkbox);
		} else {
			mEndOnButton.setNextFocusDownId(END_DATE_NEXT_FOCUS_DOWN_IDS[position]);
		}
	}

	/**
	 * The remove-after-alert option is offered only when the repeat has an end date.
	 */
	private void setRemoveAfterAlertVisibility(int position) {
		if (mItem.getEndDate() == RepeatInfo.NO_END_DATE) {
			mRemoveAfterAlertContainer.setVisibility(View.GONE);
		} else {
			mRemoveAfterAlertContainer.setVisibility(View.VISIBLE);
		}
		setEndDateNextFocus(position);
	}

	private void setMonthlyVisibility() {
		if (getMonthlyRepeatByIndex() == INDEX_REPEAT_MONTHLY_BY_DAY) {
			mMonthlyRepeatBy.setNextFocusDownId(R.id.edit_repeat_monthly_repeat_by_day_button);
			mMonthlyRepeatByDayContainer.setVisibility(View.VISIBLE);
		} else {
			mMonthlyRepeatBy.setNextFocusDownId(R.id.save_button);
			mMonthlyRepeatByDayContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes the views for one repeat type. position is its index in REPEAT and feeds the
	 * frequency label. Only REPEAT_NONE refreshes the summary texts directly; the other types call
	 * updateRepeatFrequency, whose setText fires the text watcher that refreshes them.
	 */
	private void set(int repeatType, int position) {
		updateRepeat();
		updateRemoveAfterAlert();

		switch (repeatType) {
		case RepeatInfo.REPEAT_NONE:
			updateRepeatStr();
			updateAlarmStr();
			break;

		case RepeatInfo.REPEAT_MINUTELY:
		case RepeatInfo.REPEAT_HOURLY:
			mFromToTime.updateTime(mItem);
			updateRepeatFrequency(position);
			updateEndDate();
			mRepeatOn.setDaysOfWeek(this, mItem, RepeatOn.SET_DAYS);
			break;

		case RepeatInfo.REPEAT_DAILY:
		case RepeatInfo.REPEAT_YEARLY:
			updateRepeatFrequency(position);
			updateEndDate();
			break;

		case RepeatInfo.REPEAT_WEEKLY:
			updateRepeatFrequency(position);
			updateEndDate();
			mRepeatOn.setDaysOfWeek(this, mItem, RepeatOn.SET_DAYS);
			break;

		case RepeatInfo.REPEAT_MONTHLY:
			updateRepeatFrequency(position);
			updateEndDate();
			updateMonthly(repeatType);
			break;

		default:
			break;
		}
	}

	/**
	 * Switching to by-day derives repeatOn from the weekday and week of the item's repeat date
	 * through DateTime.dayOfMonth. Calendar.MONTH is zero-based, hence the +1. Switching to
	 * by-date stores -1. Choosing the mode already in effect changes nothing.
	 */
	private void onMonthlyRepeatChanged(int repeatByIndex) {
		int indexRepeatBy = getMonthlyRepeatByIndex();
		if (indexRepeatBy != repeatByIndex) {
			switch (repeatByIndex) {
			case INDEX_REPEAT_MONTHLY_BY_DAY: {
				long time = mItem.getRepeatTime();
				Calendar calendar = mItem.getCalendar(time);
				int month = calendar.get(Calendar.MONTH) + 1;
				int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
				int year = calendar.get(Calendar.YEAR);
				int newRepeatOn = DateTime.dayOfMonth(month, dayOfMonth,
						year);
				mItem.setRepeatOn(newRepeatOn);
				break;
			}

			default:
				mItem.setRepeatOn(-1);
				break;
			}

			// monthly repeat type
			set(RepeatInfo.REPEAT_MONTHLY, getRepeatIndex());
			setMonthlyVisibility();
		}
	}

	/**
	 * Choosing the original type again restores all of its original settings. Any other type
	 * starts from defaults: frequency 1, no end date, no flags and no time window. Minutely and
	 * hourly then get an 8:00 to 20:00 window on the repeat day, since getMillis takes minute then
	 * hour, as in onTimeSet. Minutely, hourly and weekly also get default weekdays from the repeat
	 * date, and monthly is set to by-date (-1).
	 */
	private void onRepeatChanged(int repeat) {
		AlarmRepeat item = mItem;
		int repeatType = item.getRepeatType();
		if (repeat != repeatType) {
			item.setRepeatType(repeat);
			if (mOriginalItem != null && repeat == mOriginalItem.getRepeatType()) {
				item.get(mOriginalItem);
			} else {
				item.setRepeatOn(0);
				item.setRepeatFrequency(1);
				item.setEndDate(RepeatInfo.NO_END_DATE);
				item.setRepeatFlags(0);
				item.setStartTime(0);
				item.setStopTime(0);

				switch (repeat) {
				case RepeatInfo.REPEAT_MINUTELY:
				case RepeatInfo.REPEAT_HOURLY: {
					item.setStartTime(item.getMillis(item.getRepeatTime(), 0, 0, 0, 8));
					item.setStopTime(item.getMillis(item.getRepeatTime(), 0, 0, 0, 20));
					item.setDefaultRepeatOnDays(item.getRepeatTime());
					break;
				}

				case RepeatInfo.REPEAT_WEEKLY:
					item.setDefaultRepeatOnDays(item.getRepeatTime());
					break;

				case RepeatInfo.REPEAT_MONTHLY:
					item.setRepeatOn(-1);
					break;

				default:
					break;
				}
			}

			int index = getRepeatIndex();
			set(repeat, index);
			setVisibility(index);
		}
	}

	/**
	 * Reads the frequency field into mItem. An empty field or a value of zero or less becomes 1;
	 * for example "" gives 1, "0" gives 1 and "3" gives 3.
	 */
	private void getRepeatFrequency() {
		int repeatFrequency = 0;
		String frequencyStr = mEveryEditText.getText().toString();
		if (frequencyStr.length() > 0) {
			repeatFrequency = Integer.valueOf(frequencyStr);
		}
		if (repeatFrequency <= 0) {
			repeatFrequency = 1;
		}
		mItem.setRepeatFrequency(repeatFrequency);
	}

	/**
	 * Fills the array with weekday names in display order, starting at the item's first day of
	 * week. DAYS_OF_WEEK is indexed with firstDayOfWeek + i, which is not wrapped.
	 */
	private void getMonthlyRepeatByDayChoices(String[] outputStrings) {
		int length = outputStrings.length;
		DateFormat dateFormat = mItem.getDateFormat(this);
		for (int i = 0; i < length; i++) {
			int day = mItem.getFirstDayOfWeek() + i;
			int field = AlarmRepeat.DAYS_OF_WEEK[day];
			outputStrings[i] = dateFormat.getDayOfWeekString(this, field, false);
		}
	}

	/**
	 * A negative repeatOn means repeat by date, and any other value means repeat by day.
	 */
	private int getMonthlyRepeatByIndex() {
		int repeatOn = mItem.getRepeatOn();
		return (repeatOn < 0) ? INDEX_REPEAT_MONTHLY_BY_DATE
				: INDEX_REPEAT_MONTHLY_BY_DAY;
	}

	/**
	 * By-day repeatOn packs the week row as repeatOn / 7 and the weekday as repeatOn % 7. Example:
	 * 16 gives week row 2.
	 */
	private int getMonthlyRepeatByDayIndex() {
		int repeatOn = mItem.getRepeatOn();
		return repeatOn / 7;
	}

	/**
	 * Converts the stored weekday into a position in the display list, which starts at the first
	 * day of week. Example: repeatOn 16 and first day 1 give ((2 - 1) + 7) % 7 = 1. The +7 keeps
	 * the value non-negative before the final modulo.
	 */
	private int getMonthlyRepeatByDayChoicesIndex() {
		int repeatOn = mItem.getRepeatOn();
		int offset = mItem.getFirstDayOfWeek();
		return (((repeatOn % 7) - offset) + 7) % 7;
	}

	private void updateFrequencyLabel(int position, int repeatFrequency) {
		String string;
		String[] every_value;

		// Position 0 is "no repeat", which has no unit label, so the unit arrays start at
		// minutely. A frequency above 1 uses the plural array. Example: hourly (position 2) with
		// frequency 3 gives every_values[1]. An out-of-range index gives an empty label.
		position -= 1;

		if (repeatFrequency > 1) {
			every_value = getResources()
					.getStringArray(R.array.every_values);
		} else {
			every_value = getResources().getStringArray(R.array.every_value);
		}
		if (position < 0 || position >= every_value.length) {
			string = "";
		} else {
			string = every_value[position];
		}
		mFreqTextLabel.setText(string);
	}

	private void updateRepeatFrequency(int position) {
		int repeatFrequency = mItem.getRepeatFrequency();
		if (repeatFrequency <= 0) {
			repeatFrequency = 1;
		}

		updateFrequencyLabel(position,repeatFrequency);

		// setText fires the text watcher, which writes the value back into mItem and refreshes the
		// summary texts.
		mEveryEditText.setText(String.valueOf(repeatFrequency));
	}

	private void setMonthlyRepeatByDayChoices() {
		int length = 7;
		if (mMonthlyRepeatByDayChoicesStr == null) {
			mMonthlyRepeatByDayChoicesStr = new String[length];
		}
		getMonthlyRepeatByDayChoices(mMonthlyRepeatByDayChoicesStr);
	}

	/**
	 * Shows either the "no end date" text or the end date as a short full date.
	 */
	private void updateEndDate() {
		if (mItem.getEndDate() == RepeatInfo.NO_END_DATE) {
			mEndOnButton.setText(getText(R.string.edit_repeat_no_end_date));
		} else {
			mEndOnButton.setText(mItem.getDateFormat(this).formatDate(this, mItem.getCalendar(mItem.getEndDate()), DateFormat.SHORT_FULL_DATE));
		}
	}

	private void updateRemoveAfterAlert() {
		mRemoveAfterAlertCheckbox
				.setChecked((mItem.getRepeatFlags() & AlarmRepeat.REPEAT_FLAG_REMOVE_AFTER_ALERT) == AlarmRepeat.REPEAT_FLAG_REMOVE_AFTER_ALERT);
	}

	private void updateRepeat() {
		mRepeatButton.setText(mItem.getRepeatString(this, true));
	}

	/**
	 * The by-day and by-day-choice labels clamp out-of-range indexes to 0. With by-date (-1), -1 /
	 * 7 is 0 in Java and (-1 % 7 - offset + 7) % 7 stays within 0 to 6.
	 */
	private void updateMonthlyRepeatBy() {
		String[] by = getResources().getStringArray(R.array.repeat_by_values);
		int index = getMonthlyRepeatByIndex();
		mMonthlyRepeatBy.setText(by[index]);
	}

	private void updateMonthlyRepeatByDay() {
		String[] by = getResources().getStringArray(R.array.repeat_by_day_values);
		int index = getMonthlyRepeatByDayIndex();
		index = index < 0 || index >= by.length ? 0 : index;
		mMonthlyRepeatByDay.setText(by[index]);
	}

	private void updateMonthlyRepeatByDayChoices() {
		String[] by = mMonthlyRepeatByDayChoicesStr;
		int index = getMonthlyRepeatByDayChoicesIndex();
		index = index < 0 || index >= by.length ? 0 : index;
		mMonthlyRepeatByDayChoices.setText(by[index]);
	}

	private void updateMonthly(int repeat) {
		updateMonthlyRepeatBy();
		updateMonthlyRepeatByDay();
		updateMonthlyRepeatByDayChoices();
	}

	private void updateRepeatStr() {
		mRepeatText.setText(mItem.getRepeatString(this, false));
	}

	/**
	 * An alarm time of 0 is shown as the italic "outdated" text instead of a date.
	 */
	private void updateAlarmStr() {
		long alarm = mItem.getAlarmTime();
		if (alarm == 0) {
			mAlarmText.setText(BaseUtils.setItalic(getString(R.string.edit_repeat_outdated)));
		} else {
			mAlarmText.setText(mItem.getDateFormat(this).formatDate(this, mItem.getCalendar(alarm), DateFormat.SHORT_FULL_DATE_TIME));
		}
	}

	/**
	 * Every list dialog reports here. The source is identified by comparing against the stored
	 * dialog references, and the row id is then read as that dialog's own index.
	 */
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();

		if (dialog == mRepeatsDlg) {
			onRepeatChanged(REPEAT[id]);
		} else if (dialog == mMonthlyRepeatByDlg) {
			onMonthlyRepeatChanged(id);
		} else if (dialog == mMonthlyRepeatByDayDlg) {
			// Keeps the weekday part (repeatOn % 7) and replaces the week row with the chosen id.
			// Example: repeatOn 16 with id 3 gives 21 + 2 = 23.
			mItem.setRepeatOn((id * 7) + (mItem.getRepeatOn() % 7));
			updateMonthlyRepeatByDay();
			updateMonthlyRepeatByDayChoices();
			updateRepeatStr();
			updateAlarmStr();
		} else if (dialog == mMonthlyRepeatByDayChoicesDlg) {
			// Inverse of getMonthlyRepeatByDayChoicesIndex: list row id plus first day of week,
			// wrapped to 0..6, keeping the week row. Example: id 1, first day 1 and repeatOn 16
			// give 2 + 14 = 16.
			mItem.setRepeatOn((((id + mItem.getFirstDayOfWeek()) + 7) % 7)
					+ ((mItem.getRepeatOn() / 7) * 7));
			updateMonthlyRepeatByDayChoices();
			updateMonthlyRepeatByDay();
			updateRepeatStr();
			updateAlarmStr();
		} else if (dialog == mRepeatFreqDlg) {
			// Row 0 stands for frequency 1. The text watcher stores the value and refreshes the
			// labels.
			mEveryEditText.setText(String.valueOf(id + 1));
		} else if (dialog == mEndDateDlg) {
			if (id == INDEX_NO_END_DATE) {
				mItem.setEndDate(RepeatInfo.NO_END_DATE);
				updateEndDate();
				setRemoveAfterAlertVisibility(getRepeatIndex());
				updateRepeatStr();
				updateAlarmStr();
			} else if (id == INDEX_CHOOSE_END_DATE) {
				showDialog(END_DATE_DIALOG_ID);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.save_button:
			doSave();
			break;

		case R.id.discard_button:
			doDiscard();
			break;

		case R.id.edit_repeat_repeat_alarm_button:
			showDialog(REPEAT_DIALOG_ID);
			break;

		case R.id.edit_repeat_repeat_frequency_add:
			showDialog(REPEAT_FREQ_DIALOG_ID);
			break;

		case R.id.edit_repeat_end_on_button:
			showDialog(SELECT_DATE_DIALOG_ID);
			break;

		// Only toggles the remove-after-alert bit in the flags; the other bits are kept.
		case R.id.edit_repeat_remove_after_alert_checkbox: {
			int repeatFlags = mItem.getRepeatFlags();
			if (mRemoveAfterAlertCheckbox.isChecked()) {
				repeatFlags |= AlarmRepeat.REPEAT_FLAG_REMOVE_AFTER_ALERT;
			} else {
				repeatFlags &= ~AlarmRepeat.REPEAT_FLAG_REMOVE_AFTER_ALERT;
			}
			mItem.setRepeatFlags(repeatFlags);
			break;

		}

		case R.id.edit_repeat_monthly_repeat_by_button:
			showDialog(MONTHLY_REPEAT_BY_DIALOG_ID);
			break;

		case R.id.edit_repeat_monthly_repeat_by_day_button:
			showDialog(MONTHLY_REPEAT_BY_DAY_DIALOG_ID);
			break;

		case R.id.edit_repeat_monthly_repeat_by_day_choices_button:
			showDialog(MONTHLY_REPEAT_BY_DAY_CHOICES_DIALOG_ID);
			break;

		default:
			break;

		}
	}

	/**
	 * Each dialog is built on its first showDialog call and then reused by the Activity.
	 * onPrepareDialog refreshes the cases whose shown state must follow later edits.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case START_TIME_DIALOG_ID: {
			dialog = mFromToTime.onCreateFromDialog(mItem);
			break;
		}

		case STOP_TIME_DIALOG_ID: {
			dialog = mFromToTime.onCreateToDialog(mItem);
			break;
		}

		case END_DATE_DIALOG_ID: {
			long endDate = mItem.getEndDate();
			// With no end date, the picker starts at today.
			if (endDate == RepeatInfo.NO_END_DATE) {
				endDate = System.currentTimeMillis();
			}
			Calendar calendar = mItem.getCalendar(endDate);
			dialog = new DatePickerDialog(BaseUtils.getDefaultThemeContext(this), mEndDateSetListener,
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			break;
		}

		case REPEAT_FREQ_DIALOG_ID: {
			// Re-reads the field first so that the preselected row matches what is typed.
			// Frequency n maps to row n - 1, and a frequency beyond the list preselects nothing
			// (-1).
			getRepeatFrequency();
			int selected = mItem.getRepeatFrequency();
			selected--;
			String[] every = getResources().getStringArray(
					R.array.repeat_freq_values);
			if (selected >= every.length) {
				selected = -1;
			}
			mRepeatFreqDlg = (AlertDialog) BaseUtils.createSingleChoiceDialog(
					this, R.string.edit_repeat_select_repeat_freq,
					R.array.repeat_freq_values, selected, this);
			dialog = mRepeatFreqDlg;
			break;
		}

		case SELECT_DATE_DIALOG_ID: {
			// Preselects "no end date" or "choose end date" according to the item.
			int selected = (mItem.getEndDate() == RepeatInfo.NO_END_DATE) ? INDEX_NO_END_DATE : INDEX_CHOOSE_END_DATE;
			mEndDateDlg = (AlertDialog) BaseUtils.createSingleChoiceDialog(this,
					0, R.array.end_date_values, selected, this);
			dialog = mEndDateDlg;
			break;
		}

		case REPEAT_DIALOG_ID: {
			mRepeatsDlg = (AlertDialog) BaseUtils.createSingleChoiceDialog(this,
					R.string.edit_repeat_repeat_label,
					R.drawable.ic_dialog_repeat, R.array.repeat_values,
					getRepeatIndex(), this);
			dialog = mRepeatsDlg;
			break;
		}

		case MONTHLY_REPEAT_BY_DIALOG_ID: {
			int selected = getMonthlyRepeatByIndex();
			mMonthlyRepeatByDlg = (AlertDialog) BaseUtils
					.createSingleChoiceDialog(this, 0,
							R.array.repeat_by_values, selected, this);
			dialog = mMonthlyRepeatByDlg;
			break;
		}

		case MONTHLY_REPEAT_BY_DAY_DIALOG_ID: {
			int selected = getMonthlyRepeatByDayIndex();
			mMonthlyRepeatByDayDlg = (AlertDialog) BaseUtils
					.createSingleChoiceDialog(this, 0,
							R.array.repeat_by_day_values, selected, this);
			dialog = mMonthlyRepeatByDayDlg;
			break;
		}

		case MONTHLY_REPEAT_BY_DAY_CHOICES_DIALOG_ID: {
			int selected = getMonthlyRepeatByDayChoicesIndex();
			mMonthlyRepeatByDayChoicesDlg = (AlertDialog) BaseUtils
					.createSingleChoiceDialog(this, 0,
							mMonthlyRepeatByDayChoicesStr, selected, this);
			dialog = mMonthlyRepeatByDayChoicesDlg;
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case START_TIME_DIALOG_ID: {
			mFromToTime.onPrepareFromDialog(dialog, mItem);
			break;
		}

		case STOP_TIME_DIALOG_ID: {
			mFromToTime.onPrepareToDialog(dialog, mItem);
			break;
		}

		// The reused list highlights the frequency now typed in the field.
		case REPEAT_FREQ_DIALOG_ID: {
			getRepeatFrequency();
			((AlertDialog) dialog).getListView().setItemChecked(mItem.getRepeatFrequency() - 1, true);
			break;
		}

		case END_DATE_DIALOG_ID: {
			long endDate = mItem.getEndDate();
			if (endDate == RepeatInfo.NO_END_DATE) {
				endDate = System.currentTimeMillis();
			}
			Calendar calendar = mItem.getCalendar(endDate);
			((DatePickerDialog) dialog).updateDate(calendar
					.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Takes the weekday selection from the RepeatOn view as the new repeatOn.
	 */
	@Override
	public void onDaysOfWeekSet(View view) {
		mItem.setRepeatOn(mRepeatOn.getDaysOfWeek(mItem));
		updateRepeatStr();
		updateAlarmStr();
	}

	/**
	 * A date before the repeat day clears the end date. repeatDay is moved to midnight, so the
	 * repeat day itself is accepted.
	 */
	private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Calendar calendar = mItem.getCalendar(year, month, day);
			Calendar repeatDay = Calendar.getInstance();
			repeatDay.setTimeInMillis(mItem.getRepeatTime());
			repeatDay.set(Calendar.MILLISECOND, 0);
			repeatDay.set(Calendar.SECOND, 0);
			repeatDay.set(Calendar.MINUTE, 0);
			repeatDay.set(Calendar.HOUR_OF_DAY, 0);
			if(repeatDay.compareTo(calendar)>0)
				mItem.setEndDate(RepeatInfo.NO_END_DATE);
			else
				mItem.setEndDate(calendar.getTimeInMillis());
			// After the end date changes, the remove-after-alert row and the focus order are
			// recomputed, because they depend on whether an end date exists.
			updateEndDate();
			setRemoveAfterAlertVisibility(getRepeatIndex());
			updateRepeatStr();
			updateAlarmStr();
		}
	};

	/**
	 * Stores the chosen hour and minute on the repeat day as the window start or stop, then
	 * updates only the matching FromToTime label.
	 */
	@Override
	public void onTimeSet(int dlgId, int hourOfDay, int minute) {
		switch (dlgId) {
		case START_TIME_DIALOG_ID: {
			mItem.setStartTime(mItem.getMillis(mItem.getRepeatTime(), 0, 0, minute, hourOfDay));
			mFromToTime.updateFromTime(mItem);
			break;
		}

		case STOP_TIME_DIALOG_ID: {
			mItem.setStopTime(mItem.getMillis(mItem.getRepeatTime(), 0, 0, minute, hourOfDay));
			mFromToTime.updateToTime(mItem);
			break;
		}

		default:
			break;
		}
		updateRepeatStr();
		updateAlarmStr();
	}
}
