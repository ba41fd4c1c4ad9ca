package com.v5.android.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrofen.plbv5.Wait;

import android.media.AudioTrack;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class FFPlayerTest {
	static final FFPlayerListener QUIET = new FFPlayerListener() {
		public void onPlayError(int error) {
		}

		public void onPlayConnected() {
		}

		public void onPlayStoped() {
		}
	};

	static int total(Map<AudioTrack, Integer> played) {
		synchronized (played) {
			return played.values().stream().mapToInt(Integer::intValue).sum();
		}
	}

	@Test
	public void playsAgainAfterItsEndAndAfterAStopRightBeforeTheStart() throws Exception {
		File voice = File.createTempFile("voice", ".flv");
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
				"sine=frequency=300:sample_rate=8000:duration=1", "-c:a", "nellymoser", "-ar", "8000", "-ac", "1",
				voice.getPath()).start().waitFor());
		String url = "rtmp://media.example/live/ffplayer-" + System.nanoTime();
		Process live = new ProcessBuilder("ffmpeg", "-v", "error", "-re", "-f", "lavfi", "-i",
				"sine=frequency=300:sample_rate=8000:duration=60", "-c:a", "nellymoser", "-ar", "8000", "-ac", "1",
				"-f", "flv", url).start();
		Map<AudioTrack, Integer> played = new HashMap<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			synchronized (played) {
				played.merge(track, data.length, Integer::sum);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			FFPlayer player = new FFPlayer(QUIET);
			assertTrue(player.startPlay(voice.getPath()));
			Wait.until("the end of the file", () -> !player.isPlaying());
			assertTrue(player.startPlay(voice.getPath())); // once more, from a fresh handle
			Wait.until("the end of the file again", () -> !player.isPlaying());
			assertEquals(2, played.size());

			Wait.until("the live stream", () -> player.startPlay(url));
			Wait.until("the live voice", () -> played.size() == 3);
			assertTrue(player.stopPlay());
			assertTrue(player.startPlay(url)); // at once: the stopped read thread is still in its read
			Wait.until("the live voice on a new track", () -> played.size() == 4);
			int sofar = total(played);
			Thread.sleep(1000);
			assertTrue(player.isPlaying());
			assertTrue(total(played) > sofar);
			assertTrue(player.stopPlay());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
			live.destroy();
			voice.delete();
		}
	}
}
