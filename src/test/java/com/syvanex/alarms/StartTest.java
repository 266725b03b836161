package com.syvanex.alarms;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartNagsWithSevenDaysThenOpensTheList() {
		Launcher launcher = AppRunner.start(AppRunner.homeIntent());
		assertTrue(launcher.isFinishing());
		Registration nag = AppRunner.follow(Registration.class);
		assertEquals(AlarmsList.class.getName(),
				nag.getIntent().getStringExtra("com.syvanex.alarms.start_activity"));
		String days = ((TextView) nag.findViewById(R.id.registration_trial_time)).getText().toString();
		assertTrue(days, days.contains("7 days"));
		nag.findViewById(R.id.cancel_button).performClick();
		AppRunner.nextStarted(AlarmsList.class);

		AppRunner.start(AppRunner.homeIntent());
		AppRunner.nextStarted(AlarmsList.class);
	}
}
