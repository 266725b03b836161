/*
 * A pair of buttons that show a repeat's start and stop times, each opening a time picker dialog
 * managed by the hosting activity. setOnTimeSetListener supplies the two dialog ids, and clicks
 * pass them to Activity.showDialog. The onCreate and onPrepare methods build or refresh the
 * pickers from the repeat's start or stop time. A chosen time returns through
 * mStartTimeSetListener or mStopTimeSetListener and goes to the callback, tagged with the matching
 * dialog id. updateTime and its two halves reformat the button labels after the repeat changes.
 */
package com.syvanex.alarms;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class FromToTime extends LinearLayout implements View.OnClickListener {

	public interface OnTimeSetListener {
		void onTimeSet(int dialogId, int hourOfDay, int minute);
	}

	private Button mFromTimeButton = null;
	private Button mToTimeButton = null;

	private int mFromDlgId = 0;
	private int mToDlgId = 0;

	private OnTimeSetListener mCallback = null;

	public FromToTime(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FromToTime(Context context) {
		this(context, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.edit_repeat_from_button:
			// An id of 0 means no dialog was registered, so the click is ignored; the cast
			// requires the view's context to be an Activity.
			if (mFromDlgId != 0)
				((Activity) getContext()).showDialog(mFromDlgId);
			break;
		case R.id.edit_repeat_to_button:
			if (mToDlgId != 0)
				((Activity) getContext()).showDialog(mToDlgId);
			break;
		}
	}

	public void setOnTimeSetListener(OnTimeSetListener callback, int fromDlgId, int toDlgId) {
		mCallback = callback;
		mFromDlgId = fromDlgId;
		mToDlgId = toDlgId;
	}

	public Dialog onCreateFromDialog(AlarmRepeat repeat) {
		Calendar cal = repeat.getCalendar(repeat.getStartTime());
		return new TimePickerDialog(BaseUtils.getDefaultThemeContext(getContext()),
				mStartTimeSetListener,
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
				DateFormat.is24HourFormat(getContext()));
	}

	public Dialog onCreateToDialog(AlarmRepeat repeat) {
		Calendar cal = repeat.getCalendar(repeat.getStopTime());
		return new TimePickerDialog(BaseUtils.getDefaultThemeContext(getContext()),
				mStopTimeSetListener,
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
				DateFormat.is24HourFormat(getContext()));
	}

	/**
	 * showDialog reuses a dialog once it has been created, so this resets the picker to the
	 * current start time each time it is shown instead of keeping the value from its first
	 * display.
	 */
	public void onPrepareFromDialog(Dialog dialog, AlarmRepeat repeat) {
		Calendar cal = repeat.getCalendar(repeat.getStartTime());
		((TimePickerDialog) dialog).updateTime(
				cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE));
	}

	public void onPrepareToDialog(Dialog dialog, AlarmRepeat repeat) {
		Calendar cal = repeat.getCalendar(repeat.getStopTime());
		((TimePickerDialog) dialog).updateTime(
				cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE));
	}

	public void updateFromTime(AlarmRepeat repeat) {
		mFromTimeButton.setText(repeat.getDateFormat(getContext()).formatTime(
				getContext(),
				new Date(repeat.getStartTime()),
				DateFormat.REGULAR_TIME));
	}

	public void updateToTime(AlarmRepeat repeat) {
		mToTimeButton.setText(repeat.getDateFormat(getContext()).formatTime(
				getContext(),
				new Date(repeat.getStopTime()),
				DateFormat.REGULAR_TIME));
	}

	public void updateTime(AlarmRepeat repeat) {
		updateFromTime(repeat);
		updateToTime(repeat);
	}

	private void init() {

		mFromTimeButton = (Button)findViewById(R.id.edit_repeat_from_button);
		mFromTimeButton.setOnClickListener(this);
		mToTimeButton = (Button)findViewById(R.id.edit_repeat_to_button);
		mToTimeButton.setOnClickListener(this);
	}


	/**
	 * Field initializers run during construction, so both listeners exist before any picker is
	 * built; picking 7:30 in the from picker calls onTimeSet(mFromDlgId, 7, 30).
	 */
	private TimePickerDialog.OnTimeSetListener mStartTimeSetListener =
		new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (mCallback != null)
				mCallback.onTimeSet(mFromDlgId, hourOfDay, minute);
		}
	};

	private TimePickerDialog.OnTimeSetListener mStopTimeSetListener =
		new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (mCallback != null)
				mCallback.onTimeSet(mToDlgId, hourOfDay, minute);
		}
	};
}
