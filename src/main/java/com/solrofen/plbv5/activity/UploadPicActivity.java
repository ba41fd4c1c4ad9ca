/*
 * Lets the user get an image either by taking a photo with the camera app or by picking one from
 * the gallery, then opens UploadingPicActivity with that image's file path in the "headiconname"
 * extra. A camera tap builds a timestamped file in external storage, records its full path in the
 * static path buffer and starts the capture with request code 1. A gallery pick uses request code
 * 2 and turns the returned content URI into a file path. onActivityResult reads these request
 * codes and the path buffer to decide what to pass on.
 */
package com.solrofen.plbv5.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.solrofen.plbv5.R;
import com.solrofen.plbv5.utility.Json;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UploadPicActivity extends ComposedStyleActivity implements View.OnClickListener{
	/**
	 * Shared by every instance of the class: onClick clears and refills it, and request code 1 in
	 * onActivityResult reads it back.
	 */
	public static StringBuffer path = new StringBuffer();
	/**
	 * Starts at 10; in this class only onClick sets it (to 10000) and onActivityResult logs it.
	 */
	static int captureMarker = 10;
	/**
	 * File name of the latest camera capture, set in onClick.
	 */
	public String headiconname;
	Json mJson = new Json();
	Button mCameraButton;
	Button mGalleryButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_pic);
		initialization();
		mCameraButton = (Button) findViewById(R.id.camerabutton);
		mGalleryButton = (Button) findViewById(R.id.phonegallerybutton);

		mCameraButton.setOnClickListener(this);

		mGalleryButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The picker asks for any image type; its result arrives in onActivityResult as
				// request code 2.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				Intent destIntent = Intent.createChooser(intent,
						" 选择档案 ");
				startActivityForResult(destIntent, 2);
			}

		});
	}
	
	@Override
	protected void onResume() {
		// Runs each time the activity comes to the foreground, so the button backgrounds follow
		// the skin currently returned by getSkinStyle.
		setSkinStyle(getSkinStyle());
		super.onResume();
	}
	protected void initialization() {
		// Must run after setContentView, since findViewById needs the layout; mBtLeftArrow is an
		// inherited field that setSkinStyle also uses.
		mBtLeftArrow = (ImageButton) findViewById(R.id.left_arrow);
		mBtLeftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}


	/**
	 * Queries the content URI for the media DATA column and returns that column from the first
	 * row, which is the file path of the picked image.
	 */
	protected String getAbsoluteImagePath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		@SuppressWarnings("deprecation")
		Cursor cursor = managedQuery(uri, proj, // Which columns to return
				null, // WHERE clause; which rows to return (all rows)
				null, // WHERE clause selection arguments (none)
				null); // Order-by clause
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}


	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("debug", "path01" + path);
		Log.i("debug", "path aaaaaaaaa" + captureMarker);
		// A cancelled capture or pick does nothing.
		if (resultCode != RESULT_CANCELED) {
			try {
				// The camera app wrote to the file named in path, so that stored path is what gets
				// forwarded.
				if (requestCode == 1) {
					Intent intent = new Intent();

					intent.setClass(UploadPicActivity.this,UploadingPicActivity.class);
					Log.i("debug", "path01" + path);
					Log.i("debug", "path aaaaaaaaa" + captureMarker);
					intent.putExtra("headiconname",path.toString());
			 		startActivity(intent);
				}
				if (requestCode == 2) {

					Uri uri = data.getData();
					// This local path shadows the static buffer, so a gallery pick leaves the last
					// camera path unchanged.
					String path = getAbsoluteImagePath(uri);
					Intent intent = new Intent();
					intent.setClass(UploadPicActivity.this,UploadingPicActivity.class);
					intent.putExtra("headiconname",path);
					startActivity(intent);
				}
			} catch (Exception e) {
				// Any failure in either branch is only logged, and no upload screen opens.
				Log.v("debug", "capture exception " + e.getMessage());
				
			}
			
		}
	}


	/**
	 * Only SKIN_BLUE and SKIN_YELLOW change the backgrounds; any other value keeps the current
	 * ones, and the superclass is always called.
	 */
	protected void setSkinStyle(int skin_style) {
	      switch(skin_style){
	      case SKIN_BLUE:
	           mCameraButton.setBackgroundResource(R.drawable.upload_pic_camera_blue_selector);
	          mGalleryButton.setBackgroundResource(R.drawable.upload_pic_gallery_bule_selector);
	           mBtLeftArrow.setBackgroundResource(R.drawable.left_arrow_blue_selector);
 	           break;
	      case SKIN_YELLOW:
	           mCameraButton.setBackgroundResource(R.drawable.upload_pic_camera_ye_selector);
	           mGalleryButton.setBackgroundResource(R.drawable.upload_pic_gallery_ye_selector);
	           mBtLeftArrow.setBackgroundResource(R.drawable.left_arrow_ye_selector);
	           break;
	     }
	        super.setSkinStyle(skin_style);
	}

	@Override
	public void onClick(View v) {
			captureMarker = 10000;
		   Intent intent = new Intent(
				"android.media.action.IMAGE_CAPTURE");
		   // Gives 14 digits from year down to seconds, so two captures within the same second get
		   // the same file name.
		   SimpleDateFormat tempDate = new SimpleDateFormat("yyyyMMddHHmmss");
		   String datetime = tempDate.format(new Date());
		   headiconname = datetime + "camera.jpg";
		   // keep only the path of the current capture
		   path.setLength(0);
		   // Builds the same location as out on the next line, so the path forwarded later matches
		   // the file the camera writes to.
		   path.append(Environment.getExternalStorageDirectory() + "/" + headiconname);
		   File out = new File(Environment.getExternalStorageDirectory(), headiconname);
	       Log.v("debug", "headicon path is " + headiconname);
		   Log.i("debug", "path00 "+path);
	       Uri uri = Uri.fromFile(out);
	       intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		   startActivityForResult(intent, 1);
		   
		
	}
	
}
