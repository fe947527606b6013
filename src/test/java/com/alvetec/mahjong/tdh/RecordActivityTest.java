/*
 * Drives RecordActivity through its four buttons in order (record, stop, play, stop playing) and
 * checks the recorder and player held by the activity's private HahaAudioRecord.
 */
package com.alvetec.mahjong.tdh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
	@Test
	public void buttonsRecordStopPlayAndStopPlaying() {
		RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
		HahaAudioRecord record = ReflectionHelpers.getField(activity, "mAudioRecord");
		// The media info is registered for the record's own mFilePath, so the player finds it for
		// exactly the file just recorded.
		String path = ReflectionHelpers.getField(record, "mFilePath");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));

		activity.findViewById(R.id.button1).performClick();
		// The recorder shadow is kept in a variable because stopping clears the field, yet the
		// test still checks the released state afterwards.
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(record, "mMediaRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		activity.findViewById(R.id.button2).performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		activity.findViewById(R.id.button3).performClick();
		MediaPlayer player = ReflectionHelpers.getField(record, "mMediaPlayer");
		assertTrue(player.isPlaying());
		activity.findViewById(R.id.button4).performClick();
		assertFalse(player.isPlaying());
		// END, not merely stopped, shows that the player was released after playback stopped.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
