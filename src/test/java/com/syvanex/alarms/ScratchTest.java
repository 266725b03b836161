package com.syvanex.alarms;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	@Test
	public void explore() {
		AlarmsList list = AppRunner.openList();
		shadowOf(list).clickMenuItem(R.id.menu_insert);
		ActivityController<EditAlarm> c = AppRunner.controller(AppRunner.nextStarted(EditAlarm.class));
		EditAlarm ed = c.setup().get();
		System.out.println("SUMMARY " + ((TextView) ed.findViewById(R.id.enable_alarm_summary)).getText());
		System.out.println("DATE " + ((TextView) ed.findViewById(R.id.edit_alarm_date_button)).getText() + " TIME " + ((TextView) ed.findViewById(R.id.edit_alarm_time_button)).getText());
		for (int i = 0; i < 5; i++) {
			ed.findViewById(R.id.edit_alarm_repeat_button).performClick();
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			System.out.println("checked " + d.getListView().getCheckedItemPosition());
			shadowOf(d).clickOnItem(i);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println(i + " -> " + ((TextView) ed.findViewById(R.id.edit_alarm_repeat_button)).getText() + " sum " + ((TextView) ed.findViewById(R.id.enable_alarm_summary)).getText());
		}
		((EditText) ed.findViewById(R.id.edit_alarm_title_edit)).setText("Rotate");
		((Spinner) ed.findViewById(R.id.edit_alarm_snooze_spinner)).setSelection(7);
		c.recreate();
		ed = c.get();
		System.out.println("after recreate: " + ((TextView) ed.findViewById(R.id.edit_alarm_title_edit)).getText() + " snooze " + ((Spinner) ed.findViewById(R.id.edit_alarm_snooze_spinner)).getSelectedItem() + " repeat " + ((TextView) ed.findViewById(R.id.edit_alarm_repeat_button)).getText());
		ed.findViewById(R.id.edit_alarm_repeat_button).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(d).clickOnItem(5);
		System.out.println("custom -> " + shadowOf(AppRunner.app()).peekNextStartedActivity());
	}
}
