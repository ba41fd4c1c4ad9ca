/*
 * Runs a live-broadcast camera screen on top of a bound CameraService, which owns the camera, the
 * video and audio recorders and the RTMP link. Pressing the live button sends mCreateVideoInfo
 * through Json. The reply's upload URL is split into host, app and file for RtmpService, and the
 * one-second updateTask clock is started on mHandler. While live, GetMsgThread chains blocking
 * HTTP polls into mDetailedResMsgInfo and hands results to nHandler on the main thread, which
 * shows comments, audience counts or intercom state in popup windows. The settings layout replaces
 * the camera layout through setContentView, so leaving it must re-run findView and re-register the
 * surface callback. serviceBinder stays null until onServiceConnected, and the surface callbacks
 * wait for it.
 */
package com.rensalia;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.solrofen.plbv5.R;
import com.solrofen.plbv5.activity.BaseActivity;
import com.solrofen.plbv5.activity.WbOauthActivity;
import com.solrofen.plbv5.adapter.MyArrayAdapter;
import com.solrofen.plbv5.entity.CreateVideoInfo;
import com.solrofen.plbv5.entity.DetailedResMsgInfo;
import com.solrofen.plbv5.entity.GetSnsBindsInfo;
import com.solrofen.plbv5.entity.InsertVideoInfo;
import com.solrofen.plbv5.entity.MyCameraInfo;
import com.solrofen.plbv5.entity.MyPhoneInfo;
import com.solrofen.plbv5.entity.PersonalInfo;
import com.solrofen.plbv5.entity.SnsInfo;
import com.solrofen.plbv5.entity.SubmitCommentInfo;
import com.solrofen.plbv5.utility.ConstString;
import com.solrofen.plbv5.utility.Json;
import com.solrofen.plbv5.utility.MySharedPreference;
import com.solrofen.plbv5.utility.V5Log;
import com.solrofen.rtmp.RtmpService;
import com.v5.android.stream.FFPlayer;
import com.v5.android.stream.FFPlayerListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, SurfaceHolder.Callback, FFPlayerListener{
	
	private static View issueDialogView;
	private static View commentDialogView;
	private static View tagNameDialogView;
	
	/**
	 * The connection most recently opened by getComm on a polling thread; StartOrStop disconnects
	 * it from the main thread so a blocking read in progress fails at once.
	 */
	private HttpURLConnection conn;
	private URL url;
	
	/**
	 * liveStatus mirrors whether a live has been started; it picks the live button icon in
	 * findView and locks the quality toggle in settings.
	 */
	public static boolean RECORD_AUDIO = true;
	public static boolean liveStatus = false;
	/**
	 * Flipped by the audio button, which also swaps its icon; this class only toggles it.
	 */
	public static boolean isMute = false;
	
	private GetSnsBindsInfo mGetSnsBindsInfo;
	/**
	 * Becomes the bound marker when snsHandler finds a SINA_WEIBO entry in the bind list; the sina
	 * share button compares against that exact text.
	 */
	private String bindStatus = "";
	
	String TAG = "MainActivity";
	
	String TAG1 = "comm";
	
	private LayoutInflater inflater;
	
	PopupWindow msgPopupWindow;
	PopupWindow focusPopupWindow;
	PopupWindow titlePopupWindow;
	PopupWindow sharePopupWindow;
	PopupWindow issuePopupWindow;
	
	/**
	 * Set by the back key and the back button just before they unbind and kill the process;
	 * onDestroy and onPause then skip their unbind and notification, and showPopupWindow stops
	 * opening windows.
	 */
	boolean isKeyBackPressed;
	
	private String host;
	private String appName;
	private String fileName;
	
	private LinearLayout mSurfaceLayout;
	private Button mBtnTitle;
	private Button mBtnLed;
	private Button mBtnFocus;
	private Button mBtnAudio;
	private Button mBtnIntercom;
	private Button mBtnReverse;
	private Button mBtnMsg;
	private Button mBtnShare;
	private Button mBtnBack;
	private Button mBtnSetting;
	
	private Button mBtnZoomAdd;
	private Button mBtnZoomMinus;
	private SeekBar mSeekBarFocus;
	
	private EditText titleEditText;
	private Button titleFinishBtn;
	
	private Button smsBtn;
	private Button sinaBtn;
	
	private EditText msgEditText;
	private ListView commentListView;
	private Button msgSendBtn;
	
	LinearLayout issueLinearLayout;
	
	private SurfaceHolder mSurfaceHolder;
	
	/**
	 * address holds the shortened place name from fillPlaceInfo; videoTitle holds the title from
	 * the title popup and is cleared when a live stops.
	 */
	public static String address = "";
	public static String videoTitle = "";
	
	/**
	 * Space-separated place and coordinate text taken from PersonalInfo.mLocation or, failing
	 * that, the saved "mLocation" preference; fillPlaceInfo parses it.
	 */
	private String addressAndLatiLongitude;
	
	private Intent intent;
	
	/**
	 * The CameraService instance handed over by MyBinder; null before the connection arrives and
	 * after it drops, and used directly for camera, recorders, counters and notifications.
	 */
	private CameraService serviceBinder;
	
	private Json mJson = new Json();
	
	/**
	 * isAutoShowMsg keeps comment polling running without a button press; isMsgBtnClicked is the
	 * message button's on/off state and is cleared whenever the message popup is dismissed.
	 */
	private boolean isAutoShowMsg;
	private boolean isToIntercom;
	private boolean isMsgBtnClicked;
	
	/**
	 * Compared against SKIN_BLUE to choose the blue or the yellow drawable for every skinned
	 * button.
	 */
	private int SKIN_STYLE;
	
	/**
	 * While true, the ten-second auto-close of the message popup is skipped; sending a message
	 * clears it.
	 */
	protected boolean isMsgEditTextTouched;
	
	private boolean isSavetoServer;
	private boolean isVideoHighQuality;
	
	/**
	 * High quality is 352x288 and low 176x144; getLastSettings and the quality toggle pick the
	 * pair, and each camera switch passes it to InitDevice.
	 */
	private int videoWidth = 352;
	private int videoHeight = 288;
	
	private int framesize;
	
	private Camera.Parameters mInitialParams;
	private Camera.Parameters mParameters;
	
	private boolean isSettingActivity = false;
	
	/**
	 * These request objects are reused for every call and also identify which request a handler
	 * reply belongs to, since nHandler and snsHandler compare msg.obj against them.
	 */
	private CreateVideoInfo mCreateVideoInfo = new CreateVideoInfo();
	private InsertVideoInfo mInsertVideoInfo = new InsertVideoInfo();
	private SnsInfo mSnsInfo = new SnsInfo();
	private SubmitCommentInfo mSubmitCommentInfo = new SubmitCommentInfo();
	
	
	/**
	 * Shared description of the last started request or event; handlers use it only when a message
	 * carries no kind of its own in msg.obj.
	 */
	private String action = "default";
	List<String> commentList = new ArrayList<String>();
	MyArrayAdapter myArrayAdapter;
	private DetailedResMsgInfo mDetailedResMsgInfo = new DetailedResMsgInfo();
	/**
	 * How many server comment items have already been shown; a poll result is shown only when the
	 * item count grows past it, and it is reset to 0 when a live starts.
	 */
	private int lastCommentSize = 0;
	/**
	 * Keeps the polling chain alive; cleared on stop, and set again just before the first
	 * GetMsgThread of a new live.
	 */
	private boolean getCommentThreadRunFlag = true;
	private String resUploadUrl;
	private String resUuid;
	
	SurfaceView mSurfaceView;
	
	TextView comment;
	
	int flag = 0;
	
	boolean mIsRunning = false;
	
	short mVideoWidth = 320;
	short mVideoHeight = 240;
	
	TextView mTextFps = null;
	TextView mTextTimer = null;
	
	private TextView mTextAudientNum;
	private TextView mTextKbps;
	
	private TextView mTextNetWorkType;
	
	private boolean isFront = false;
	
	/**
	 * Main-thread handler that runs updateTask once a second.
	 */
	Handler mHandler = new Handler();
	
	/**
	 * Opened only in onCreate to read the camera's capabilities and released right after, so the
	 * service can open the camera itself.
	 */
	private Camera nCamera;

	/**
	 * Sends mHandler a message that carries nothing but msgType in what.
	 */
	public void postMessage(int msgType)
	{
		Message msg = new Message();
		msg.what = msgType;
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onDestroy() {
		V5Log.i("Activity_Lifes", "====>MainActivity_onDestroy");
		// the back key and the back button unbind before they finish
		if(!isKeyBackPressed)
			unbindService(connection);
		super.onDestroy();
		V5Log.i(TAG, "onDestroy");
		
	}

	/**
	 * Unless the user is leaving through back, posts the service's background-running notification
	 * as the screen goes away.
	 */
	@Override
	protected void onPause() {
		V5Log.i("Activity_Lifes", "====>MainActivity_onPause");
		super.onPause();
		V5Log.i(TAG, "onPause");
		if(!isKeyBackPressed)
			serviceBinder.showNotification(R.drawable.ic_launcher, "拍立播正在后台运行", "拍立播", "拍立播正在后台运行，点击返回");
			
	}

	/**
	 * Clears notification id 0 on the service's NotificationManager when the screen returns from
	 * the background.
	 */
	@Override
	protected void onRestart() {
		V5Log.i("Activity_Lifes", "====>MainActivity_onRestart");
		V5Log.i(TAG, "onRestart");
		serviceBinder.nm.cancel(0);
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		
		V5Log.i(TAG, "onResume");
		V5Log.i("Activity_Lifes", "====>MainActivity_onResume");
		V5Log.i(TAG, "isAutoShowMsg:"+isAutoShowMsg);
		super.onResume();
	}

	
	@Override
	protected void onStart() {
		V5Log.i(TAG, "onStart");
		V5Log.i("Activity_Lifes", "====>MainActivity_onCreate");
		super.onStart();
	}

	@Override
	protected void onStop() {
		V5Log.i("Activity_Lifes", "====>MainActivity_onStop");
		super.onStop();
	}
	
	/**
     * 主Activity实例化时调用此方法
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		
		// The order matters here. getCameraParams must run before findView, because
		// setCameraInfoView reads the capabilities it stores in MyCameraInfo. releaseCamera must
		// run before bindService, so the service can open the camera itself. bindService completes
		// later on the main thread, so serviceBinder is still null when this method returns. The
		// place text falls back to the saved "mLocation" preference when the current one is empty
		// or the unknown marker, and fillPlaceInfo runs only when usable text is found.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_camera);
		V5Log.i("Activity_Lifes", "====>MainActivity_onCreate");
		
		SharedPreferences sharedPreferences = saveAndgetSidPlace();
		
		inflater = LayoutInflater.from(this);
		
		// The shared activity registry is emptied and then holds only this activity, under the key
		// "VideoCameraActivity".
		PersonalInfo.activityHashMap.clear();
		PersonalInfo.activityHashMap.put("VideoCameraActivity", this);
		
		getIntent();
		
		mySharedPreference = new MySharedPreference(this);
		
		// Reads the saved quality, auto-show, save and location choices into the fields before any
		// view or request uses them.
		getLastSettings();
		
		SKIN_STYLE = getSkinStyle();
		
		getSnsBindsInfo();
		
		getCameraParams();
		
		releaseCamera();
		
		findView();
		
		intent = new Intent(this, CameraService.class);
		
		bindService(intent, connection, BIND_AUTO_CREATE);	// 绑定Service
		
		// Registers for surface events on the camera layout's SurfaceView; surfaceChanged attaches
		// the preview once both the surface and the service exist.
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		addressAndLatiLongitude = PersonalInfo.mLocation;
		V5Log.i(TAG, "address:"+addressAndLatiLongitude);
		
		if(addressAndLatiLongitude.equals("")||addressAndLatiLongitude.equals("位置未知"))
		{
			addressAndLatiLongitude = "位置未知";
			if(!sharedPreferences.getString("mLocation", "").equals("")&&!sharedPreferences.getString("mLocation", "").equals("位置未知"))
			{
				V5Log.i(TAG, "sharedPreferences.getString :"+sharedPreferences.getString("mLocation", " "));
				addressAndLatiLongitude = sharedPreferences.getString("mLocation", " ");
				fillPlaceInfo();
			}
		} else {
			fillPlaceInfo();
		}
		// The adapter wraps commentList itself, so each add or clear followed by
		// notifyDataSetChanged updates any open message popup.
		myArrayAdapter = new MyArrayAdapter(this, commentList);
	}
	
	/**
	 * Frees the capability-probe camera and nulls it, so a later getCameraParams opens it again.
	 */
	void releaseCamera()
	{
		if(nCamera!=null)
		{
			nCamera.release();
			nCamera = null;
		}
	}
	
	/**
	 * Opens the default camera only when none is held and stores its flash modes and its zoom
	 * support in MyCameraInfo; the camera stays open until releaseCamera.
	 */
	void getCameraParams()
	{
		if(nCamera==null)
		{
			nCamera = Camera.open();
			MyCameraInfo.supportedFlashModesList = nCamera.getParameters().getSupportedFlashModes();
			MyCameraInfo.isZoomSupported = nCamera.getParameters().isZoomSupported();
			MyCameraInfo.isSmoothZoomSupported = nCamera.getParameters().isSmoothZoomSupported();
		}
	}

	/**
	 * Starts a fresh bind-status request each time; snsHandler recognises the reply by its
	 * GetSnsBindsInfo type, whatever action holds by then.
	 */
	void getSnsBindsInfo()
	{
		action = "getBindInfo";
		mGetSnsBindsInfo = new GetSnsBindsInfo();
		V5Log.i("SnsBindsInfo", "========mGetSnsBindsInfo=========sendAction");
    	mJson.doAction(mGetSnsBindsInfo, snsHandler);
	}
	
	/**
	 * Derives the short place name and the coordinates from addressAndLatiLongitude. Without 省 but
	 * with 中国, the first token loses its first two characters. Without 中国, the first token is used
	 * as is. With both, the text after the first 省 is kept. Example: the first token 中国广东省深圳市
	 * becomes 广东省深圳市 and then 深圳市.
	 */
	public void fillPlaceInfo()
	{
		String location;
		
		if ((!addressAndLatiLongitude.contains("省")) && addressAndLatiLongitude.contains("中国")) {
			V5Log.i(TAG, "1111");
			location = addressAndLatiLongitude.split(" ")[0].substring(2);
		} else if (!addressAndLatiLongitude.contains("中国")) {
			V5Log.i(TAG, "11112");
			location = addressAndLatiLongitude.split(" ")[0];
		} else {
			V5Log.i(TAG, "11113");
			location = addressAndLatiLongitude.split(" ")[0].substring(2).split("省")[1];
		}

		// Text longer than 15 characters keeps its first 16 and gains "...", so a 20-character
		// name becomes 16 characters plus the dots.
		if (location.length() > 15) {
			location = location.substring(0, 16) + "...";
		}
		
		address = location;
		
		// Coordinates are tried as tokens 3 and 4, then 2 and 3, then 1 and 2. A missing token or
		// unparsable number moves to the next pair, and a failure of the last pair propagates out
		// of this method. Each value is scaled by 1,000,000 and truncated to an int, so 22.5
		// becomes "22500000".
		try {
			V5Log.i(TAG, "addressa:" + addressAndLatiLongitude.split(" ")[3]
					+ "l");
			V5Log.i(TAG, "addressa:" + addressAndLatiLongitude.split(" ")[4]
					+ "l");
			/* 与服务器交互 */
			mCreateVideoInfo.mLatitude = String
					.valueOf((int) (Float.parseFloat(addressAndLatiLongitude
							.split(" ")[3]) * 1000000));
			mCreateVideoInfo.mLongitude = String
					.valueOf((int) (Float.parseFloat(addressAndLatiLongitude
							.split(" ")[4]) * 1000000));

			mInsertVideoInfo.mLatitude = String
					.valueOf((int) (Float.parseFloat(addressAndLatiLongitude
							.split(" ")[3]) * 1000000));
			mInsertVideoInfo.mLongitude = String
					.valueOf((int) (Float.parseFloat(addressAndLatiLongitude
							.split(" ")[4]) * 1000000));

			V5Log.i(TAG, "addressL:" + mInsertVideoInfo.mLatitude);
			V5Log.i(TAG, "addressL:" + mInsertVideoInfo.mLongitude);
		} catch (Exception e) {
			try {
				/* 与服务器交互 */
				mCreateVideoInfo.mLatitude = String
						.valueOf((int) (Float
								.parseFloat(addressAndLatiLongitude.split(" ")[2]) * 1000000));
				mCreateVideoInfo.mLongitude = String
						.valueOf((int) (Float
								.parseFloat(addressAndLatiLongitude.split(" ")[3]) * 1000000));
				mInsertVideoInfo.mLatitude = String
						.valueOf((int) (Float
								.parseFloat(addressAndLatiLongitude.split(" ")[2]) * 1000000));
				mInsertVideoInfo.mLongitude = String
						.valueOf((int) (Float
								.parseFloat(addressAndLatiLongitude.split(" ")[3]) * 1000000));

				V5Log.i(TAG, "mLatitude:" + addressAndLatiLongitude.split(" ")[2]);
				V5Log.i(TAG, "mLongitude:" + addressAndLatiLongitude.split(" ")[3]);

			} catch (Exception e1) {

				/* 与服务器交互 */
				mCreateVideoInfo.mLatitude = String.valueOf((int) (Float
						.parseFloat(addressAndLatiLongitude.split(" ")[1]) * 1000000));
				mCreateVideoInfo.mLongitude = String.valueOf((int) (Float
						.parseFloat(addressAndLatiLongitude.split(" ")[2]) * 1000000));
				mInsertVideoInfo.mLatitude = String.valueOf((int) (Float
						.parseFloat(addressAndLatiLongitude.split(" ")[1]) * 1000000));
				mInsertVideoInfo.mLongitude = String.valueOf((int) (Float
						.parseFloat(addressAndLatiLongitude.split(" ")[2]) * 1000000));

				V5Log.i(TAG, "mLatitude:" + addressAndLatiLongitude.split(" ")[1]);
				V5Log.i(TAG, "mLongitude:" + addressAndLatiLongitude.split(" ")[2]);

			}
		}
	}
	
	// 查找所有控件
	void findView()
	{
		// Rebinds every camera-screen field from the current layout; it runs in onCreate and again
		// whenever the settings layout is left, because setContentView replaces all views and the
		// old references point at detached widgets.
		mSurfaceLayout = (LinearLayout)findViewById(R.id.surfaceLayout);
		
		mBtnControl = (Button) findViewById(R.id.capture_live);
		mBtnControl.setClickable(true);
		mBtnControl.setOnClickListener(new ClickEvents());
		// The live button icon follows liveStatus, so returning from settings during a live still
		// shows the live state.
		if(liveStatus==true)
			mBtnControl.setBackgroundResource(R.drawable.live2);
		else
			mBtnControl.setBackgroundResource(R.drawable.live1);
		
		mBtnTitle = (Button) findViewById(R.id.title);
		mBtnLed =(Button) findViewById(R.id.led);
		mBtnFocus = (Button) findViewById(R.id.focus);
		mBtnAudio = (Button) findViewById(R.id.audio);
		mBtnIntercom = (Button) findViewById(R.id.intercom);
		mBtnReverse = (Button) findViewById(R.id.reverse);
		mBtnMsg = (Button) findViewById(R.id.message);
		mBtnShare = (Button) findViewById(R.id.share);
		mBtnSetting = (Button) findViewById(R.id.setting);
		mBtnBack = (Button) findViewById(R.id.back_btn);
		
		mTextTimer = (TextView) findViewById(R.id.capture_time);
		mTextFps = (TextView) findViewById(R.id.capture_fps);
		mTextAudientNum = (TextView) findViewById(R.id.capture_viewnum);
		mTextKbps = (TextView) findViewById(R.id.capture_kbps);
		
		mBtnTitle.setOnClickListener(new ClickEvents());
		mBtnLed.setOnClickListener(new ClickEvents());
		mBtnFocus.setOnClickListener(new ClickEvents());
		// The intercom button takes no clicks; only the poll-driven animation and the stop message
		// change its icon.
		mBtnIntercom.setClickable(false);
		mBtnReverse.setOnClickListener(new ClickEvents());
		mBtnMsg.setOnClickListener(new ClickEvents());
		mBtnShare.setOnClickListener(new ClickEvents());
		mBtnBack.setOnClickListener(new ClickEvents());
		mBtnSetting.setOnClickListener(new ClickEvents());
		mBtnAudio.setOnClickListener(new ClickEvents());
		
		if(SKIN_STYLE == SKIN_BLUE)
			mBtnSetting.setBackgroundResource(R.drawable.setting_blue_selector);
		else
			mBtnSetting.setBackgroundResource(R.drawable.setting_ye_selector);
		
		mSurfaceView = (SurfaceView) findViewById(R.id.surface_camera);
		mSurfaceView.setKeepScreenOn(true);
		
		V5Log.i(TAG, "mSurfaceView==null:"+(mSurfaceView==null));
		
        // 获取当前网络类型
		mTextNetWorkType = (TextView) findViewById(R.id.networkType);
		// The network type is read once per findView call and is not refreshed while the screen
		// stays up.
		mTextNetWorkType.setText(getNetworkType());
		
		setCameraInfoView();
	}
	
	void setCameraInfoView()
	{

		// Greys out controls the hardware cannot serve. The LED button is disabled when flash
		// modes are unknown or lack "torch". On SDK 9 and later, the reverse button is disabled
		// with fewer than two cameras. On older SDKs it stays enabled only for the two model
		// checks that reverseCameraI9000 and reverseCameraHtcWF serve.
		V5Log.i(TAG, "zoom1:"+MyCameraInfo.isZoomSupported);
		V5Log.i(TAG, "zoom2:"+MyCameraInfo.isSmoothZoomSupported);
		
		// 设置Camera硬件的信息
		  if(MyCameraInfo.supportedFlashModesList==null||!MyCameraInfo.supportedFlashModesList.contains("torch"))
		  {
		    mBtnLed.setClickable(false);
 		    mBtnLed.setBackgroundResource(R.drawable.led_no);
		  }
		
		if(MyPhoneInfo.sdkVersion>=9)
		  {
			if(Camera.getNumberOfCameras()<2)
			{
				mBtnReverse.setClickable(false);
	 		    mBtnReverse.setBackgroundResource(R.drawable.reverse_no);
	 		    
			}
		  }
		  else
		  {
			 if(!MyPhoneInfo.phoneModel.equals("GT-I9000")&&!MyPhoneInfo.phoneModel.contains("HTC"))
			 {		
				mBtnReverse.setClickable(false);
	 		    mBtnReverse.setBackgroundResource(R.drawable.reverse_no);
			 }
		  }
		  
	}
	
	/**
	 * Redraws the timer, fps and KBps labels on a freshly inflated layout from the last copied
	 * values.
	 */
	void setViewContentOnBack()
	{
		V5Log.i(TAG, "setViewContentOnBack11111");
		showVideoLiveInfo();
	}

	// 在其他界面时 需保持正常状态
	void closeAllPopupWindow()
	{
		// Dismisses the title, share, message and focus windows when they are showing; windows
		// never created are skipped.
		V5Log.i(TAG, "KEYCODE_BACK closeAllPopupWindow");
		if(titlePopupWindow!=null)
		{
			if(titlePopupWindow.isShowing()==true)
				titlePopupWindow.dismiss();
		}
		
		if(sharePopupWindow!=null)
		{
			if(sharePopupWindow.isShowing()==true)
				sharePopupWindow.dismiss();
		}
		
		if(issuePopupWindow!=null)
		{
			issuePopupWindow.isShowing();
		}
		
		if(msgPopupWindow!=null)
		{
			if(msgPopupWindow.isShowing()==true)
				msgPopupWindow.dismiss();
		}
		
		if(focusPopupWindow!=null)
		{
			if(focusPopupWindow.isShowing()==true)
				focusPopupWindow.dismiss();
		}
		
	}
	
	/**
	 * Back from the settings layout restores the camera layout and LED icon, clears the
	 * notification and re-registers the new surface. Back from the camera layout closes the popups
	 * and stops both recorders with true. It then unbinds and kills the process, setting
	 * isKeyBackPressed first so onDestroy does not unbind a second time. Other keys go to the base
	 * class.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
		boolean flag = false;

		V5Log.i("key", "down");
		
        if(keyCode == KeyEvent.KEYCODE_BACK){  

        	V5Log.i("key", "back:"+isSettingActivity);
        	
        	if(isSettingActivity)
        	{
        		setContentView(R.layout.video_camera);
    			findView();
    			setViewContentOnBack();
        		
        		if(statusLed==true)
        		{
        			if(SKIN_STYLE == SKIN_BLUE)
        				mBtnLed.setBackgroundResource(R.drawable.led_open_blue);
        			else
        				mBtnLed.setBackgroundResource(R.drawable.led_open_ye);
        		}
        		else
        			mBtnLed.setBackgroundResource(R.drawable.led_close);
        		
        		// Clears the notification that opening settings posts during a live.
        		serviceBinder.nm.cancel(0);
	        	
	        	/* 重新取得surface */
	    		mSurfaceHolder = mSurfaceView.getHolder();
	    		mSurfaceHolder.addCallback(this);
	    		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    		mSurfaceView.setKeepScreenOn(true);
	    		
		    	// Cleared only after the surface is re-registered, so a second back press now
		    	// takes the exit path.
		    	isSettingActivity = false;
        	}
        	else
        	{
        		V5Log.i("key", "else");
        		
        		// 关闭所有的PopupWindow
        		closeAllPopupWindow();
				
				isKeyBackPressed = true;
				
				V5Log.i("key", "1111");
				serviceBinder.mVideoRecorder.Stop(true);
				V5Log.i("key", "222");
				serviceBinder.mAudioRecorder.stop(true);		
				V5Log.i("key", "333");
				
				unbindService(connection);	
	        	V5Log.i("key", "444");		
	        	V5Log.i("key", "555");
				android.os.Process.killProcess(android.os.Process.myPid());
				V5Log.i("key", "666");
        	}
        }else{
    	     flag = super.onKeyDown(keyCode, event);
        }
        
        return flag;
	}
	
	void backAction()
	{
	}
	
	// 弹出PopupWindow
	void showPopupWindow(PopupWindow popupWindow, View popupView, View parent, int height, int width, int gravity, int x, int y)
	{
		V5Log.i(TAG, "pause");
    	
		if(isKeyBackPressed==false)
		{
			popupWindow.setContentView(popupView);
			popupWindow.setFocusable(true);
			popupWindow.setWidth(width);
			popupWindow.setHeight(height);
				
			if(popupWindow == titlePopupWindow)
			{
				V5Log.i(TAG, "titlePopupWindow");
				titleEditText = (EditText)popupView.findViewById(R.id.titleInput);
				titleFinishBtn = (Button)popupView.findViewById(R.id.titleinputfinish);
				V5Log.i(TAG, "titleFinishBtn==null:"+(titleFinishBtn==null));
				titleFinishBtn.setOnClickListener(new ClickEvents());
				
				if(SKIN_STYLE == SKIN_BLUE){
					mBtnTitle.setBackgroundResource(R.drawable.title_blue);
					titleFinishBtn.setBackgroundResource(R.drawable.finish_blue);
				}else{
					mBtnTitle.setBackgroundResource(R.drawable.title_click_ye);
					titleFinishBtn.setBackgroundResource(R.drawable.finish_ye);
				}
			} 
			else if(popupWindow == msgPopupWindow)
			{
				V5Log.i(TAG, "msgPopupWindow");
				commentListView = (ListView)popupView.findViewById(R.id.comment_listview);
				commentListView.setAdapter(myArrayAdapter);
				/* 点出界面时 直接显示最后一条 */
				if(commentList.size()>0)
					commentListView.setSelection(commentList.size()-1);

				msgEditText = (EditText)popupView.findViewById(R.id.msgInput);
				msgSendBtn = (Button)popupView.findViewById(R.id.msg_send_btn);
				V5Log.i(TAG, "msgSendBtn==null:"+(msgSendBtn==null));
				msgSendBtn.setOnClickListener(new ClickEvents());
				
				if(SKIN_STYLE == SKIN_BLUE){
					mBtnMsg.setBackgroundResource(R.drawable.msg_click_blue);
					msgSendBtn.setBackgroundResource(R.drawable.send_blue_selector);
				}else{
					mBtnMsg.setBackgroundResource(R.drawable.msg_click_ye);
					msgSendBtn.setBackgroundResource(R.drawable.send_ye_selector);
				}
			}
			else if(popupWindow == sharePopupWindow)
			{
				smsBtn = (Button)popupView.findViewById(R.id.sms_btn);
				sinaBtn = (Button)popupView.findViewById(R.id.sina_btn);

				sinaBtn.setOnClickListener(new ClickEvents());
				smsBtn.setOnClickListener(new ClickEvents());
				
				if(SKIN_STYLE == SKIN_BLUE){		
					smsBtn.setBackgroundResource(R.drawable.sms_blue_selector);
					sinaBtn.setBackgroundResource(R.drawable.sina_blue_selector);
					mBtnShare.setBackgroundResource(R.drawable.share_click_blue);
				}
				else{
					smsBtn.setBackgroundResource(R.drawable.sms_ye_selector);
					sinaBtn.setBackgroundResource(R.drawable.sina_ye_selector);
					mBtnShare.setBackgroundResource(R.drawable.share_click_ye);
				}
			}
			else if (popupWindow == focusPopupWindow)
			{	
				V5Log.i(TAG, "focusPopupWindow");
				
				mSeekBarFocus = (SeekBar)popupView.findViewById(R.id.seekbar);
				mBtnZoomAdd = (Button)popupView.findViewById(R.id.zoom_add);
				mBtnZoomMinus = (Button)popupView.findViewById(R.id.zoom_minus);				
				V5Log.i(TAG, "mBtnZoomAdd==null:"+(mBtnZoomAdd==null));
				V5Log.i(TAG, "mBtnZoomMinus==null:"+(mBtnZoomMinus==null));
				V5Log.i("Zoom", "progressCopy  = "+progressCopy);
				mBtnZoomAdd.setOnClickListener(new ClickEvents());
				mBtnZoomMinus.setOnClickListener(new ClickEvents());
				
				// The zoom range comes from the camera the service currently holds, and the seek
				// bar resumes at progressCopy, the last step chosen, which survives the window
				// being rebuilt.
				Camera.Parameters p = serviceBinder.mCamera.getParameters();
				
				mZoomMax = p.getMaxZoom();
				mSeekBarFocus.setMax(mZoomMax);
				V5Log.i("Zoom", "mZoomMax:"+mZoomMax);
				
				mSeekBarFocus.setProgress(progressCopy);
				
				mSeekBarFocus.setOnSeekBarChangeListener(new SeekBarListener());
			}
			
			ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
			popupWindow.setBackgroundDrawable(dw);
				
			popupWindow.showAtLocation(parent, gravity, x, y);
			popupWindow.update();
		} 		
	}
	
	/**
	 * progressCopy is the current zoom step shared by the seek bar and the zoom buttons; mZoomMax
	 * is set each time the focus window opens.
	 */
	private int progressCopy = 0;
	private int mZoomMax;
	private static final int ZOOM_STOPPED = 0;
	private static final int ZOOM_START = 1;
	private static final int ZOOM_STOPPING = 2;
	private static final int FRESH_COMMENT = 200;
	private static final int FRESH_TIME = 5000;
	
	// 开始或停止推流
	void StartOrStop(){
		
		// Starting only sends the create request. The live button stays unclickable until
		// setRtmpService re-enables it after the reply, and mIsRunning turns true only there.
		// Stopping clears the comment list, stops both recorders with false and disconnects RTMP;
		// the exit paths pass true instead.
		if(!mIsRunning)
		{
			lastCommentSize = 0;
			action = "startLiving";
			mBtnControl.setBackgroundResource(R.drawable.live2);
			mBtnControl.setClickable(false);
			liveStatus = true;
			doAction();
		}
		else
		{	
			mTextAudientNum.setText("0"+"人在看");
			// Clearing the flag and ending the poll in flight end the polling chain. Setting
			// mIsRunning false makes updateTask's next tick reset the clock and stop.
			getCommentThreadRunFlag = false;
			if(conn != null)
				conn.disconnect();
			commentList.clear();
			myArrayAdapter.notifyDataSetChanged(); // 刷新评论列表
			
			liveStatus = false;
			action = "stopLiving";
			videoTitle = "";
			
			mIsRunning = false;
			mBtnControl.setBackgroundResource(R.drawable.live1);
			serviceBinder.mVideoRecorder.Stop(false);
			serviceBinder.mAudioRecorder.stop(false);
			serviceBinder.rtmp.disconnect();
			
			if(alertDialog != null)
			{
			   alertDialog.dismiss();
			}
		}
	}
	
	/**
	 * A start sends mCreateVideoInfo with the title and, only when location is public, the place;
	 * the reply reaches nHandler and is routed as startLiving because msg.obj is that object. A
	 * stop only lets the screen sleep again.
	 */
	private void doAction()
	{
		if(action.equals("startLiving"))
		{
			mSurfaceView.setKeepScreenOn(true);
			mCreateVideoInfo.mResName = videoTitle;
			if(isLocationPublic)
				mCreateVideoInfo.mPlace = address;
			else
				mCreateVideoInfo.mPlace = "";
			mJson.doAction(mCreateVideoInfo, nHandler);
		}
		else if(action.equals("stopLiving"))
		{
			mSurfaceView.setKeepScreenOn(false);
			V5Log.i(TAG, "===stopLiving");
		}
	}
	
	/**
	 * Runs on the main thread and turns request replies and worker-thread events into UI changes,
	 * using what == 1 for success.
	 */
	Handler nHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			V5Log.i(TAG, msg.what+"");
			
			// The worker threads send their kind as msg.obj, and a reply from Json its request,
			// so a later change of the shared action field cannot misroute a message. Any other
			// what is treated as a request timeout.
			String action = msg.obj instanceof String ? (String) msg.obj
					: msg.obj == mCreateVideoInfo ? "startLiving"
					: msg.obj == mInsertVideoInfo ? "CreateVideoInfo"
					: msg.obj == mSubmitCommentInfo ? "liveIssue" : MainActivity.this.action;
			switch(msg.what) {
				case 1:
					// Any queued message with what 999 is dropped once a success arrives.
					nHandler.removeMessages(999);
					
					String st;

					// Takes the upload URL and uuid from the reply and sets up streaming. The run
					// flag is set again before the first poll, since the last stop cleared it and
					// the thread would otherwise exit at once.
					if (action.equals("startLiving")) {
						V5Log.i(TAG, "4444");
						resUploadUrl = mCreateVideoInfo.getResUploadUrl();
						resUuid = mCreateVideoInfo.getResUuid();
						V5Log.i(TAG, "resUploadUrl:" + resUploadUrl);
						setRtmpService();
						getCommentThreadRunFlag = true;
						new GetMsgThread().start();
						new ShowDefaultMesgThread().start();
					} 
					else if(action.equals("showDefaultMesgTwo"))
					{
						st = "您还没有输入视频标题，为了方便好友观看，马上输入一条标题吧。";
						commentList.add(st);
						myArrayAdapter.notifyDataSetChanged(); // 刷新评论列表
						if (msgPopupWindow == null
								|| msgPopupWindow.isShowing() == false) {
							msgPopupWindow = new PopupWindow(MainActivity.this);
							msgPopupWindow.setOnDismissListener(new msgPopupWindowDismissListener());

							View popupView = inflater.inflate(
									R.layout.msg_popupview, null);
							showPopupWindow(msgPopupWindow, popupView,
									mSurfaceLayout, 164, 560, Gravity.NO_GRAVITY, 95, 300);
						}
						new CloseMsgPopupWindowThread().start();
					}
					else if(action.equals("showDefaultMesg"))
					{						
						st = "您正在进行现场直播，http://media.example:8080/console/res/live?id="+PersonalInfo.mResId+"，快通知您的好友来观看吧。";
						commentList.add(st);
						myArrayAdapter.notifyDataSetChanged(); // 刷新评论列表
						if (msgPopupWindow == null
								|| msgPopupWindow.isShowing() == false) {
							msgPopupWindow = new PopupWindow(MainActivity.this);
							msgPopupWindow.setOnDismissListener(new msgPopupWindowDismissListener());

							View popupView = inflater.inflate(
									R.layout.msg_popupview, null);
							showPopupWindow(msgPopupWindow, popupView,
									mSurfaceLayout, 164, 560, Gravity.NO_GRAVITY, 95, 300);
						}
						new CloseMsgPopupWindowThread().start();
					}
					else if (action.equals("stopLiving") || action.equals("liveIssue")) {
						 
					} else if (action.equals("showComment")) { 						
						V5Log.i("comm", "111111111showComment");
						V5Log.i("comm", getCommentThreadRunFlag+"");
						V5Log.i("comm", mDetailedResMsgInfo.listItem.size()+"x");
						V5Log.i("comm", lastCommentSize+"y");

						if (getCommentThreadRunFlag&& mDetailedResMsgInfo.listItem.size()>lastCommentSize) {
							isMsgBtnClicked = false;
							showCommentContent();
							new GetMsgThread().start();
						}
					} else if (action.equals("CreateVideoInfo")) {
						V5Log.i(TAG, "here1:");
					
						if (mInsertVideoInfo.mResponseMessage == null) {
							V5Log.i(TAG, "mResponseMessage is null");
						}
						Toast.makeText(getApplicationContext(),mInsertVideoInfo.mResponseMessage, Toast.LENGTH_SHORT).show();
					} else if (action.equals("closeMsgPopupwindow"))
					{
						if (isMsgEditTextTouched == false)
						{
							if(msgPopupWindow != null)
							{
								if(msgPopupWindow.isShowing()==true)
									msgPopupWindow.dismiss();
							}
						}
					} 
					else if(action.equals("intercomBtnAnimation"))
					{
						// Ticks that were queued after the intercom stopped find the flag cleared
						// and leave the icon alone.
						if(intercomBtnAnimationThreadFlag==true)
							intercomBtnAnimation();
					}
					else if(action.equals("showAudientNum"))
					{
						// Updates the audience count and, while the chain runs, starts the next
						// poll.
						if (getCommentThreadRunFlag) {
							mTextAudientNum.setText(mDetailedResMsgInfo.getAudientNum()+"人在看");	
							new GetMsgThread().start();
						}
					}
					else if(action.equals("stopIntercom"))
					{
						// Resetting to -1 makes the next animation begin at frame 0.
						intercomIconIndex = -1;
						Toast.makeText(MainActivity.this, "对方已停止双向通话", Toast.LENGTH_SHORT).show();
						mBtnIntercom.setBackgroundResource(R.drawable.intercom);
					}
					break;
				default:
			    	Toast.makeText(getApplicationContext(), "MainActivity超时，请检查网络", Toast.LENGTH_SHORT).show();
			    	break;
			}
		}
	};
	
	/* 与服务器交互 */
	Handler snsHandler = new Handler()
	{

		// Handles share and bind replies. A ret of "1" shows the server message for whichever
		// request replied. Otherwise, a bind reply sets bindStatus when any entry has snsType
		// SINA_WEIBO; nothing here sets it back. A share reply with ret "0" reports success and
		// closes the share window. An exception text equal to the timeout marker reports a failed
		// share.
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// the reply's own request tells the share from the binds, whatever action says by now
			String action = msg.obj == mSnsInfo ? "CreateVideoInfo"
					: msg.obj instanceof GetSnsBindsInfo ? "getBindInfo" : MainActivity.this.action;
			V5Log.i(TAG, "ret snsHandler====>"+b.getString("ret"));
			if(b.getString("ret")!=null&&b.getString("ret").equals("1"))
			{			
				if (action.equals("CreateVideoInfo")) {
					V5Log.i(TAG, "here1:");
					if (mSnsInfo.mResponseMessage == null) {
						V5Log.i(TAG, "mResponseMessage is null");
					}
					Toast.makeText(getApplicationContext(),mSnsInfo.mResponseMessage, Toast.LENGTH_SHORT).show();
				}
				else{
					V5Log.i(TAG, "here2:");
					if (mGetSnsBindsInfo.mResponseMessage == null) {
						V5Log.i(TAG, "mResponseMessage is null");
					}
					Toast.makeText(getApplicationContext(),mGetSnsBindsInfo.mResponseMessage, Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				if ("getBindInfo".equals(action)) {
					// Example: entries with snsType OTHER and SINA_WEIBO leave bindStatus at the
					// bound marker; a list with no SINA_WEIBO entry leaves it unchanged.
					for (int i = 0; i < mGetSnsBindsInfo.listItem.size(); i++) {
						if (mGetSnsBindsInfo.listItem.get(i).get("snsType").equals(
								"SINA_WEIBO")) {
							bindStatus = "已绑定";
						}
					}

					V5Log.i(TAG, "here3:========绑定微博=>"+bindStatus);
					return;
				}
				
				if(b.getString("ret")!=null&&b.getString("ret").equals("0"))
				{
					V5Log.i(TAG, "********* share sina************");
					Toast.makeText(getApplicationContext(), "分享到新浪微博成功", Toast.LENGTH_SHORT).show();

					if (sharePopupWindow != null&& sharePopupWindow.isShowing() == true) 
					{
						sharePopupWindow.dismiss();
					}
				}
				else if("请求超时".equals(b.get("exception")))
				{
					Toast.makeText(getApplicationContext(), "分享到新浪微博失败，请求超时！",Toast.LENGTH_LONG).show();
				}
			}
		}
		
	};
	
	/**
	 * Set true on every live-button press and never set back in this class; both share buttons
	 * require it.
	 */
	public boolean isShooting = false;
	// 推流计时及状态刷新
	Thread updateTask = new Thread() {

		// Posted to mHandler, so it runs on the main thread rather than as its own thread. While
		// mIsRunning, it reposts itself every 1000 ms and advances the clock, rolling 0:59:59 over
		// to 1:00:00. It shows the service's counters for the last second and then zeroes them.
		// Once mIsRunning is false, one more run zeroes the clock and counters, shows them and
		// does not repost, ending the cycle.
		@Override
		public void run() {
			if (mIsRunning) {
				mHandler.postDelayed(this, 1000);
				mTimeSeconds++;

				if (mTimeSeconds >= 60) {
					mTimeSeconds = 0;
					mTimeMinutes++;

					if (mTimeMinutes >= 60) {
						mTimeMinutes = 0;
						mTimeHours++;
					}
				}
				// The service counter is divided by 1024 before display, so 51200 becomes 50 in
				// the KBps label.
				serviceBinder.mKBs = serviceBinder.mKBs/ 1024;
				mKBsCopy = serviceBinder.mKBs;
				mFpsCopy = serviceBinder.mFps;
				
				showVideoLiveInfo();

				serviceBinder.mFps = 0;
				serviceBinder.mKBs = 0;
			} else {
				mTimeSeconds = 0;
				mTimeMinutes = 0;
				mTimeHours = 0;
				serviceBinder.mFps = 0;
				serviceBinder.mKBs = 0;
				
				mKBsCopy = serviceBinder.mKBs;
				mFpsCopy = serviceBinder.mFps;
				showVideoLiveInfo();
				
			}
		}
	};
	
	View.OnClickListener textClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mTextFps.setText(String.format("%02d KBs %02d fps", mKBsCopy, mFpsCopy));
		}
	};
	
	View.OnLongClickListener textLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			String blank = "                                     ";
			mTextFps.setText(blank);
			return true;
		}
	};
	
	int mTimeSeconds = 0;
	int mTimeMinutes = 0;
	int mTimeHours = 0;
	int mFpsCopy = 0;
	int mKBsCopy = 0;

	// 控制客户端服务端连接
	ServiceConnection connection = new ServiceConnection() {

		// Keeps the service reference for all later camera and recorder calls.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			V5Log.i(TAG, "onServiceConnected");
			serviceBinder = ((CameraService.MyBinder) service).getService();
			// a surface that came before the service gets its preview now
			if(mSurfaceHolder.getSurface() != null && mSurfaceHolder.getSurface().isValid())
				surfaceChanged(mSurfaceHolder, 0, 0, 0);
	
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBinder = null;
		}
	};
	
	// 根据上传地址建立Rtmp连接并开始采集
	private void setRtmpService() {
		V5Log.i(TAG, "55555");
		if (resUploadUrl != null) {
			String resUrl[] = resUploadUrl.split("/");
			host = resUrl[2];
			appName = resUrl[3];
			V5Log.i(TAG, "appName:"+appName);
			fileName = resUrl[4];
			serviceBinder.rtmp = new RtmpService(host, appName, fileName);
			serviceBinder.rtmp.connect();
			serviceBinder.mVideoStartTime = SystemClock.elapsedRealtime();
			mIsRunning = true;
			serviceBinder.mAudioRecorder.start();
			V5Log.i(TAG, "000000");
			if (mIsRunning) {
				if (updateTask.isAlive() == false) {
					mHandler.post(updateTask);
				}
				mSurfaceView.setBackgroundDrawable(null);
				mBtnControl.setClickable(true);
			} else {
				Toast.makeText(this, "打开 视频 设备失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// 显示视频的状态信息
	public void showVideoLiveInfo()
	{
		
		// Pads each value to two digits: 1 h 2 min 3 s shows as "01:02:03", and 7 frames as
		// "07fps".
		mTextTimer.setText(String.format("%02d:%02d:%02d", mTimeHours, mTimeMinutes, mTimeSeconds));
		
	    mTextFps.setText(String.format("%02dfps", mFpsCopy));
	    mTextKbps.setText(String.format("%02dKBps", mKBsCopy));
	    
	}
	
	/**
	 * Clearing mIsRunning makes the next updateTask run reset the clock and stop reposting.
	 */
	public void doExit() {
		if (mIsRunning) {
			mIsRunning = false;
		}
	}
	
	// 开始处理聊天室信息
	private void showComment(String name, String comments, String time) {
		V5Log.i("showComment", "showComment");
		V5Log.i("comments", comments);


		action = "showComment";

		Bundle bundle = new Bundle();
		bundle.putString("status", "1");
		bundle.putString("name", name);
		bundle.putString("comments", comments);
		bundle.putString("time", time);
		Message msg = new Message();
		msg.setData(bundle);
		msg.what = 1;

		nHandler.sendMessage(msg);
	}
	
	// 显示评论的自动关闭窗口
	private void CloseComment() {
		Timer timerCloseComment = new Timer(true);
		timerCloseComment.schedule(new TimerTask() {
			@Override
			public void run() {
				// 显示评论窗口结束
				alertDialog.dismiss();
			}
		}, 3000);
	}
	
	/*
	 * @return String 网络类型（Wifi、3G或空字符串）
	 */
	public String getNetworkType() {
		String NetworkType = "";
		ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null) {
			return NetworkType;
		}
		if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			NetworkType = "Wifi";
		} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			NetworkType = "3G";
		}
		return NetworkType;
	}
	
	/**
	 * Shows only the last item of the latest poll as "name: content", even when several arrived at
	 * once, and then sets lastCommentSize to the full count. Example: with lastCommentSize 3 and
	 * five items, item index 4 is shown and the count becomes 5. Callers ensure the list is longer
	 * than lastCommentSize, so it is never empty here.
	 */
	void showCommentContent() {
		String st;

		V5Log.i("comm", "mDetailedResourceCommentInfo.listItem.size():"+ mDetailedResMsgInfo.listItem.size());
		V5Log.i("comm", "lastCommentSize:"+lastCommentSize);
		
		String name = (String) mDetailedResMsgInfo.listItem.get(
				mDetailedResMsgInfo.listItem.size() - 1).get("mycommentname");
		String CommentsContent = (String) mDetailedResMsgInfo.listItem.get(
				mDetailedResMsgInfo.listItem.size() - 1).get(
				"mycommentcontent");

		String time = (String) mDetailedResMsgInfo.listItem.get(
				mDetailedResMsgInfo.listItem.size() - 1).get("mycommenttime");

		st = name + ": " + CommentsContent;
		
		V5Log.i(TAG, "msg111:"+st);
		
		commentList.add(st);
		myArrayAdapter.notifyDataSetChanged(); // 刷新评论列表
		if (msgPopupWindow == null
				|| msgPopupWindow.isShowing() == false) {
			V5Log.i(TAG, "lastCommentSize2222:"+lastCommentSize);
						
			msgPopupWindow = new PopupWindow(MainActivity.this);
			msgPopupWindow.setOnDismissListener(new msgPopupWindowDismissListener());
			
			View popupView = inflater.inflate(
					R.layout.msg_popupview, null);
			showPopupWindow(msgPopupWindow, popupView,
					mSurfaceLayout, 164, 560, Gravity.NO_GRAVITY, 95, 300);
		}
		lastCommentSize = mDetailedResMsgInfo.listItem.size();
		new CloseMsgPopupWindowThread().start();
	}
	
	/*
	 * 初始化设置界面
	 */
	private void initSettingView() {
		// Must run after the settings layout is set, since it looks up ids that exist only there.
		// The listeners are attached before settingSetChecked, so each setChecked that changes a
		// toggle's state also runs onCheckedChanged and its side effects.
		setQuality_btn = (ToggleButton) findViewById(R.id.videoQuality_btn);
		setSave_btn = (ToggleButton) findViewById(R.id.saveToServer_btn);
		setLocation_btn = (ToggleButton) findViewById(R.id.showLocation_btn);
		setAlertMsg_btn = (ToggleButton) findViewById(R.id.autoShowMsg_btn);
		setSkin_btn = (ToggleButton) findViewById(R.id.setSkin_btn);
		left_arrow = (ImageButton) findViewById(R.id.left_arrow);

		setQuality_btn.setOnCheckedChangeListener(this);
		setSave_btn.setOnCheckedChangeListener(this);
		setLocation_btn.setOnCheckedChangeListener(this);
		setAlertMsg_btn.setOnCheckedChangeListener(this);
		setSkin_btn.setOnCheckedChangeListener(this);

		left_arrow.setOnClickListener(this);

	}
	
	// 设置界面的监听事件
	@Override
	public void onClick(View v) {

		// The settings back arrow, doing the same as the back key does from settings, including
		// re-registering the new surface so the preview can reattach.
		switch (v.getId()) {
			// 后退箭头
			case R.id.left_arrow:
				setContentView(R.layout.video_camera);
				findView();
				
				if(statusLed==true)
				{
					if(SKIN_STYLE == SKIN_BLUE)
						mBtnLed.setBackgroundResource(R.drawable.led_open_blue);
					else
						mBtnLed.setBackgroundResource(R.drawable.led_open_ye);
				}
				else
				{
					mBtnLed.setBackgroundResource(R.drawable.led_close);
				}
				
				setViewContentOnBack();
				
				serviceBinder.nm.cancel(0);
				
				/* 重新取得surface */
				mSurfaceHolder = mSurfaceView.getHolder();
				mSurfaceHolder.addCallback(this);
				mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

				isSettingActivity = false;
				
				break;
			default:
				break;
		}
	}
	
	/**
	 * Every toggle writes its choice to MySharedPreference at once. During a live the quality
	 * toggle becomes unclickable and nothing is saved or applied. A location change also sends the
	 * new place to the server. The skin toggle stores "yellow" when checked and "blue" otherwise,
	 * then restyles the settings screen.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.videoQuality_btn:
				
				if(liveStatus==true)// 直播中不能切换视频质量
				{
					setQuality_btn.setClickable(false);
					break;
				}
				else
					setQuality_btn.setClickable(true);
				
				// High quality is 352x288 and low is 176x144. Outside a live the choice is saved
				// and applied to the recorder and camera at once.
				if (isChecked) {
					V5Log.i(TAG, "IsVideoHighQuality = " + isChecked);
					videoWidth = 352;
					videoHeight = 288;
					
					mySharedPreference.setKeyandValue("IsVideoHighQuality", "true");
					
					serviceBinder.mVideoRecorder.InitDevice(videoWidth, videoHeight);
					serviceBinder.setCameraParameters(serviceBinder.mCamera);
				} else {
					V5Log.i(TAG, "IsVideoHighQuality = " + isChecked);
					videoWidth = 176;
					videoHeight = 144;
					
					mySharedPreference.setKeyandValue("IsVideoHighQuality", "false");
					
					serviceBinder.mVideoRecorder.InitDevice(videoWidth, videoHeight);
					serviceBinder.setCameraParameters(serviceBinder.mCamera);
				}
				break;
			case R.id.showLocation_btn:
				
				isLocationPublic = isChecked;
				mySharedPreference.setKeyandValue("IsLocationPublic", (isChecked == true)?"true":"false");
				V5Log.i(TAG, "isLocationPublic:"+isLocationPublic);
				
				// 与服务器交互
				submitLocationStatusToServer();
				break;
			case R.id.saveToServer_btn:
				isSavetoServer = isChecked;
				mySharedPreference.setKeyandValue("IsSavetoServer", (isChecked == true)?"true":"false");
				break;
			case R.id.autoShowMsg_btn:
				isAutoShowMsg = isChecked;
				mySharedPreference.setKeyandValue("IsAutoShowMsg", (isChecked == true)?"true":"false");
				V5Log.i(TAG, "isAutoShowMsg:"+isAutoShowMsg);
				break;
		
			case R.id.setSkin_btn:
				mySharedPreference.setKeyandValue("skin_flag", (isChecked == true)?"yellow":"blue");
				SKIN_STYLE = getSkinStyle();
				setSkinStyle(SKIN_STYLE);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Restyles only the settings views, so initSettingView must have run first.
	 */
	@Override
	protected void setSkinStyle(int skin_style)
	{
		V5Log.i(TAG, "======>setSkin:"+skin_style);
		switch(skin_style)
		{
			case SKIN_BLUE:
				V5Log.i(TAG, "======>setSkin箭头:blue");				
				left_arrow.setBackgroundResource(R.drawable.left_arrow_blue_selector);
				setQuality_btn.setBackgroundResource(R.drawable.gaoqin_blue_selector);
				setSave_btn.setBackgroundResource(R.drawable.on_off_blue_selector);
				setLocation_btn.setBackgroundResource(R.drawable.on_off_blue_selector);
				setAlertMsg_btn.setBackgroundResource(R.drawable.on_off_blue_selector);
				break;
				
			case SKIN_YELLOW:
				V5Log.i(TAG, "======>setSkin箭头:yellow");
				left_arrow.setBackgroundResource(R.drawable.left_arrow_ye_selector);
				setQuality_btn.setBackgroundResource(R.drawable.gaoqin_ye_selector);
				setSave_btn.setBackgroundResource(R.drawable.on_off_ye_selector);
				setLocation_btn.setBackgroundResource(R.drawable.on_off_ye_selector);
				setAlertMsg_btn.setBackgroundResource(R.drawable.on_off_ye_selector);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Copies the loaded settings into the toggles. Because listeners are already attached, turning
	 * a toggle on here saves it again, and for location public it also resubmits the place; for
	 * high quality it reinitialises the recorder and camera.
	 */
	void settingSetChecked()
	{
		V5Log.i(TAG, "isVideoHighQuality = "+isVideoHighQuality);
		
		setQuality_btn.setClickable(!liveStatus);
		if(isVideoHighQuality==false)		
			setQuality_btn.setChecked(false);
		else
			setQuality_btn.setChecked(true);
		
		if(SKIN_STYLE == SKIN_BLUE)
			setSkin_btn.setChecked(false);
		else
			setSkin_btn.setChecked(true);

		if(isSavetoServer==false)
			setSave_btn.setChecked(false);
		else
			setSave_btn.setChecked(true);

		if(isAutoShowMsg==false)
		{
			isAutoShowMsg = false;
			setAlertMsg_btn.setChecked(false);
		}
		else
		{
			isAutoShowMsg = true;
			setAlertMsg_btn.setChecked(true);
		}
			
		if(isLocationPublic==false)
			setLocation_btn.setChecked(false);
		else
			setLocation_btn.setChecked(true);
	}
	
	// 与服务器交互 上传位置
	void submitLocationStatusToServer()
	{
		// Sends mInsertVideoInfo with the current title and, when location is public, the address,
		// else an empty place; nHandler shows the server message as a toast.
		if(isLocationPublic)
		{		
			action = "CreateVideoInfo";
			mInsertVideoInfo.mResName = videoTitle;
			mInsertVideoInfo.mPlace = address;
			mJson.doAction(mInsertVideoInfo, nHandler);
		}
		else
		{
			action = "CreateVideoInfo";
			mInsertVideoInfo.mResName = videoTitle;
			mInsertVideoInfo.mPlace = "";
			mJson.doAction(mInsertVideoInfo, nHandler);
		}	
	}
	
	/**
	 * Only the exact stored text "false" turns a choice off, so a setting never saved counts as
	 * on; a fresh install starts at 352x288 with auto-show, saving and public location enabled.
	 */
	void getLastSettings()
	{
		// 默认显示高质量 默认保存到服务器 默认显示位置 默认自动显示评论
		
		// 视频质量
		if("false".equals(mySharedPreference.getValueByKey("IsVideoHighQuality")))
		{		
			isVideoHighQuality = false;
			videoWidth = 176;
			videoHeight = 144;
		}
		else
		{
			isVideoHighQuality = true;
			videoWidth = 352;
			videoHeight = 288;
		}
		
		// 自动显示评论
		if("false".equals(mySharedPreference.getValueByKey("IsAutoShowMsg")))
			isAutoShowMsg = false;
		else
			isAutoShowMsg = true;
		
		// 保存到服务器
		if("false".equals(mySharedPreference.getValueByKey("IsSavetoServer")))
			isSavetoServer = false;
		else
			isSavetoServer = true;
		
		// 显示位置
		if("false".equals(mySharedPreference.getValueByKey("IsLocationPublic")))
			isLocationPublic = false;
		else
			isLocationPublic = true;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (serviceBinder == null) // onServiceConnected starts the preview
			return;

	    // A failure to attach the display is ignored and the preview is started anyway.
	    try {
	    	serviceBinder.mCamera.setPreviewDisplay(holder); 
	    } catch (Exception ex) {
	    }
	    
	    Start();
	}
	
	/**
	 * Starts the preview only when the service holds a camera.
	 */
	public void Start()
	{
		if(serviceBinder.mCamera != null)
			serviceBinder.mCamera.startPreview();
	}
	
	// 非 SDK 9 的 GT-I9000 切换前后摄像头
	public void reverseCameraI9000()
	{
		// For the first older-SDK model check, the current camera is released outright and the
		// default camera reopened. Switching to front adds a 270-degree display rotation and
		// parameter variant 2, and switching back uses variant 1. isFront flips even if opening
		// fails. The recorder is then reinitialised at the current size, and the preview restarted
		// and attached to the current surface.
		serviceBinder.mCamera.stopPreview();
		serviceBinder.mCamera.setPreviewCallback(null);
		serviceBinder.mCamera.release();
		serviceBinder.mCamera = null;
		
		if(!isFront)
		{
			if(SKIN_STYLE == SKIN_BLUE)
				mBtnReverse.setBackgroundResource(R.drawable.reverse_click_blue);
			else
				mBtnReverse.setBackgroundResource(R.drawable.reverse_click_ye);
			try {
				serviceBinder.mCamera = Camera.open();
				serviceBinder.mCamera.setDisplayOrientation(270);
				serviceBinder.setCameraParametersI9000(serviceBinder.mCamera, 2);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			isFront = true;
		}
		else
		{
			mBtnReverse.setBackgroundResource(R.drawable.reverse);
			try {
				serviceBinder.mCamera = Camera.open();
				serviceBinder.setCameraParametersI9000(serviceBinder.mCamera, 1);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			isFront = false;
		}
		
		serviceBinder.mVideoRecorder.InitDevice(videoWidth, videoHeight);
		try {
			serviceBinder.mCamera.startPreview();
			serviceBinder.mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// 非 SDK 9 的 HTC 机型切换前后摄像头
	public void reverseCameraHtcWF()
	{
		// Same sequence as reverseCameraI9000 for the second older-SDK model check, with the side
		// chosen by passing "secondary" or "main" to the service instead of changing rotation.
		serviceBinder.mCamera.stopPreview();
		serviceBinder.mCamera.setPreviewCallback(null);
		serviceBinder.mCamera.release();
		serviceBinder.mCamera = null;
		
		if(!isFront)
		{
			if(SKIN_STYLE == SKIN_BLUE)
				mBtnReverse.setBackgroundResource(R.drawable.reverse_click_blue);
			else
				mBtnReverse.setBackgroundResource(R.drawable.reverse_click_ye);
			try {
				serviceBinder.mCamera = Camera.open();
				serviceBinder.setCameraParametersHtcWF(serviceBinder.mCamera, "secondary");
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			isFront = true;
		}
		else
		{
			mBtnReverse.setBackgroundResource(R.drawable.reverse);
			try {
				serviceBinder.mCamera = Camera.open();
				serviceBinder.setCameraParametersHtcWF(serviceBinder.mCamera, "main");
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			isFront = false;
		}
		
		serviceBinder.mVideoRecorder.InitDevice(videoWidth, videoHeight);
		try {
			serviceBinder.mCamera.startPreview();
			serviceBinder.mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// SDK 9 及以上切换前后摄像头
	public void reverseCamera()
	{
		// Does nothing with a single camera. Otherwise it releases the current camera and opens
		// each camera whose facing matches the wanted side, so the last match is the one kept. The
		// LED button is disabled while the front side is in use and re-enabled for the back side.
		// Parameters and recorder size are then reapplied before the preview restarts.
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		
		if(cameraCount > 1)
		{
			serviceBinder.mCamera.stopPreview();
			serviceBinder.mCamera.setPreviewCallback(null);
			serviceBinder.mCamera.release();
			serviceBinder.mCamera = null;
			
			if(!isFront)
			{
				mBtnLed.setClickable(false);
				for(int camIdx = 0; camIdx < cameraCount; camIdx++)
				{
					Camera.getCameraInfo(camIdx, cameraInfo);
					if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
					{
						if(SKIN_STYLE == SKIN_BLUE)
							mBtnReverse.setBackgroundResource(R.drawable.reverse_click_blue);
						else
							mBtnReverse.setBackgroundResource(R.drawable.reverse_click_ye);
						try {
							serviceBinder.mCamera = Camera.open(camIdx);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
					isFront = true;
				}
			}
			else
			{
				mBtnLed.setClickable(true);
				mBtnReverse.setBackgroundResource(R.drawable.reverse);
				for(int camIdx = 0; camIdx < cameraCount; camIdx++)
				{
					Camera.getCameraInfo(camIdx, cameraInfo);
					if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
					{
						try {
							serviceBinder.mCamera = Camera.open(camIdx);
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
				isFront = false;
			}
			
			serviceBinder.mVideoRecorder.InitDevice(videoWidth, videoHeight);
			serviceBinder.setCameraParameters(serviceBinder.mCamera);
			try {
				serviceBinder.mCamera.startPreview();
				serviceBinder.mCamera.setPreviewDisplay(mSurfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void Stop(boolean release)
	{
		if(serviceBinder.mCamera != null)
		{
			serviceBinder.mCamera.stopPreview();
			
			if(release)
			{
			  serviceBinder.mCamera.release();
			  serviceBinder.mCamera = null;
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (serviceBinder == null) // onServiceConnected sets the display
			return;
	    try {
	    	V5Log.i("camera", (serviceBinder.mCamera==null)+"");
	    	serviceBinder.mCamera.setPreviewDisplay(holder);
	    	
	    } catch (IOException ex) {
	        ex.printStackTrace();
	    }
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// 2秒之后显示直播提示信息
	class ShowDefaultMesgThread extends Thread
	{
		/**
		 * Only with auto-show on, this waits two seconds off the main thread and then posts the
		 * live notice with its kind in msg.obj; with no title set, it also starts a second thread
		 * that posts the title prompt two seconds later.
		 */
		@Override
		public void run(){
			
			if(isAutoShowMsg==true){
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				Bundle bundle = new Bundle();
				bundle.putString("status", "1");
				Message msg = new Message();
				msg.setData(bundle);
				msg.what = 1;
				msg.obj = action = "showDefaultMesg";
				nHandler.sendMessage(msg);
				
				if(MainActivity.videoTitle == null || MainActivity.videoTitle.equals(""))
				{
					new ShowDefaultMesgTwoThread().start();
				}
			}
		}
	}
		
	// 2秒之后提示输入视频标题
	class ShowDefaultMesgTwoThread extends Thread
	{
		/**
		 * Posts the title prompt two seconds after start, with its kind in msg.obj as well as in
		 * action.
		 */
		@Override
		public void run(){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			Bundle bundle = new Bundle();
			bundle.putString("status", "1");
			Message msg = new Message();
			msg.setData(bundle);
			msg.what = 1;
			msg.obj = action = "showDefaultMesgTwo";
			nHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Each instance blocks in closeMsgPopupWindow, which is synchronized, so several started
	 * together run one after another: three starts give checks at about 10, 20 and 30 seconds.
	 */
	class CloseMsgPopupWindowThread extends Thread
	{
		@Override
		public void run(){
			closeMsgPopupWindow();
		}
	}
	// 10秒之后自动关闭窗口
	synchronized void closeMsgPopupWindow()
	{
		// Compares the comment count before and after a ten-second wait and asks nHandler to close
		// the popup only when nothing new arrived, the input was not touched and the window is
		// still showing. Dismissal is left to the handler because this runs off the main thread.
		int commSizePre = mDetailedResMsgInfo.listItem.size();
		V5Log.i("tag3", "commSizePre111:"+commSizePre);
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(isMsgEditTextTouched==false){
			int commSizePost = mDetailedResMsgInfo.listItem.size();
			V5Log.i("tag3", "commSizePost:"+commSizePost);
			V5Log.i("tag3", "commSizePre:"+commSizePre);
			if(msgPopupWindow != null)
			{
				if(msgPopupWindow.isShowing()==true&&commSizePost==commSizePre)
				{
					Bundle bundle = new Bundle();
					bundle.putString("status", "1");
					Message msg = new Message();
					msg.setData(bundle);
					msg.what = 1;
					msg.obj = action = "closeMsgPopupwindow";
					nHandler.sendMessage(msg);
				}
			}
		}
	}
		
	/**
	 * Restores the message icon and clears the button state, which ends polling when auto-show is
	 * off, since GetMsgThread then stops chaining.
	 */
	class msgPopupWindowDismissListener implements PopupWindow.OnDismissListener
	{

		@Override
		public void onDismiss() {
			mBtnMsg.setBackgroundResource(R.drawable.msg);	
			isMsgBtnClicked = false;
		}
		
	}

	class sharePopupWindowDismissListener implements PopupWindow.OnDismissListener
	{

		@Override
		public void onDismiss() {
			mBtnShare.setBackgroundResource(R.drawable.share);		
		}
		
	}

	class focusPopupWindowDismissListener implements PopupWindow.OnDismissListener
	{

		@Override
		public void onDismiss() {
			mBtnFocus.setBackgroundResource(R.drawable.focus);
		}
		
	}
	
	class titlePopupWindowDismissListener implements PopupWindow.OnDismissListener
	{

		@Override
		public void onDismiss() {
			mBtnTitle.setBackgroundResource(R.drawable.title);
		}
		
	}
	
	/**
	 * Every progress change, including those made by the zoom buttons through setProgress, writes
	 * the zoom step straight into the current camera's parameters and remembers it in
	 * progressCopy.
	 */
	class SeekBarListener implements SeekBar.OnSeekBarChangeListener
	{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			progressCopy = progress;
			
			Camera.Parameters p = serviceBinder.mCamera.getParameters();
			p.setZoom(progress);
			serviceBinder.mCamera.setParameters(p);
			
			V5Log.i("Zoom", "progress:"+progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
	}
	
	/**
	 * Each GetMsgThread does one blocking fetch and then keeps the polling chain alive. It starts
	 * the next poll itself for types "2", "3" and anything else, including the error type "4",
	 * which retries at once. For "0" and "1" it hands off to nHandler, which starts the next poll.
	 * The chain ends when the activity is finishing, when streaming has stopped, or when auto-show
	 * is off and the message button is not toggled on.
	 */
	class GetMsgThread extends Thread
	{
		/**
		 * Runs entirely off the main thread; its only UI work is posting messages to nHandler,
		 * apart from starting the intercom animation thread and the player toggle.
		 */
		@Override
		public void run(){

				if (isFinishing() == false && getCommentThreadRunFlag) 
				{
					V5Log.i(TAG1, "getcomm thread isMsgBtnClicked:"+isMsgBtnClicked);
					if(isAutoShowMsg||isMsgBtnClicked)
					{
						getComm();
						V5Log.i(TAG1, "mDetailedResMsgInfo Type:" + mDetailedResMsgInfo.getDataType());
						if("0".equals(mDetailedResMsgInfo.getDataType()))
						{
							action = "showAudientNum";
							nHandler.obtainMessage(1, "showAudientNum").sendToTarget();
						}
						else if ("1".equals(mDetailedResMsgInfo.getDataType())) 
						{
							action = "showComment";
							nHandler.obtainMessage(1, "showComment").sendToTarget();
						}
						else if("2".equals(mDetailedResMsgInfo.getDataType()))
						{		
							intercomBtnAnimationThreadFlag = true;
							// A "2" result builds the play address from the resource uuid and
							// starts the icon animation, then toggles the player on.
							playUrl = "rtmp://media.example/live/"+PersonalInfo.mResUuId+"-up";
							new IntercomBtnAnimationThread().start();
							clickPlay();
							new GetMsgThread().start();
						}
						else if("3".equals(mDetailedResMsgInfo.getDataType()))
						{
							// A "3" result stops the animation loop, toggles the player off and
							// reports the stop through nHandler.
							intercomBtnAnimationThreadFlag = false;
							clickPlay();
							action = "stopIntercom";
							nHandler.obtainMessage(1, "stopIntercom").sendToTarget();
							new GetMsgThread().start();
						}
						else 
						{
							new GetMsgThread().start();
						}
					}
				}
		}
	}
	
	// 与服务器交互 连接客户端 获取评论信息
	void getComm()
	{
		// Blocking GET on the URL that mDetailedResMsgInfo.toJson builds, with a 60-second read
		// timeout. A non-200 status is only logged, but HttpURLConnection then throws when the
		// body is read, which lands in the second catch. Any failure to connect, read or parse
		// sets data type "4", which GetMsgThread treats as retry now. A disconnect from
		// StartOrStop ends up there too, but the cleared run flag stops the chain.
		try {
			url = new URL(mDetailedResMsgInfo.toJson());
			Log.i("Json", "url:"+url.toString());
			Log.i("Json", "myInfo.getMethod():"+mDetailedResMsgInfo.getMethod());
			
			conn = (HttpURLConnection)url.openConnection();
			conn.setReadTimeout(60*1000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Log.i("Json", "GET方式请求成功");
			} else {
				Log.i("Json", "GET方式请求失败:"+conn.getResponseCode());
			}
		    
		} catch (Exception e) {
			mDetailedResMsgInfo.setDataType("4");
		}
		
		InputStream inStream;
		try {
			V5Log.i("aa", "receiveJsonString11111");
			
			inStream = conn.getInputStream();
			V5Log.i("aa", "receiveJsonString11112");
			
			byte[] data = StreamTool.readInputStream(inStream);
				
			V5Log.i("aa", "receiveJsonString11113");
				
			// The body is decoded with the platform's default charset before JSON parsing.
			String jsonText = new String(data);
				
			V5Log.i("aa", "receiveJsonString:"+ jsonText);

			JSONObject dataJson = new JSONObject(jsonText);
				
			V5Log.i("aa", "receiveJsonString: fromJson before");
	        mDetailedResMsgInfo.fromJson(dataJson);		
	        V5Log.i("aa", "receiveJsonString: fromJson before1111111");

		} catch (Exception e) {
			// 数据类型为4-->链接客户端出错
			mDetailedResMsgInfo.setDataType("4");
		}
	}
/************************************************************************** Rtmp Play start***********************************************************************************/

	public String playUrl;
	/**
	 * Created lazily by clickPlay and dropped after each stop, so every start uses a new player.
	 */
	FFPlayer ffPlayer;

	/**
	 * Toggles playback on a new thread: a playing player is stopped and discarded, otherwise
	 * playback of playUrl starts, so the same call serves both the "2" and "3" poll results.
	 */
	void clickPlay() {


		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
	
				if ( ffPlayer == null ) {
					ffPlayer = new FFPlayer(MainActivity.this);
				}
				
				if ( ffPlayer.isPlaying() ) {
					ffPlayer.stopPlay();
					ffPlayer = null;
				} else {
					Log.d("play", "play url: " + playUrl);
					ffPlayer.startPlay(playUrl);
				}
			}
		});

		t.start();
	}


	@Override
	public void onPlayConnected() {
		Log.d(TAG, "connect to server succeed.");
	}

	/**
	 * Only logs the error; playback state and the intercom icon are left as they are.
	 */
	@Override
	public void onPlayError(int errorCode) {
		Log.d(TAG, "play error code = " + errorCode);
		if (errorCode == FFPlayer.ERR_CONNECT_FAIL) {
			Log.d(TAG, "connect to server fail." );
		} else if (errorCode == FFPlayer.ERR_FILE_NOT_FOUND) {
			Log.d(TAG, "file not found." );
		} else if (errorCode == FFPlayer.ERR_READ_DATA_ERROR) {
			Log.d(TAG, "read data error." );
		}
	}

	@Override
	public void onPlayStoped() {
		Log.d(TAG, "play stoped");
	}

	
	/************************************************************************** Rtmp Play end***********************************************************************************/
	
	private boolean isLocationPublic = true;
	
	private ImageButton left_arrow;
	private ToggleButton setQuality_btn;
	private ToggleButton setSave_btn;
	private ToggleButton setLocation_btn;
	private ToggleButton setAlertMsg_btn;
	private ToggleButton setSkin_btn;
	
	/**
	 * Torch state that outlives layout swaps, so the LED icon can be restored after settings.
	 */
	public boolean statusLed;
	
	/**
	 * One listener class for the camera screen and every popup, dispatching on the clicked view's
	 * id; each button gets its own instance.
	 */
	class ClickEvents implements View.OnClickListener
	{
		
		private String iSendMsg;

		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			// The zoom buttons step by one within 0 and mZoomMax and move the seek bar, whose
			// listener applies the zoom. With a maximum of 30 and a step at 30, pressing plus does
			// nothing.
			case R.id.zoom_minus:
				V5Log.i(TAG, "zoom_minus1111");
				V5Log.i(TAG, "progressCopy:"+progressCopy);
				if(progressCopy>0)
				{
					V5Log.i(TAG, "zoom_minus1122");
					progressCopy -= 1;
					mSeekBarFocus.setProgress(progressCopy);
				}
				break;
			case R.id.zoom_add:
				V5Log.i(TAG, "zoom_add1111");
				V5Log.i(TAG, "progressCopy:"+progressCopy);
				if(progressCopy<mZoomMax)
				{
					V5Log.i(TAG, "zoom_add1122");
					progressCopy += 1;
					mSeekBarFocus.setProgress(progressCopy);
				}
				break;
			// Works only while live. Empty input shows a toast. Before the create reply supplies
			// resUuid, the text is kept in iSendMsg but not sent and the input keeps it.
			// Afterwards the input is cleared and the comment submitted; its reply is routed as
			// liveIssue, which nHandler ignores.
			case R.id.msg_send_btn:
				if(liveStatus){
					V5Log.i(TAG, "titleinputfinish");
					action = "CreateVideoInfo";
					V5Log.i(TAG, "resUuid:"+resUuid);
					isMsgEditTextTouched = false;
					V5Log.i("msg", "msg:"+msgEditText.getText().toString()+"111");
					if (msgEditText.getText() != null&& !msgEditText.getText().toString().equals("")) 
					{	
						if(resUuid==null)
						{
							iSendMsg = msgEditText.getText().toString();
						} 		
						else
						{
							iSendMsg = msgEditText.getText().toString();
							V5Log.i("sumb", "iSendMsg:"+iSendMsg);
							
							mSubmitCommentInfo.mSubmitComment = iSendMsg;
							msgEditText.setText("");
							action = "liveIssue";
							mJson.doAction(mSubmitCommentInfo, nHandler);
						}
					} else {
						Toast.makeText(
								MainActivity.this,"发送内容不得为空,请重新发送", Toast.LENGTH_SHORT)
								.show();
					}
				}
				else
				{
					Toast.makeText(MainActivity.this, "您尚未直播，直播后可查看和发送评论。", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.sms_btn:
				if(isShooting)
				{
					// Opens the SMS composer with the share text and the resource id.
					String smsExtra = "我正在用拍立播进行视频直播，观看地址:http://media.example:8080/res/viewRes.do?id="+PersonalInfo.mResId;
					Uri uri = Uri.parse("smsto://123456");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					//将要发送的短信内容，添加到Intent上
					it.putExtra("sms_body", smsExtra);
					it.setType("vnd.android-dir/mms-sms");
					startActivity(it);  
				}
				else
				{
					Toast.makeText(MainActivity.this, "你还未拍摄任何视频。", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.sina_btn:
				if(isShooting)
				{
					V5Log.i(TAG, "==========>bindStatus = "+bindStatus);
					// When bound, shares through mSnsInfo with the reply going to snsHandler;
					// otherwise opens the bind page with the session id appended to the bind URL.
					if ("已绑定".equals(bindStatus)) {
						action = "CreateVideoInfo";
						mSnsInfo.mIsSnsToSina = "true";
						V5Log.i("SnsBindsInfo", "========bindsina========sendAction");
						mJson.doAction(mSnsInfo, snsHandler);
					} else {
		        		Intent intent = new Intent(MainActivity.this,WbOauthActivity.class);
		        		intent.putExtra("oauthUrl", ConstString.sinaWbBindUrl+PersonalInfo.mSid);
		        		V5Log.i(TAG, "sinaWbBindUrl: "+ConstString.sinaWbBindUrl);
		        		startActivity(intent);
					}
				}
				else
				{
					Toast.makeText(MainActivity.this, "你还未拍摄任何视频。", Toast.LENGTH_SHORT).show();
				}
				break;
			// An empty title shows a toast and keeps the window open. Before the create reply
			// supplies resUuid, the title is only stored and goes out with the create request.
			// Afterwards it is also sent at once with the current address.
			case R.id.titleinputfinish:
				V5Log.i(TAG, "titleinputfinish");
				action = "CreateVideoInfo";
				V5Log.i(TAG, "resUuid:"+resUuid);
				if (titleEditText.getText() != null
						&& !titleEditText.getText().toString().equals("")) {
					
					if(resUuid==null)
					{
						videoTitle = titleEditText.getText().toString();
					} 		
					else
					{
						V5Log.i(TAG, "else22222");
						videoTitle = titleEditText.getText().toString();
						mInsertVideoInfo.mResName = videoTitle;
						mInsertVideoInfo.mPlace = address;
					
						mJson.doAction(mInsertVideoInfo, nHandler);
					}
					
					titlePopupWindow.dismiss();
					
				} else {
					Toast.makeText(
							MainActivity.this,"标题不得为空,请重新添加", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case R.id.audio:
				
				isMute=!isMute;
				if(isMute)
					mBtnAudio.setBackgroundResource(R.drawable.audio_no);
				else
					mBtnAudio.setBackgroundResource(R.drawable.audio);
				break;
			case R.id.share:
				// Refreshes the bind status each time the share window opens, so a bind finished
				// in WbOauthActivity counts on the next share.
				getSnsBindsInfo();
				sharePopupWindow = new PopupWindow(MainActivity.this);
				sharePopupWindow.setOnDismissListener(new sharePopupWindowDismissListener());
				
				View sharePopupView = inflater.inflate(
						R.layout.share_popupview, null);
				showPopupWindow(sharePopupWindow, sharePopupView, 
						mSurfaceLayout, 150, 280, Gravity.NO_GRAVITY, 370, 160);
				
				break;
			case R.id.capture_live: 
				
				V5Log.i(TAG, "W = "+videoWidth);
				V5Log.i(TAG, "H = "+videoHeight);
				
				StartOrStop();
				// Set on every press, whether the press starts or stops a live.
				isShooting = true;
				break;
			case R.id.setting:				
				// Swaps in the settings layout; the camera-screen view fields stay stale until
				// findView runs on the way back. During a live the background notification is
				// posted.
				setContentView(R.layout.settings);
				initSettingView();
				getLastSettings();
				settingSetChecked();
				
				if(liveStatus)
				   serviceBinder.showNotification(R.drawable.ic_launcher, "拍立播正在后台运行", "拍立播", "拍立播正在后台运行，点击返回");
				
				isSettingActivity = true;
				break;
			case R.id.back_btn:
				// Same exit as the back key, except that it also calls finish before killing the
				// process.
				if(SKIN_STYLE == SKIN_BLUE)
					mBtnBack.setBackgroundResource(R.drawable.back_blue_selector);	
				else
					mBtnBack.setBackgroundResource(R.drawable.back_ye_selector);
				closeAllPopupWindow();
				isKeyBackPressed = true;			
				serviceBinder.mVideoRecorder.Stop(true);
				serviceBinder.mAudioRecorder.stop(true);	
				unbindService(connection);				
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			case R.id.title:
				
				titlePopupWindow = new PopupWindow(MainActivity.this);
				titlePopupWindow.setOnDismissListener(new titlePopupWindowDismissListener());
				
				View popupView = inflater.inflate(
						R.layout.title_popupview, null);
				showPopupWindow(titlePopupWindow, popupView, 
						mSurfaceLayout, 47, 560, Gravity.NO_GRAVITY, 95, 50);
				break;
			
			case R.id.led:
				
				V5Log.i(TAG, "led=========");
				if(statusLed==false)
				{
					V5Log.i(TAG, "led111=========");
					mBtnLed.setTag("led_opened");
					statusLed=true;
					if(SKIN_STYLE == SKIN_BLUE)
						mBtnLed.setBackgroundResource(R.drawable.led_open_blue);
					else
						mBtnLed.setBackgroundResource(R.drawable.led_open_ye);
					// Turns the torch on or off through the flash mode of the service's current
					// camera, with the view tag recording the state.
					Camera.Parameters p = serviceBinder.mCamera.getParameters();
					p.setFlashMode("torch");
					serviceBinder.mCamera.setParameters(p);
				}
				else
				{
					V5Log.i(TAG, "led2222=========");
					mBtnLed.setBackgroundResource(R.drawable.led_close);
					Camera.Parameters p = serviceBinder.mCamera.getParameters();
					p.setFlashMode("off");
					serviceBinder.mCamera.setParameters(p);
					mBtnLed.setTag("led_closed");
					statusLed=false;
				}
				break;
				
			case R.id.reverse:
				V5Log.i(TAG, "*******************************reverse camera****************************");
				// SDK 9 and later use the camera-count switch; older SDKs use one of two
				// model-specific switches, and other models do nothing.
				if(MyPhoneInfo.sdkVersion>=9)
					reverseCamera();
				else
				{
					if(MyPhoneInfo.phoneModel.equals("GT-I9000"))
						reverseCameraI9000();
					else if(MyPhoneInfo.phoneModel.contains("HTC"))
						reverseCameraHtcWF();
				}
				
				break;
			case R.id.focus:
				focusPopupWindow = new PopupWindow(MainActivity.this);
				focusPopupWindow.setOnDismissListener(new focusPopupWindowDismissListener());
				
				View focusPopupView = inflater.inflate(
						R.layout.focus_popupview, null);
				showPopupWindow(focusPopupWindow, focusPopupView, 
						mSurfaceLayout, 90, 560, Gravity.NO_GRAVITY, 95, 255);
				break;
			case R.id.message:
				// Each press toggles polling interest and schedules its own auto-close check, even
				// when the popup was already showing.
				isMsgBtnClicked = !isMsgBtnClicked;
				// with auto-show off no poll runs, so turning the button on starts one
				if(isMsgBtnClicked && !isAutoShowMsg && mIsRunning)
					new GetMsgThread().start();
				
				V5Log.i(TAG, "isMsgBtnClicked:"+isMsgBtnClicked);
				if(msgPopupWindow == null || msgPopupWindow.isShowing() == false)
				{
					msgPopupWindow = new PopupWindow(MainActivity.this);
					msgPopupWindow.setOnDismissListener(new msgPopupWindowDismissListener());
					
					View msgPopupView = inflater.inflate(
							R.layout.msg_popupview, null);
					showPopupWindow(msgPopupWindow, msgPopupView,
							mSurfaceLayout, 164, 560, Gravity.NO_GRAVITY, 95, 300);
				}
				
				new CloseMsgPopupWindowThread().start();
				
				break;
				
			default:
				break;
			}
		}	
	}

	/**
	 * Keeps the intercom animation loop running; set on a "2" poll result and cleared on a "3".
	 */
	public boolean intercomBtnAnimationThreadFlag;
	

	/**
	 * Posts an animation tick once a second while the flag holds; after the flag is cleared, the
	 * loop ends within about a second and sends no more ticks.
	 */
	class IntercomBtnAnimationThread extends Thread
	{
		@Override
		public void run(){
			while(intercomBtnAnimationThreadFlag)
			{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(intercomBtnAnimationThreadFlag==true)
				{
					Bundle bundle = new Bundle();
					bundle.putString("status", "1");
					Message msg = new Message();
					msg.setData(bundle);
					msg.what = 1;
					msg.obj = action = "intercomBtnAnimation";
					nHandler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Current intercom animation frame; -1 means no frame has been shown since the last reset.
	 */
	public int intercomIconIndex = -1;
	
	/**
	 * Cycles frames 0 to 4: from 3 the next frame is 4, and from 4 the index wraps to -1 and then
	 * advances to 0.
	 */
	void intercomBtnAnimation()
	{
		
		if(intercomIconIndex==4)
			intercomIconIndex = -1;
		
		intercomIconIndex++;
		switch(intercomIconIndex)
		{
		case 0:
			if(SKIN_STYLE == SKIN_BLUE)
			   mBtnIntercom.setBackgroundResource(R.drawable.intercom_click0_blue);
			else
			   mBtnIntercom.setBackgroundResource(R.drawable.intercom_click0_ye);
			break;
		case 1:
			if(SKIN_STYLE == SKIN_BLUE)
			   mBtnIntercom.setBackgroundResource(R.drawable.intercom_click1_blue);
			else
			   mBtnIntercom.setBackgroundResource(R.drawable.intercom_click1_ye);
			break;
		case 2:
			if(SKIN_STYLE == SKIN_BLUE)
			   mBtnIntercom.setBackgroundResource(R.drawable.intercom_click2_blue);
			else
			   mBtnIntercom.setBackgroundResource(R.drawable.intercom_click2_ye);
			break;
		case 3:
			if(SKIN_STYLE == SKIN_BLUE)
			   mBtnIntercom.setBackgroundResource(R.drawable.intercom_click3_blue);
			else
			   mBtnIntercom.setBackgroundResource(R.drawable.intercom_click3_ye);
			break;
		case 4:
			if(SKIN_STYLE == SKIN_BLUE)
			   mBtnIntercom.setBackgroundResource(R.drawable.intercom_click4_blue);
			else
			   mBtnIntercom.setBackgroundResource(R.drawable.intercom_click4_ye);
			break;
		default:
			break;
		}
	}

	private AlertDialog alertDialog;
	
	Button mBtnControl;
	
	long totalFrameSize;
}
