package com.solrofen.plbv5.entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request to the media-share server: where it goes (toJson), how (getMethod, getParams), and
 * how its reply is read (fromJson). Json sends it.
 */
public interface Info {
	String toJson();

	void fromJson(JSONObject json);

	void fromJson(JSONArray json);

	void fromJson(JSONObject json, String flag);

	String getToJsonResult();

	String getMethod();

	String getParams();
}
