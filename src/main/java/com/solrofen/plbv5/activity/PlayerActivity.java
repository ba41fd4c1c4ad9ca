/*
 * Plays a video in a landscape WebView by loading an HTML page that embeds a Flash player, with a
 * popup for back and pause. onCreate reads the "resource_url" and "activityName" extras and picks
 * the live embed when the caller is WhosePlayActivity, otherwise the recorded one. playVideo then
 * splits the URL and fills the @FILESRC@ flashvars. Touching the WebView shows the popup, which a
 * Timer hides after five seconds. Its pause button toggles by calling the activity's own onPause
 * and onResume.
 */
package com.solrofen.plbv5.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.solrofen.plbv5.R;
import com.solrofen.plbv5.utility.V5Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends Activity {
	private static final String htmlCodeLive = "<embed type=\"application/x-shockwave-flash\"" +
	"id=\"player1\" name=\"player1\" src=\"http://media.example:8080/static/js/VideoPlayer.swf\"" +
	"width=\"100%\"" +
	"height=\"360\" flashvars=@FILESRC@/>\t";
	/**
	 * This field is static, so the choice from the latest onCreate is shared by all instances.
	 * playVideo compares it by content with htmlCodeLive.
	 */
	private static String htmlCode = "";
	/**
	 * The recorded-video embed fills the page at 100% height instead of the fixed live box.
	 */
	private static String htmlCodeRecord = "<embed type=\"application/x-shockwave-flash\"" +
	"id=\"player1\" name=\"player1\" src=\"http://media.example:8080/js/player.swf\"" +
	"width=\"100%\"" +
	"height=\"100%\" flashvars=@FILESRC@/>\t";
	static String recordPlayer = "http://files.example/up/2011adcde/1315212395x1968775396.swf";
	/**Dialog */
	private AlertDialog alertDialog;
	
	/**Activity */
	private String resourceUrl;
	private String srcUrl;
	private String fileName;
	
	/** web */
	private WebView webView;
	private String bodyHtml;
	private WebviewOntouchListener webviewOntouchListener;

	/**
	 * Wrapper that centers a fixed-size box both ways. For recordings, playVideo replaces it with
	 * a plain body, and it is never restored on this instance.
	 */
	private String htmlPre = "<!DOCTYPE html><html lang=\"en\"><head>" +
			"<meta charset=\"utf-8\"></head>" +
			"<body style='margin:0; pading:0; background-color: #71D5CA;'>" +
			"<style>" +
			"body {padding: 0; margin: 0;}" +
			"body,html{height: 100%;}" +
			"#outer {height: 100%; overflow: hidden; position: relative;" +
			"width: 102%; background:#333;}" +
			"#outer[id] {display: table; position: static;}" +
			"#middle {position: absolute; top: 50%;" +
			"left: 0} #middle[id] {display: table-cell; vertical-align: middle; position: static;}" +
			"#inner {position: relative; top: -50%;" +
			"margin: 0 auto;}" +
			"#content{width:480px; height:360px; border:1px; background:#EEE; margin: 0 auto;}" +
			"</style>" +
			"<body> <div id='outer'> <div id='middle'> <div id='inner'> <div id='content'>";
	private String htmlPost = "</div> </div> </div></div></body></html>";

	/**
	 * Separate counters for press and release events on the pause button. Their parity picks the
	 * pressed icon and decides whether a release pauses or resumes.
	 */
	private int pauseTouchDownCount = 0;
	private int pauseTouchUpCount = 0;
	@SuppressWarnings("unused")
	private int widthPx, heightPx;
	private DisplayMetrics dm = new DisplayMetrics();
	/**
	 * Read only when the popup is built, to choose the pause button's icon.
	 */
	private boolean isPlaying = true;
	private boolean isOver = false;

	private ImageView backImg;
	private ImageView pauseImg;
	private static String activityName;

	// PopupWindow
	PopupWindow popupWindow;
	// Timer
	private Timer timer;

	private Button backButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.player);
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		/** 初始Webview */
		webView = (WebView) findViewById(R.id.webview);
		// Plugins and JavaScript are enabled here because the loaded page consists of an embed tag
		// for a Flash player.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setPluginsEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setAppCacheEnabled(true);

		/** Intent 获取视频资源地址 */
		Intent intent = getIntent();
		resourceUrl = intent.getStringExtra("resource_url");
		activityName = intent.getStringExtra("activityName");
		V5Log.i("activityName---->", activityName);

		// Any caller name other than "WhosePlayActivity" gets the recorded-video embed.
		if (activityName.equals("WhosePlayActivity")) {
			htmlCode = htmlCodeLive;
		} else {
			htmlCode = htmlCodeRecord;
		}
		V5Log.i("activityName---->", "htmlCode:" + htmlCode);

		/** 点击屏幕 弹出控制面板 */
		webviewOntouchListener = new WebviewOntouchListener();
		webView.setOnTouchListener(webviewOntouchListener);
		playVideo();

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The WebView's onPause and onResume are called by name through reflection, so a missing
		// method is only logged. The JavaScript timers are paused separately.
		callHiddenWebViewMethod("onPause");
		webView.pauseTimers();
		
		// When the activity is closing, the WebView is destroyed here and must not be used
		// afterwards.
		if (isFinishing()) {
			webView.destroyDrawingCache();
			webView.destroy();
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		callHiddenWebViewMethod("onResume");
		webView.resumeTimers();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}


	private void playVideo() {
		Toast toast = Toast.makeText(this, "按返回键可返回", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		V5Log.i("resourceUrl", resourceUrl);
		if (resourceUrl != null) {
			// The URL is split at the last slash: "a/b/clip.flv" gives srcUrl "a/b/" and fileName
			// "clip.flv". With no slash, lastIndexOf returns -1, so srcUrl is empty and fileName
			// is the whole string.
			int lineLastIndex = resourceUrl.lastIndexOf("/");
			srcUrl = resourceUrl.substring(0, lineLastIndex + 1);
			fileName = resourceUrl.substring(lineLastIndex + 1);
			bodyHtml = htmlCode;
			// htmlEncode turns quotes and ampersands into entities, so a value cannot end the
			// quoted flashvars attribute; the entities decode back when the attribute is read.
			String fileNameAttr = TextUtils.htmlEncode(fileName);
			String srcUrlAttr = TextUtils.htmlEncode(srcUrl);

			// The live player takes the name as fname and the recorded one as file. Recordings
			// also drop the centering wrapper so the 100%-high player fills the page.
			if (htmlCode.equals(htmlCodeLive)) {
				bodyHtml = bodyHtml.replace("@FILESRC@", "\"fname=" + fileNameAttr + "&streamer=" + srcUrlAttr
						+ "&autostart=1\"");
			} else {
				htmlPre = "<!DOCTYPE html><html lang=\"en\"><head>" + 
				"<meta charset=\"utf-8\"></head>" + 
				"<body style='margin:0; pading:0; background-color: #71D5CA;'>";
				htmlPost = "</body></html>";

				bodyHtml = bodyHtml.replace("@FILESRC@", "\"file=" + fileNameAttr + "&streamer=" + srcUrlAttr
						+ "&autostart=1\"");
			}
			V5Log.i("PlayerActivity", htmlPre + bodyHtml + htmlPost);
			webView.loadDataWithBaseURL("", htmlPre + bodyHtml + htmlPost, "text/html", "UTF-8", null);

			V5Log.i("resourceUrl----->", resourceUrl + " ");
			V5Log.i("srcUrl----->", srcUrl + " ");
			V5Log.i("fileName----->", fileName + " ");
			V5Log.i("bodyHtml----->", bodyHtml + " ");
		}
	}

	/**
	 * getMethod finds only public methods that take no arguments. Every failure is logged and
	 * ignored, and nothing happens when webView is null.
	 */
	private void callHiddenWebViewMethod(String name) {
		V5Log.i("PlayerActivity", "callHiddenWebViewMethod: " + name);
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				V5Log.i("PlayerActivity", "No such method: " + name + e);
			} catch (IllegalAccessException e) {
				V5Log.i("PlayerActivity", "Illegal Access: " + name + e);
			} catch (InvocationTargetException e) {
				V5Log.i("PlayerActivity", "Invocation Target Exception: " + name + e);
			}
		}

	}

	/**
	 * Returning true for ACTION_DOWN keeps that event from the WebView's own handling. Every other
	 * action returns false and reaches it.
	 */
	private class WebviewOntouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = true;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				showPopupWindow();
			} else {
				V5Log.i("COUNT--->", "Event2");
				result = false;
			}

			return result;
		}
	}

	private class WebviewOnclickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			V5Log.i("====>", "5555");			
		}
	}
	
	 // Popup the Window
	public void showPopupWindow() {
		V5Log.i("----->", "pause");
		// A new popup is built on each call and replaces the field. It is 240x108 pixels, centered
		// over the WebView and offset by (10, 60).
		View DialogView = LayoutInflater.from(this).inflate(R.layout.pause_back_popup, null);
		popupWindow = new PopupWindow(this);
		popupWindow.setContentView(DialogView);
		popupWindow.setFocusable(true);
		popupWindow.setWidth(240);
		popupWindow.setHeight(108);
			
		backImg = (ImageView) DialogView.findViewById(R.id.back); // back 按钮
		pauseImg = (ImageView) DialogView.findViewById(R.id.pause); // pause 按钮

		if (isPlaying) {
			pauseImg.setImageResource(R.drawable.playpauseoff);
		} else {
			pauseImg.setImageResource(R.drawable.playoff);
		}

		// Set background drawable
		Drawable mDrawable = this.getResources().getDrawable(R.drawable.playpausebackbg);
		popupWindow.setBackgroundDrawable(mDrawable);

		popupWindow.showAtLocation(webView, Gravity.CENTER, 10, 60);
		popupWindow.update();

		// set the popup window disappear automatically
		if (popupWindow.isShowing()) {
			// Cancelling the previous Timer keeps only the newest five-second countdown. The
			// dismiss is posted to the UI thread because a TimerTask runs on the Timer's own
			// thread.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							popupWindow.dismiss();
						}
					});
				}
			}, 5000);
		}
		backImg.setOnTouchListener(new BackOntouchListener());
		pauseImg.setOnTouchListener(new PauseOntouchListener());
	}

	// ClosePopupWindow
	public void closePopupWindow() {
		// Does nothing when no popup has been built yet.
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	// back按钮监听
	private class BackOntouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A press shows the highlighted back icon. A release closes the popup, stops the
			// auto-hide timer and finishes the activity. Any other action returns false.
			boolean result = false;
			// 向下
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				backImg.setImageResource(R.drawable.playbackon);
				result = true;
			}
			// 向上
			else if (event.getAction() == MotionEvent.ACTION_UP && v instanceof ImageView) {
				closePopupWindow();
				timer.cancel();
				finish();
				result = true;
			}
			return result;
		}
	};

	// pause按钮监听
	private class PauseOntouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = true;
			// 向下
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The press count's parity only changes the pressed icon. On the first press the
				// count is 1 and playpauseon is shown; on the second it is 2 and playon is shown.
				pauseTouchDownCount++;
				if (pauseTouchDownCount % 2 == 0) {
					V5Log.i("====>", "00011111");
					pauseImg.setImageResource(R.drawable.playon);
				} else {
					V5Log.i("====>", "1112222");
					pauseImg.setImageResource(R.drawable.playpauseon);
				}
			}
			// 向上
			else if (event.getAction() == MotionEvent.ACTION_UP && v instanceof ImageView) {
				V5Log.i("COUNT--->", pauseTouchUpCount + "");
				pauseTouchUpCount++;
				
				// Odd releases pause and even releases resume. For example, the first release
				// (count 1) calls onPause and sets isPlaying to false. The counters belong to the
				// activity, so the cycle carries over into later popups.
				if (pauseTouchUpCount % 2 == 0) {
					V5Log.i("====>", "11111");
					PlayerActivity.this.onResume();
					isPlaying = true;
					pauseImg.setImageResource(R.drawable.playpauseoff);
				} else {
					V5Log.i("====>", "2222");
					PlayerActivity.this.onPause();
					isPlaying = false;
					pauseImg.setImageResource(R.drawable.playoff);
				}
			}
			// Every event on the pause button is reported as handled.
			result = true;
			return result;
		}
	}

	/**
	 * Logs when a page finishes loading and otherwise keeps the default WebViewClient behaviour.
	 */
	public class MwebViewclient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			V5Log.i("Finish====>", "Finish");
			super.onPageFinished(view, url);
		}
	}
}
