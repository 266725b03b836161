/*
 * Plays alarm and reminder alerts as an Android service: sound, vibration and an LED notification.
 * Start intents without ALERT_SERVICE_ACTION are queued as POST_ALARMS messages to a background
 * handler thread. processMessage there reads the alert row through initValues, then shows the
 * Alert activity or a toast and calls startPlay. The media player handler, bound to the looper of
 * the thread that constructs the service, runs fade-in, ascending volume, repeats and a kill
 * timer. A phone state listener pauses the sound during calls and resumes it when the call ends,
 * and mDelayedStopHandler stops the service after IDLE_DELAY of inactivity. The alert fields
 * (mAlertId, mVolume, mType and the repeat counters) are shared by all of these paths.
 */
package com.syvanex.alarms;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;

public class AlertService extends Service {
	/**
	 * Positions of the columns in ALERT_PROJECTION. initValues reads the cursor by these indexes,
	 * so reordering the projection means renumbering these constants.
	 */
	private static final int ALERT_INDEX_VOLUME = 0;
	private static final int ALERT_INDEX_VIBRATE = 1;
	private static final int ALERT_INDEX_LED = 2;
	private static final int ALERT_INDEX_REPEAT_SOUND_COUNT = 3;
	private static final int ALERT_INDEX_REPEAT_SOUND_INTERVAL = 4;
	private static final int ALERT_INDEX_SOUND = 5;
	private static final int ALERT_INDEX_REMINDER_SOUND = 6;
	private static final int ALERT_INDEX_REPEAT_ALARM = 7;
	private static final int ALERT_INDEX_TYPE = 8;
	
	private static final String[] ALERT_PROJECTION = new String[] {
		"volume",
		"vibrate",
		"led",
		"repeat_sound_count",
		"repeat_sound_interval",
		"sound",
		"reminder_sound",
		"repeat_alarm",
		"type"
	};
	
    /**
     * A single id is used, so LEDNotify posts, and pause, stop and SOUND_ENDED cancel, the same
     * LED notification.
     */
    private static final int LED_NOTIFICATION_ID = 15555;
	/**
	 * Extra key read both by onStart and by mIntentReceiver. Only the value COMMAND_STOP_SOUND
	 * triggers stop.
	 */
	public static final String INTENT_BUNDLE_KEY_COMMAND = "com.syvanex.alarms.command";
	public static final String COMMAND_STOP_SOUND = "stop_sound";
	public static final String ALERT_SERVICE_ACTION = "com.syvanex.alarms.intent.action.ALERT_SERVICE";
	
    /**
     * ORed with FLAG_ACTIVITY_NEW_TASK when startAlert launches the Alert activity.
     */
    public static final int FLAG_ACTIVITY_NO_USER_ACTION = 0x00040000;

    /**
     * POST_ALARMS is handled by mServiceHandler and the other "what" codes by mMediaplayerHandler.
     * The two handlers are separate, so POST_ALARMS and SOUND_ENDED can share the value 1.
     */
    private static final int POST_ALARMS = 1;
    private static final int SOUND_ENDED = 1;
    private static final int SOUND_KILL = 2;
    private static final int VOLUME_ASCENDING = 3;
    private static final int FADEIN = 4;
    
	/** Call the stop method when the delay has passed. */
	private static final long SOUND_KILL_DELAY = 600000;
	
    /** Kill the service after being idle for this amount of time */
    private static final int IDLE_DELAY = 60000;
    /**
     * Threshold for repeat intervals. Intervals up to 60000 ms are waited out with a handler
     * delay, longer ones with AlarmManager. It is also the span that ascending volume fills with
     * repeats.
     */
    private static final int SOUND_INTERVAL = 60000;
    /**
     * Each FADEIN step raises volume by 0.01 every 10 ms, so fading to 1.0 takes about 100 steps,
     * roughly one second plus message latency.
     */
    private static final int FADEIN_STEP = 10;
    /**
     * One ASCENDING_VALUES entry is applied every 250 ms. With 28 entries, steps 1 to 27 run until
     * about 6750 ms and step 28 sets full volume 1.0 at about 7000 ms.
     */
    private static final int ASCENDING_STEP = 250;
    /**
     * Fallback screen timeout used when the system setting is missing or not positive.
     */
    private static final int SCREEN_ON_TIMEOUT = 60000;
    
    /**
     * Indexed by mAscendingStep. Index 0 is never read, because the first VOLUME_ASCENDING message
     * sets 0.0 directly and the counter is incremented before each lookup.
     */
    private static final float ASCENDING_VALUES[] = new float[] {
    	0.0f,
    	0.0037583741f,
    	0.0047315126f,
    	0.0056234123f,
    	0.007079456f,
    	0.008413952f,
    	0.010592538f,
    	0.013335214f,
    	0.015848929f,
    	0.019952623f,
    	0.023713734f,
    	0.029853828f,
    	0.035481337f,
    	0.044668354f,
    	0.056234136f,
    	0.06683439f,
    	0.0841395f,
    	0.099999994f,
    	0.12589253f,
    	0.14962357f,
    	0.18836491f,
    	0.23713738f,
    	0.2818383f,
    	0.35481337f,
    	0.42169648f,
    	0.53088444f,
    	0.63095737f,
    	0.7943282f
    };

	/**
	 * Latest start id, passed to stopSelf(int), which only stops the service if no newer start has
	 * arrived since.
	 */
	private int mServiceStartId = -1;

    private Vibrator mVibrator;
    
    /**
     * Either a positive volume index or one of the Alarms.Events special values. startPlay
     * overwrites it with VOLUME_IN_CALL while a call is active.
     */
    private int mVolume;
    private int mVibrate;
    private int mLED;
    private int mStreamType;

    
    /**
     * Set when pause interrupts a playing sound. The phone listener resumes playback on
     * CALL_STATE_IDLE, and while it is true mDelayedStopHandler will not stop the service.
     */
    private boolean mPlayAfterCall = false;
    /**
     * Set when an alert arrived during a call. The Alert activity is started when the call ends.
     */
    private boolean mAlertAfterCall = false;
    /**
     * -1 means no alert is being handled, which also disables deleteChime.
     */
    private long mAlertId = -1;
    private int mType = 0;
    /**
     * Number of plays completed for the current alert, compared with mRepeatSoundCount in
     * SOUND_ENDED and in the completion listener.
     */
    private int mRepeatSound = 0;
    private int mRepeatSoundCount = 0;
    /**
     * Milliseconds: initValues converts the stored seconds.
     */
    private int mRepeatSoundInterval = 0;
    private AudioManager mAudioManager;
	private AlertPlayer mPlayer;
	private String mFilePath;
	private ContentResolver mContentResolver;

    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    private NotificationManager mLEDNotify;
    
	/**
	 * Static, so one wake lock is shared by every instance. acquireWakeLock creates it lazily.
	 */
	private static PowerManager.WakeLock mWakeLock;

	private TelephonyManager mTelephonyManager;
    
    /**
     * Runs on the background HandlerThread created in onCreate. Every processed message restarts
     * the idle timer, so the service stays up for IDLE_DELAY after each alert is handled.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            processMessage(msg);
            gotoIdleState();
        }
    }
    
    private Handler mMediaplayerHandler = new Handler() {
        // State carried between messages of one fade or ramp. Only this handler reads or writes
        // it.
        private float mCurrentVolume = 1.0f;
        private float mMaxVolume = 1.0f;
        private int mAscendingStep = 0;
        
        @Override
        public void handleMessage(Message msg) {
        	boolean notPlaying;
			switch (msg.what) {
                // The first FADEIN (player not playing) starts playback silent and picks a target
                // volume. Later ones add 0.01 every 10 ms until the target is reached, e.g. a
                // target of 0.5 takes 50 steps, about half a second.
                case FADEIN:
                	notPlaying = !isPlaying();
                	if (notPlaying) {
                		// With silent volume the target is 0, so the first increment (0.01) is not
                		// below it and the volume is clamped back to 0, ending the fade.
                		if (mVolume == Alarms.Events.VOLUME_SILENT) {
                			mMaxVolume = 0.0f;//off
                		} else if (mVolume > 0) {
                			mMaxVolume = Alarms.volumeIndexToValue(mAudioManager, AudioManager.STREAM_ALARM, mVolume);
                		} else {
                			mMaxVolume = 1.0f;
                		}
                		mCurrentVolume = 0.0f;
                    	mPlayer.setVolume(mCurrentVolume);
                    	play();
                		sendEmptyMessageDelayed(FADEIN, FADEIN_STEP);
                    } else {
                    	mCurrentVolume += .01f;
                    	if (mCurrentVolume < mMaxVolume) {
                    		sendEmptyMessageDelayed(FADEIN, FADEIN_STEP);
                    	} else {
                    	    mCurrentVolume = mMaxVolume;
                    	}
                    	mPlayer.setVolume(mCurrentVolume);
                    }
                	break;
                // The first VOLUME_ASCENDING starts playback at volume 0. Each later one advances
                // one table entry, and once the table is exhausted the volume is set to 1.0 with
                // no further message.
                case VOLUME_ASCENDING:
                	notPlaying = !isPlaying();
                	if (notPlaying) {
                		mAscendingStep = 0;
                		mPlayer.setVolume(0.0f);//off
                		play();
                		sendEmptyMessageDelayed(VOLUME_ASCENDING, ASCENDING_STEP);
                    } else {
                    	float newVolumeValue = 1.0f;
                    	mAscendingStep++;
                    	if (mAscendingStep < ASCENDING_VALUES.length) {
                    		newVolumeValue = ASCENDING_VALUES[mAscendingStep];
                    		sendEmptyMessageDelayed(VOLUME_ASCENDING, ASCENDING_STEP);
                    	}
                    	mPlayer.setVolume(newVolumeValue);
                    }
                	break;
				// Sent after each completed play. With plays remaining the sound is rewound and
				// replayed. Otherwise the ramps, LED and chime row are cleared and the service
				// goes idle and leaves the foreground.
				case SOUND_ENDED:
					if (mRepeatSound < mRepeatSoundCount) {
						seek(0);
						play();
					} else {
						mMediaplayerHandler.removeMessages(FADEIN);
				    	mMediaplayerHandler.removeMessages(VOLUME_ASCENDING);
						if (mLEDNotify != null) {
							mLEDNotify.cancel(LED_NOTIFICATION_ID);
						}
						if (mVibrator != null && mVibrate <= 0) {
					        mVibrator.cancel();
						}
						
						deleteChime();
					    gotoIdleState();
					    setForeground(false);
					}
					break;
				// Sent by play after SOUND_KILL_DELAY, or immediately by the player's error
				// listener.
				case SOUND_KILL:
				    stop();
					break;
				default:
				    break;
			}
		}
    };

    private Handler mDelayedStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Check again that we're actually idle.  It's possible that
        	// the activity became inactive or the service was started
        	// again while we were waiting for the idle timer.
        	if (!isPlaying() && !mPlayAfterCall && !mServiceHandler.hasMessages(POST_ALARMS) && !mMediaplayerHandler.hasMessages(SOUND_ENDED)) {
				// Uses the latest start id, so a start that arrived after this message was queued
				// keeps the service alive.
				stopSelf(mServiceStartId);
        	}
        }
    };
    
    /**
     * A ringing call pauses the alert only when the ringer stream volume is above 0, and an
     * off-hook call always pauses it. When the call returns to idle, the paused sound and any
     * deferred alert activity are resumed.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			int ringvolume;
			
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				ringvolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
		        if (ringvolume > 0) {
			        pause();
		        }
		        break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				pause();
		        break;
			case TelephonyManager.CALL_STATE_IDLE:
				// pause cancelled the LED and vibration, so both are re-applied here. The ramp
				// message then sees the player not playing and calls play, which resumes from the
				// paused position starting at volume 0.
				if (mPlayAfterCall) {
					mPlayAfterCall = false;
					LEDNotify();
					Alarms.vibrate(mAudioManager, mVibrator, mVibrate);
					if (mVolume == Alarms.Events.VOLUME_ASCENDING) {
						mMediaplayerHandler.sendEmptyMessage(VOLUME_ASCENDING);
					} else {
						mMediaplayerHandler.sendEmptyMessage(FADEIN);
					}
				}
				if (mAlertAfterCall) {
					mAlertAfterCall = false;
					startAlert(mContentResolver);
				}
				break;
			}
		}
	};

    /**
     * The looper must exist before ServiceHandler is built, and the player's handler must be set
     * before any data source, because its listeners post to that handler. The initial idle timer
     * stops the service if no alert work arrives within IDLE_DELAY.
     */
    public void onCreate() {
        HandlerThread thread = new HandlerThread(getClass().getName(), Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        
        registerReceiver(mIntentReceiver, new IntentFilter(ALERT_SERVICE_ACTION));
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    	mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mLEDNotify = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        mPlayer = new AlertPlayer();
        mPlayer.setHandler(mMediaplayerHandler);
        
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        
        mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        mContentResolver = getContentResolver();
    }

    /**
     * Cancels any pending idle stop first. ALERT_SERVICE_ACTION commands are handled right here;
     * every other intent has its extras queued to the background thread, with a fresh idle timer
     * as a fallback.
     */
    public void onStart(Intent intent, int startId) {
    	mDelayedStopHandler.removeCallbacksAndMessages(null);

    	mServiceStartId = startId;
    	String action = intent.getAction();
    	if (ALERT_SERVICE_ACTION.equals(action)) {
			String cmd = intent.getStringExtra(INTENT_BUNDLE_KEY_COMMAND);
			if (COMMAND_STOP_SOUND.equals(cmd)) {
		        stop();
			} else {
			    gotoIdleState();
			}
		} else {
        	Message msg = mServiceHandler.obtainMessage();
        	msg.what = POST_ALARMS;
	        msg.arg1 = startId;
	        msg.obj = intent.getExtras();
	        mServiceHandler.sendMessage(msg);
	        msg = mDelayedStopHandler.obtainMessage();
	        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
		}
    }

    public void onDestroy() {
        unregisterReceiver(mIntentReceiver);
        mServiceLooper.quit();
        mPlayer.release();
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        releaseWakeLock();
		super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns -1 while no data source is prepared.
     */
    public int duration() {
        return mPlayer.isInitialized() ? mPlayer.duration() : -1;
    }

    public boolean isPlaying() {
        return mPlayer.isInitialized() ? mPlayer.isPlaying() : false;
    }

    /**
     * An empty path leaves the player untouched. In startPlay the player has just been reset by
     * stop in processMessage, so an empty path leaves it uninitialized and triggers the built-in
     * sound fallback.
     */
    public void open(String path) {
        synchronized (this) {
        	if (!TextUtils.isEmpty(path)) {
        		mPlayer.setDataSource(path, mStreamType);
        	}
        }
    }

    /**
     * The LED and vibration are cancelled even when nothing is playing. mPlayAfterCall is set only
     * if sound was actually interrupted.
     */
    public void pause() {
        if (mLEDNotify != null) {
            mLEDNotify.cancel(LED_NOTIFICATION_ID);
        }
        if (mVibrator != null) {
	        mVibrator.cancel();
        }
    	
        if (isPlaying()) {
            mPlayer.pause();
            mPlayAfterCall = true;
            gotoIdleState();
            setForeground(false);
        }
    }

    /**
     * Must run before a data source is set, because setDataSource applies mStreamType before
     * prepare.
     */
    public void setStreamType() {
    	switch (mVolume) {
    	case Alarms.Events.VOLUME_SYSTEM_MEDIA:
    		mStreamType = AudioManager.STREAM_MUSIC;
    		break;
    	case Alarms.Events.VOLUME_SYSTEM_RINGER:
    		mStreamType = AudioManager.STREAM_RING;
    		break;
    	default:
    		mStreamType = AudioManager.STREAM_ALARM;
    		break;
    	}
    }
    
    /**
     * Maps mVolume to a player volume. Ascending mode starts at 0 and sets repeats to fill
     * SOUND_INTERVAL. A duration of 25000 ms gives 2 plays with 10000 left over, so 3 plays. 20000
     * divides exactly into 3. 90000 gives 0 plays with 60000 left over, so 1 play. The interval is
     * set to 0 so repeats follow immediately.
     */
    public void setVolume() {
    	float volume;
    	if (mVolume == Alarms.Events.VOLUME_IN_CALL) {
    		volume = 0.125f;
    	} else if (mVolume == Alarms.Events.VOLUME_SILENT) {
    		volume = 0.0f;
    	} else if (mVolume == Alarms.Events.VOLUME_ASCENDING) {
    		// Ascending volume: repeat the sound to fill the sound interval
    		volume = 0.0f;
    		mRepeatSoundCount = 1;
			mRepeatSoundInterval = 0;
			int duration = duration();
			if (duration > 0) {
				int number = SOUND_INTERVAL / duration;
				int remainder = SOUND_INTERVAL - (number * duration);
				if (remainder == 0) {
					mRepeatSoundCount = number;
				} else if (remainder == SOUND_INTERVAL) {
					mRepeatSoundCount = 1;
				} else {
					mRepeatSoundCount = number + 1;
				}
			}
    	} else if (mVolume > 0) {
    		volume = Alarms.volumeIndexToValue(mAudioManager, AudioManager.STREAM_ALARM, mVolume);
    	} else {
    		volume = 1.0f;
    	}

    	// The volume is only applied once the player is prepared. Otherwise the computed value is
    	// dropped.
    	if (mPlayer.isInitialized()) {
    	    mPlayer.setVolume(volume);
    	}
    }
    
    // Starts playback of a previously opened file. 
    public void play() {
    	// The kill timer is re-armed on every call, even if the player is not initialized.
    	mMediaplayerHandler.removeMessages(SOUND_KILL);
        if (mPlayer.isInitialized()) {
            mPlayer.start();
            setForeground(true);
        }
        mMediaplayerHandler.sendEmptyMessageDelayed(SOUND_KILL, SOUND_KILL_DELAY);
    }

    /**
     * Clamps pos into 0..duration before seeking. Returns -1 when no source is prepared.
     */
    public long seek(long pos) {
    	if (mPlayer.isInitialized()) {
    		if (pos < 0) {
    			pos = 0;
    		}
    		if (pos > mPlayer.duration()) {
    			pos = mPlayer.duration();
    		}
    		return mPlayer.seek(pos);
    	}
    	return -1;
    }

    /**
     * Cancels a pending long-interval repeat by building a PendingIntent with the same action and
     * data as the completion listener's. Extras do not take part in PendingIntent matching.
     * Removing all media handler messages halts fade, ramp, repeat and kill timers before the
     * player is reset.
     */
    public void stop() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
        	Intent intent = new Intent("com.syvanex.alarms.intent.action.REPEAT_SOUND");
            intent.setData(Alarms.Alerts.CONTENT_URI);
        	PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        	alarmManager.cancel(sender);
        }
        mMediaplayerHandler.removeCallbacksAndMessages(null);
		if (mLEDNotify != null) {
			mLEDNotify.cancel(LED_NOTIFICATION_ID);
		}
		if (mVibrator != null) {
	        mVibrator.cancel();
		}
    	if (mPlayer.isInitialized()) {
    		mPlayer.stop();
    	}
    	deleteChime();
	    gotoIdleState();
	    setForeground(false);
    }
    
    /**
     * The notification is only posted when Alarms.setLED returns true for mLED.
     */
    private void LEDNotify() {
        if (mLEDNotify != null) {
            Notification notification = new Notification();
        	if (Alarms.setLED(notification, mLED)) {
                mLEDNotify.notify(LED_NOTIFICATION_ID, notification);
        	}
        }
    }
    
    /**
     * Replaces any pending idle check with one IDLE_DELAY from now.
     */
    private void gotoIdleState() {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message message = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(message, IDLE_DELAY);
    }

    /**
     * Wraps one MediaPlayer and tracks whether it holds a prepared source. The completion and
     * error listeners are attached only after a successful prepare, and both post to the handler
     * given by setHandler.
     */
    private class AlertPlayer {
		private MediaPlayer mMediaPlayer;
		private Handler mHandler;
		private boolean mIsInitialized = false;
		
    	public AlertPlayer() {
    		mMediaPlayer = new MediaPlayer();
    		mMediaPlayer.setWakeMode(AlertService.this, PowerManager.PARTIAL_WAKE_LOCK);
    	}
    	
    	/**
    	 * Counts the finished play, then chooses how to wait. An interval in (0, 60000] ms posts
    	 * SOUND_ENDED after that delay. A longer interval with plays remaining sets an RTC_WAKEUP
    	 * broadcast carrying the alert id and count, e.g. 300 s becomes 300000 ms. Any other case
    	 * posts SOUND_ENDED at once.
    	 */
    	MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
    		@Override
    		public void onCompletion(MediaPlayer mp) {
    			mRepeatSound++;
    			if (mRepeatSoundInterval > 0 && mRepeatSoundInterval <= SOUND_INTERVAL) {
    				mHandler.sendEmptyMessageDelayed(SOUND_ENDED, mRepeatSoundInterval);
    			} else if (mRepeatSoundInterval > SOUND_INTERVAL && mRepeatSound < mRepeatSoundCount) {
    				// Long intervals are scheduled through the alarm manager
    		        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    				if (alarmManager != null) {
	    		        long alarmTime = System.currentTimeMillis() + mRepeatSoundInterval;
	    		        Intent baseIntent = new Intent("com.syvanex.alarms.intent.action.REPEAT_SOUND");
	    		        baseIntent.setData(Alarms.Alerts.CONTENT_URI);
	    		        baseIntent.putExtra("com.syvanex.alarms.alert_id", mAlertId);
	    		        baseIntent.putExtra("com.syvanex.alarms.repeat_sound", mRepeatSound);
	    		        // The broadcast comes back as a REPEAT_SOUND start, handled by
	    		        // processMessage. There initValues reloads the alert and startPlay resumes
	    		        // with this repeat count.
	    		        PendingIntent sender = PendingIntent.getBroadcast(AlertService.this, 0, baseIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	    		        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
    				}
    			} else {
    				mHandler.sendEmptyMessage(SOUND_ENDED);
    			}
    		}
    	};
    	
    	/**
    	 * The failed player is released and replaced so later setDataSource calls have a usable
    	 * instance. SOUND_KILL then stops the alert. Returning true marks the error handled, so
    	 * MediaPlayer does not also call the completion listener.
    	 */
    	MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
    		@Override
    		public boolean onError(MediaPlayer mp, int what, int extra) {
    			mIsInitialized = false;
    			mMediaPlayer.release();
    			mMediaPlayer = new MediaPlayer();
    			mMediaPlayer.setWakeMode(AlertService.this, PowerManager.PARTIAL_WAKE_LOCK);
    			mHandler.sendEmptyMessage(SOUND_KILL);
    			return true;
    		}
    	};
    	
	    public int duration() {
	        return mMediaPlayer.getDuration();
	    }
	
	    public boolean isInitialized() {
	    	return mIsInitialized;
	    }
	
	    public boolean isPlaying() {
	        return mMediaPlayer.isPlaying();
	    }
	    
	    public void pause() {
	        mMediaPlayer.pause();
	    }

	    /**
	     * Clears every pending message on the shared handler before releasing the player.
	     */
	    public void release() {
	    	mHandler.removeCallbacksAndMessages(null);
	        mMediaPlayer.release();
	        mIsInitialized = false;
	    }
	    
	    public void setDataSource(String path, int streamType) {
	        try {
		        mMediaPlayer.reset();
		        mMediaPlayer.setOnPreparedListener(null);
		        if (path.startsWith("content://")) {
		        	mMediaPlayer.setDataSource(AlertService.this, Uri.parse(path));
		        } else {
		        	mMediaPlayer.setDataSource(path);
		        }
		        mMediaPlayer.setAudioStreamType(streamType);
				mMediaPlayer.prepare();
			} catch (IOException e) {
				mIsInitialized = false;
				return;
			} catch (IllegalArgumentException e) {
				mIsInitialized = false;
				return;
			}
	        mMediaPlayer.setOnCompletionListener(onCompletionListener);
			mMediaPlayer.setOnErrorListener(onErrorListener);
			mIsInitialized = true;
	    }
	    
        /**
         * Same flow as the path variant, but reads a raw resource through its file descriptor. A
         * null descriptor or a missing resource leaves the player uninitialized.
         */
        public void setDataSource(Resources resources, int resId, int streamType) {
	        try {
		        mMediaPlayer.reset();
		        mMediaPlayer.setOnPreparedListener(null);
		        AssetFileDescriptor afd = resources.openRawResourceFd(resId);
		        if (afd != null) {
			        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		            afd.close();
			        mMediaPlayer.setAudioStreamType(streamType);
					mMediaPlayer.prepare();
				} else {
					mIsInitialized = false;
					return;
				}
			} catch (Resources.NotFoundException e) {
				mIsInitialized = false;
				return;
			} catch (IOException e) {
				mIsInitialized = false;
				return;
			} catch (IllegalArgumentException e) {
				mIsInitialized = false;
				return;
			}
	        mMediaPlayer.setOnCompletionListener(onCompletionListener);
			mMediaPlayer.setOnErrorListener(onErrorListener);
			mIsInitialized = true;
	    }

	    public void start() {
	        mMediaPlayer.start();
	    }
	
	    /**
	     * reset rather than MediaPlayer.stop, so the next setDataSource call can reuse the same
	     * instance.
	     */
	    public void stop() {
	        mMediaPlayer.reset();
	        mIsInitialized = false;
	    }

		public long seek(long whereto) {
			// The position is truncated to int for MediaPlayer.seekTo.
			mMediaPlayer.seekTo((int)whereto);
	        return whereto;
	    }
	
		public void setHandler(Handler handler) {
			mHandler = handler;
		}
		
		public void setVolume(float value) {
        	mMediaPlayer.setVolume(value, value);
		}
    };

    /**
     * Chime alerts are one-shot: their row is deleted once the sound ends or is stopped. Resetting
     * mAlertId and mType makes repeated calls do nothing.
     */
    private void deleteChime() {
		if (mAlertId != -1 && mType == Alarms.Events.TYPE_CHIME) {
			ContentResolver cr = getContentResolver();
			Uri uri = ContentUris.withAppendedId(Alarms.Alerts.CONTENT_URI, mAlertId);
			cr.delete(uri, null, null);
			AlertReceiver.updateAlertNotification(this, false);
			mAlertId = -1;
			mType = 0;
		}
    }
    
    /**
     * A null bundle is ignored. Otherwise any current sound is stopped first, so a new alert
     * replaces the previous one.
     */
    private void processMessage(Message msg) {
    	Bundle bundle = (Bundle)msg.obj;
    	if (bundle != null) {
        	stop();
        	setForeground(true);
        	
    		mDelayedStopHandler.removeCallbacksAndMessages(null);
        	
        	ContentResolver cr = mContentResolver;
        	String action = bundle.getString("com.syvanex.alarms.action");
    		if ("com.syvanex.alarms.intent.action.CLEAR_NOTIFICATIONS".equals(action)) {
    			Alarms.Events.clearAllNotifications(cr);
    		} else if ("com.syvanex.alarms.intent.action.REPEAT_SOUND".equals(action)) {
        		mAlertId = bundle.getLong("com.syvanex.alarms.alert_id", -1);
        		if (mAlertId != -1) {
        			initValues(cr);
        			int repeatSound = bundle.getInt("com.syvanex.alarms.repeat_sound", 0);
        			startPlay(repeatSound);
        		}
    		} else if ("com.syvanex.alarms.intent.action.ALARM_REMINDER".equals(action)) {
    			// Defaults to the current time when the extra is missing.
    			long currentTime = bundle.getLong("com.syvanex.alarms.alarm_time", System.currentTimeMillis());
    			
    	    	int expired = Alarms.Events.processTriggeredAlarms(cr, currentTime);
    			// -1 from processTriggeredAlarms means there is nothing to alert, so the alert
    			// notification is cleared.
    			if (expired == -1) {
    				mAlertId = -1;
    	    		AlertReceiver.updateAlertNotification(this, false);
    			} else {
    				// The alert id comes from refreshing the notification. A chime gets a toast.
    				// With show_alert on and no call, the Alert activity starts. During a call a
    				// toast is shown and the activity is deferred. With show_alert off a toast is
    				// shown. Every branch then calls startPlay(0).
    				mAlertId = AlertReceiver.updateAlertNotification(this, true);
		    		if (mAlertId != -1) {
		    			initValues(cr);
		    	    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		    	    	boolean showAlert = settings.getBoolean("show_alert", true);
		        		if (mType == Alarms.Events.TYPE_CHIME) {
			        		AlertItem alert = new AlertItem(this);
			        		alert.showAlertToast(AlertService.this, cr, mAlertId);
		        		} else if (showAlert) {
		        			if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
		    					startAlert(cr);
		        			} else {
		        				mAlertAfterCall = true;
				        		AlertItem alert = new AlertItem(this);
				        		alert.showAlertToast(AlertService.this, cr, mAlertId);
		        			}
			        	} else {
			        		AlertItem alert = new AlertItem(this);
			        		alert.showAlertToast(AlertService.this, cr, mAlertId);
			        	}
			    		
		        		startPlay(0);
		    		}
    			}
    			// Runs for every ALARM_REMINDER, including when nothing expired.
    			cr.notifyChange(Alarms.Events.CONTENT_URI, null);
    		}
    	}
    }
    
	/**
	 * If the row is missing, the previous field values stay in place. The interval is stored in
	 * seconds, e.g. 90 becomes 90000 ms, which exceeds SOUND_INTERVAL and so uses AlarmManager.
	 * repeat_alarm above 1 selects reminder_sound instead of sound.
	 */
	private void initValues(ContentResolver cr) {
		Uri uri = ContentUris.withAppendedId(Alarms.Alerts.CONTENT_URI, mAlertId);
		Cursor cursor = cr.query(uri, ALERT_PROJECTION, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				mType = cursor.getInt(ALERT_INDEX_TYPE);
		    	mVolume = cursor.getInt(ALERT_INDEX_VOLUME);
		    	mVibrate = cursor.getInt(ALERT_INDEX_VIBRATE);
		    	mLED = cursor.getInt(ALERT_INDEX_LED);
		    	mRepeatSoundCount = cursor.getInt(ALERT_INDEX_REPEAT_SOUND_COUNT);
		    	mRepeatSoundInterval = cursor.getInt(ALERT_INDEX_REPEAT_SOUND_INTERVAL);
		    	mRepeatSoundInterval *= 1000;
		    	int repeatAlarm = cursor.getInt(ALERT_INDEX_REPEAT_ALARM);
		    	if (repeatAlarm > 1) {
		    		mFilePath = cursor.getString(ALERT_INDEX_REMINDER_SOUND);
				} else {
		    		mFilePath = cursor.getString(ALERT_INDEX_SOUND);
				}
			}
			cursor.close();
		}
	}

	/**
	 * The system screen-off timeout, e.g. 30000 ms, sets how long Alert keeps its wake lock, with
	 * non-positive values replaced by 60000. System dialogs are closed before the activity starts.
	 * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
	 */
	private void startAlert(ContentResolver cr) {
		long screenTimeout = android.provider.Settings.System.getInt(cr, android.provider.Settings.System.SCREEN_OFF_TIMEOUT, SCREEN_ON_TIMEOUT);
		if (screenTimeout <= 0) {
			screenTimeout = SCREEN_ON_TIMEOUT;
		}
		Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		sendBroadcast(intent);
		Alert.acquireWakeLock(this, screenTimeout);
		Intent i = new Intent();
		i.setClass(this, Alert.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(i);
	}
	
	/**
	 * Stream type is set before opening. With no call, the alert's file is used and the built-in
	 * sound is the fallback. During a call the built-in sound plays once at in-call volume, unless
	 * the alert is silent. If nothing could be prepared, stop clears the alert.
	 */
	private void startPlay(int repeatSound) {
		mPlayAfterCall = false;
		mRepeatSound = repeatSound;
		setStreamType();
		
		if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
    		open(mFilePath);
   	    	if (!mPlayer.isInitialized()) {
   	    		mPlayer.setDataSource(getResources(), R.raw.built_in_alarm, mStreamType);
   	    	}
        } else {
        	// During a call, play the built-in sound once at a low volume
        	mPlayer.setDataSource(getResources(), R.raw.built_in_alarm, mStreamType);
        	if (mVolume != Alarms.Events.VOLUME_SILENT) {
        		mVolume = Alarms.Events.VOLUME_IN_CALL;
        	}
        	mRepeatSoundCount = 1;
        	mRepeatSoundInterval = 0;
        }

    	if (mPlayer.isInitialized()) {
    		setVolume();
    		LEDNotify();
    		Alarms.vibrate(mAudioManager, mVibrator, mVibrate);
    		if (mVolume == Alarms.Events.VOLUME_ASCENDING) {
        	    mMediaplayerHandler.sendEmptyMessage(VOLUME_ASCENDING);
        	} else {
        	    play();
        	}
        } else {
        	stop();
        }
    }

	/**
	 * Non-reference-counted, so a single release frees it however many times it was acquired. The
	 * isHeld check avoids a redundant acquire.
	 */
	public static void acquireWakeLock(Context context) {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getClass().getName());
    		mWakeLock.setReferenceCounted(false);
		}
    	if (!mWakeLock.isHeld()) {
    		mWakeLock.acquire();
    	}
    }
    
    /**
     * Setting the field to null makes the next acquireWakeLock create a new lock.
     */
    public static void releaseWakeLock() {
    	if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
    			mWakeLock.release();
    		}
    		mWakeLock = null;
    	}
    }
    
    /**
     * Registered in onCreate for ALERT_SERVICE_ACTION. Only the stop-sound command has an effect.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String cmd = intent.getStringExtra(INTENT_BUNDLE_KEY_COMMAND);
			if (COMMAND_STOP_SOUND.equals(cmd)) {
		        stop();
			}
		}
	};
}
