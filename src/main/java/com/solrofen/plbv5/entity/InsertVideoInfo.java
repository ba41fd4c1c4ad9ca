/*
 * Posts a new name, place and coordinates for the live whose id PersonalInfo.mResId holds when
 * toJson runs. toJson builds the body into params, which Json then sends through getParams, and
 * fromJson keeps ret and msg.
 */
package com.solrofen.plbv5.entity;

import android.util.Log;

import com.solrofen.plbv5.utility.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Updates the title and place of the live resource PersonalInfo.mResId. */
public class InsertVideoInfo implements Info {
	private static final String Tag = "InsertVideoInfo";

	public String mResName = "";
	public String mPlace = "";
	public String mLatitude = "";
	public String mLongitude = "";

	public String mResponseMessage;
	private String mResult = "";
	private String params = "";

	@Override
	public String toJson() {
		// Rebuilt on each toJson call; every value is UTF-8 URL-encoded, and a null one becomes
		// empty.
		params = "&id=" + Util.urlEncode(PersonalInfo.mResId, "utf-8") + "&name=" + Util.urlEncode(mResName, "utf-8")
				+ "&place=" + Util.urlEncode(mPlace, "utf-8") + "&latitude=" + Util.urlEncode(mLatitude, "utf-8")
				+ "&longitude=" + Util.urlEncode(mLongitude, "utf-8");
		return "http://www.media-share.example:8080/api/live/update?_ticket=" + PersonalInfo.mSid;
	}

	@Override
	public void fromJson(JSONObject json) {
		try {
			mResult = json.getString("ret");
			// If msg is missing, mResult already holds the new ret while mResponseMessage keeps
			// its earlier value.
			mResponseMessage = json.getString("msg");
		} catch (JSONException e) {
			Log.e(Tag, "fromJson error " + e.getMessage());
		}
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
