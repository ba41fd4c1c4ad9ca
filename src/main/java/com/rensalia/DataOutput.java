package com.rensalia;

/**
 * Where the recorders hand their frames: raw data first (returning false drops the frame), then
 * the encoded data.
 */
public interface DataOutput {
	boolean dealVideoRawData(byte[] data, int size);

	void dealVideoEncData(byte[] data, int size, int length, byte key);

	boolean dealAudioRawData(byte[] data, int size);

	void dealAudioEncData(byte[] data, int size, int length);
}
