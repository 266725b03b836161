/*
 * An OK/Cancel AlertDialog with a seek bar that sets a volume index for one audio stream, in one
 * of two modes. In system mode the bar drives AudioManager's stream volume directly, and a
 * ContentObserver keeps the bar in step with outside changes. In custom mode the value lives only
 * in mVolume and is applied to a preview MediaPlayer. Touch changes are posted through a Handler
 * to run(), and releasing the thumb plays a sample. onStop reports the value to
 * OnVolumeSetListener after OK, or restores the volume captured at onStart.
 */
package com.syvanex.alarms;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;

public class VolumeDialog extends AlertDialog implements DialogInterface.OnClickListener, Runnable, SeekBar.OnSeekBarChangeListener {

    public interface OnVolumeSetListener {
        void onVolumeSet(int volume);
    }

    /**
     * Bundle keys that carry the chosen and the original volume across instance-state save and
     * restore.
     */
    private static final String VOLUME = "volume";
    private static final String ORIGINAL_VOLUME = "original_volume";

    private Handler mHandler = new Handler();
    private SeekBar mSeekBar;
    private ContentResolver mContentResolver;
    private ContentObserver mVolumeObserver;
    private AudioManager mAudioManager;
    private int mStreamType;
    private int mVolume;
    private int mOriginalVolume;
    private final OnVolumeSetListener mOnVolumeSetListener;
    /**
     * Reset to BUTTON2 in onStart, so a dismissal by back or a touch outside counts as a cancel in
     * onStop.
     */
    private int mWhichButtonClicked;
    private Uri mSample = null;
    private MediaPlayer mMediaPlayer = null;
    private boolean mSystemDialog;

    public VolumeDialog(Context context, int titleResId, int streamType, boolean systemDialog, OnVolumeSetListener onVolumeSetListener) {
        super(context);
        // Rereads the stream's volume setting on the handler's thread. It runs only while
        // registered, which happens only in system mode, and it skips the update once onStop has
        // cleared mSeekBar.
        mVolumeObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (mSeekBar != null) {
                    mSeekBar.setProgress(Settings.System.getInt(mContentResolver,
                            Settings.System.VOLUME_SETTINGS[mStreamType], 0));
                }
            }
        };

        mOnVolumeSetListener = onVolumeSetListener;
        mStreamType = streamType;
        mContentResolver = context.getContentResolver();
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // -1 means no original captured yet; onStart captures one only then, so a value restored
        // from instance state is kept.
        mOriginalVolume = -1;
        mVolume = 0;
        mSystemDialog = systemDialog;

        setTitle(titleResId);
        setButton(context.getText(android.R.string.ok), (OnClickListener) this);
        setButton2(context.getText(android.R.string.cancel), (OnClickListener) this);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.volume_dialog, null);
        setView(contentView);
    }

    @Override
    protected void onStart() {
        super.onStart();

        setVolumeControlStream(mStreamType);

        mWhichButtonClicked = AlertDialog.BUTTON2;

        if (mOriginalVolume == -1) {
            if (mSystemDialog) {
                mOriginalVolume = mAudioManager.getStreamVolume(mStreamType);
            } else {
                mOriginalVolume = mVolume;
            }
        }


        // The bar's range is 0 to the stream's maximum index, for example 0..7 when the stream has
        // 7 steps.
        SeekBar seekBar = mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        mSeekBar.setMax(mAudioManager.getStreamMaxVolume(mStreamType));
        mSeekBar.setOnSeekBarChangeListener(this);

        if (mSystemDialog) {
            // In system mode the live stream volume overrides any value given through setVolume.
            mVolume = mAudioManager.getStreamVolume(mStreamType);

            mContentResolver.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.VOLUME_SETTINGS[mStreamType]),
                    false, mVolumeObserver);
        }

        seekBar.setProgress(mVolume);
    }

    @Override
    protected void onStop() {
        super.onStop();

        cleanup();

        // Anything but OK rolls back. For example, original 5, drag to 2, then Cancel sets the
        // stream back to 5 in system mode, or leaves mVolume at 5 in custom mode.
        if (mWhichButtonClicked != AlertDialog.BUTTON1) {
            mVolume = mOriginalVolume;
            if (mSystemDialog) {
                mAudioManager.setStreamVolume(mStreamType, mVolume, 0);
            }
        } else if (mWhichButtonClicked == AlertDialog.BUTTON1 && mOnVolumeSetListener != null) {
            mOnVolumeSetListener.onVolumeSet(mVolume);
        }

        // Cleared so the next onStart captures a fresh original and the observer stops touching a
        // bar that is gone.
        mOriginalVolume = -1;
        mSeekBar = null;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Read before super so that the values are in place when onStart runs afterwards.
            mVolume = savedInstanceState.getInt(VOLUME);
            mOriginalVolume = savedInstanceState.getInt(ORIGINAL_VOLUME);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();

        if (state != null) {
            state.putInt(VOLUME, mVolume);
            state.putInt(ORIGINAL_VOLUME, mOriginalVolume);
        }
        return state;
    }

    public void onClick(DialogInterface dialog, int which) {
        mWhichButtonClicked = which;
    }

    /**
     * Removing before posting merges several moves into one run(), which applies only the latest
     * mVolume.
     */
    private void postSetVolume(int progress) {
        mVolume = progress;

        // Apply the volume through the handler, replacing any pending change
        mHandler.removeCallbacks(this);
        mHandler.post(this);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // Only user drags change the volume, so progress set by onStart or the observer does not
        // echo back into AudioManager.
        if (fromTouch) {
            postSetVolume(progress);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * A sample is started only when none is playing, so repeated drags don't restart it.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
            playSample();
        }
    }

    public void run() {
        setVolume();
    }

    private void setVolume() {
        if (mSystemDialog) {
            mAudioManager.setStreamVolume(mStreamType, mVolume, 0);
        } else {
            setCustomVolume();
        }
    }

    public void setVolume(int volume) {
        mVolume = volume;
    }

    private void cleanup() {
        stopSample();

        if (mVolumeObserver != null && mSystemDialog) {
            mContentResolver.unregisterContentObserver(mVolumeObserver);
        }
    }

    /**
     * Converts the index to a player gain through Alarms.volumeIndexToValue; it does nothing when
     * no sample player exists.
     */
    private void setCustomVolume() {
        if (mMediaPlayer != null) {
            float vol = Alarms.volumeIndexToValue(mAudioManager, mStreamType, mVolume);
            mMediaPlayer.setVolume(vol, vol);
        }
    }

    /**
     * Streams other than these four return null, and then playSample plays nothing.
     */
    private Uri getDefaultSample(int streamType) {
        Uri sample = null;

        switch (streamType) {
        case AudioManager.STREAM_SYSTEM:
            sample = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            break;
        case AudioManager.STREAM_RING:
        case AudioManager.STREAM_MUSIC:
            sample = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            break;
        case AudioManager.STREAM_ALARM:
            {
                RingtoneManager rm = new RingtoneManager(getContext());
                rm.setType(RingtoneManager.TYPE_ALARM);
                rm.getCursor(); // getRingtoneUri reads only the cursor that this makes
                // Takes the first alarm tone in the manager's list.
                sample = rm.getRingtoneUri(0);
            }
            break;
        }
        return sample;
    }

    private void playSample() {
        stopSample();

        // The default is looked up once and cached, unless setSample supplied one.
        if (mSample == null) {
            mSample = getDefaultSample(mStreamType);
        }

        if (mSample != null) {
            mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setAudioStreamType(mStreamType);
                mMediaPlayer.setDataSource(getContext(), mSample);
                mMediaPlayer.prepare();
                // Custom mode sets the gain before start so the preview begins at the chosen
                // level; system mode relies on the stream volume instead.
                if (!mSystemDialog) {
                    setCustomVolume();
                }
                mMediaPlayer.start();
            } catch (IOException e) {
                Log.w("VolumeDialog", "Unable to play sample", e);
                // a player that never prepared can't be stopped
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Also called from playSample first, so only one player exists at a time.
     */
    private void stopSample() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void setSample(Uri sample) {
        mSample = sample;
    }

    /**
     * Re-registers the observer after onStopActivity's cleanup; the sample is not restarted.
     */
    public void onRestartActivity() {
        // invoked by the hosting activity when restarted
        if (mSystemDialog) {
            mContentResolver.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.VOLUME_SETTINGS[mStreamType]),
                    false, mVolumeObserver);
        }
    }

    public void onStopActivity() {
        // invoked by the hosting activity when stopped
        cleanup();
    }
}
