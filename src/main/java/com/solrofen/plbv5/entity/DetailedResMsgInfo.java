package com.solrofen.plbv5.entity;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One poll of the live resource's news. The URL says what this side already knows (comments read,
 * viewer count, intercom state); the server answers with one data type: "0" the viewer count,
 * "1" new comments (added to listItem), "2" intercom started, "3" intercom stopped.
 */
public class DetailedResMsgInfo implements Info {
	private static final String Tag = "DetailedResMsgInfo";

	public ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	private String mDataType = "";
	private String mAudientNum = "0";
	private boolean mIntercom = false;
	/** The live whose news this holds. */
	private String mNewsResId;

	@Override
	public String toJson() {
		if (!PersonalInfo.mResId.equals(mNewsResId)) {
			// another live: its news starts again
			listItem = new ArrayList<HashMap<String, Object>>();
			mAudientNum = "0";
			mIntercom = false;
			mNewsResId = PersonalInfo.mResId;
		}
		return "http://www.media-share.example:8080/api/live/msg?_ticket=" + PersonalInfo.mSid + "&id="
				+ PersonalInfo.mResId + "&cmt=" + listItem.size() + "&num=" + mAudientNum + "&talk="
				+ (mIntercom ? "1" : "0");
	}

	@Override
	public void fromJson(JSONObject json) {
		try {
			mDataType = json.getString("type");
			if ("0".equals(mDataType)) {
				mAudientNum = json.getString("num");
			} else if ("1".equals(mDataType)) {
				JSONArray comments = json.getJSONArray("comments");
				for (int i = 0; i < comments.length(); i++) {
					JSONObject comment = comments.getJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("mycommentname", comment.getString("name"));
					map.put("mycommentcontent", comment.getString("body"));
					map.put("mycommenttime", comment.getString("time"));
					listItem.add(map);
				}
			} else {
				mIntercom = "2".equals(mDataType);
			}
		} catch (JSONException e) {
			Log.e(Tag, "fromJson error " + e.getMessage());
			mDataType = "4";
		}
	}

	public String getDataType() {
		return mDataType;
	}

	public void setDataType(String type) {
		mDataType = type;
	}

	public String getAudientNum() {
		return mAudientNum;
	}

	@Override
	public void fromJson(JSONArray json) {
	}

	@Override
	public void fromJson(JSONObject json, String flag) {
	}

	@Override
	public String getToJsonResult() {
		return mDataType;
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
