/*
 * A compound LinearLayout that shows the title of an alarm's current sound on a button and lets
 * the user replace or edit it. The host activity must call set() with a request code, a dialog id,
 * flags and a callback that returns the AlarmSound being edited. The choose button asks the
 * activity to show the dialog from onCreateDialog, whose items launch a ringtone picker,
 * MusicPicker or a sound recorder for a result under that request code. The edit button launches
 * EditSound instead. Results passed to onActivityResult are written into the reminder or main
 * sound string, depending on REMINDER_SOUND_FLAG, and the title is refreshed.
 */
package com.syvanex.alarms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SoundPicker extends LinearLayout implements android.content.DialogInterface.OnClickListener, android.view.View.OnClickListener {

    /**
     * getSound() is called anew on every launch and lookup, so each picker sees the sound as it is
     * at that moment, not as it was when set() ran.
     */
    public interface GetSoundCallback {
        AlarmSound getSound();
    }

    /**
     * The flags are bits combined in mFlags: this bit routes reads and writes to the reminder
     * sound, and CHIME_SOUND_FLAG adds the CHIME extra when EditSound is launched.
     */
    public static final int REMINDER_SOUND_FLAG = 1;
    public static final int CHIME_SOUND_FLAG = 2;

    private int mFlags;
    private int mRequestCode;
    private int mDlgId;
    private TextView mSoundLabel;
    private Button mSoundButton;
    private ImageButton mEditButton;
    GetSoundCallback mCallback;

    /**
     * Dialog positions 0 to 2 map to these types in order, so position 1 opens a notification
     * picker; MUSIC_INDEX and SOUND_RECORDER_INDEX follow them, and the item array must keep this
     * order.
     */
    private static final int[] RINGTONE_TYPES = { RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION,
        RingtoneManager.TYPE_RINGTONE };
    private static final int RINGTONE_INDEX = 0;
    private static final int MUSIC_INDEX = 3;
    private static final int SOUND_RECORDER_INDEX = 4;

    /**
     * Child views are not looked up here; init() runs from onFinishInflate, so until inflation
     * finishes the view fields stay null, and every method that touches them checks for that.
     */
    public SoundPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        mFlags = 0;
        mCallback = null;
    }

    public SoundPicker(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    /**
     * Must run before any click: a dlgId of 0 stops the choose button from showing a dialog, and a
     * null callback makes getSound() return null.
     */
    public void set(int requestCode, int dlgId, int flags, GetSoundCallback callback) {
        mRequestCode = requestCode;
        mDlgId = dlgId;
        mFlags = flags;
        mCallback = callback;
    }

    public void setLabel(String labelStr) {
        if (mSoundLabel != null) {
            mSoundLabel.setText(labelStr);
        }
    }

    /**
     * The sound must be non-null. A silent volume appends the sound_silent string in parentheses
     * to the title and switches the edit icon to its silent image.
     */
    public void updateTitle(AlarmSound sound) {
        String soundTitle = EditSound.getSoundTitle(getContext(), getSoundStr(sound));
        if (sound.getVolume() == Alarms.Events.VOLUME_SILENT) {
            soundTitle = soundTitle + " (" + getContext().getString(R.string.sound_silent) + ")";
            if (mEditButton != null) {
                mEditButton.setImageResource(R.drawable.ic_edit_sound_silent);
            }
        } else {
            if (mEditButton != null) {
                mEditButton.setImageResource(R.drawable.ic_edit_sound_on);
            }
        }

        if (mSoundButton != null) {
            mSoundButton.setText(soundTitle);
        }
    }

    public void showEdit(boolean show) {
        if (mEditButton != null) {
            mEditButton.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * Any position outside 0 to 4 only dismisses the dialog. For example, which = 2 selects
     * TYPE_RINGTONE, so the picker shows a 'Default' entry pointing at the default ringtone.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (which >= RINGTONE_INDEX && which < RINGTONE_TYPES.length) {
            int ringtoneType = RINGTONE_TYPES[which];

            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

            // Allow user to pick 'Default' for every type except alarms
            if (ringtoneType != RingtoneManager.TYPE_ALARM) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            } else {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
            }

            // URI used for the 'Default' entry
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                    RingtoneManager.getDefaultUri(ringtoneType));

            // Don't show "Silent" entry
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);

            // Give the current value as a hint
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getExistingUri());

            ((Activity)getContext()).startActivityForResult(intent, mRequestCode);
        } else if (which == MUSIC_INDEX) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setClass(getContext(), MusicPicker.class);

            // Give the current value as a hint
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getExistingUri());

            ((Activity)getContext()).startActivityForResult(intent, mRequestCode);
        } else if (which == SOUND_RECORDER_INDEX) {
            // The recorder gets no existing-URI hint; its URI comes back as intent data.
            Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            ((Activity)getContext()).startActivityForResult(intent, mRequestCode);
        }
    }

    /**
     * Two result shapes are handled: a whole AlarmSound from EditSound, or a single URI from the
     * pickers and the recorder.
     */
    protected void onActivityResult(AlarmSound sound, Intent intent) {
        if (sound == null || intent == null) {
            return;
        }

        // The new sound is handed to sound.get on the caller's own object, and no URI is looked
        // for after that.
        if (intent.hasExtra("com.syvanex.alarms.extra.SOUND")) {
            AlarmSound newSound = intent.getParcelableExtra("com.syvanex.alarms.extra.SOUND");
            sound.get(newSound);
            updateTitle(sound);
            return;
        }

        Uri uri = null;

        if (intent.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
            uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        } else {
            // MusicPicker and the recorder return the chosen URI as intent data rather than as the
            // picked-URI extra.
            uri = intent.getData();
        }

        // A missing URI is stored as an empty string, which getExistingUri then treats as no hint.
        setSoundStr(sound, uri == null ? "" : uri.toString());
        updateTitle(sound);
    }

    /**
     * The items use this view as their listener, so a choice arrives in onClick(DialogInterface,
     * int).
     */
    public Dialog onCreateDialog() {
        return new AlertDialog.Builder(BaseUtils.getDefaultThemeContext(getContext()))
                .setTitle(R.string.edit_sound_select_sound_type)
                .setIcon(R.drawable.ic_dialog_sound)
                .setItems(R.array.select_sound_type_items, this)
                .create();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.sound_picker_choose:
            if (mDlgId != 0) {
                ((Activity)getContext()).showDialog(mDlgId);
            }
            break;
        case R.id.sound_picker_edit:
            startEditSoundActivity();
            break;
        }
    }

    private void startEditSoundActivity() {
        Intent intent = new Intent(getContext(), EditSound.class);
        intent.putExtra("com.syvanex.alarms.extra.SOUND", getSound());

        // This is a bitmask test, so CHIME_SOUND_FLAG combined with REMINDER_SOUND_FLAG still adds
        // the CHIME extra.
        if ((mFlags & CHIME_SOUND_FLAG) == CHIME_SOUND_FLAG) {
            intent.putExtra("com.syvanex.alarms.extra.CHIME", true);
        }
        ((Activity)getContext()).startActivityForResult(intent, mRequestCode);
    }

    /**
     * Returns null when there is no callback, no sound, or an empty sound string.
     */
    private Uri getExistingUri() {
        Uri uri = null;

        AlarmSound sound = getSound();

        if (sound != null) {
            String sndStr = getSoundStr(sound);

            if (!TextUtils.isEmpty(sndStr)) {
                uri = Uri.parse(sndStr);
            }
        }
        return uri;
    }

    private AlarmSound getSound() {
        return mCallback != null ? mCallback.getSound() : null;
    }

    /**
     * Picks the reminder or the main sound string by the REMINDER_SOUND_FLAG bit; setSoundStr
     * below writes the same one.
     */
    private String getSoundStr(AlarmSound sound) {
        return (mFlags & REMINDER_SOUND_FLAG) == REMINDER_SOUND_FLAG ? sound.getReminderSound() : sound.getSound();
    }

    private void setSoundStr(AlarmSound sound, String soundStr) {
        if ((mFlags & REMINDER_SOUND_FLAG) == REMINDER_SOUND_FLAG) {
            sound.setReminderSound(soundStr);
        } else {
            sound.setSound(soundStr);
        }
    }

    private void init() {
        mSoundButton = (Button)findViewById(R.id.sound_picker_choose);
        if (mSoundButton != null) {
            mSoundButton.setOnClickListener(this);
        }
        mEditButton = (ImageButton)findViewById(R.id.sound_picker_edit);
        if (mEditButton != null) {
            mEditButton.setOnClickListener(this);
        }

        mSoundLabel = (TextView)findViewById(R.id.sound_picker_label);
    }
}
