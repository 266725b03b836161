package com.syvanex.alarms;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvanex.alarms.stubs.MediaStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the music chooser that SoundPicker starts. */
@RunWith(RobolectricTestRunner.class)
public class MusicPickerTest {
	@Test
	public void listsTracksMarksTheCurrentOneAndReturnsThePickedUri() {
		MediaStoreStub media = MediaStoreStub.install();
		Uri bells = media.addTrack(AppRunner.app(), "Bells", "Choir", 61000);
		Uri anthem = media.addTrack(AppRunner.app(), "Anthem", null, 5000);

		// As SoundPicker asks for music.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setClass(AppRunner.app(), MusicPicker.class)
				.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, bells);
		MusicPicker picker = AppRunner.start(intent);
		ListView list = picker.getListView();
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals(2, list.getChildCount());

		View first = list.getChildAt(0);
		assertEquals("Anthem", ((TextView) first.findViewById(R.id.line1)).getText().toString());
		assertEquals("Unknown artist", ((TextView) first.findViewById(R.id.line2)).getText().toString());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.play_indicator).getVisibility());
		View second = list.getChildAt(1);
		assertEquals("01:01", ((TextView) second.findViewById(R.id.duration)).getText().toString());
		assertEquals(View.VISIBLE, second.findViewById(R.id.play_indicator).getVisibility());

		shadowOf(list).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(anthem, shadowOf(picker).getResultIntent().getData());
	}
}
