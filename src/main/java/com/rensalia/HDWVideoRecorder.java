/*
 * Wraps a native video encoder. InitDevice creates the encoder for a given frame size with fixed
 * rate settings and allocates an output buffer of width*height bytes. Callers pass this buffer to
 * EncodeVideoFrame and then read the encoded bytes from it. The native library loads once, when
 * the class initialises. The constructor, Start, onPreviewFrame and both MediaRecorder listener
 * methods have empty bodies.
 */
package com.rensalia;

import android.hardware.Camera;
import android.media.MediaRecorder;

import com.solrofen.plbv5.utility.V5Log;

public class HDWVideoRecorder implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener 
{
	private static final String TAG = "HDWVideoRecorder";
    public Camera mCamera= null;
    
    private boolean mIsRunning = false;
    private int mVideoWidth = 352;
	private int mVideoHeight = 288;
	private long mEncoder = 0;
	
	public byte[] mEncodedData = null;
	public int mEncodeDataSize = 0;
    
    static {
        System.loadLibrary("HDWAVCodec");
    }
	
	public HDWVideoRecorder(DataOutput op)
	{
	}

	public long InitDevice(int width, int height)
	{
		mVideoWidth = width;
		mVideoHeight = height;
		V5Log.i(TAG, "videoWidth = " + width + "  videoHeight = " + height);
		// Going by the native parameter names: bitrate 192000, min quantizer 1, max quantizer 10,
		// GOP size 2 and 0 threads.
		mEncoder = CreateVideoEncoder(mVideoWidth, mVideoHeight, 192000, 1, 10, 2, 0);
		
		// One byte per pixel; for example, 352x288 gives 101376 bytes.
		mEncodeDataSize = width * height;
		mEncodedData = new byte[mEncodeDataSize];
		
		return mEncoder;

	}
	public void Start()
	{
		
	}
	
	public void onPreviewFrame(byte[] frame, android.hardware.Camera camera)
	{		
	}
	
	public void Stop(boolean isStop)
	{
		if (mCamera != null && isStop) {
			ReleaseVideoEncoder(mEncoder);
		}
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
	}
	
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
	}
    
	public native long CreateVideoEncoder(int width, int height, int bitrate, int minquan, int maxquan, int gopsize, int threadCount);
    public native int EncodeVideoFrame(long handle, byte[] frameBuffer, byte[] encodedBuffer, int encodingBufferSize);
	public native void ReleaseVideoEncoder(long handle);
}
