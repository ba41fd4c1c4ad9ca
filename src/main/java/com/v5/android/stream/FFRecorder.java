/*
 * Records camera video and microphone audio into a native encoder that targets a URL, with the
 * camera's lifetime tied to a SurfaceHolder. surfaceCreated opens the camera, surfaceChanged
 * applies the preview size and frame rate and starts the preview, and surfaceDestroyed releases
 * it. startRecord needs the camera to be open. It prepares the encoder from the package-private
 * config fields, registers itself as the preview callback for video, and starts an audio thread.
 * Frames and PCM both go to the same ffEncoder handle. stopRecord clears isRecording, waits one
 * second for the audio thread, then frees the encoder.
 */
package com.v5.android.stream;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;
import android.view.SurfaceHolder;

public class FFRecorder implements Camera.PreviewCallback, SurfaceHolder.Callback {
	private static final String TAG = FFRecorder.class.getSimpleName();
	private SurfaceHolder mSurfaceHolder = null;
	private Camera mCamera = null;
	private boolean isRecording = false;
	private int mVideoWidth = 352;
	private int mVideoHeight = 288;
	private long ffEncoder = 0;

	/**
	 * Codec ids passed to the native encoder. FLV1 and MP3 share the value 2 and differ only in
	 * which argument they are passed as.
	 */
	public static final int CODEC_ID_NELLYMOSER = 0x5;
	public static final int CODEC_ID_AAC = 0xA;
	public static final int CODEC_ID_SPEEX = 0xB;
	public static final int CODEC_ID_H264 = 0x7;
	public static final int CODEC_ID_FLV1 = 0x2;

	public static final int CODEC_ID_MP3 = 0x2;

	public FFRecorder(SurfaceHolder holder) {
		isRecording = false;
		this.mSurfaceHolder = holder;
		mSurfaceHolder.addCallback(this);
		// Push buffers is the surface type camera preview needs on older Android versions.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}

	/**
	 * Only records the source size. It takes effect at the next surfaceChanged and the next
	 * startRecord.
	 */
	public boolean initDevice(int width, int height) {
		videoSourceWidth = width;
		videoSourceHeight = height;
		return true;
	}

	public synchronized boolean startRecord(String recordUrl) {
		Log.i(TAG, "start record to " + recordUrl);
		// The camera exists only after surfaceCreated and before surfaceDestroyed.
		if (mCamera == null) {
			Log.e(TAG, "mCamera is null");
			return false;
		}
		if (isRecording) {
			Log.w(TAG, "is recording");
			return false;
		}
		// A handle left from an earlier session is freed before a new one is prepared.
		if (ffEncoder > 0) {
			ffFree(ffEncoder);
			ffEncoder = 0;
		}
		this.recordUrl = recordUrl;
		ffEncoder = ffRecordPrepare(this.recordUrl, audioSourceSamples,
				audioSourceChannels, audioCodec, audioDestSamples,
				audioDestBitRate, audioDestChannels, videoCodec,
				videoSourceWidth, videoSourceHeight, videoDestWidth,
				videoDestHeight, videoFps, videoQmin, videoQmax, videoGopSize,
				videoBitRate, quality);
		if (ffEncoder < 1) {
			Log.e(TAG, "create ff encoder error");
			return false;
		}
		Log.d(TAG, "create ff encoder succeed");
		isRecording = true;
		// The preview callback is registered after isRecording is set, so the first delivered
		// frame is encoded.
		mCamera.setPreviewCallback(this);
		startAudioRecord();
		return true;
	}

	private void startAudioRecord() {
		Log.d(TAG, "start audio record thread");
		Thread t = new Thread(new AudioRecorderRunnable());
		t.start();
	}

	public class AudioRecorderRunnable implements Runnable {
		/**
		 * In bytes: 2048 bytes is 1024 samples, which is 128 ms at 8 kHz.
		 */
		private static final int AUDIO_FRAME_BUFFER_SIZE = 2048;

		private static final int frequency = 8000;
		private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			int minBufferSize = AudioRecord.getMinBufferSize(frequency,
					AudioFormat.CHANNEL_IN_MONO, audioEncoding);
			Log.i(TAG, "min buffer size = " + minBufferSize);
			AudioRecord recordInstance = new AudioRecord(
					MediaRecorder.AudioSource.MIC, frequency,
					AudioFormat.CHANNEL_IN_MONO, audioEncoding, minBufferSize);
			recordInstance.startRecording();

			byte[] rawData = new byte[AUDIO_FRAME_BUFFER_SIZE];
			// Ends when recording stops or the encoder handle has been cleared.
			while (isRecording && ffEncoder > 0) {

				int readSize = recordInstance.read(rawData, 0,
						AUDIO_FRAME_BUFFER_SIZE);
				if (readSize < 0) {
					break;
				}
				if (readSize <= 0) {
					continue;
				}
				// Passing readSize means a short read encodes only the bytes actually filled.
				ffEncodeAudio(ffEncoder, rawData, readSize);
			}
			recordInstance.stop();
			recordInstance.release();
		}

	}

	public synchronized boolean stopRecord() {

		Log.i(TAG, "stop record");
		// A surface destroyed while recording has taken the camera, but the audio thread and the
		// encoder still have to be stopped.
		if (mCamera == null) {
			Log.e(TAG, "mCamera is null");
		}
		if (!isRecording) {
			Log.w(TAG, "is not recording");
			return false;
		}
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
		}
		isRecording = false;
		try {
			// The one-second sleep relies on the audio thread leaving its loop before the encoder
			// it uses is freed.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		ffFree(ffEncoder);
		ffEncoder = 0;
		return true;
	}

	@Override
	public void onPreviewFrame(byte[] frame, android.hardware.Camera camera) {

		if (isRecording) {
			// Runs on the camera callback thread, once per preview frame.
			int encodeSize = ffEncodeVideo(ffEncoder, frame, frame.length);
			Log.d(TAG, "encode video size=" + encodeSize);
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	// ------------------------------------
	// surface

	private boolean mPreviewRunning = false;

	/**
	 * Encoder settings read by startRecord. surfaceChanged overwrites the destination size.
	 */
	int audioSourceSamples = 8000;
	int audioSourceChannels = 1;
	int audioCodec = CODEC_ID_NELLYMOSER;
	int audioDestSamples = 8000;
	int audioDestBitRate = 64000;
	int audioDestChannels = 1;
	int videoCodec = CODEC_ID_FLV1;
	int videoSourceWidth = 352;
	int videoSourceHeight = 288;
	int videoDestWidth = 352;
	int videoDestHeight = 288;
	int videoFps = 15;
	int videoQmin = 1;
	int videoQmax = 8;
	int videoGopSize = 2;
	int videoBitRate = 256000;
	int quality = 0;

	String recordUrl;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "surfaceChanged");
		Log.d(TAG, "width=" + width + ",heigth=" + height);
		// The preview must be stopped before its parameters change.
		if (mPreviewRunning) {
			mCamera.stopPreview();
		}

		int frameWidth = videoSourceWidth;
		int frameHeight = videoSourceHeight;
		Camera.Parameters p = mCamera.getParameters();
		p.setPreviewFrameRate(videoFps);
		p.setPreviewSize(frameWidth, frameHeight);
		// The destination size is forced to equal the source size, so frames are encoded at
		// preview size.
		videoDestWidth = frameWidth;
		videoDestHeight = frameHeight;
		mCamera.setParameters(p);
		mVideoWidth = frameWidth;
		mVideoHeight = frameHeight;

		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}

		// Rotates only the on-screen preview; the frame bytes given to onPreviewFrame keep the
		// sensor orientation.
		mCamera.setDisplayOrientation(90);
		mCamera.startPreview();

		mPreviewRunning = true;

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		mCamera = Camera.open();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
		if (mCamera != null) {
			// The callback is cleared before release, so no frame reaches a released camera.
			// stopRecord checks for the null camera this leaves behind.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mPreviewRunning = false;
			mCamera.release();
			mCamera = null;
		}
	}

	private native long ffRecordPrepare(String recordUrl,
			int audioSourceSamples, int audioSourceChannels, int audioCodec,
			int audioDestSamples, int audioDestBitRate, int audioDestChannels,
			int videoCodec, int videoSourceWidth, int videoSourceHeight,
			int videoDestWidth, int videoDestHeight, int videoFps,
			int videoQmin, int videoQmax, int videoGopSize, int videoBitRate,
			int quality);

	private native int ffEncodeVideo(long ffEncoder, byte[] data, int length);

	private native int ffEncodeAudio(long ffEncoder, byte[] data, int length);

	private native int ffFree(long ffEncoder);

	static {
		System.loadLibrary("V5FFModule");
	}
}
