/*
 * A full-screen activity that lists the alerts still in the posted state and lets the user snooze
 * or dismiss them. It turns off the keyguard on create and resume and loads alerts through an
 * AsyncQueryHandler. While resumed it watches the alerts URI, so any change re-queries and
 * refreshes the title, snooze spinner and buttons. A button, list tap or key press only records
 * the choice in mClickedButton, asks AlertService to stop the sound and finishes. The dismiss,
 * snooze or launch itself runs in onStop, which also refreshes the notification, drops the cursor
 * and gives back the keyguard and the static wake lock.
 */
package com.syvanex.alarms;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class Alert extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Column order here fixes the INDEX_ constants below. AlertItem reads cursors with this
     * projection too, so both must change together.
     */
    public static final String[] ALERT_PROJECTION = new String[] { "_id", "event_id", "title", "note", "snooze_interval", "first_alarm_time", "release_time", "type" };

    public static final int INDEX_ID = 0;
    public static final int INDEX_EVENT_ID = 1;
    public static final int INDEX_TITLE = 2;
    public static final int INDEX_NOTE = 3;
    public static final int INDEX_SNOOZE_INTERVAL = 4;
    public static final int INDEX_FIRST_ALARM_TIME = 5;
    public static final int INDEX_RELEASE_TIME = 6;
    public static final int INDEX_TYPE = 7;

    /**
     * Id of the alert notification, cancelled on both snooze and dismiss.
     */
    public static final int NOTIFICATION_ID = 0;

    private static final String sAlertsSelection = "state" + "=" + Alarms.Alerts.STATE_POSTED;

    /**
     * Static so acquireWakeLock, which needs only a Context, and every Alert instance share one
     * lock.
     */
    private static PowerManager.WakeLock mWakeLock;

    private AlertAdapter mAdapter;
    private AlertsContentObserver mObserver;
    private ListView mListView;
    private TextView mTitle;
    private Spinner mSnoozeSpinner;
    private Button mSnoozeButton;
    private Button mDismissButton;
    /**
     * Id of the control the user chose, or 0 while nothing is chosen. It blocks a second choice
     * and tells onStop which action to run.
     */
    private int mClickedButton;
    /**
     * Row id of the tapped alert, set in onItemClick and dismissed in onStop.
     */
    private long mDismissId;
    private KeyguardManager.KeyguardLock mKeyguardLock = null;
    private KeyguardManager mKeyguardManager;
    private ContentResolver mResolver;
    private QueryHandler mQueryHandler;
    /**
     * Opens the tapped alert's event, started in onStop only after that alert is dismissed.
     */
    private Intent mIntent = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // onResume calls this again; the lock field stops the calls from stacking.
        disableKeyguard();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        setContentView(R.layout.alert);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        disableKeyguard();
        setVolumeControlStream(AudioManager.STREAM_ALARM);
        // Clears any choice left over, so buttons and keys work again when the activity returns.
        mClickedButton = 0;
        mAdapter.setDateTimeFormat(this);
        // The observer is registered only between resume and pause. update() either requeries the
        // current cursor or starts the first async query.
        mResolver.registerContentObserver(Alarms.Alerts.CONTENT_URI, true, mObserver);
        update();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResolver.unregisterContentObserver(mObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing with no choice made still tells the alert service to stop the sound, by
        // broadcast rather than startService.
        if (mClickedButton == 0 && isFinishing()) {
            notifyStopSound();
        }
        // The chosen action runs here, after the window is gone, not in the click handler.
        switch (mClickedButton) {
        case R.id.alerts_list:
            dismissAlert(mDismissId);
            break;

        case R.id.alarm_alert_snooze_button:
            snooze();
            break;

        case R.id.alarm_alert_dismiss_button:
            dismiss();
            break;

        default:
            break;
        }

        if (AlertReceiver.updateAlertNotification(this, false) == -1 && !isFinishing()) {
            finish();
        }

        // changeCursor closes the old cursor and leaves none. The next update() then starts a
        // fresh async query instead of a requery.
        mAdapter.changeCursor(null);

        // The event screen opens only after a list tap, once that alert has been dismissed above.
        if (mClickedButton == R.id.alerts_list && mIntent != null) {
            startActivity(mIntent);
        }

        // Runs on every stop, even if the activity shows again later. onResume turns the keyguard
        // off again but does not retake the wake lock.
        releaseLocks();

        mClickedButton = 0;
    }

    @Override
    public void onClick(final View view) {
        onClick(view.getId());
    }

    /**
     * Views, onItemClick and dispatchKeyEvent all come through here, the latter two passing ids
     * directly. Unknown ids are ignored.
     */
    public void onClick(final int id) {
        switch (id) {
        case R.id.alerts_list:
        case R.id.alarm_alert_snooze_button:
        case R.id.alarm_alert_dismiss_button:
            mClickedButton = id;
            stopSound();
            // finish() leads to onStop, where the recorded choice is carried out.
            finish();
            break;

        default:
            break;
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Ignores taps once a choice is recorded, so a second tap can't replace mDismissId or
        // mIntent before onStop.
        if (mClickedButton == 0) {
            mDismissId = id;
            final Cursor cursor = (Cursor) mAdapter.getItem(position);
            // id is the alert row's _id. The intent instead points at the event row named in
            // event_id.
            final Uri uri = ContentUris.withAppendedId(Alarms.Events.CONTENT_URI, cursor.getLong(INDEX_EVENT_ID));
            mIntent = new Intent(this, Launcher.class).setAction(Intent.ACTION_VIEW).setData(uri);
            // The extra names the screen to open: Chime for chime events, EditAlarm for every
            // other type.
            if (cursor.getInt(INDEX_TYPE) == Alarms.Events.TYPE_CHIME) {
                mIntent.putExtra("com.syvanex.alarms.start_activity", Chime.class.getName());
            } else {
                mIntent.putExtra("com.syvanex.alarms.start_activity", EditAlarm.class.getName());
            }

            onClick(R.id.alerts_list);
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Acts only on key release, so one press gives one choice. The down event is still
        // consumed below.
        final boolean up = event.getAction() == KeyEvent.ACTION_UP;

        boolean handled;
        switch (event.getKeyCode()) {
        // End call and DPAD keys keep their normal handling
        case KeyEvent.KEYCODE_ENDCALL:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            handled = super.dispatchKeyEvent(event);
            break;

        // Volume keys dismiss, any other key snoozes
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        default:
            // Example: releasing volume down sends the dismiss button id, and releasing the menu
            // key sends the snooze button id. Nothing happens if a choice is already recorded.
            if (mClickedButton == 0 && up) {
                onClick(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ? R.id.alarm_alert_dismiss_button : R.id.alarm_alert_snooze_button);
            }
            // Reported as handled without passing to super, so these keys don't change the volume
            // or reach other handlers.
            handled = true;
            break;
        }

        return handled;
    }

    /**
     * Wakes the device and keeps the screen on for at most timeout milliseconds. Any earlier lock
     * is released first. Without reference counting, one release undoes it no matter how often it
     * was acquired.
     */
    public static void acquireWakeLock(final Context context, final long timeout) {
        releaseWakeLock();
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, context.getClass().getName());
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire(timeout);
    }

    public static void releaseWakeLock() {
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            // A lock that timed out is no longer held and is simply dropped. Clearing the field
            // lets later calls start from no lock.
            mWakeLock = null;
        }
    }

    /**
     * Gives back the lock taken by disableKeyguard; a null field means none is held.
     */
    private synchronized void enableKeyguard() {
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }
    }

    private synchronized void disableKeyguard() {
        // One keyguard lock per activity, so repeated calls from onCreate and onResume reuse it.
        if (mKeyguardLock == null) {
            mKeyguardLock = mKeyguardManager.newKeyguardLock(getClass().getName());
            mKeyguardLock.disableKeyguard();
        }
    }

    private synchronized void releaseLocks() {
        enableKeyguard();
        releaseWakeLock();
    }

    private void stopSound() {
        final Intent intent = new Intent(this, AlertService.class);
        intent.setAction("com.syvanex.alarms.intent.action.ALERT_SERVICE");
        intent.putExtra("com.syvanex.alarms.command", "stop_sound");
        startService(intent);
    }

    /**
     * Sends the same stop_sound command as a broadcast on the service action, not by starting the
     * service.
     */
    private void notifyStopSound() {
        final Intent intent = new Intent("com.syvanex.alarms.intent.action.ALERT_SERVICE");
        intent.putExtra("com.syvanex.alarms.command", "stop_sound");
        sendBroadcast(intent);
    }

    private void init() {
        mResolver = getContentResolver();
        mQueryHandler = new QueryHandler(this, mResolver);
        mAdapter = new AlertAdapter(this, R.layout.alert_item);
        mObserver = new AlertsContentObserver();

        mListView = (ListView) findViewById(R.id.alerts_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mTitle = (TextView) findViewById(R.id.alerts_title);
        mSnoozeButton = (Button) findViewById(R.id.alarm_alert_snooze_button);

        mSnoozeButton.setOnClickListener(this);
        mSnoozeButton.requestFocus();

        mDismissButton = (Button) findViewById(R.id.alarm_alert_dismiss_button);
        mDismissButton.setOnClickListener(this);

        mSnoozeSpinner = (Spinner) findViewById(R.id.alarm_alert_snooze_spinner);
        // Both buttons stay disabled until updateAlert has the alert data, so no choice can be
        // made before the list loads.
        mSnoozeButton.setEnabled(false);
        mDismissButton.setEnabled(false);
    }

    private void dismissAlert(final long id) {
        final Uri uri = ContentUris.withAppendedId(Alarms.Alerts.CONTENT_URI, id);

        // Turn off this alert.
        final ContentValues values = new ContentValues();
        // Updates only this alert's row, leaving the other alerts in the list posted.
        values.put("alarm_time", 0);
        values.put("state", Alarms.Alerts.STATE_DISMISSED);
        mResolver.update(uri, values, null, null);
    }

    /**
     * Runs for the dismiss button and the volume keys. It clears the notification, then hands the
     * rest to Alarms.Events.dismissAllAlarms.
     */
    private void dismiss() {
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
        Alarms.Events.dismissAllAlarms(mResolver);
    }

    private void snooze() {
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
        final Cursor cursor = mAdapter.getCursor();
        if (cursor != null) {
            final ContentValues values = new ContentValues();
            int snoozeInterval;
            // With several rows, or none, each row uses its own stored snooze interval and the
            // spinner is ignored. Only a single row uses the spinner choice.
            if (cursor.getCount() != 1) {
                boolean snoozed = false;
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    if (updateSnooze(cursor, values, cursor.getInt(INDEX_SNOOZE_INTERVAL))) {
                        snoozed = true;
                    }
                }
                // One snoozing message covers all rows, shown only if at least one row was snoozed
                // rather than being a chime.
                if (snoozed) {
                    BaseUtils.showMessage(this, R.string.alarm_alert_snoozing_message, true);
                }
            } else if (cursor.moveToFirst()) {
                // Example: an entry of 600 seconds gives 600/60 = 10 in the multiple-minutes
                // message. 60 seconds gives the single-minute text, and under 60 seconds the
                // integer division gives 0 and no message.
                snoozeInterval = Alarms.Events.SNOOZE_VALUES[mSnoozeSpinner.getSelectedItemPosition()];
                if (updateSnooze(cursor, values, snoozeInterval)) {
                    snoozeInterval /= 60; // snoozed interval in seconds; display it in minutes
                    if (snoozeInterval == 1) {
                        BaseUtils.showMessage(this, R.string.alarm_alert_snooze_message_single, true);
                    } else if (snoozeInterval > 1) {
                        BaseUtils.showFormattedMessage(this, R.string.alarm_alert_snooze_message_multiple, String.valueOf(snoozeInterval));
                    }
                }
            }
        }

        // Reschedule any remaining alarms.
        Alarms.Events.rescheduleAlarms(mResolver, 0);
    }

    /**
     * Chime alerts are dismissed instead of snoozed and return false. Other alerts get alarm_time
     * = now + interval, repeat off and the snoozed state, and return true. values is reused across
     * rows, each put overwriting the same keys.
     */
    private boolean updateSnooze(final Cursor cursor, final ContentValues values, final int snoozeInterval) {
        boolean result;
        final long id = cursor.getLong(INDEX_ID);
        if (cursor.getInt(INDEX_TYPE) == Alarms.Events.TYPE_CHIME) {
            dismissAlert(id);
            result = false;
        } else {
            final long currentTime = System.currentTimeMillis();
            // Example: an interval of 300 seconds at time T gives T + 300000 ms. Multiplying by a
            // long constant keeps the product in long.
            final long alarmTime = currentTime + snoozeInterval * DateUtils.SECOND_IN_MILLIS;
            final Uri uri = ContentUris.withAppendedId(Alarms.Alerts.CONTENT_URI, id);

            values.put("alarm_time", alarmTime);
            values.put("repeat_alarm", 0);
            values.put("state", Alarms.Alerts.STATE_SNOOZED);

            // Make sure we update the repeat and state flag for the row synchronously.
            mResolver.update(uri, values, null, null);
            result = true;
        }

        return result;
    }

    private void updateAlert(final Cursor cursor) {
        int count = 0;
        // 300 seconds is the spinner default when the cursor is null or empty.
        int snoozeInterval = 300;
        if (cursor != null) {
            count = cursor.getCount();
            if (cursor.moveToFirst()) {
                snoozeInterval = cursor.getInt(INDEX_SNOOZE_INTERVAL);
            }
            // The spinner shows only for exactly one non-chime alert, the same case in which
            // snooze() reads it.
            if (count == 1) {
                if (cursor.getInt(INDEX_TYPE) == Alarms.Events.TYPE_CHIME) {
                    mSnoozeSpinner.setVisibility(View.GONE);
                } else {
                    mSnoozeSpinner.setVisibility(View.VISIBLE);
                }
            } else {
                mSnoozeSpinner.setVisibility(View.GONE);
            }
        } else {
            mSnoozeSpinner.setVisibility(View.GONE);
        }

        String title;
        // Example: three alerts give "3 " followed by the multiple title, while zero or one alert
        // uses the single title.
        if (count > 1) {
            title = new StringBuilder().append(count).append(" ").append(getResources().getString(R.string.title_alert_multiple)).toString();
        } else {
            title = getResources().getString(R.string.title_alert_single);
        }

        mTitle.setText(title);
        // Selects the spinner entry whose value matches the first row's interval, or 300 seconds
        // if there is none.
        mSnoozeSpinner.setSelection(BaseUtils.findMapping(snoozeInterval, Alarms.Events.SNOOZE_VALUES));

        mSnoozeButton.setEnabled(true);
        mDismissButton.setEnabled(true);
    }

    private void update() {
        final Cursor cursor = mAdapter.getCursor();
        if (cursor != null) {
            // An existing cursor is refreshed in place. Only a missing cursor, as after onStop,
            // starts the async query.
            cursor.requery();
            updateAlert(cursor);
        } else {
            // Token 0 is the only token used. Cancelling first drops any unfinished query so two
            // results can't both arrive.
            mQueryHandler.cancelOperation(0);
            mQueryHandler.startQuery(0, null, Alarms.Alerts.CONTENT_URI, ALERT_PROJECTION, sAlertsSelection, null, "release_time DESC, type ASC, first_alarm_time DESC, time DESC, title ASC");
        }
    }

    private static class QueryHandler extends AsyncQueryHandler {
        /**
         * A weak reference, so a pending query doesn't keep a closed activity alive.
         */
        private final WeakReference<Alert> mActivity;

        public QueryHandler(final Context context, final ContentResolver cr) {
            super(cr);
            mActivity = new WeakReference<Alert>((Alert) context);
        }

        @Override
        protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
            final Alert activity = mActivity.get();
            // A result that arrives after the activity is gone or finishing is closed here, since
            // no adapter will take it.
            if (activity != null && !activity.isFinishing()) {
                activity.mAdapter.changeCursor(cursor);
                activity.updateAlert(cursor);
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static class AlertAdapter extends ResourceCursorAdapter {
        private AlertItem mAlertItem;

        public AlertAdapter(final Context context, final int layout) {
            super(context, layout, null);
            // A single AlertItem formats every row, so its calendar and date format are shared
            // across bindView calls.
            mAlertItem = new AlertItem(context);
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            mAlertItem.bindView(view, context, cursor);
        }

        public void setDateTimeFormat(final Context context) {
            mAlertItem.setDateTimeFormat(context);
        }
    }

    private class AlertsContentObserver extends ContentObserver {
        public AlertsContentObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(final boolean selfChange) {
            // Runs on the Handler made in the constructor, that is on the thread that ran init.
            update();
        }
    }
}
