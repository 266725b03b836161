/*
 * Robolectric tests of what the app shows when started from the home screen during and after its
 * trial. Each test starts the app with AppRunner's home intent and checks which activity comes
 * next. On a first start the launcher finishes and opens Registration, which shows seven trial
 * days and names AlarmsList as the screen to open afterward. A first-use time eight days old makes
 * the registration screen show the expired notice instead, and its cancel button then closes the
 * app. The registration screen refuses empty or wrong codes, and its purchase button opens the
 * purchase page.
 */
package com.syvanex.alarms;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

		// A second start skips the registration screen and goes straight to the list.
		AppRunner.start(AppRunner.homeIntent());
		AppRunner.nextStarted(AlarmsList.class);
	}

	@Test
	public void trialOverShowsOnlyTheRegistrationWhoseButtonCloses() {
		AppRunner.start(AppRunner.homeIntent());
		AppRunner.nextStarted(Registration.class);
		// The trial began eight days ago.
		ContentValues firstTime = new ContentValues();
		firstTime.put("data_id", RegistrationData.FIRST_TIME_ID);
		// Eight days is past the seven-day trial: now minus 8 × 86,400,000 ms.
		firstTime.put("data", Long.toString(System.currentTimeMillis() - 8 * DateUtils.DAY_IN_MILLIS));
		AppRunner.app().getContentResolver().insert(Alarms.Data.CONTENT_URI, firstTime);

		AppRunner.start(AppRunner.homeIntent());
		Registration nag = AppRunner.follow(Registration.class);
		assertEquals(nag.getString(R.string.registration_trial_time_expired),
				((TextView) nag.findViewById(R.id.registration_trial_time)).getText().toString());
		nag.findViewById(R.id.cancel_button).performClick();
		assertTrue(nag.isFinishing());
		// Once the trial is over, cancelling opens nothing, so the app does not reach the list.
		assertNull(shadowOf(AppRunner.app()).getNextStartedActivity());
	}

	@Test
	public void registrationRefusesEmptyAndWrongCodesAndOpensThePurchasePage() {
		AppRunner.start(AppRunner.homeIntent());
		Registration nag = AppRunner.follow(Registration.class);
		EditText code = (EditText) nag.findViewById(R.id.registration_input);

		// An empty code is ignored: no dialog appears and the screen stays open.
		nag.findViewById(R.id.ok_button).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(nag.isFinishing());

		code.setText("0000-1111-2222");
		nag.findViewById(R.id.ok_button).performClick();
		AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(nag.getString(R.string.registration_invalid_message),
				shadowOf(invalid).getMessage().toString());
		assertFalse(nag.isFinishing());
		// A rejected code leaves the app unregistered.
		assertFalse(RegistrationData.isRegistered(nag.getContentResolver()));

		nag.findViewById(R.id.purchase_button).performClick();
		Intent purchase = shadowOf(AppRunner.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, purchase.getAction());
		assertEquals(Uri.parse(nag.getString(R.string.purchase_url)), purchase.getData());
	}
}
