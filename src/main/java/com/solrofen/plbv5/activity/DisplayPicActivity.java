/*
 * Fetches one picture on a worker thread, shows it through a Handler on the main thread, and zooms
 * it by a factor of 1.25 per button press.
 */
package com.solrofen.plbv5.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.solrofen.plbv5.R;
import com.solrofen.plbv5.entity.Net;

/** Shows the picture at the extra "imageUrl"; enlarge_btn and narrow_btn zoom it. */
public class DisplayPicActivity extends Activity implements View.OnClickListener {
	private static final float ZOOM_STEP = 1.25f;
	private ImageView mImageView;
	private float mScale = 1f;

	/**
	 * Created with the activity on the main thread, so the ImageView is only touched there.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mImageView.setImageBitmap((Bitmap) msg.obj);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.display_pic);
		mImageView = (ImageView) findViewById(R.id.myImageView);
		findViewById(R.id.enlarge_btn).setOnClickListener(this);
		findViewById(R.id.narrow_btn).setOnClickListener(this);
		final String imageUrl = getIntent().getStringExtra("imageUrl");
		new Thread(new Runnable() {
			public void run() {
				// The bitmap is null when the fetch or decode fails; setImageBitmap(null) then
				// shows nothing.
				mHandler.obtainMessage(1, Net.getBitmapFromUrl(imageUrl)).sendToTarget();
			}
		}).start();
	}

	public void onClick(View v) {
		// Scale compounds: enlarge, enlarge, narrow goes from 1 to 1.25 to 1.5625 and back to
		// 1.25; a fresh matrix without a pivot scales about the view's top-left corner.
		mScale = v.getId() == R.id.enlarge_btn ? mScale * ZOOM_STEP : mScale / ZOOM_STEP;
		Matrix matrix = new Matrix();
		matrix.setScale(mScale, mScale);
		mImageView.setImageMatrix(matrix);
	}
}
