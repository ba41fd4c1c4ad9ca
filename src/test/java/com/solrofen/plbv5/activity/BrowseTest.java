/*
 * Checks the list, player, picture and upload screens against the server, creating the content
 * each needs through the app's own request classes before starting the screen. Before each test it
 * logs in and registers mounted external storage with room to spare, so code that stores pictures
 * finds space. Helpers create a live, write a blank PNG, wait for a list's adapter and build a row
 * straight from that adapter. Each run prefixes titles so its resources stand apart from those of
 * earlier runs on the same server. Several steps wait on the main looper through Wait.until,
 * because answers come from other threads.
 */
package com.solrofen.plbv5.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rensalia.MainActivityTest;
import com.solrofen.plbv5.R;
import com.solrofen.plbv5.Wait;
import com.solrofen.plbv5.entity.CreateVideoInfo;
import com.solrofen.plbv5.entity.UploadVideoInfo;
import com.solrofen.plbv5.utility.Json;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The list screens, the player, the picture viewer and the upload screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as on a device, a picture file read while it is being written decodes to null
public class BrowseTest {
	/**
	 * For example "t48213-"; built once per test instance from nanoTime modulo 100000.
	 */
	final String prefix = "t" + System.nanoTime() % 100000 + "-";

	@Before
	public void logInWithRoomForPictures() {
		MainActivityTest.logIn();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Total, free and available block counts are all 100000 for the external storage path.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	static String createLive(String title, String place) {
		CreateVideoInfo live = new CreateVideoInfo();
		live.mResName = title;
		live.mPlace = place;
		Json json = new Json();
		json.sendJson(live);
		json.receiveJsonString(live);
		// The UUID filled in from the server's answer to the create request.
		return live.getResUuid();
	}

	static File png(int width, int height) throws Exception {
		File file = File.createTempFile("picture", ".png");
		// A new TYPE_INT_RGB image is all zero, so the file is a black picture of the given size.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	static ListView listed(Activity activity, int id) {
		ListView list = (ListView) activity.findViewById(id);
		// The adapter is set only once the list's data has arrived.
		Wait.until("the list", () -> list.getAdapter() != null);
		return list;
	}

	static View row(ListView list, int position) {
		// Builds a fresh row with no view to recycle, so it reflects the adapter's data without
		// any on-screen child.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void whoIsLiveListsRefreshesAndLoadsTheNextPage() {
		// 21 lives, numbered 0 to 20.
		for (int i = 0; i <= 20; i++) { // enough for two full pages after the refresh
			createLive(prefix + i, "北京");
		}
		WhosePlayActivity activity = Robolectric.setupActivity(WhosePlayActivity.class);
		ListView list = listed(activity, R.id.video_llist);
		// The newest first, so the top row is prefix + 20.
		assertEquals(10 + 1, list.getAdapter().getCount()); // a page and the "more" footer
		View first = row(list, 0);
		assertEquals("demo", text(first, R.id.user_name));
		assertEquals(prefix + 20, text(first, R.id.video_title));
		assertEquals("北京", text(first, R.id.location));
		assertTrue(text(first, R.id.post_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

		createLive(prefix + "new", ""); // listed without a place
		activity.findViewById(R.id.fresh).performClick();
		Wait.until("the refresh", () -> "有1条视频更新".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(prefix + "new", text(row(list, 0), R.id.video_title));
		// A live created with an empty place shows the fallback location text.
		assertEquals("无地理位置信息", text(row(list, 0), R.id.location));
		assertEquals(prefix + 20, text(row(list, 1), R.id.video_title));

		// First visible 0, 11 visible, 11 in total: the footer is in view, which asks for the next
		// page.
		activity.onScroll(list, 0, 11, 11); // the list scrolled to its footer
		Wait.until("the next page", () -> list.getAdapter().getCount() > 10 + 1);
		assertEquals(20 + 1, list.getAdapter().getCount());
		// Order is new, 20, 19, … so position k ≥ 1 holds 21 − k, and position 10 holds 11.
		assertEquals(prefix + 11, text(row(list, 10), R.id.video_title));
	}

	@Test
	public void playNeedsFlashThenOpensThePlayerWithItsPopup() {
		String uuid = createLive(prefix + "play", "北京");
		WhosePlayActivity activity = Robolectric.setupActivity(WhosePlayActivity.class);
		ListView list = listed(activity, R.id.video_llist);
		row(list, 0).findViewById(R.id.play_btn).performClick();
		// Without the player package installed, play shows a dialog.
		assertEquals("您本机没有安装flah player, 确定下载安装吗?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		PackageInfo flash = new PackageInfo();
		flash.packageName = "com.adobe.flashplayer";
		flash.applicationInfo = new ApplicationInfo();
		flash.applicationInfo.packageName = flash.packageName;
		// Once the package is installed, the same click starts the player with the live's rtmp
		// URL.
		shadowOf(activity.getPackageManager()).installPackage(flash);
		row(list, 0).findViewById(R.id.play_btn).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals("rtmp://media.example/live/" + uuid, play.getStringExtra("resource_url"));

		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
		WebView web = (WebView) player.findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("VideoPlayer.swf") && page.contains("fname=" + uuid + "&streamer=rtmp://media.example/live/"));
		// A touch on the page shows the popup, and a down then up on its back view finishes the
		// player.
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		View back = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.back);
		back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(player.isFinishing());

		play.putExtra("activityName", "ViewPicListActivity").putExtra("resource_url", "http://files.example/up/a.flv");
		web = (WebView) Robolectric.buildActivity(PlayerActivity.class, play).setup().get().findViewById(R.id.webview);
		page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("player.swf") && page.contains("file=a.flv&streamer=http://files.example/up/"));
	}

	@Test
	public void pictureListOpensThePictureWhichZooms() throws Exception {
		UploadVideoInfo upload = new UploadVideoInfo();
		upload.mResName = prefix + "pic";
		upload.mPlace = "上海";
		upload.mFilePath = png(64, 48).getPath();
		upload.postStream();
		ViewPicListActivity activity = Robolectric.setupActivity(ViewPicListActivity.class);
		ListView list = listed(activity, R.id.pic_llist);
		// the row as the list shows it: its picture comes through the cache once fetched
		Wait.until("the picture through the cache", () -> list.getChildAt(0) != null
				&& list.getChildAt(0).findViewById(R.id.vedio).getBackground() instanceof BitmapDrawable);
		View first = list.getChildAt(0);
		assertEquals(prefix + "pic", text(first, R.id.video_title));
		assertEquals("上海", text(first, R.id.location));

		first.findViewById(R.id.vedio).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		DisplayPicActivity display = Robolectric.buildActivity(DisplayPicActivity.class, open).setup().get();
		ImageView picture = (ImageView) display.findViewById(R.id.myImageView);
		Wait.until("the picture", () -> picture.getDrawable() != null);
		assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		display.findViewById(R.id.enlarge_btn).performClick();
		// Enlarge scales by 1.25 and each narrow by 0.8: 1.25 × 0.8 × 0.8 = 0.8.
		assertEquals(1.25f, scale(picture), 1e-4);
		display.findViewById(R.id.narrow_btn).performClick();
		display.findViewById(R.id.narrow_btn).performClick();
		assertEquals(0.8f, scale(picture), 1e-4);
	}

	static float scale(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		// Index 0 of the matrix values is the x scale.
		return values[0];
	}

	@Test
	public void aGalleryPictureIsPreviewedScaledAndUploaded() throws Exception {
		File picture = png(960, 1200);
		UploadPicActivity pick = Robolectric.setupActivity(UploadPicActivity.class);
		pick.findViewById(R.id.phonegallerybutton).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(pick).getNextStartedActivityForResult();
		// The gallery is opened for result with request code 2.
		assertEquals(2, chooser.requestCode);
		// the gallery's part: the chosen picture and its file
		Uri chosen = Uri.parse("content://gallery.example/images/7");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] { { picture.getPath() } });
		// The resolver's cursor maps the chosen content URI to the file path in the DATA column,
		// which the app reads to find the file.
		shadowOf(pick.getContentResolver()).setCursor(chosen, cursor);
		shadowOf(pick).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(chosen));
		Intent uploading = shadowOf(pick).getNextStartedActivity();
		assertEquals(picture.getPath(), uploading.getStringExtra("headiconname"));

		UploadingPicActivity upload = Robolectric.buildActivity(UploadingPicActivity.class, uploading).setup().get();
		Bitmap preview = ((BitmapDrawable) ((ImageView) upload.findViewById(R.id.user_pic)).getDrawable()).getBitmap();
		// The 960x1200 picture is previewed at half size in each dimension.
		assertEquals(480, preview.getWidth());
		assertEquals(600, preview.getHeight());
		upload.findViewById(R.id.upload).performClick();
		Wait.until("the upload", () -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(upload.isFinishing());

		// The uploaded picture's title is its file path.
		assertEquals(picture.getPath(), MainActivityTest.newestTitle("1"));
	}

	@Test
	public void menuExitAndTheBackKeyDialogReturnToLogin() {
		WhosePlayActivity activity = Robolectric.setupActivity(WhosePlayActivity.class);
		// The third menu item starts login with the exit extra.
		shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
		Intent exit = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), exit.getComponent().getClassName());
		assertEquals("EXIT", exit.getStringExtra("isexit"));

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The back key asks first; confirming and running the looper starts the same exit intent.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("EXIT", shadowOf(activity).getNextStartedActivity().getStringExtra("isexit"));
	}
}
