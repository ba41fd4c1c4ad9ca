package com.v5.android.stream;

/** A packet the native player read: its stream and, for audio, decoded 8 kHz mono 16-bit PCM. */
public class AVPacket {
	private int streamIndex;
	private int audioIndex;
	private int videoIndex;
	private byte[] data;
	private int size;

	public AVPacket(int streamIndex, int audioIndex, int videoIndex, byte[] data, int size) {
		this.streamIndex = streamIndex;
		this.audioIndex = audioIndex;
		this.videoIndex = videoIndex;
		this.data = data;
		this.size = size;
	}

	public int getStreamIndex() {
		return streamIndex;
	}

	public int getAudioIndex() {
		return audioIndex;
	}

	public int getVideoIndex() {
		return videoIndex;
	}

	public byte[] getData() {
		return data;
	}

	public int getSize() {
		return size;
	}
}
