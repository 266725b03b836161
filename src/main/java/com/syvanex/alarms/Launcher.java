/*
 * Picks which screen opens at start, then finishes itself. The target class comes from the
 * start_activity extra and defaults to AlarmsList. Registration state can send the user to
 * Registration instead, and a nag screen first records the nag time. launchActivity passes the
 * incoming extras, data and action to the chosen class.
 */
package com.syvanex.alarms;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class Launcher extends Activity {
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		Intent intent = getIntent();
		ContentResolver cr = getContentResolver();
		String activity = intent.getStringExtra("com.syvanex.alarms.start_activity");
		if (TextUtils.isEmpty(activity)) {
			activity = AlarmsList.class.getName();
			// Writing the default back means the forwarded extras carry the target name,
			// Registration included.
			intent.putExtra("com.syvanex.alarms.start_activity", activity);
		}
		finish();
		// Skipped when the activity is recreated from saved state, so nothing is launched twice.
		if (savedState == null) {
			if (RegistrationData.isRegistered(cr))
				launchActivity(this, intent, activity);
			else if (RegistrationData.isExpired(cr))
				launchActivity(this, intent, Registration.class.getName());
			else if (RegistrationData.isNagScreen(cr)) {
				RegistrationData.writeNagTime(cr);
				launchActivity(this, intent, Registration.class.getName());
			}
			else
				launchActivity(this, intent, activity);
		}
	}

	public static void launchActivity(Context context, Intent intent, String className)
	{
		Intent i = new Intent()
			.setClassName(context, className)
			.putExtras(intent);

		Uri data = intent.getData();
		if (data != null)
			i.setData(data);

		String action = intent.getAction();
		if (action != null)
			i.setAction(action);

		context.startActivity(i);
	}
}
