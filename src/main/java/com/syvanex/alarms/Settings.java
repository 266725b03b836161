/*
 * Runs the alarm settings screen, which is loaded from a preference XML resource. Alarm volume is
 * edited in a VolumeDialog that is created on first show and told when the activity resumes and
 * stops. The silent-mode checkbox is not kept in the app's preferences; it is read from and
 * written to the system's ringer-affected stream flags. While resumed, the activity listens for
 * shared preference changes so it can refresh the snooze summary and set RESULT_OK when the theme
 * or show mode changes.
 */
package com.syvanex.alarms;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * Alarm Clock settings activity.
 */
public class Settings
        extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String THEME_KEY = "theme";
    public static final String RESTORE_KEY = "restore";
    public static final String BACKUP_KEY = "backup";
    public static final String SHOW_ALERT_KEY = "show_alert";

    private static final String ALARM_VOLUME_KEY = "alarm_volume";
    private static final String KEY_ALARM_IN_SILENT_MODE =
            "alarm_in_silent_mode";
    /**
     * Mask for the alarm stream in MODE_RINGER_STREAMS_AFFECTED. A set bit means ringer modes mute
     * the alarm stream, so the checkbox shows the inverse of this bit.
     */
    private static final int ALARM_STREAM_TYPE_BIT = 1 << AudioManager.STREAM_ALARM;
    private static final int ALARM_VOLUME_ID = 1;

    private Preference mAlarmVolumePref;
    private ListPreference mDefaultSnooze;
    private CheckBoxPreference mAlarmInSilentModePref;
    
    private VolumeDialog mVolumeDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);
        PreferenceScreen prefs = getPreferenceScreen();
        
        mAlarmVolumePref = prefs.findPreference(ALARM_VOLUME_KEY);
        // Looked up by its literal key, which onSharedPreferenceChanged has to match.
        mDefaultSnooze = (ListPreference)prefs.findPreference("snooze_interval");
        mAlarmInSilentModePref =
                (CheckBoxPreference) findPreference(KEY_ALARM_IN_SILENT_MODE);

        mVolumeDialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setVolumeControlStream(AudioManager.STREAM_ALARM);
        // A dialog that outlived a stop is told the activity is back before it is used again.
        if (mVolumeDialog != null) {
            mVolumeDialog.onRestartActivity();
        }
        // Registered here and removed in onPause, so changes made while the screen is hidden are
        // missed. The two update calls below catch up on those and on changes to the system flag
        // made elsewhere.
        getPreferenceScreen()
                .getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        updateDefaultSnooze();
        updateAlarmInSilentMode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen()
                .getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mVolumeDialog != null) {
            mVolumeDialog.onStopActivity();
        }
    }

    @Override
    protected void onDestroy() {
        // The preference manager passes this on only while a preference's own dialog shows, and
        // a backup or restore outlives that dialog.
        ((AlarmsYesNoPreferences) findPreference(BACKUP_KEY)).onActivityDestroy();
        ((AlarmsYesNoPreferences) findPreference(RESTORE_KEY)).onActivityDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceTreeClick(
            PreferenceScreen ps,
            Preference p) {
        // Volume is not a stored preference; the click only opens the dialog and returns without
        // calling super.
        if (p == mAlarmVolumePref) {
            showDialog(ALARM_VOLUME_ID);
            return false;
        } else if (p == mAlarmInSilentModePref) {
            // Reads the current flags (0 if the setting is absent), flips only the alarm bit and
            // writes them back, so the bits of other streams are unchanged. Example: flags 0 with
            // the box unchecked writes flags equal to ALARM_STREAM_TYPE_BIT.
            int flags = android.provider.Settings.System.getInt(getContentResolver(),
                    android.provider.Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
            if (mAlarmInSilentModePref.isChecked()) {
                flags &= ~ALARM_STREAM_TYPE_BIT;
            } else {
                flags |= ALARM_STREAM_TYPE_BIT;
            }
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.MODE_RINGER_STREAMS_AFFECTED, flags);
            // Reports the click as handled so super does not process it.
            return true;
        }

        return super.onPreferenceTreeClick(ps, p);
    }

    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("snooze_interval".equals(key)) {
            updateDefaultSnooze();

        } else if (THEME_KEY.equals(key)) {
            // Only sets the result this activity returns when it finishes; once set, it stays set
            // for any later change.
            setResult(RESULT_OK);
        } else if ("show_mode".equals(key)) {
            setResult(RESULT_OK);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case ALARM_VOLUME_ID:
                // showDialog caches dialogs per id, and the null check keeps the single
                // VolumeDialog that onResume and onStop notify.
                if (mVolumeDialog == null) {
                    mVolumeDialog =
                            new VolumeDialog(
                                    this,
                                    R.string.edit_sound_alarm_volume,
                                    AudioManager.STREAM_ALARM,
                                    true,
                                    null);
                }
                dialog = mVolumeDialog;
                break;
        }
        return dialog;
    }

    private void updateDefaultSnooze() {
        // Shows the label of the chosen snooze interval rather than its stored value.
        mDefaultSnooze.setSummary(mDefaultSnooze.getEntry());
    }

    private void updateAlarmInSilentMode() {
        int flags = android.provider.Settings.System.getInt(getContentResolver(),
                android.provider.Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
        // Checked when the alarm bit is clear, meaning ringer modes leave the alarm stream
        // audible.
        mAlarmInSilentModePref.setChecked((flags & ALARM_STREAM_TYPE_BIT) == 0);
    }
}
