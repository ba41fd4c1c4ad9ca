/*
 * Describes a logout request: toJson appends whatever PersonalInfo.mSid holds at call time to a
 * fixed URL, and fromJson copies the reply's "status" and "msg" into mResult and mResponseMessage
 * for the caller to read.
 */
package com.solrofen.plbv5.entity;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogoutInfo implements Info{
	private static final String Tag = "LogoutInfo";
	
	private String mResult = "";
	
	//Response
	public String mResponseMessage;
	
	//Logout Reuqest Filed
	public String mUserName;
	public String mPassword;

	@Override
	public String toJson() {
		String urlParam = "http://www.media-share.example:8080/api.logout?sid=";
	    urlParam = urlParam  + PersonalInfo.mSid;
		return urlParam;
	}
	
	@Override
	public void fromJson(JSONObject json) {
		
		try {
			// The result comes from "status" here, not "ret" as in login. If "status" is missing,
			// both fields keep their old values. If only "msg" is missing, mResult is still set.
			mResult = json.getString("status");
			mResponseMessage = json.getString("msg");
			
		} catch (JSONException e) {
			Log.e(Tag, "logout fromJson error " + e.getMessage());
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

	@Override
	public String getMethod() {
		return null;
	}

	@Override
	public String getParams() {
		return null;
	}

}
