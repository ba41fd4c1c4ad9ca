/*
 * Reads the user's bound accounts with a GET that carries the session ticket. fromJson stores ret
 * and an optional msg, then rebuilds listItem from the binds array, one map per entry holding its
 * snsType.
 */
package com.solrofen.plbv5.entity;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The user's bound accounts, one listItem map each, its "snsType" (SINA_WEIBO for weibo). */
public class GetSnsBindsInfo implements Info {
	private static final String Tag = "GetSnsBindsInfo";

	public ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	public String mResponseMessage;
	private String mResult = "";

	@Override
	public String toJson() {
		return "http://www.media-share.example:8080/sns/binds?_ticket=" + PersonalInfo.mSid;
	}

	@Override
	public void fromJson(JSONObject json) {
		try {
			mResult = json.getString("ret");
			mResponseMessage = json.optString("msg", null);
			// Cleared in place, so a repeated request does not pile up entries, and holders of
			// listItem see the new contents.
			listItem.clear();
			JSONArray binds = json.optJSONArray("binds");
			// A missing binds array leaves the list empty; an entry without snsType stops the
			// loop, keeping the entries before it.
			for (int i = 0; binds != null && i < binds.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("snsType", binds.getJSONObject(i).getString("snsType"));
				listItem.add(map);
			}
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
		return "GET";
	}

	@Override
	public String getParams() {
		return null;
	}
}
