/*
 * Describes a login request and parses its reply: toJson returns the fixed request URL (not JSON),
 * and getMethod and getParams give POST with a form body of name and password, each URL-encoded as
 * UTF-8. fromJson reads the reply. When the reply's "ret" is "0", its "_ticket" is stored in the
 * static PersonalInfo.mSid, which the logout, share, comment and upload classes append to their
 * URLs when they are built.
 */
package com.solrofen.plbv5.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.solrofen.plbv5.utility.Util;
import com.solrofen.plbv5.utility.V5Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginInfo implements Info{
	private static final String Tag = "LoginInfo";

	//Login Request Filed
	public String mUserName;
	public String mPassword;
	
	//Login Response Filed
	public String mResponseMessage;
	/**
	 * Starts empty, so getToJsonResult returns "" rather than null before a reply is parsed or
	 * when the reply lacks "ret".
	 */
	private String mResult = "";

	@Override
	public String toJson() {
		String urlParam = "http://www.media-share.example:8080/api/login";
		return urlParam;
	}
	
	@Override
	public void fromJson(JSONObject json) {
		
		try {
			
			// A missing "ret" throws here and skips the rest, so neither mResponseMessage nor
			// PersonalInfo.mSid is touched.
			mResult = json.getString("ret");
			if(!json.isNull("msg"))
			{
				mResponseMessage = json.getString("msg");
				V5Log.v("debug", "login mResponseMessage  " + mResponseMessage);
			}
			if(mResult.equals("0"))
				{
					// Only a "ret" of "0" overwrites the shared ticket. Any other value leaves the
					// previous mSid in place.
					PersonalInfo.mSid = json.getString("_ticket");
					Log.i(Tag, "PersonalInfo.mSid received");
				}
		} catch (JSONException e) {
			Log.e(Tag, "login fromJson error " + e.getMessage());
		}
	}
	
	@Override
	public String getToJsonResult() {
		return mResult;
	}

	@Override
	public void fromJson(JSONArray json) {
		
	}

	@Override
	public void fromJson(JSONObject json, String flag) {
		
	}

	private Bitmap getBitmapFromUrl(String url) {
		Bitmap bitmap = null;
		try {
			URL aURL = new URL(url);
			InputStream is = aURL.openConnection().getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bitmap = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public String getMethod() {
		return "POST";
	}

	@Override
	public String getParams() {
		return "name=" + Util.urlEncode(mUserName, "utf-8") + "&password=" + Util.urlEncode(mPassword, "utf-8");
	}

}
