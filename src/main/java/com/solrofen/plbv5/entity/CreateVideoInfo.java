/*
 * Requests creation of a live resource. toJson builds the URL-encoded form fields into params and
 * returns the address with the session ticket; Json then posts getParams as the body, so toJson
 * must run first. fromJson keeps the upload URL and uuid and copies the id and uuid into
 * PersonalInfo, but only when ret is "0".
 */
package com.solrofen.plbv5.entity;

import android.util.Log;

import com.solrofen.plbv5.utility.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to create the live resource; its reply gives the RTMP upload URL and the ids
 * that the watch link, the comments and the intercom stream use.
 */
public class CreateVideoInfo implements Info {
	private static final String Tag = "CreateVideoInfo";

	public String mResName = "";
	public String mPlace = "";
	public String mLatitude = "";
	public String mLongitude = "";

	private String mResUploadUrl;
	private String mResUuid;
	private String mResult = "";
	private String params = "";

	@Override
	public String toJson() {
		// Each value starts with '&' and is encoded as UTF-8; a null field becomes an empty value.
		params = "&name=" + Util.urlEncode(mResName, "utf-8") + "&place=" + Util.urlEncode(mPlace, "utf-8")
				+ "&latitude=" + Util.urlEncode(mLatitude, "utf-8") + "&longitude=" + Util.urlEncode(mLongitude, "utf-8");
		return "http://www.media-share.example:8080/api/live?_ticket=" + PersonalInfo.mSid;
	}

	@Override
	public void fromJson(JSONObject json) {
		try {
			mResult = json.getString("ret");
			// For any other ret the getters return null and PersonalInfo keeps its old ids.
			if (mResult.equals("0")) {
				mResUploadUrl = json.getString("uploadUrl");
				mResUuid = json.getString("uuid");
				PersonalInfo.mResId = json.getString("id");
				PersonalInfo.mResUuId = mResUuid;
			}
		} catch (JSONException e) {
			Log.e(Tag, "fromJson error " + e.getMessage());
		}
	}

	public String getResUploadUrl() {
		return mResUploadUrl;
	}

	public String getResUuid() {
		return mResUuid;
	}

	@Override
	public void fromJson(JSONArray json) {
	}

	@Override
	public void fromJson(JSONObject json, String flag) {
	}

	@Override
	public String getToJsonResult() {
		return mResult;
	}

	@Override
	public String getMethod() {
		return "POST";
	}

	@Override
	public String getParams() {
		return params;
	}
}
