/*
 * Describes a share request. As a side effect, toJson builds the form body from
 * PersonalInfo.mResId and the two flag fields, then returns a URL carrying PersonalInfo.mSid.
 * Because of this, getParams returns null until toJson has run once. fromJson stores "ret" and the
 * optional "msg".
 */
package com.solrofen.plbv5.entity;

import android.util.Log;

import com.solrofen.plbv5.utility.Util;
import com.solrofen.plbv5.utility.V5Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnsInfo implements Info{

	//回复返回消息	
	private String mResult = "0";
	public String mResponseMessage;

	public String mIsSnsToSina = "false";
	public String mIsSnsToQQ = "true";
	
	private String params;
	
	public String toJson() {
		String urlParam = "http://www.media-share.example:8080/sns/share?_ticket=";
		urlParam = urlParam + PersonalInfo.mSid; 
		
		params = "&id=";
		params += Util.urlEncode(PersonalInfo.mResId, "utf-8");
		params += "&sina=";
		params += Util.urlEncode(mIsSnsToSina, "utf-8");
		params += "&qq=";
		params += Util.urlEncode(mIsSnsToQQ, "utf-8");
		
		V5Log.i("Json", "params===========>" + params);
		return urlParam;
	}

	public void fromJson(JSONObject json) {
		try {
			V5Log.i("Json", "ret========>" + json.getString("ret"));
			mResult = json.getString("ret");
			// optString with a null default keeps a missing "msg" from throwing, unlike "ret"
			// above.
			mResponseMessage = json.optString("msg", null);
		} catch (JSONException e) {
			Log.e("debug", "ApplyFriendInfo fromJson error " + e.getMessage());
		}
	}

	public String getToJsonResult() {
		return mResult;
	}

	public void fromJson(JSONArray json) {
		
	}

	public void fromJson(JSONObject json, String flag) {
		
	}

	public String getMethod() {
		return "POST";
	}

	public String getParams() {
		return params;
	}

}
