package com.syvanex.alarms;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens as the system would: from the home screen's MAIN/LAUNCHER intent, and each
 * activity from the intent that the app itself started.
 */
final class AppRunner {
	private AppRunner() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The intent the home screen sends, resolved from the manifest. */
	static Intent homeIntent() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	/** Starts an activity from an intent, resolved through the manifest when it names no class. */
	static <T extends Activity> T start(Intent intent) {
		return AppRunner.<T>controller(intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> controller(Intent intent) {
		resolve(intent);
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Gives an implicit intent the class the manifest resolves it to, as the system would. */
	static Intent resolve(Intent intent) {
		if (intent.getComponent() == null) {
			intent.setComponent(intent.resolveActivity(app().getPackageManager()));
		}
		return intent;
	}

	/** The next activity intent the app started, which must be for the given class. */
	static Intent nextStarted(Class<? extends Activity> cls) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		resolve(intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Starts the next activity the app asked for, which must be of the given class. */
	static <T extends Activity> T follow(Class<T> cls) {
		return start(nextStarted(cls));
	}

	/** From the home screen through the trial's nag screen to the alarms list. */
	static AlarmsList openList() {
		start(homeIntent());
		Registration nag = follow(Registration.class);
		nag.findViewById(R.id.cancel_button).performClick();
		return follow(AlarmsList.class);
	}

	/** How many rows the provider holds at the URI that match the selection. */
	static int count(Uri uri, String selection) {
		Cursor c = app().getContentResolver().query(uri, new String[] { "_id" }, selection, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/** Opens the screens that a new alarm's editor starts, as a user does from the alarms list. */
	static final class FromNewAlarm {
		private AlarmsList mList;
		EditAlarm editor;
		Intent request;

		/** List (opened once) → new alarm → the button, and the dialog's entry if one is given → the screen. */
		<T extends Activity> T open(Class<T> cls, int button, int... dialogEntry) {
			if (mList == null) {
				mList = openList();
			}
			shadowOf(mList).clickMenuItem(R.id.menu_insert);
			editor = follow(EditAlarm.class);
			editor.findViewById(button).performClick();
			for (int entry : dialogEntry) {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
			}
			request = nextStarted(cls);
			return start(request);
		}
	}
}
