/*
 * Reschedules alarms through Alarms.Events.rescheduleAlarms whenever a broadcast arrives, choosing
 * the flags by action. Boot passes CLEAR_ALERTS_FLAG, the RESCHEDULE action passes its int extra,
 * and any other action passes UPDATE_FORMAT_FLAG.
 */
package com.syvanex.alarms;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives boot, reschedule and other system broadcasts and reschedules the
 * alarms.
 */
public class AlarmReceiver extends BroadcastReceiver {
    public static final String RESCHEDULE = "com.syvanex.alarms.intent.action.RESCHEDULE";

    private static final String TAG = "AlarmsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        ContentResolver cr = context.getContentResolver();
        // Without a resolver nothing is rescheduled, and the failure is only logged.
        if (cr == null) {
            Log.e(TAG, "FAILURE: unable to get Content Resolver. Unable reschedule alarms.");
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // rescheduling after boot
            Alarms.Events.rescheduleAlarms(cr, Alarms.Events.CLEAR_ALERTS_FLAG);
        } else if (RESCHEDULE.equals(action)) {
            // The flags come from the sender's extra; when the extra is absent, 0 is passed.
            Alarms.Events.rescheduleAlarms(cr, intent.getIntExtra("com.syvanex.alarms.flags", 0));
        } else {
            // rescheduling after any other system broadcast
            Alarms.Events.rescheduleAlarms(cr, Alarms.Events.UPDATE_FORMAT_FLAG);
        }
    }
}
