/*
 * A tappable settings row that pairs a toggle with a title and a summary of when the alarm next
 * fires. The child views and the theme's indicator drawable are looked up in onFinishInflate, so
 * methods that touch mToggle, mTitle or mSummary work only after inflation. A click anywhere on
 * the row flips the toggle and reports the new state to the listener, while setEnabled and
 * setTitle push an alarm's stored state into the row.
 */
package com.syvanex.alarms;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class EnableAlarm extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener {

	public interface OnEnableAlarmClickListener {
		void onEnableAlarmClick(boolean enabled);
	}

	private TextView mTitle;
	private TextView mSummary;
	private ToggleButton mToggle;

	private String mTitleOn = null;
	private String mTitleOff = null;

	Drawable mAlarmIndicator;

	OnEnableAlarmClickListener mCallback = null;

	public EnableAlarm(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EnableAlarm(Context context) {
		this(context, null);
	}

	public View getToggle() {
		return mToggle;
	}

	/**
	 * Reports the toggle's checked state rather than the view's own enabled flag, so callers learn
	 * whether the alarm is switched on.
	 */
	@Override
	public boolean isEnabled() {
		return mToggle.isChecked();
	}

	public void setOnEnableAlarmClickListener(OnEnableAlarmClickListener callback) {
		mCallback = callback;
	}

	public void setTitleOn(String titleOn) {
		mTitleOn = titleOn;
	}

	public void setTitleOff(String titleOff) {
		mTitleOff = titleOff;
	}

	/**
	 * Overloads rather than overrides View.setEnabled; a non-zero stored enabled value checks the
	 * toggle, e.g. 1 checks it and 0 clears it.
	 */
	public void setEnabled(AlarmDBItem dbItem) {
		mToggle.setChecked(dbItem.getItem().getEnabled() != 0);
		setTitle(dbItem);
	}

	public void setTitle(AlarmDBItem dbItem) {
		AlarmRepeat repeat = dbItem.getRepeat();
		// The item's stored time is handed to the repeat before getAlarmTime is called, so the
		// next firing is computed from that time.
		repeat.setRepeatTime(dbItem.getItem().getTime());
		if (dbItem.getItem().getEnabled() != 0) {
			mTitle.setText(mTitleOn);
			long alarmMillis = repeat.getAlarmTime();
			// A zero result means no next firing was found, so the indicator is removed and the
			// italic outdated label replaces the date.
			if (alarmMillis == 0) {
				mSummary.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				mSummary.setText(BaseUtils.setItalic(getContext().getText(
						R.string.edit_alarm_outdated_label)));
			} else {
				mSummary.setCompoundDrawablesWithIntrinsicBounds(mAlarmIndicator, null, null, null);
				mSummary.setText(repeat.getDateFormat(getContext()).formatDate(getContext(),
						repeat.getCalendar(alarmMillis),
						DateFormat.SHORT_FULL_DATE_TIME));
			}
			mSummary.setVisibility(View.VISIBLE);
		} else {
			mTitle.setText(mTitleOff);
			mSummary.setVisibility(View.GONE);
		}
	}

	private void init() {
		mToggle = (ToggleButton)findViewById(R.id.enable_alarm_toggle);
		mTitle = (TextView)findViewById(R.id.enable_alarm_title);
		mSummary = (TextView)findViewById(R.id.enable_alarm_summary);
		setOnClickListener(this);
		setOnFocusChangeListener(this);
		TypedArray ta = getContext().getTheme().obtainStyledAttributes(
				new int[] {R.attr.alarmIndicator});
		mAlarmIndicator = ta.getDrawable(0);
		ta.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}

	@Override
	public void onClick(View view) {
		mToggle.toggle();
		if (mCallback != null)
			mCallback.onEnableAlarmClick(mToggle.isChecked());
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		v.setSelected(hasFocus);
	}
}
