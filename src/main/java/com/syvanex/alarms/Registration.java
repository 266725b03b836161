/*
 * Screen for entering a registration key or continuing the trial. onResume shows the days left,
 * taken from RegistrationData, and relabels the trial button as cancel once no days remain. A
 * successful registration, or continuing while days remain, launches the activity named in the
 * start_activity extra through Launcher with the original intent.
 */
package com.syvanex.alarms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class Registration extends Activity implements View.OnClickListener
{
	private ContentResolver mContentResolver;

	/**
	 * This is the cancel_button view. It serves as the continue-trial button while days remain and
	 * as a plain cancel after expiry.
	 */
	private Button mTrialButton;

	private TextView mTrialTime;
	private EditText mRegistration;
	private TextView mPurchasePrompt;

	@Override
	public void onCreate(final Bundle icicle)
	{
		super.onCreate(icicle);
		BaseUtils.setTheme(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registration);

		mContentResolver = getContentResolver();

		init();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		final int remainingDays = RegistrationData.getRemainingDays(getContentResolver());
		// Zero covers both a used-up trial and a missing first-run time, because getRemainingDays
		// returns 0 for either.
		if(remainingDays == 0)
		{
			mTrialTime.setText(getString(R.string.registration_trial_time_expired));
			mPurchasePrompt.setText(getString(R.string.registration_purchase_trial_expired_prompt));
			mTrialButton.setText(Resources.getSystem().getString(android.R.string.cancel));
		}
		else
		{
			// A singular or plural format string is chosen, and the day count is substituted into
			// it.
			if(remainingDays == 1)
			{
				mTrialTime.setText(String.format(
					getString(R.string.registration_trial_time_expired_single),
					remainingDays));
			}
			else
			{
				mTrialTime.setText(String.format(
					getString(R.string.registration_trial_time_expired_multiple),
					remainingDays));
			}
			mPurchasePrompt.setText(getString(R.string.registration_purchase_prompt));
			mTrialButton.setText(getString(R.string.registration_trial_label));
		}
	}

	@Override
	public void onClick(final View v)
	{
		switch(v.getId())
		{
			case R.id.ok_button:
			{
				final String registration = mRegistration.getText().toString();
				// Empty input is ignored without any message.
				if(!TextUtils.isEmpty(registration))
				{
					if(RegistrationData.register(mContentResolver, registration))
					{
						// finish() does not stop this method, so the toast and the follow-on
						// launch still run after it.
						finish();

						Toast.makeText(this,
							R.string.registration_registered_message,
							Toast.LENGTH_SHORT).show();

						final String className = getIntent().
							getStringExtra("com.syvanex.alarms.start_activity");
						if(!TextUtils.isEmpty(className))
						{
							Launcher.launchActivity(this, getIntent(), className);
						}
					}
					else
					{
						new AlertDialog.Builder(this)
							.setTitle(R.string.menu_registration)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(R.string.registration_invalid_message)
							.setPositiveButton(R.string.done, null)
							.show();
					}
				}
				break;
			}

			case R.id.cancel_button:
			{
				finish();
				final String className = getIntent().getStringExtra("com.syvanex.alarms.start_activity");
				if(!TextUtils.isEmpty(className))
				{
					// The requested activity is opened only while trial days remain; after expiry
					// this button just closes the screen.
					if(RegistrationData.getRemainingDays(getContentResolver()) > 0)
					{
						Launcher.launchActivity(this, getIntent(), className);
					}
				}
				break;
			}

			case R.id.purchase_button:
			{
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.purchase_url)));
				startActivity(intent);
				break;
			}
		}
	}

	private void init()
	{
		mTrialTime = (TextView)findViewById(R.id.registration_trial_time);
		mRegistration = (EditText)findViewById(R.id.registration_input);

		mTrialButton = ((Button)findViewById(R.id.cancel_button));
		mTrialButton.setOnClickListener(this);

		mPurchasePrompt = (TextView)findViewById(R.id.registration_purchase_prompt);
		final TextView purchaseUrl = (TextView)findViewById(R.id.registration_purchase_link);
		// Makes links in the purchase text respond to taps.
		purchaseUrl.setMovementMethod(LinkMovementMethod.getInstance());

		findViewById(R.id.ok_button).setOnClickListener(this);
		findViewById(R.id.purchase_button).setOnClickListener(this);
	}
}
