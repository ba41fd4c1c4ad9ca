/*
 * Downloads and decodes pictures; each caught failure is logged and yields null instead of an
 * exception.
 */
package com.solrofen.plbv5.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solrofen.plbv5.utility.V5Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

public class Net {
	/** The picture at url, or null when it cannot be fetched or decoded. */
	public static Bitmap getBitmapFromUrl(String url) {
		Bitmap bitmap = null;
		try {
			InputStream is = new URL(url).openConnection().getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// decodeStream itself gives null for data it cannot decode, with no exception.
			bitmap = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (Exception e) {
			V5Log.e("Net", "no picture at " + url + ": " + e);
		}
		return bitmap;
	}

	/**
	 * Same fetch as getBitmapFromUrl, with no resizing or other change.
	 */
	public static Bitmap getHeadBitmapFromUrl(String url) {
		return getBitmapFromUrl(url);
	}
}
