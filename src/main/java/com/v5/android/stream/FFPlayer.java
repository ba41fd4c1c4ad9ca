/*
 * Plays the audio track of a stream URL through a native player handle. startPlay prepares the
 * handle, opens an 8 kHz mono 16-bit AudioTrack and starts a read thread. That thread pulls
 * packets, writes the audio ones to the track, and drops the video ones. When a read returns null
 * or isPlaying turns false, the thread stops the track, frees the handle and calls onPlayStoped.
 * stopPlay only clears the flag, so cleanup always happens on the read thread.
 */
package com.v5.android.stream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class FFPlayer {
	private static final String TAG = FFPlayer.class.getSimpleName();
	private boolean isPlaying = false;
	/**
	 * Native handle. 0 means none, and a value below 1 from prepare means failure.
	 */
	private long ffPlayer = 0;
	private String playUrl;
	private FFPlayerListener ffPlayerListener;

	private AudioTrack trackplayer;
	private Thread readThread;

	public static final int ERR_NO_ERR = 0;
	public static final int ERR_FILE_NOT_FOUND = -2;
	public static final int ERR_READ_DATA_ERROR = -5;
	public static final int ERR_CONNECT_FAIL = -100;
	public static final int ERR_NOT_SUPPORT_AUDIO_FORMAT = -102;
	public static final int ERR_NOT_SUPPORT_VIDEO_FORMAT = -103;
	public static final int ERR_OPEN_AUDIO_CODE_ERROR = -104;
	public static final int ERR_OPEN_VIDEO_CODE_ERROR = -105;

	public FFPlayer(FFPlayerListener onDataListener) {
		super();
		this.ffPlayerListener = onDataListener;
	}

	public synchronized boolean startPlay(String playUrl) {
		if (isPlaying) {
			Log.w(TAG, "is playing");
			return false;
		}
		// A stopped playback's read thread finishes its cleanup before anything is replaced.
		if (readThread != null) {
			try {
				readThread.join();
			} catch (InterruptedException e) {
				return false;
			}
		}
		// Any handle still held is freed before a new one replaces it.
		if (ffPlayer > 0) {
			ffPlayerFree(ffPlayer);
		}
		this.playUrl = playUrl;
		ffPlayer = ffPlayerPrepare(this.playUrl, ffPlayerListener);
		// On failure isPlaying stays false and no track or thread is created.
		if (ffPlayer < 1) {
			Log.e(TAG, "init ff player error");
			return false;
		}
		isPlaying = true;
		// The track is created and started before the read thread, so the first audio packet has
		// somewhere to go.
		playAudioPrepare();
		playAudioStart();
		readThread = new Thread(new ReadAVPacket());
		readThread.start();
		return true;
	}

	public synchronized boolean stopPlay() {
		if (!isPlaying) {
			Log.w(TAG, "is not playing");
			return false;
		}
		// Stopping is asynchronous: the read thread sees the flag only after its current read
		// returns, then cleans up and calls onPlayStoped.
		isPlaying = false;
		return true;
	}

	private void stopPlayThreadStop() {

		playAudioStop();
		if (ffPlayer > 0) {
			ffPlayerFree(ffPlayer);
			ffPlayer = 0;
		}
		// Also reached when the stream ends without stopPlay, so isPlaying is reset in that case
		// too.
		isPlaying = false;
		if (ffPlayerListener != null) {
			ffPlayerListener.onPlayStoped();
		}

	}

	public class ReadAVPacket implements Runnable {

		@Override
		public void run() {
			while (isPlaying && ffPlayer > 0) {
				AVPacket avPacket = ffPlayerReadAVPacket(ffPlayer,
						ffPlayerListener);
				if (avPacket == null) {
					Log.w(TAG, "read avpacket is null");
					break;
				}
				// Packets are routed by comparing their stream index with the audio and video
				// indexes.
				if (avPacket.getStreamIndex() == avPacket.getAudioIndex()) {
					playAudioData(avPacket.getData(), avPacket.getSize());
				} else if (avPacket.getStreamIndex() == avPacket.getVideoIndex()) {
					// 视频包暂不处理
				}
			}
			stopPlayThreadStop();
		}

	}

	public boolean isPlaying() {
		return isPlaying;
	}

	private native long ffPlayerPrepare(String playUrl,
			FFPlayerListener onDataListener);

	private native AVPacket ffPlayerReadAVPacket(long ffPlayer,
			FFPlayerListener onDataListener);

	private native int ffPlayerFree(long ffPlayer);

	private void playAudioPrepare() {
		int sampleRateInHz = 8000;
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		// The minimum buffer size is used as the track buffer.
		int bufsize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig,
				audioEncoding);
		trackplayer = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz,
				channelConfig, audioEncoding, bufsize, AudioTrack.MODE_STREAM);
	}

	private void playAudioStart() {
		trackplayer.play();
	}

	private void playAudioData(byte[] data, int size) {

		// In stream mode this write blocks until the data is queued, which paces the read loop at
		// playback speed.
		trackplayer.write(data, 0, size);
	}

	/**
	 * The track is released here, and a new one is built on each startPlay.
	 */
	private void playAudioStop() {
		trackplayer.stop();
		trackplayer.release();
	}

	static {
		System.loadLibrary("V5FFModule");
	}

}
