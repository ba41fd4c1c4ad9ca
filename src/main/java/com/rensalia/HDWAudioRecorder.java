/*
 * Captures 8 kHz mono 16-bit microphone audio on its own high-priority thread, cuts it into
 * fixed-size blocks, encodes each block with a native encoder created in the constructor, and
 * hands the result to the DataOutput given at construction. start launches a new thread that polls
 * the volatile isRecording flag. stop(false) only ends the loop. stop(true) also waits for the
 * thread and then frees the encoder.
 */
package com.rensalia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.solrofen.plbv5.utility.V5Log;

public class HDWAudioRecorder
{
	private static final String TAG = HDWAudioRecorder.class.getSimpleName();
	private DataOutput mDataOutput = null;
	private static final int frequency = 8000;
	private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Counted in bytes for both the read and the encoder input. 512 bytes is 256 samples, which is
	 * 32 ms at 8 kHz.
	 */
	private static int AUDIO_FRAME_BUFFER_SIZE = 512;
	/**
	 * Volatile so the record thread sees a stop issued from another thread.
	 */
	private volatile boolean isRecording = false;
	private long mEncoder = 0;
	private RecordThread thread;
	
	public HDWAudioRecorder(DataOutput op)
	{
		mDataOutput = op;
		
		// The library must be loaded before CreateAudioEncoder, the first native call.
		System.loadLibrary("HDWAVCodec");
		mEncoder = CreateAudioEncoder(AUDIO_FRAME_BUFFER_SIZE,1);
	}
	
	public void start()
	{
		isRecording = true;
		thread = new RecordThread();
		thread.start();
		
	}
	
	/**
	 * With isStop false the loop ends, but there is no join and the encoder stays allocated.
	 */
	public void stop(boolean isStop)
	{
    	isRecording = false;     
    	if(isStop)
    	{
    		// The encoder is released only after the record thread has left its loop, since it
    		// may be inside an encode call.
    		if(thread != null)
    		{
    			try {
    				thread.join();
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    		}
    		ReleaseAudioEncoder(mEncoder);
    	}
	}
	
	private class RecordThread extends Thread
	{
		@Override
		public void run()
		{			
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			int minBufferSize = AudioRecord.getMinBufferSize(HDWAudioRecorder.frequency, 
					AudioFormat.CHANNEL_IN_MONO, 
					HDWAudioRecorder.audioEncoding);
			V5Log.i(TAG, "min buffer size = " + minBufferSize);
			AudioRecord recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, 
					HDWAudioRecorder.frequency, 
					AudioFormat.CHANNEL_IN_MONO,
					HDWAudioRecorder.audioEncoding, 
					minBufferSize);
			recordInstance.startRecording();

        	// Twice the block size, because offset stays below one block between reads. A read of
        	// up to one block therefore always fits, ending below 1024 at most.
        	byte[] rawData = new byte[AUDIO_FRAME_BUFFER_SIZE * 2];
           	// Output capacity, passed as outputSize to the encoder.
           	byte[] encodedData = new byte[1024];
        	int offset = 0;
        	int encodedDataSize = 0;    	
            while (isRecording) {
                int readSize = recordInstance.read(rawData, offset, AUDIO_FRAME_BUFFER_SIZE);
                // A negative result is an AudioRecord error code and ends capture. A zero read
                // just retries.
                if (readSize < 0) {
                    break;
                }
                if (readSize <= 0) {
                    continue;
                }
                offset += readSize;
                // Once at least one block is buffered, the first 512 bytes are encoded. For
                // example, offset 300 plus a 400-byte read gives 700; one block is encoded, and
                // the remaining 188 bytes move to the front.
                if (offset >= AUDIO_FRAME_BUFFER_SIZE) {
                    if (mDataOutput.dealAudioRawData(rawData, offset)) {
                    	if(MainActivity.isMute){
                    		// Muted blocks send 64 zero bytes, while encodedDataSize keeps the
                    		// length from the last real encode, or 0 before any.
                    		for(int i = 0;i < 64; i++){
                    			encodedData[i] = 0;
                    		}
                    		V5Log.d("The Audio size is ", encodedData.toString());
                    	}else{
                    		encodedDataSize = EncodeAudioFrame(mEncoder, rawData, HDWAudioRecorder.AUDIO_FRAME_BUFFER_SIZE, encodedData, 1024);
                    		V5Log.d("The Audio size is ",encodedDataSize + "");
                    	}
	                    mDataOutput.dealAudioEncData(encodedData, 0, encodedDataSize);
                    }
                    offset -= AUDIO_FRAME_BUFFER_SIZE;
                    if (offset > 0) {
                        System.arraycopy(rawData, AUDIO_FRAME_BUFFER_SIZE, rawData, 0, offset);
                    }
                }
            }
            // The recorder is stopped and released on this thread, after the loop, so it never
            // outlives capture.
            recordInstance.stop();
            recordInstance.release();
        }
	}
	
    private native long CreateAudioEncoder(int frameSize, int channels);
    private native int EncodeAudioFrame(long handle, byte[] pcmBuffer, int pcmDataSize, byte[] encodedBuffer, int outputSize);
    private native void ReleaseAudioEncoder(long handle);
}
