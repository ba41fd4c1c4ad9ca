/*
 * Describes a comment submission: toJson returns a URL carrying PersonalInfo.mSid and rebuilds
 * params from PersonalInfo.mResId and the URL-encoded comment text, so getParams is empty until
 * toJson runs. fromJson reads nothing, so getToJsonResult stays "".
 */
package com.solrofen.plbv5.entity;

import com.solrofen.plbv5.utility.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubmitCommentInfo implements Info{

	private String mResult = "";
	
	//post need
	public String mSubmitComment = "哈哈哈哈";
	public String mResUuid;
	public String mResponseMessage;

	private String method = "POST";
	private String params = "";
	
	@Override
	public String toJson() {
		String urlParam = "http://www.media-share.example:8080/api/cmt?_ticket=";
	    urlParam = urlParam + PersonalInfo.mSid;
	    // Reset on every call, so calling toJson twice does not append the fields a second time.
	    params = "";
	    params += "&resourceId=";
	    params += PersonalInfo.mResId;
	    params += "&body=";
	    params += Util.urlEncode(mSubmitComment, "utf-8");
	    return urlParam;
	}
	
	@Override
	public void fromJson(JSONObject json) {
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
		return method;
	}

	@Override
	public String getParams() {
		return params;
	}

}
