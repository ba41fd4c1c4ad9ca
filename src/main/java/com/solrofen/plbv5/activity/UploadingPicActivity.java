/*
 * Shows the image at the path received in "headiconname", scaled down to fit within 480 by 840
 * while keeping its aspect ratio. It saves the scaled copy as a quality-50 JPEG in app-private
 * storage and uploads that copy when the upload view is tapped. The upload runs on a background
 * thread that fills UploadVideoInfo, calls postStream and passes the result string to mHandler.
 * handleMessage then dismisses the progress dialog and either finishes on a "LIVE" status or shows
 * the response message.
 */
package com.solrofen.plbv5.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrofen.plbv5.R;
import com.solrofen.plbv5.entity.UploadVideoInfo;
import com.solrofen.plbv5.utility.Json;

import java.io.FileOutputStream;

public class UploadingPicActivity extends ComposedStyleActivity {
	String mHeadIconPath;
	String mHeadIconName;
	Json mJson = new Json();
	UploadVideoInfo mUploadVideoInfo = new UploadVideoInfo();
	TextView mUserPicBacground;
	ImageView mUploadButton;
	ImageView mHeadIcon;
	ProgressDialog dialog;
	String scaledHeadIcon;

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		// The extra holds the source image path chosen on the previous screen.
		mHeadIconName = getIntent().getStringExtra("headiconname");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploading_pic);
		initialization();

		mUploadButton = (ImageView) findViewById(R.id.upload);
		try {

			mHeadIcon = (ImageView) findViewById(R.id.user_pic);
			mUserPicBacground = (TextView) findViewById(R.id.user_pic_background);
			Log.v("debug", "pathString = " + mHeadIconName);
			// decodeFile returns null for a file it can't decode, so the next line throws, and the
			// catch turns that into a RuntimeException.
			Bitmap b = BitmapFactory.decodeFile(mHeadIconName);

			int width = b.getWidth();
			int height = b.getHeight();
			// shrink to at most 480 wide, then at most 840 high
			if (width > 480) {
				// A 960x2400 image becomes 480x1200 and then 336x840, and a 400x1680 one 200x840.
				float sacleWidth = width / 480f;
				width = 480;
				height = (int) (height / sacleWidth);
			}
			// Checks the height after the width step has already changed it, so the result meets
			// both bounds.
			if (height > 840) {
				float sacleHeight = height / 840f;
				height = 840;
				width = (int) (width / sacleHeight);
			}
			// The background view takes the scaled size so that it matches the displayed image.
			mUserPicBacground.setWidth(width);
			mUserPicBacground.setHeight(height);

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, width, height, false);

			mHeadIcon.setImageBitmap(scaledBitmap);

			// MODE_PRIVATE replaces any earlier headicon.jpg, so only the latest scaled image is
			// kept.
			FileOutputStream outStream = openFileOutput("headicon.jpg", MODE_PRIVATE);

			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
			outStream.close();

			// Points to the same file openFileOutput just wrote, and is set only after the save
			// succeeds.
			scaledHeadIcon = getFilesDir() + "/headicon.jpg";

			Log.v("debug", "scaledHeadIcon is " + scaledHeadIcon);

		} catch (Exception e) {
			Log.v("debug", " SettingGetHeadIconFromCameraActivity" + e.getMessage());
			throw new RuntimeException(e);
		}
		mUploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog = ProgressDialog.show(UploadingPicActivity.this, "正在上传", "正在上传...", true);

				// Cancelling only closes the dialog; the upload thread keeps running and still
				// posts its result.
				dialog.setCancelable(true);

				// postStream runs off the UI thread, and its result goes back through mHandler
				// because views and toasts must be touched on the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The resource name is the path received in the intent; the file sent is
						// the scaled copy.
						mUploadVideoInfo.mResName = mHeadIconName;
						mUploadVideoInfo.mPlace = "1";
						mUploadVideoInfo.mFilePath = scaledHeadIcon;
						mUploadVideoInfo.postStream();

						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();

						// The status is read after postStream returns and is handed to
						// handleMessage as a string.
						b.putString("status", mUploadVideoInfo.getToJsonResult());
						msg.setData(b);

						mHandler.sendMessage(msg);

					}
				}).start();

			}
		});

	}

	protected void initialization() {
		mBtLeftArrow = (ImageButton) findViewById(R.id.left_arrow);
		// The activity itself, through its superclass, handles clicks on the back arrow.
		mBtLeftArrow.setOnClickListener(this);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * handleMessage runs there.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.dismiss();
			Bundle b = msg.getData();
			// Checks for null first, because the upload may return no status; only "LIVE" counts
			// as success.
			if (b.getString("status") != null && b.getString("status").equals("LIVE")) {
				Toast.makeText(UploadingPicActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(UploadingPicActivity.this, mUploadVideoInfo.mResponseMessage, Toast.LENGTH_SHORT)
						.show();
			}
		}

	};

	@Override
	protected void onResume() {
		setSkinStyle(getSkinStyle());
		super.onResume();
	}

	/**
	 * Only SKIN_BLUE and SKIN_YELLOW change the backgrounds; any other value keeps the current
	 * ones.
	 */
	protected void setSkinStyle(int skin_style) {
		switch (skin_style) {
		case SKIN_BLUE:
			mBtLeftArrow.setBackgroundResource(R.drawable.left_arrow_blue_selector);
			mUploadButton.setBackgroundResource(R.drawable.upload_btn_blue_selector);

			break;
		case SKIN_YELLOW:
			mBtLeftArrow.setBackgroundResource(R.drawable.left_arrow_ye_selector);
			mUploadButton.setBackgroundResource(R.drawable.upload_btn_ye_selector);
			break;
		}
		super.setSkinStyle(skin_style);
	}
}
