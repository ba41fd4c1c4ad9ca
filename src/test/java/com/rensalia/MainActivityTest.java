/*
 * Drives the live-capture activity end to end under Robolectric, with the bound camera service, a
 * shadow microphone that yields a sine tone, and two shadow cameras set up before each test. Setup
 * logs in through the app's own JSON request, hands the service's binder to bindService, then
 * starts the activity; teardown stops any running live, closes the popups and finishes. Going live
 * counts as done once the app holds a resource UUID and a recording file of that name exists under
 * RECORDS. Tests then check the file with ffprobe, act as a viewer over plain HTTP, and run the
 * main looper through Wait.until while the app's threads answer. Static fields on MainActivity,
 * PersonalInfo and ConstString carry state between app and tests, so each test resets the ones it
 * relies on.
 */
package com.rensalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.hardware.Camera;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ToggleButton;
import android.widget.TextView;

import com.solrofen.plbv5.R;
import com.solrofen.plbv5.Wait;
import com.solrofen.plbv5.activity.WbOauthActivity;
import com.solrofen.plbv5.entity.LoginInfo;
import com.solrofen.plbv5.entity.PersonalInfo;
import com.solrofen.plbv5.entity.WhoseLiveInfo;
import com.solrofen.plbv5.utility.ConstString;
import com.solrofen.plbv5.utility.Json;
import com.solrofen.plbv5.utility.MySharedPreference;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSystemClock;

/** The live screen with its camera service, the stand-in server and nginx, as the host runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Recording directory, with a trailing slash because the UUID and ".flv" are appended to it
	 * directly; goLive polls for the file there and the first test probes it.
	 */
	static final String RECORDS = "/tmp/plbv5-rtmp/record/";

	/**
	 * A new service instance is built in each setup, and the activity is bound to this very
	 * object, so tests can read its camera directly.
	 */
	CameraService service;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	/** Logs in as demo through the app's own request, as LoginActivity does. */
	public static void logIn() {
		// A single Json instance sends the filled LoginInfo and then reads the answer back into
		// the same object, in that order.
		LoginInfo login = new LoginInfo();
		login.mUserName = "demo";
		login.mPassword = "123456";
		Json json = new Json();
		json.sendJson(login);
		json.receiveJsonString(login);
	}

	/** A 440 Hz tone from the microphone, at the pace a real one gives it. */
	public static void toneFromMicrophone() {
		// Each read fills the buffer with 16-bit little-endian samples; the sample counter lives
		// in the source and not in the call, so the sine carries on across reads without a jump.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long sample;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// The i + 1 < size test keeps both bytes of a sample inside the request; on an odd
				// size the last byte is left unwritten.
				for (int i = 0; i + 1 < size; i += 2, sample++) {
					// Amplitude 8000 at an 8000 Hz rate; for example, sample 5 gives 8000 * sin(2π
					// * 440 * 5 / 8000) = 8000 * sin(1.728) ≈ 7901 after the cast.
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				try {
					// At 8000 samples a second and 2 bytes a sample, 16 bytes make one
					// millisecond, so a 3200-byte read sleeps 200 ms, as long as a real microphone
					// needs to fill it.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					// On interrupt the call reports no bytes read instead of a full buffer.
					return 0;
				}
				return size;
			}
		});
	}

	/** A phone with a back camera (torch, five zoom steps) and a front one. */
	static void twoCameras() {
		// Camera 0 faces back and camera 1 front; the same ids are later checked against the
		// camera opened last after a switch.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		// Camera.open() without an id opens the back camera; its flash modes and max zoom are set
		// here and the camera is released before the app opens it.
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).setSupportedFlashModes("off", "torch");
		parameters.set("max-zoom", 5);
		camera.setParameters(parameters);
		camera.release();
	}

	@Before
	public void startLiveScreen() {
		logIn();
		toneFromMicrophone();
		twoCameras();
		// isMute is static and one test toggles it, so each test starts unmuted.
		MainActivity.isMute = false;
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(CameraService.class).create().get();
		// When the activity calls bindService for CameraService, it receives the binder of this
		// same service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CameraService.class),
				service.onBind(null));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Runs work posted during setup, such as the service connection callback, before any test
		// step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void leave() {
		// The live button toggles, so one click stops a live that a test left running.
		if (MainActivity.liveStatus) {
			activity.findViewById(R.id.capture_live).performClick();
		}
		// threads of this screen may still answer; with its popups closed and "exit" chosen they open nothing
		activity.closeAllPopupWindow();
		activity.isKeyBackPressed = true;
		activity.finish();
		// Removes the tone source so it does not carry over to the next test.
		ShadowAudioRecord.clearSource();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Feeds NV21 preview frames through the shadow camera, the clock moving 50 ms a frame. */
	void previewFrames(int count) {
		// NV21 uses one luma byte per pixel plus half as many interleaved chroma bytes; at 176x144
		// that is 25344 + 12672 = 38016 bytes.
		Camera.Size size = service.mCamera.getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int n = 0; n < count; n++) {
			for (int i = 0; i < frame.length; i++) {
				// The pattern shifts by 7 on each frame, so consecutive frames differ; values stay
				// within 0 to 254.
				frame[i] = (byte) ((i + n * 7) % 255);
			}
			shadowOf(service.mCamera).invokePreviewCallback(frame);
			// 50 ms a frame makes 20 frames a second of clock time, which the first test reads
			// back as "20fps".
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		}
	}

	void goLive() {
		// Cleared first so the wait cannot be met by the previous live's UUID.
		PersonalInfo.mResUuId = null;
		activity.findViewById(R.id.capture_live).performClick();
		Wait.until("the stream published to nginx",
				() -> PersonalInfo.mResUuId != null && new File(RECORDS + PersonalInfo.mResUuId + ".flv").exists());
	}

	@Test
	public void liveButtonPublishesVideoAndSoundThenStops() throws Exception {
		goLive();
		String uuid = PersonalInfo.mResUuId;
		previewFrames(20); // one second: the clock ticks at the start and each second after
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("00:00:02", text(R.id.capture_time));
		assertEquals("20fps", text(R.id.capture_fps));
		// Some data must have been counted while the frames went out.
		assertFalse(text(R.id.capture_kbps).equals("00KBps"));

		Thread.sleep(1000); // sound keeps coming from the microphone
		activity.findViewById(R.id.capture_live).performClick();
		assertFalse(MainActivity.liveStatus);
		// Stopping the live resets the viewer count at once, and the elapsed-time display after a
		// second.
		assertEquals("0人在看", text(R.id.capture_viewnum));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("00:00:00", text(R.id.capture_time));

		Thread.sleep(500);
		// With csv output and no prefix, each stream prints one line: the video line has no sample
		// rate, so it reads "flv1,20" for the 20 frames, and the audio line reads codec, rate and
		// packet count; errors go to the same stream so they appear in the assertion message.
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_packets", "-show_entries", "stream=codec_name,sample_rate,nb_read_packets",
				"-of", "csv=p=0", RECORDS + uuid + ".flv").redirectErrorStream(true).start();
		String streams = new String(probe.getInputStream().readAllBytes());
		assertEquals(0, probe.waitFor());
		assertTrue(streams, streams.contains("flv1,20"));
		// The packet count must have at least two digits, so 10 or more audio packets.
		assertTrue(streams, streams.matches("(?s).*nellymoser,8000,[1-9][0-9]+.*"));
	}

	/** The title of the newest resource of a type (0 live, 1 picture), through the app's list request. */
	public static String newestTitle(String type) {
		// The static flag is set before the request is built; the title is read from the first
		// entry of listItem, and an empty list makes get(0) throw.
		ConstString.mWhosePlayVideoFlag = true;
		WhoseLiveInfo list = new WhoseLiveInfo();
		list.mType = type;
		Json json = new Json();
		json.sendJson(list);
		json.receiveJsonString(list);
		return (String) list.listItem.get(0).get("video_title");
	}

	void enterTitle(String title) {
		// Clicking the title view opens titlePopupWindow; its finish button submits whatever the
		// input holds.
		activity.findViewById(R.id.title).performClick();
		PopupWindow popup = activity.titlePopupWindow;
		((EditText) popup.getContentView().findViewById(R.id.titleInput)).setText(title);
		popup.getContentView().findViewById(R.id.titleinputfinish).performClick();
	}

	@Test
	public void titleIsRefusedWhenEmptyGoesWithTheCreateAndIsUpdatedWhileLive() {
		enterTitle("");
		assertEquals("标题不得为空,请重新添加", ShadowToast.getTextOfLatestToast());
		// After the refusal the popup stays open for another try.
		assertTrue(activity.titlePopupWindow.isShowing());

		enterTitle("早上好");
		goLive();
		// A title entered before going live goes out with the live's creation.
		assertEquals("早上好", newestTitle("0"));

		// Waits until the live is fully set up, shown by the watch-link hint, before changing the
		// title, which then goes to the server as an update.
		Wait.until("the watch-link hint", () -> commentShown("console/res/live?id="));
		enterTitle("晚上好");
		Wait.until("the server's answer", () -> "直播信息已更新".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("晚上好", newestTitle("0"));
	}

	@Test
	public void settingsAreKeptAndTheArrowReturns() {
		activity.findViewById(R.id.setting).performClick();
		ToggleButton autoShow = (ToggleButton) activity.findViewById(R.id.autoShowMsg_btn);
		// Auto-show is on by default.
		assertTrue(autoShow.isChecked());
		autoShow.performClick();
		activity.findViewById(R.id.setSkin_btn).performClick();
		activity.findViewById(R.id.videoQuality_btn).performClick();
		activity.findViewById(R.id.left_arrow).performClick();

		MySharedPreference settings = new MySharedPreference(activity);
		// The settings are stored as strings, and the quality button turns the preview down to 176
		// pixels wide.
		assertEquals("false", settings.getValueByKey("IsAutoShowMsg"));
		assertEquals("yellow", settings.getValueByKey("skin_flag"));
		assertEquals("false", settings.getValueByKey("IsVideoHighQuality"));
		assertEquals(176, service.mCamera.getParameters().getPreviewSize().width);
		assertTrue(activity.findViewById(R.id.capture_live) != null);

		activity.findViewById(R.id.setting).performClick();
		assertFalse(((ToggleButton) activity.findViewById(R.id.autoShowMsg_btn)).isChecked());
		activity.findViewById(R.id.left_arrow).performClick();

		goLive(); // no quality switch while live
		activity.findViewById(R.id.setting).performClick();
		// While live the quality button is not clickable, and a click changes neither the stored
		// setting nor the preview size.
		assertFalse(activity.findViewById(R.id.videoQuality_btn).isClickable());
		activity.findViewById(R.id.videoQuality_btn).performClick();
		assertEquals("false", settings.getValueByKey("IsVideoHighQuality"));
		assertEquals(176, service.mCamera.getParameters().getPreviewSize().width);
		activity.findViewById(R.id.left_arrow).performClick();
	}

	@Test
	public void aSurfaceThatComesBeforeTheServiceWaitsForIt() {
		// The activity is only created, not started, so the surface callbacks arrive before the
		// service connection does.
		ActivityController<MainActivity> early = Robolectric.buildActivity(MainActivity.class).create();
		SurfaceHolder holder = early.get().mSurfaceView.getHolder();
		early.get().surfaceCreated(holder);
		early.get().surfaceChanged(holder, 0, 352, 288);
		shadowOf(Looper.getMainLooper()).idle(); // the service connects
		// serviceBinder is private and is read by reflection; after the looper runs it holds this
		// test's service.
		assertTrue(ReflectionHelpers.getField(early.get(), "serviceBinder") == service);
		// Set before finish, as in leave.
		early.get().isKeyBackPressed = true;
		early.get().finish();
	}

	@Test
	public void torchZoomMuteAndCameraSwitch() {
		activity.findViewById(R.id.led).performClick();
		assertEquals("torch", service.mCamera.getParameters().getFlashMode());
		activity.findViewById(R.id.led).performClick();
		assertEquals("off", service.mCamera.getParameters().getFlashMode());

		activity.findViewById(R.id.focus).performClick();
		android.view.View zoom = activity.focusPopupWindow.getContentView();
		zoom.findViewById(R.id.zoom_add).performClick();
		zoom.findViewById(R.id.zoom_add).performClick();
		// Two steps up from zoom 0, then one down.
		assertEquals(2, service.mCamera.getParameters().getZoom());
		zoom.findViewById(R.id.zoom_minus).performClick();
		assertEquals(1, service.mCamera.getParameters().getZoom());

		activity.findViewById(R.id.audio).performClick();
		assertTrue(MainActivity.isMute);
		activity.findViewById(R.id.audio).performClick();
		assertFalse(MainActivity.isMute);

		activity.findViewById(R.id.reverse).performClick();
		// Switching opens the front camera, id 1, and disables the torch button until the back
		// camera is open again.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertFalse(activity.findViewById(R.id.led).isClickable());
		activity.findViewById(R.id.reverse).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(activity.findViewById(R.id.led).isClickable());
	}

	@Test
	public void leavingPostsTheNotificationAndBackStopsEverything() {
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		// Leaving the screen posts one notification, and coming back removes it.
		controller.pause().stop();
		assertEquals(1, notifications.size());
		controller.restart().start().resume();
		assertEquals(0, notifications.size());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key kills the app's own process in the shadow and unbinds the one service
		// connection.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	/**
	 * Static, so the viewer logs in once for all tests run in the same JVM.
	 */
	static String viewerTicket;

	/** A viewer on the stand-in, through the web pages and requests a viewer's browser uses. */
	static void asViewer(String path, String form) throws IOException {
		if (viewerTicket == null) {
			// The body is replaced by the captured value of "_ticket".
			viewerTicket = new String(new URL("http://www.media-share.example:8080/api/login?name=viewer&password=654321")
					.openStream().readAllBytes()).replaceAll(".*\"_ticket\":\"([^\"]+)\".*", "$1");
		}
		// The ticket is added with "&" when the path already has a query and with "?" otherwise:
		// "/api/cmt" becomes "/api/cmt?_ticket=…", and "/res/viewRes.do?id=5" becomes
		// "/res/viewRes.do?id=5&_ticket=…".
		HttpURLConnection conn = (HttpURLConnection) new URL("http://www.media-share.example:8080" + path
				+ (path.contains("?") ? "&" : "?") + "_ticket=" + viewerTicket).openConnection();
		if (form != null) {
			// Writing a body makes HttpURLConnection send a POST; with no form the request is a
			// GET.
			conn.setDoOutput(true);
			conn.getOutputStream().write(form.getBytes("UTF-8"));
		}
		assertEquals(200, conn.getResponseCode());
		conn.getInputStream().readAllBytes();
	}

	boolean commentShown(String part) {
		// Matches a substring of any comment line, not a whole entry.
		return activity.commentList.stream().anyMatch(c -> c.contains(part));
	}

	@Test
	public void commentsAndViewerCountShowOwnCommentsAreSentAndTheNextLiveHasItsOwn() throws Exception {
		activity.findViewById(R.id.message).performClick();
		activity.msgPopupWindow.getContentView().findViewById(R.id.msg_send_btn).performClick();
		// Before going live the send button refuses with a toast.
		assertEquals("您尚未直播，直播后可查看和发送评论。", ShadowToast.getTextOfLatestToast());

		goLive();
		String id = PersonalInfo.mResId;
		asViewer("/res/viewRes.do?id=" + id, null);
		Thread.sleep(2500); // the viewer count and the watch-link hint wait in the queue together
		// The hint carries the watch URL for this resource id followed by a full-width comma.
		Wait.until("the watch-link hint", () -> commentShown("http://media.example:8080/console/res/live?id=" + id + "，"));
		Wait.until("the title hint", () -> commentShown("马上输入一条标题吧"));
		Wait.until("one viewer", () -> text(R.id.capture_viewnum).equals("1人在看"));
		asViewer("/api/cmt", "resourceId=" + id + "&body=" + URLEncoder.encode("你好主播", "UTF-8"));
		// Viewer comments show as the sender's name, a colon, then the text, and the popup has
		// opened by itself because auto-show is on.
		Wait.until("the viewer's comment", () -> activity.commentList.contains("viewer: 你好主播"));
		assertTrue(activity.msgPopupWindow.isShowing());

		View popup = activity.msgPopupWindow.getContentView();
		popup.findViewById(R.id.msg_send_btn).performClick();
		assertEquals("发送内容不得为空,请重新发送", ShadowToast.getTextOfLatestToast());
		((EditText) popup.findViewById(R.id.msgInput)).setText("谢谢");
		popup.findViewById(R.id.msg_send_btn).performClick();
		// An own comment is not added locally; it appears only once the server's list returns it
		// under the login name.
		Wait.until("the own comment, back from the server", () -> activity.commentList.contains("demo: 谢谢"));

		activity.findViewById(R.id.capture_live).performClick();
		// The stopped live no longer polls, so this view does not raise the count.
		asViewer("/res/viewRes.do?id=" + id, null); // the stopped live polls no more
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0人在看", text(R.id.capture_viewnum));
		goLive();
		String next = PersonalInfo.mResId;
		// Each live gets a new resource id, and the count and comments below belong to it alone.
		assertFalse(id.equals(next));
		asViewer("/res/viewRes.do?id=" + next, null);
		asViewer("/res/viewRes.do?id=" + next, null);
		// Two views from the same viewer count as two.
		Wait.until("the second live's two viewers", () -> text(R.id.capture_viewnum).equals("2人在看"));
		asViewer("/api/cmt", "resourceId=" + next + "&body=" + URLEncoder.encode("第二场", "UTF-8"));
		Wait.until("the second live's comment", () -> activity.commentList.contains("viewer: 第二场"));
	}

	@Test
	public void withAutoShowOffTheMessageButtonFetchesTheComments() throws Exception {
		// Turns auto-show off; the message button must then be clicked for the comments to be
		// fetched.
		activity.findViewById(R.id.setting).performClick();
		activity.findViewById(R.id.autoShowMsg_btn).performClick();
		activity.findViewById(R.id.left_arrow).performClick();
		goLive();
		activity.findViewById(R.id.message).performClick();
		asViewer("/api/cmt", "resourceId=" + PersonalInfo.mResId + "&body=" + URLEncoder.encode("看到了", "UTF-8"));
		Wait.until("the viewer's comment", () -> activity.commentList.contains("viewer: 看到了"));
	}

	@Test
	public void shareBySmsAndByWeiboBeforeAndAfterBinding() throws Exception {
		goLive();
		activity.findViewById(R.id.share).performClick();
		View share = activity.sharePopupWindow.getContentView();
		share.findViewById(R.id.sms_btn).performClick();
		Intent sms = shadowOf(activity).getNextStartedActivity();
		// The SMS body ends with the viewing link for this live's resource id.
		assertTrue(sms.getStringExtra("sms_body").endsWith("viewRes.do?id=" + PersonalInfo.mResId));

		share.findViewById(R.id.sina_btn).performClick();
		// With no account bound yet, the share button opens the OAuth activity instead of sharing.
		Intent bind = shadowOf(activity).getNextStartedActivity();
		assertEquals(WbOauthActivity.class.getName(), bind.getComponent().getClassName());
		WbOauthActivity oauth = Robolectric.buildActivity(WbOauthActivity.class, bind).setup().get();
		WebView page = (WebView) oauth.findViewById(R.id.webView);
		// the browser's part: open the bind page and report where it lands
		HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		assertEquals(200, browser.getResponseCode());
		shadowOf(page).getWebViewClient().onPageFinished(page, browser.getURL().toString());
		assertTrue(oauth.isFinishing());
		Wait.until("the share from the bind page", () -> "成功分享至新浪微博".equals(ShadowToast.getTextOfLatestToast()));

		activity.findViewById(R.id.share).performClick();
		// Reopening the share popup reads the bind status, and once it is bound the button shares
		// directly.
		Wait.until("the bound account", () -> "已绑定".equals(ReflectionHelpers.getField(activity, "bindStatus")));
		activity.sharePopupWindow.getContentView().findViewById(R.id.sina_btn).performClick();
		Wait.until("the share at once", () -> "分享到新浪微博成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void intercomPlaysTheViewersVoiceUntilTheViewerStops() throws Exception {
		goLive();
		String id = PersonalInfo.mResId;
		// ffmpeg publishes a 60-second 300 Hz tone in real time (-re), as 8 kHz mono nellymoser,
		// to the stream named after the UUID with "-up" appended.
		Process voice = new ProcessBuilder("ffmpeg", "-v", "error", "-re", "-f", "lavfi", "-i",
				"sine=frequency=300:sample_rate=8000:duration=60", "-c:a", "nellymoser", "-ar", "8000", "-ac", "1",
				"-f", "flv", "rtmp://media.example/live/" + PersonalInfo.mResUuId + "-up").start();
		long[] played = { 0 };
		// Adds up the bytes written to any AudioTrack.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played[0] += data.length;
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			Thread.sleep(1000);
			asViewer("/api/live/intercom?id=" + id + "&on=1", null);
			// 16000 bytes at 8 kHz, 16-bit mono is one second of played sound.
			Wait.until("the viewer's voice on the AudioTrack", () -> played[0] > 16000);
			Wait.until("the intercom button animating", () -> activity.intercomIconIndex >= 0);

			asViewer("/api/live/intercom?id=" + id + "&on=0", null);
			Wait.until("intercom stopped", () -> "对方已停止双向通话".equals(ShadowToast.getTextOfLatestToast()));
			// intercomIconIndex is -1 while the intercom is off and 0 or more while its button
			// animates.
			assertEquals(-1, activity.intercomIconIndex);
			// After a second to settle, the played total must not grow over the next second.
			Thread.sleep(1000);
			long stopped = played[0];
			Thread.sleep(1000);
			assertEquals(stopped, played[0]);
		} finally {
			// The listener is static in the shadow and would keep counting in later tests, and
			// ffmpeg would keep publishing.
			ShadowAudioTrack.removeAudioDataListener(listener);
			voice.destroy();
		}
	}
}
