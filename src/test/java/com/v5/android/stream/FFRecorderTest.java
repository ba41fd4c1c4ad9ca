package com.v5.android.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.rensalia.MainActivityTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FFRecorderTest {
	@Test
	public void recordsCameraAndMicrophoneIntoAnFlvFile() throws Exception {
		MainActivityTest.toneFromMicrophone();
		SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
		FFRecorder recorder = new FFRecorder(holder);
		assertFalse(recorder.startRecord("/tmp/no-camera.flv"));
		recorder.initDevice(176, 144);
		recorder.surfaceCreated(holder); // the host's part: the surface comes and has its size
		recorder.surfaceChanged(holder, 0, 176, 144);
		File out = File.createTempFile("ffrecorder", ".flv");
		assertTrue(recorder.startRecord(out.getPath()));

		Camera camera = ReflectionHelpers.getField(recorder, "mCamera");
		byte[] frame = new byte[176 * 144 * 3 / 2];
		for (int n = 0; n < 15; n++) {
			for (int i = 0; i < frame.length; i++) {
				frame[i] = (byte) (i * 3 + n * 11);
			}
			shadowOf(camera).invokePreviewCallback(frame);
			Thread.sleep(66);
		}
		assertTrue(recorder.stopRecord());
		ShadowAudioRecord.clearSource();

		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_packets", "-show_entries", "stream=codec_name,nb_read_packets",
				"-of", "csv=p=0", out.getPath()).redirectErrorStream(true).start();
		String streams = new String(probe.getInputStream().readAllBytes());
		assertEquals(0, probe.waitFor());
		assertTrue(streams, streams.contains("flv1,15"));
		assertTrue(streams, streams.matches("(?s).*nellymoser,[1-9][0-9]+.*"));

		MainActivityTest.toneFromMicrophone(); // the surface goes while recording: the stop still ends it
		recorder.surfaceCreated(holder);
		recorder.surfaceChanged(holder, 0, 176, 144);
		assertTrue(recorder.startRecord(out.getPath()));
		recorder.surfaceDestroyed(holder);
		assertTrue(recorder.stopRecord());
		assertFalse(recorder.isRecording());
		ShadowAudioRecord.clearSource();
		out.delete();
	}
}
