package com.rensalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.solrofen.plbv5.R;
import com.solrofen.plbv5.Wait;
import com.solrofen.plbv5.entity.LoginInfo;
import com.solrofen.plbv5.entity.PersonalInfo;
import com.solrofen.plbv5.utility.Json;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

/** The live screen with its camera service, the stand-in server and nginx, as the host runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String RECORDS = "/tmp/plbv5-rtmp/record/";

	CameraService service;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	/** Logs in as demo through the app's own request, as LoginActivity does. */
	static void logIn() {
		LoginInfo login = new LoginInfo();
		login.mUserName = "demo";
		login.mPassword = "123456";
		Json json = new Json();
		json.sendJson(login);
		json.receiveJsonString(login);
	}

	/** A 440 Hz tone from the microphone, at the pace a real one gives it. */
	static void toneFromMicrophone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long sample;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i + 1 < size; i += 2, sample++) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
	}

	@Before
	public void startLiveScreen() {
		logIn();
		toneFromMicrophone();
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(CameraService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CameraService.class),
				service.onBind(null));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void leave() {
		if (MainActivity.liveStatus) {
			activity.findViewById(R.id.capture_live).performClick();
		}
		activity.finish();
		ShadowAudioRecord.clearSource();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Feeds NV21 preview frames through the shadow camera, the clock moving 50 ms a frame. */
	void previewFrames(int count) {
		Camera.Size size = service.mCamera.getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int n = 0; n < count; n++) {
			for (int i = 0; i < frame.length; i++) {
				frame[i] = (byte) ((i + n * 7) % 255);
			}
			shadowOf(service.mCamera).invokePreviewCallback(frame);
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		}
	}

	void goLive() {
		activity.findViewById(R.id.capture_live).performClick();
		Wait.until("the stream published to nginx",
				() -> PersonalInfo.mResUuId != null && new File(RECORDS + PersonalInfo.mResUuId + ".flv").exists());
	}

	@Test
	public void liveButtonPublishesVideoAndSoundThenStops() throws Exception {
		PersonalInfo.mResUuId = null;
		goLive();
		String uuid = PersonalInfo.mResUuId;
		previewFrames(20); // one second: the clock ticks at the start and each second after
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("00:00:02", text(R.id.capture_time));
		assertEquals("20fps", text(R.id.capture_fps));
		assertFalse(text(R.id.capture_kbps).equals("00KBps"));

		Thread.sleep(1000); // sound keeps coming from the microphone
		activity.findViewById(R.id.capture_live).performClick();
		assertFalse(MainActivity.liveStatus);
		assertEquals("0人在看", text(R.id.capture_viewnum));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("00:00:00", text(R.id.capture_time));

		Thread.sleep(500);
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,sample_rate",
				"-of", "csv=p=0", RECORDS + uuid + ".flv").redirectErrorStream(true).start();
		String streams = new String(probe.getInputStream().readAllBytes());
		assertEquals(0, probe.waitFor());
		assertTrue(streams, streams.contains("flv1"));
		assertTrue(streams, streams.contains("nellymoser,8000"));
	}
}
