/*
 * Robolectric tests of MainActivity's receivers, back key, battery and network readings, rotation
 * and voice recording. Each test gets a fresh activity that the field initializers have already
 * taken through setup(). Every broadcast is followed by idling the main looper so the receivers
 * have run before anything is asserted, and setNetwork fakes the network state on the shadow
 * ConnectivityManager. The recording test swaps in ShadowDeviceRecorder and reads private fields
 * by name.
 */
package com.alvetec.mahjong.tdh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * JUnit makes a new instance for each test, so each test builds its own activity; setup()
	 * takes it through create, start, resume and visible.
	 */
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity activity = controller.get();

	@Test
	public void startsWithItsReceiversAndQuits() {
		// Three receivers sit on the application context; zero is checked only after destroy(),
		// not right after QuitActivity.
		assertEquals(3, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
		activity.QuitActivity();
		assertTrue(activity.isFinishing());
		controller.destroy();
		assertEquals(0, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void backKeyFinishes() {
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void batteryBroadcastSetsBatteryState() {
		// Level 30 of scale 60 must read as a percentage: 30 * 100 / 60 = 50.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 60));
		// Without idle() the queued receiver would not have run yet.
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(50, activity.getBatteryState());
	}

	/**
	 * A negative type leaves no active network (null); any other type becomes a connected network
	 * of that type with subtype 0.
	 */
	private void setNetwork(int type) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void netTypeTellsWifiOtherAndNone() {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		assertEquals(1, activity.getNetType());
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		assertEquals(2, activity.getNetType());
		setNetwork(-1);
		assertEquals(0, activity.getNetType());
	}

	@Test
	public void signalStrengthIsTheWifiLevelOnWifi() {
		WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = Shadow.newInstanceOf(WifiInfo.class);
		// An RSSI of -55 is expected back as 55, the level without its sign.
		shadowOf(info).setRssi(-55);
		shadowOf(wifiManager).setConnectionInfo(info);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(55, activity.getSignalStrength());
		// Switching to mobile with no new broadcast already gives 0, so the value depends on the
		// network type at the time of the call.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		assertEquals(0, activity.getSignalStrength());
		setNetwork(ConnectivityManager.TYPE_WIFI);
		activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(0, activity.getSignalStrength());
	}

	@Test
	public void autoRotationAsksForSensorLandscape() {
		activity.setAutoRotation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
	}

	/** A recorder that, like a device's, cannot prepare to write into a missing folder, and starts only when prepared. */
	@Implements(MediaRecorder.class)
	public static class ShadowDeviceRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void prepare() {
			// Throws the checked IOException that MediaRecorder.prepare declares, before
			// super.prepare runs, so a failed prepare leaves the state at DATA_SOURCE_CONFIGURED.
			if (!new File(getOutputPath()).getParentFile().isDirectory())
				ShadowDeviceRecorder.<RuntimeException>raise(new IOException("cannot write " + getOutputPath()));
			super.prepare();
		}

		/**
		 * Rethrows any Throwable unchecked: E is inferred as RuntimeException at the call and the
		 * cast to E is erased, so an IOException escapes a method that does not declare it.
		 */
		@SuppressWarnings("unchecked")
		private static <E extends Throwable> void raise(Throwable e) throws E {
			throw (E) e;
		}

		@Implementation
		protected void start() {
			// Starting an unprepared recorder fails, as on a device, so the missing-folder case
			// below cannot reach RECORDING.
			if (getState() != STATE_PREPARED)
				throw new IllegalStateException();
			super.start();
		}
	}

	@Test
	@Config(shadows = ShadowDeviceRecorder.class)
	public void recordsToTheSavePathAndPlaysIt() {
		String path = activity.getCacheDir() + "/voice.3gp";
		activity.setAudioSavePath(path);
		activity.startRecorder();
		// Reaches the private fields mAudioRecord and mMediaRecorder by name, so renaming them in
		// the app breaks this test.
		HahaAudioRecord record = ReflectionHelpers.getField(activity, "mAudioRecord");
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(record, "mMediaRecorder"));
		assertEquals(path, recorder.getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		activity.stopRecorder();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		// After stopRecorder the recorder is released and its field cleared, and the next
		// startRecorder makes a new one.
		assertNull(ReflectionHelpers.getField(record, "mMediaRecorder"));

		// ShadowMediaPlayer needs registered media info for a source; here the source is 1000 ms
		// long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ReflectionHelpers.callInstanceMethod(activity, "startPlayRecord");
		MediaPlayer player = ReflectionHelpers.getField(record, "mMediaPlayer");
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
		ReflectionHelpers.callInstanceMethod(activity, "stopPlayRecord");
		assertNull(ReflectionHelpers.getField(record, "mMediaPlayer"));

		// A folder that does not exist makes prepare throw; startRecorder must absorb that and
		// leave the recorder at DATA_SOURCE_CONFIGURED, and stopRecorder must then cope with a
		// recorder that never started.
		activity.setAudioSavePath("/nowhere/voice.3gp");
		activity.startRecorder();
		recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(record, "mMediaRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_DATA_SOURCE_CONFIGURED, recorder.getState());
		activity.stopRecorder();
	}
}
