/*
 * Shows seven day-of-week checkboxes with labels, converts them to and from the RepeatInfo day
 * bitmask, and passes each checkbox click to a registered listener. The children are bound in
 * onFinishInflate, so setDaysOfWeek and getDaysOfWeek work only after inflation. Both directions
 * shift the row by the repeat's first day of week, so column i stands for
 * RepeatInfo.DAYS[firstDayOfWeek + i].
 */
package com.syvanex.alarms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public class RepeatOn extends LinearLayout implements View.OnClickListener {

    /**
     * Label ids and checkbox ids are in the same column order, and init stores column i of each
     * array at index i of mDaysLabels and mDaysOfWeek.
     */
    private static final int[] DAYS_OF_WEEK_LABELS = {
        R.id.edit_repeat_day_of_week1_label,
        R.id.edit_repeat_day_of_week2_label,
        R.id.edit_repeat_day_of_week3_label,
        R.id.edit_repeat_day_of_week4_label,
        R.id.edit_repeat_day_of_week5_label,
        R.id.edit_repeat_day_of_week6_label,
        R.id.edit_repeat_day_of_week7_label
    };

    private static final int[] DAYS_OF_WEEK = {
        R.id.edit_repeat_day_of_week1_checkbox,
        R.id.edit_repeat_day_of_week2_checkbox,
        R.id.edit_repeat_day_of_week3_checkbox,
        R.id.edit_repeat_day_of_week4_checkbox,
        R.id.edit_repeat_day_of_week5_checkbox,
        R.id.edit_repeat_day_of_week6_checkbox,
        R.id.edit_repeat_day_of_week7_checkbox
    };    

    private CheckBox[] mDaysOfWeek = new CheckBox[DAYS_OF_WEEK.length];
    private TextView[] mDaysLabels = new TextView[DAYS_OF_WEEK_LABELS.length];
    private OnDaysOfWeekSetListener mCallback;
    /**
     * Text color of the first label as inflated; labels that are not weekend columns are reset to
     * it whenever labels are redrawn.
     */
    private int mCurrentColor;
    
    /**
     * Bit flags for the set argument of setDaysOfWeek; pass SET_DAYS | SET_LABELS (3) to update
     * both rows.
     */
    public static final int SET_DAYS = 1;
    public static final int SET_LABELS = 2;
  
    
    public interface OnDaysOfWeekSetListener {
        public void onDaysOfWeekSet(View ui);
    }

    public RepeatOn(Context context) {
        this(context, null);
    }
    
    public RepeatOn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        init();
    }
    
    public void setOnDaysOfWeekSetListener(OnDaysOfWeekSetListener callback) {
        mCallback = callback;
    }
    
    /**
     * With a first day of 1, column 0 reads DAYS[1] (Monday) and column 6 reads DAYS[7], the
     * repeated Sunday entry, so the index stays within DAYS.
     */
    public void setDaysOfWeek(Context context, AlarmRepeat repeat, int set) {
        final int firstDayOfWeek = repeat.getFirstDayOfWeek();
        
        if ((set & SET_LABELS) == SET_LABELS) {
            final TextView[] labels_ = mDaysLabels;
            final int len = DAYS_OF_WEEK_LABELS.length;
            final DateFormat format = repeat.getDateFormat(context);
            for (int i=0 ; i<len ; i++) {
                final TextView label_ = labels_[i]; 
                final int day_ = AlarmRepeat.DAYS_OF_WEEK[i + firstDayOfWeek];
                label_.setText(format.getDayOfWeekString(context, day_, true));

                // Weekend labels get a fixed highlight color, and every other label gets
                // mCurrentColor back, because a column may have held a weekend day before the
                // first day of week changed.
                if (day_ == Calendar.SUNDAY || day_ == Calendar.SATURDAY) {
                    label_.setTextColor(0xFFBB0000);
                } else {
                    label_.setTextColor(mCurrentColor);
                }
            }
        }
        
        if ((set & SET_DAYS) == SET_DAYS) {
            final CheckBox[] daysOfWeek_ = mDaysOfWeek;
            final int len = DAYS_OF_WEEK.length;
            final int repeatOn = repeat.getRepeatOn();
            for (int i=0 ; i<len ; i++) {
                // A box is checked only when its day's bit is set in repeatOn.
                daysOfWeek_[i].setChecked(
                        (RepeatInfo.DAYS[firstDayOfWeek + i] & repeatOn) == 
                        RepeatInfo.DAYS[firstDayOfWeek + i]);
            }
        }
    }

    /**
     * Checks one box first if none is checked, so an all-unchecked row still yields one day, and
     * the visible row changes as a side effect.
     */
    public int getDaysOfWeek(AlarmRepeat repeat) {
        checkSelectedDays(repeat);
        final CheckBox[] daysOfWeek_ = mDaysOfWeek;
        final int len = DAYS_OF_WEEK.length;
        int repeatOn = 0;
        final int firstDayOfWeek = repeat.getFirstDayOfWeek();
        for (int i=0 ; i<len ; i++) {
            if (daysOfWeek_[i].isChecked()) {
                repeatOn |= RepeatInfo.DAYS[firstDayOfWeek + i];
            }
        }
        
        return repeatOn;
    }

    public void onClick(View b) {
        final OnDaysOfWeekSetListener listener = mCallback; 
        if (listener != null) {
            listener.onDaysOfWeekSet(b);
        }
    }
    
    /**
     * When no box is checked, checks the column at the repeat's day-of-week index; index 2, for
     * example, turns on the third box. Otherwise the row is left as it is.
     */
    private void checkSelectedDays(AlarmRepeat repeat) {
        final CheckBox[] daysOfWeek_ = mDaysOfWeek;
        final int len = DAYS_OF_WEEK.length;
        for (int i=0 ; i<len ; i++) {
            if (daysOfWeek_[i].isChecked()) {
                return;
            }
        }
        daysOfWeek_[repeat.getDayOfWeekIndex()].setChecked(true);
    }

    /**
     * Must run after the children are inflated, or findViewById returns null and the
     * setOnClickListener calls throw.
     */
    private void init() {
        int len = DAYS_OF_WEEK_LABELS.length;
        for (int i=0 ; i<len ; i++) {
            mDaysLabels[i] = (TextView)findViewById(DAYS_OF_WEEK_LABELS[i]);
        }
        mCurrentColor = mDaysLabels[0].getCurrentTextColor();
        
        len = DAYS_OF_WEEK.length;
        for (int i=0 ; i<len ; i++) {
            final CheckBox checkbox = (CheckBox) findViewById(DAYS_OF_WEEK[i]);
            checkbox.setOnClickListener(this);
            mDaysOfWeek[i] = checkbox;
        }
    }
}
