/*
 * Runs as a bound Android service that opens the camera in onCreate, picks the preview size from a
 * stored quality preference, creates the native video and audio encoders, and acts as the
 * DataOutput sink for both. Each preview frame that arrives while MainActivity.liveStatus is true
 * is counted, encoded by HDWVideoRecorder into that recorder's shared buffer, then passed to
 * dealVideoEncData. That method adds the byte count and writes an FLV video tag to rtmp. Encoded
 * audio comes in through dealAudioEncData and goes to the same rtmp object. rtmp and
 * mVideoStartTime are public and are not assigned in this class, so nothing is sent while rtmp is
 * null.
 */
package com.rensalia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.solrofen.plbv5.R;
import com.solrofen.plbv5.utility.MySharedPreference;
import com.solrofen.plbv5.utility.V5Log;
import com.solrofen.rtmp.RtmpService;

public class CameraService extends Service implements Camera.PreviewCallback, DataOutput{
	private MyBinder binder = new MyBinder();
	private MySharedPreference mySharedPreference;
	public Camera mCamera;
	public Camera.Parameters mCameraParameters;
	public NotificationManager nm;
	public int notification_id = 123;
	/**
	 * Native encoder handle returned by InitDevice; every EncodeVideoFrame call passes it back.
	 */
	public long mEncode = 0;
	public int mFps = 0;//已处理的帧数
	public int mKBs = 0;//已发送的数据字节数

	public RtmpService rtmp = null;

	public long mVideoStartTime;//开始时间	
	
	/**
	 * These defaults are always overwritten in onCreate before the camera and encoder are
	 * configured.
	 */
	private int videoWidth = 352;
	private int videoHeight = 288;
	public HDWVideoRecorder mVideoRecorder;
	public HDWAudioRecorder mAudioRecorder;
	public DataOutput mDataOutput;

	public class MyBinder extends Binder {   
        public CameraService getService() {   
        // 返回Activity关联的Service对象，这样在Activity里，就可调用Service里的一些公用方法和公用属性  
            return CameraService.this;   
        }   
    }

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		mySharedPreference = new MySharedPreference(this);
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The camera must be open here because setCameraParameters reads and writes its parameters
		// next.
		mCamera = Camera.open();
		String videoSize  = mySharedPreference.getValueByKey("IsVideoHighQuality");
		// Only the exact string "true" selects 352x288. Any other value, null included, gives
		// 176x144.
		if("true".equals(videoSize)){
			videoHeight = 288;
			videoWidth = 352;
		}else{
			videoHeight = 144;
			videoWidth = 176;
		}
		setCameraParameters(mCamera);
		
		mVideoRecorder = new HDWVideoRecorder(this);	
		mAudioRecorder = new HDWAudioRecorder(this);	
		
		// The encoder is built with the same size as the preview so each raw frame matches its
		// input. InitDevice also sizes the output buffer to width*height bytes.
		mEncode = mVideoRecorder.InitDevice(videoWidth, videoHeight);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Id 0 matches the id that showNotification posts with.
		nm.cancel(0);
		// Clearing the callback first stops onPreviewFrame from being invoked on a camera that is
		// being released.
		mCamera.setPreviewCallback(null);
		mCamera.release();
		mCamera = null;
	}
	
	public CameraService() {
		
	}
	
	/**
	 * Sets 20 fps and the chosen size, and registers this service so preview frames flow into
	 * onPreviewFrame once the preview runs.
	 */
	public void setCameraParameters(Camera camera){
		mCameraParameters = camera.getParameters();
		
    	mCameraParameters.setPreviewFrameRate(20);  
    	mCameraParameters.setPreviewSize(videoWidth, videoHeight);
    
   	  	camera.setParameters(mCameraParameters);
   	  	camera.setPreviewCallback(this);
	}
	
	/**
	 * Same as setCameraParameters, plus vendor keys camera-id and orientation, landscape scene
	 * mode and a 270-degree picture rotation.
	 */
	public void setCameraParametersI9000(Camera camera,int camera_id){
		mCameraParameters = camera.getParameters();
		
    	mCameraParameters.setPreviewFrameRate(20);  
    	mCameraParameters.setPreviewSize(videoWidth, videoHeight);
    	mCameraParameters.set("camera-id", camera_id);  
    	mCameraParameters.set("orientation", "landscape");  
    	mCameraParameters.setSceneMode("landscape"); 
    	mCameraParameters.setRotation(270); 
    	
   	  	camera.setParameters(mCameraParameters);
   	  	camera.setPreviewCallback(this);
	}
	/**
	 * Variant that picks the camera through the "video_input" key and sets "rotation" as a raw
	 * parameter.
	 */
	public void setCameraParametersHtcWF(Camera camera,String camera_id){
		mCameraParameters = camera.getParameters();
		
    	mCameraParameters.setPreviewFrameRate(20);  
    	mCameraParameters.setPreviewSize(videoWidth, videoHeight);
    	mCameraParameters.set("rotation", 270);
    	mCameraParameters.set("video_input", camera_id);  
    	
   	  	camera.setParameters(mCameraParameters);
   	  	camera.setPreviewCallback(this);
	}

	@Override
	public void onPreviewFrame(byte[] frame, Camera camera) {
		// When not live, frames are dropped before they are counted, so mFps counts only live
		// frames.
		if(!MainActivity.liveStatus)
			return;
		// dealVideoRawData always returns true and increments mFps, so every live frame is
		// encoded.
		if (dealVideoRawData(frame, frame.length)) {
		
			V5Log.i("frame",frame.length + "");
			//对视频采集到的数据进行编码
			int ret = mVideoRecorder.EncodeVideoFrame(mEncode, frame, mVideoRecorder.mEncodedData, mVideoRecorder.mEncodeDataSize);
			V5Log.i("frame","frame size" + ret);
			//对编码后的数据进行处理
			dealVideoEncData(mVideoRecorder.mEncodedData, 0, ret, mVideoRecorder.mEncodedData[4]);
		}
	}

	@Override
	public boolean dealVideoRawData(byte[] data, int size) {
		mFps++;

		return true;
	}

	@Override
	public void dealVideoEncData(byte[] data, int size, int length, byte key) {
		V5Log.d("onPreviewFrame", (data == null)+"");
		// Counted even when rtmp is null, so the total does not prove the bytes were sent.
		mKBs += length;
		if(rtmp != null){
			// Timestamp is milliseconds on the elapsedRealtime clock. For example, a start of
			// 10000 and a current time of 10450 give 450, so mVideoStartTime must be taken from
			// that same clock.
			rtmp.writeFlvVideo(data, length, SystemClock.elapsedRealtime() - mVideoStartTime);
		}
	}

	@Override
	public boolean dealAudioRawData(byte[] data, int size) {
		return true;
	}

	@Override
	public void dealAudioEncData(byte[] data, int size, int length) {
		mKBs += length;
		// Uses the same clock and origin as video, so audio and video tags share one timeline.
		rtmp.writeAudioTag(data, length, SystemClock.elapsedRealtime() - mVideoStartTime);
	}
	
	/**
	 * Posts with id 0 using the launcher icon and a fixed ticker. title and text fill the expanded
	 * view, and tapping it opens MainActivity.
	 */
	public void showNotification(int drawableid, String tickerText, String title,
			String text) {
		Notification notification = new Notification(R.drawable.ic_launcher,
				"拍立播正在后台运行", System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_VIBRATE; // 默认振动
		PendingIntent pt = PendingIntent.getActivity(this, 0, new Intent(this,
				MainActivity.class), 0);
		notification.setLatestEventInfo(this, title, text, pt);

		nm.notify(0, notification);
	}
}
