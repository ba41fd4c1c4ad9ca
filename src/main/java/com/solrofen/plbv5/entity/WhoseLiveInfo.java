/*
 * Turns a paged video-resource response into list rows. toJson builds the GET request address from
 * the shared PersonalInfo session and paging values plus mType; either fromJson variant then walks
 * the returned items, fills the public per-item fields, and appends one HashMap per item to
 * listItem. The public fields are reused for every item, so after a parse they hold only the last
 * item's values while listItem holds them all. The two-argument variant also records status and
 * message for getToJsonResult and can reset the list first, and the one-argument variant never
 * clears it. Both loops stop early once their ConstString flag reads false.
 */
package com.solrofen.plbv5.entity;

import android.graphics.Bitmap;
import android.util.Log;

import com.solrofen.plbv5.utility.ConstString;
import com.solrofen.plbv5.utility.Util;
import com.solrofen.plbv5.utility.V5Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhoseLiveInfo implements Info {

	/**
	 * Scratch row rebuilt for each parsed item and set back to null after it is added to listItem.
	 */
	public HashMap<String, Object> mData;
	/**
	 * Rows accumulate across parses; only the two-argument fromJson with flag "1" clears it, so
	 * repeated one-argument parses keep appending page after page.
	 */
	public ArrayList<HashMap<String, Object>> listItem;

	/**
	 * Item total as text, read from "total" or "count" depending on the variant; stays "0" until a
	 * parse reaches that key.
	 */
	public String resourceCount = "0";
	public String mUserIconUrl;
	public Bitmap mUserIcon;

	public String mResourceIconUrl;
	public Bitmap mResourceIcon;
	
	public String mResourceUrl;

	public String mUserId;
	public String mUserName;
	public String mUserSex;
	public String mResourcePostData;
	public String mResourceName = "";
	public String mResourceSysTag = "";
	public String mResourceUserTag = "";
	public String mResourceWatchedNmber;
	public String mResourceCommentNmber;
	public String mResourceEnjoyNmber;
	public String mResourceFavoriteNmber;
	public String address;
	public String mLatItude;
	public String mLongItude;

	public String mResourceUid;

	public String mEnjorStatus;
	public String mFavoriteStatus;

	/**
	 * Status text set only by the two-argument fromJson; stays "" after one-argument parses.
	 */
	private String mResult = "";

	public String mResponseMessage = "";
	
	/**
	 * Sent as the type query parameter, so it must be set before toJson is called.
	 */
	public String mType = "0";

	public WhoseLiveInfo() {
		listItem = new ArrayList<HashMap<String, Object>>();
	}

	@Override
	public String toJson() {
		// Every query value is appended as plain text from static PersonalInfo fields, so the
		// session id, start and count must be in place before this runs.
		String url = "http://api.example:8080/api/res?_ticket=";
		url += PersonalInfo.mSid;
		url += "&start=";
		url += PersonalInfo.mResourceStart;
		url += "&num=";
		url += PersonalInfo.mResourceNumber;

		url += "&type=";
		url += mType;

		return url;
	}

	@Override
	public void fromJson(JSONObject object) {
		try {
			// getString throws JSONException when "total" or "items" is absent, which ends the
			// parse before any row is added.
			resourceCount = object.getString("total");

			V5Log.i("resourceCount", "resourceCount=======>" + resourceCount);

			String resList = object.getString("items");
			JSONArray array = new JSONArray(resList);

			V5Log.i("MemroyTest" , "ConstString.mWhosePlayVideoFlag ="+ConstString.mWhosePlayVideoFlag);
			
			// the flag lets the caller stop parsing early
			for (int i = 0; ConstString.mWhosePlayVideoFlag && i < array.length(); i++) {

				
				V5Log.i("MemroyTest" , "ConstString.mWhosePlayVideoFlag = is running"+ConstString.mWhosePlayVideoFlag);
				
				// The flag in the loop condition is re-read before each item, so rows added before
				// it turned false stay in listItem.
				JSONObject jsonObj = array.getJSONObject(i);

				mUserName = jsonObj.getString("creatorName");

				mResourceIconUrl = jsonObj.getString("picture");
				
				mResourceUrl = jsonObj.getString("playerUrl");

				String creatTime = jsonObj.getString("createAt");

				mResourcePostData = Util.getDefaultTime(creatTime);

				mResourceName = jsonObj.getString("name");

				// Both an empty name and the literal text null become the untitled placeholder.
				if (mResourceName.equals("") || mResourceName.equals("null")) {
					mResourceName = "无标题";

				}

				// Reset per item because the tag strings below are built by appending.
				mResourceSysTag = "";
				mResourceUserTag = "";

				ArrayList<HashMap<String, Object>> listItemTagsUser = new ArrayList<HashMap<String, Object>>();
				ArrayList<HashMap<String, Object>> listItemTagsSys = new ArrayList<HashMap<String, Object>>();

				// A missing, JSON-null or empty tags array goes to the else branch: no system tags
				// and the no-user-tag placeholder.
				if (!jsonObj.isNull("tags")
						&& !jsonObj.getString("tags").equals("[]")) {
					String tags = jsonObj.getString("tags");
					JSONArray tagsArray = new JSONArray(tags);
					// With several tags, type "2" is a system tag and type "1" a user tag; any
					// other type is skipped. Each name is appended with a trailing space and also
					// stored with its id, e.g. a system "News" and a user "cat" give "News " and
					// "cat ".
					if (tagsArray.length() > 1) {
						for (int j = 0; j < tagsArray.length(); j++) {
							HashMap<String, Object> mDataTags = new HashMap<String, Object>();

							if (tagsArray.getJSONObject(j).getString("tagType")
									.equals("2")) {
								mResourceSysTag += tagsArray.getJSONObject(j)
										.getString("name");
								mResourceSysTag += " ";
								String mResourceSysTagID = tagsArray
										.getJSONObject(j).getString("id");
								mDataTags.put("sys_tags", tagsArray
										.getJSONObject(j).getString("name"));
								mDataTags.put("sys_tags_id",
										mResourceSysTagID);
								listItemTagsSys.add(mDataTags);
							} else if (tagsArray.getJSONObject(j)
									.getString("tagType").equals("1")) {
								mResourceUserTag += tagsArray.getJSONObject(j)
										.getString("name");
								mResourceUserTag += " ";
								String mResourceUserTagID = tagsArray
										.getJSONObject(j).getString("id");
								mDataTags.put("user_tags", tagsArray
										.getJSONObject(j).getString("name"));
								mDataTags.put("user_tags_id",
										mResourceUserTagID);

								listItemTagsUser.add(mDataTags);
							}
						}
					} else if (tagsArray.length() == 1) {

						// With exactly one tag, type "2" makes it a system tag and sets the user
						// text to the placeholder; any other type, not only "1", is taken as a
						// user tag.
						HashMap<String, Object> mDataTags = new HashMap<String, Object>();

						if (tagsArray.getJSONObject(0).getString("tagType")
								.equals("2")) {
							mResourceSysTag += tagsArray.getJSONObject(0)
									.getString("name");
							mResourceSysTag += " ";
							mResourceUserTag += "无用户标签";
							String mResourceSysTagID = tagsArray
									.getJSONObject(0).getString("id");

							mDataTags.put("sys_tags", tagsArray.getJSONObject(
									0).getString("name"));
							mDataTags.put("sys_tags_id", mResourceSysTagID);
							listItemTagsSys.add(mDataTags);
						} else {
							mResourceUserTag += tagsArray.getJSONObject(0)
									.getString("name");
							mResourceUserTag += " ";
							mResourceSysTag += "";
							String mResourceUserTagID = tagsArray
									.getJSONObject(0).getString("id");
							mDataTags.put("user_tags", tagsArray.getJSONObject(
									0).getString("name"));
							mDataTags.put("user_tags_id", mResourceUserTagID);

							listItemTagsUser.add(mDataTags);
						}
					}

				} else {
					mResourceSysTag = "";
					mResourceUserTag = "无用户标签";
				}

				// Text of 14 or more characters is cut to its first 11 plus "...", e.g. "Travel
				// Music Food " becomes "Travel Musi..." (14 characters).
				if (mResourceSysTag.length() >= 14) {
					CharSequence sysTags = new StringBuffer(mResourceSysTag)
							.subSequence(0, 11);
					mResourceSysTag = (String) sysTags;
					mResourceSysTag += "...";
				}

				// Same rule with a limit of 22: the first 19 characters plus "...".
				if (mResourceUserTag.length() >= 22) {
					CharSequence userTags = new StringBuffer(mResourceUserTag)
							.subSequence(0, 19);
					mResourceUserTag = (String) userTags;
					mResourceUserTag += "...";
				}

				// Covers several tags that are all system tags, where the user text would
				// otherwise stay empty.
				if (mResourceUserTag.length() == 0
						|| mResourceUserTag.equals(" ")) {
					mResourceUserTag = "无用户标签";
				}

				// A missing or null resCount sets all four counters to "0".
				if (!jsonObj.isNull("resCount")) {

					JSONObject jsonObjResourceCalculate = jsonObj
							.getJSONObject("resCount");
					mResourceWatchedNmber = jsonObjResourceCalculate
							.getString("playCount");
					mResourceCommentNmber = jsonObjResourceCalculate
							.getString("commentCount");
					mResourceEnjoyNmber = jsonObjResourceCalculate
							.getString("loveCount");
					mResourceFavoriteNmber = jsonObjResourceCalculate
							.getString("favCount");
				} else {
					mResourceWatchedNmber = "0";
					mResourceCommentNmber = "0";
					mResourceEnjoyNmber = "0";
					mResourceFavoriteNmber = "0";
				}

				// Only the watch count gets the suffix, e.g. "12" becomes "12 次" and a missing
				// count gives "0 次".
				mResourceWatchedNmber += " 次";

				mUserId = jsonObj.getString("creatorId");

				mResourceUid = jsonObj.getString("uuid");

				// This response carries no like or favorite status, so both are stored as empty
				// strings.
				mEnjorStatus = "";
				mFavoriteStatus = "";

				// The optString value is always replaced by one of the two branches below; a
				// missing, null or empty place gives the no-location placeholder.
				address = jsonObj.optString("place");

				if (!jsonObj.isNull("place")
						&& !jsonObj.getString("place").equals("")) {
					address = jsonObj.getString("place");
				} else {
					address = "无地理位置信息";
				}
				/*** 加入listItem */
				mData = new HashMap<String, Object>();
				// This variant stores icon URLs in the row, while the two-argument variant stores
				// downloaded Bitmaps under user_icon and resource_icon.
				mData.put("user_icon_url", mUserIconUrl);
				mData.put("res_icon_url", mResourceIconUrl);

				mData.put("resource_url", mResourceUrl);

				mData.put("user_id", mUserId);

				mData.put("user_name", mUserName);

				mData.put("sex", mUserSex);

				mData.put("post_date", mResourcePostData);

				mData.put("video_title", mResourceName);

				mData.put("calssification", mResourceSysTag);

				mData.put("description", mResourceUserTag);

				mData.put("location", address);

				mData.put("watch_numbers", mResourceWatchedNmber);

				mData.put("enjoy_numbers", mResourceEnjoyNmber);

				mData.put("comment_numbers", mResourceCommentNmber);

				mData.put("favorite_numbers", mResourceFavoriteNmber);

				mData.put("resource_uid", mResourceUid);

				mData.put("user_id", mUserId);

				mData.put("sex", mUserSex);

				mData.put("enjoy_click", mEnjorStatus);

				mData.put("favorite_click", mFavoriteStatus);

				// The per-tag lists keep names with ids, separate from the joined, truncated
				// display strings.
				mData.put("sys_tags_list", listItemTagsSys);

				mData.put("user_tags_list", listItemTagsUser);

				listItem.add(mData);
				// Each item gets a fresh map, so rows in listItem never share one HashMap.
				mData = null;
			}

		} catch (JSONException e) {
			// A bad item ends the whole parse: rows added before it stay in listItem and
			// resourceCount keeps its new value.
			e.printStackTrace();
			Log.e("WhoseLiveInfo", "exception json" + e.getMessage());
		}
	}

	@Override
	public String getToJsonResult() {
		// Returns the status from the last two-argument parse, or "" if none has run.
		return mResult;
	}

	/**
	 * Array responses are ignored; no fields or rows change.
	 */
	@Override
	public void fromJson(JSONArray object) {

	}

	@Override
	public void fromJson(JSONObject object, String flag) {
		try {

			// "1" means a fresh first page, so earlier results are dropped
			if (flag.equals("1")) {
				listItem.clear();
			}

			// status, msg, count and resList are all required; if one is absent the parse throws
			// before any row, and with flag "1" the list is left empty.
			mResult = object.getString("status");
			mResponseMessage = object.getString("msg");

			resourceCount = object.getString("count");
			String resList = object.getString("resList");
			JSONArray array = new JSONArray(resList);

			V5Log.i("MemroyTest" , "ConstString.mFriendsVideoFlag ="+ConstString.mFriendsVideoFlag);
			
			// Same early-stop rule as the one-argument variant, but driven by mFriendsVideoFlag.
			for (int i = 0; ConstString.mFriendsVideoFlag && i < array.length(); i++) {

				V5Log.i("MemroyTest" , "ConstString.mFriendsVideoFlag = is running"+ConstString.mFriendsVideoFlag);
				
				JSONObject jsonObj = array.getJSONObject(i);
				JSONObject user = jsonObj.getJSONObject("user");

				String icon = user.getString("headPortraitUrl");
				// headPortraitUrl holds a JSON array encoded as a string, and the element at index
				// 2 is the one downloaded; an array with fewer than three entries throws
				// JSONException and ends the parse.
				JSONArray iconArray = new JSONArray(icon);

				String headUrl = iconArray.get(2).toString();
				
				V5Log.i("MyFriendVideoInfo" , "headUrl11111");
				// Both icons are fetched here inside the loop, one item at a time, before the row
				// is built.
				mUserIcon = Net.getBitmapFromUrl(headUrl);
				
				V5Log.i("MyFriendVideoInfo" , "Net.getBitmapFromUrl(headUrl11111)");

				// A missing or null nickName gives the anonymous-user placeholder.
				if (user.isNull("nickName")) {
					mUserName = "匿名用户";
				} else {
					mUserName = user.getString("nickName");
				}
				
				mUserSex = user.getString("sex");
				
				String resourceIconUrl = jsonObj.getString("resPicture");
				
				V5Log.i("MyFriendVideoInfo" , "resourceIconUrl11111");
				mResourceIcon = Net.getBitmapFromUrl(resourceIconUrl);

				V5Log.i("MyFriendVideoInfo" , "Net.getBitmapFromUrl(resourceIconUrl1111111)");
				mResourceUrl = jsonObj.getString("resUrl");
				mResourcePostData = Util.getDefaultTime(jsonObj
						.getString("createTime"));
				mResourceName = jsonObj.getString("resName");
				if (mResourceName.equals("") || mResourceName.equals("null")) {
					mResourceName = "无标题";

				}

				
				mResourceSysTag = "";
				mResourceUserTag = "";

				ArrayList<HashMap<String, Object>> listItemTagsUser = new ArrayList<HashMap<String, Object>>();
				ArrayList<HashMap<String, Object>> listItemTagsSys = new ArrayList<HashMap<String, Object>>();

				// Tag splitting, truncation, placeholders and count defaults below match the
				// one-argument variant line for line, so both variants produce the same display
				// strings.
				if (!jsonObj.isNull("tags")
						&& !jsonObj.getString("tags").equals("[]")) {
					String tags = jsonObj.getString("tags");
					JSONArray tagsArray = new JSONArray(tags);
					if (tagsArray.length() > 1) {
						for (int j = 0; j < tagsArray.length(); j++) {
							HashMap<String, Object> mDataTags = new HashMap<String, Object>();

							if (tagsArray.getJSONObject(j).getString("tagType")
									.equals("2")) {
								mResourceSysTag += tagsArray.getJSONObject(j)
										.getString("name");
								mResourceSysTag += " ";
								
								String mResourceSysTagID = tagsArray
										.getJSONObject(j).getString("id");
								mDataTags.put("sys_tags", tagsArray
										.getJSONObject(j).getString("name"));
								mDataTags.put("sys_tags_id",
										mResourceSysTagID);
								listItemTagsSys.add(mDataTags);
							} else if (tagsArray.getJSONObject(j)
									.getString("tagType").equals("1")) {
								mResourceUserTag += tagsArray.getJSONObject(j)
										.getString("name");
								mResourceUserTag += " ";
								
								String mResourceUserTagID = tagsArray
										.getJSONObject(j).getString("id");
								
								mDataTags.put("user_tags", tagsArray
										.getJSONObject(j).getString("name"));
								mDataTags.put("user_tags_id",
										mResourceUserTagID);
								
								listItemTagsUser.add(mDataTags);
							}
						}
					} else if (tagsArray.length() == 1) {

						HashMap<String, Object> mDataTags = new HashMap<String, Object>();

						if (tagsArray.getJSONObject(0).getString("tagType")
								.equals("2")) {
							mResourceSysTag += tagsArray.getJSONObject(0)
									.getString("name");
							mResourceSysTag += " ";
							mResourceUserTag += "无用户标签";
							
							String mResourceSysTagID = tagsArray
									.getJSONObject(0).getString("id");
							
							mDataTags.put("sys_tags", tagsArray
									.getJSONObject(0).getString("name"));
							mDataTags.put("sys_tags_id",
									mResourceSysTagID);
							listItemTagsSys.add(mDataTags);
						} else {
							mResourceUserTag += tagsArray.getJSONObject(0)
									.getString("name");
							mResourceUserTag += " ";
							mResourceSysTag += "";
							
							String mResourceUserTagID = tagsArray
									.getJSONObject(0).getString("id");
							mDataTags.put("user_tags", tagsArray
									.getJSONObject(0).getString("name"));
							mDataTags.put("user_tags_id",
									mResourceUserTagID);
							
							listItemTagsUser.add(mDataTags);
						}
					}

				} else {
					mResourceSysTag = "";
					mResourceUserTag = "无用户标签";
				}

				if (mResourceSysTag.length() >= 14) {
					CharSequence sysTags = new StringBuffer(mResourceSysTag)
							.subSequence(0, 11);
					mResourceSysTag = (String) sysTags;
					mResourceSysTag += "...";
				}

				if (mResourceUserTag.length() >= 22) {
					CharSequence userTags = new StringBuffer(mResourceUserTag)
							.subSequence(0, 19);
					mResourceUserTag = (String) userTags;
					mResourceUserTag += "...";
				}

				if (mResourceUserTag.length() == 0
						|| mResourceUserTag.equals(" ")) {
					mResourceUserTag = "无用户标签";
				}

				if (!jsonObj.isNull("resCount")) {
					
					JSONObject jsonObjResourceCalculate = jsonObj
							.getJSONObject("resCount");
					mResourceWatchedNmber = jsonObjResourceCalculate
							.getString("playCount");
					mResourceCommentNmber = jsonObjResourceCalculate
							.getString("commentCount");
					mResourceEnjoyNmber = jsonObjResourceCalculate
							.getString("loveCount");
					mResourceFavoriteNmber = jsonObjResourceCalculate
							.getString("favCount");
				} else {
					mResourceWatchedNmber = "0";
					mResourceCommentNmber = "0";
					mResourceEnjoyNmber = "0";
					mResourceFavoriteNmber = "0";
				}

				mResourceWatchedNmber += " 次";


				// Key names differ from the one-argument variant: userId and resUuid instead of
				// creatorId and uuid.
				mUserId = jsonObj.getString("userId");

				mResourceUid = jsonObj.getString("resUuid");

				// userLove and userFav are copied as text and reach the row as enjoy_click and
				// favorite_click.
				mEnjorStatus = jsonObj.getString("userLove");
				mFavoriteStatus = jsonObj.getString("userFav");

				address = jsonObj.optString("place");
				
				if (!jsonObj.isNull("place")
						&& !jsonObj.getString("place").equals("")) {
					address = jsonObj.getString("place");
				} else {
					address = "无地理位置信息";
				}
				/*** 加入listItem */
				mData = new HashMap<String, Object>();
				// Row holds Bitmap objects here instead of URL strings.
				mData.put("user_icon", mUserIcon);
				mData.put("resource_icon", mResourceIcon);
				mData.put("resource_url", mResourceUrl);
				mData.put("user_id", mUserId);
				mData.put("user_name", mUserName);
				mData.put("sex", mUserSex);
				mData.put("post_date", mResourcePostData);
				mData.put("video_title", mResourceName);
				mData.put("calssification", mResourceSysTag);
				mData.put("description", mResourceUserTag);
				mData.put("location", address);
				mData.put("watch_numbers", mResourceWatchedNmber);
				mData.put("enjoy_numbers", mResourceEnjoyNmber);
				mData.put("comment_numbers", mResourceCommentNmber);
				mData.put("favorite_numbers", mResourceFavoriteNmber);
				mData.put("resource_uid", mResourceUid);
				mData.put("user_id", mUserId);
				mData.put("sex", mUserSex);
				mData.put("enjoy_click", mEnjorStatus);
				mData.put("favorite_click", mFavoriteStatus);
				mData.put("sys_tags_list", listItemTagsSys);
				mData.put("user_tags_list", listItemTagsUser);
				listItem.add(mData);
				mData = null;

			}

		} catch (JSONException e) {
			// As in the other variant, rows added before the failing item remain, and mResult and
			// mResponseMessage keep the values already read.
			e.printStackTrace();
			Log.e("MyVideoInfo", "exception json" + e.getMessage());
		}
	}

	@Override
	public String getMethod() {
		// The request is fully described by the toJson address, which is why getParams returns
		// null.
		return "GET";
	}

	@Override
	public String getParams() {
		return null;
	}
}
