/*
 * Holds the signed-in user's state in public static fields with no synchronization, shared by the
 * whole process. LoginInfo writes mSid, and the request classes read mSid and mResId when they
 * build their URLs and parameters. The other fields hold profile values, paging counters kept as
 * strings, and lists of video records stored as key-to-object maps.
 */
package com.solrofen.plbv5.entity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

public class PersonalInfo {
	//for global
	public static boolean isAutoShowMsg = true;
	public static boolean isLocationPublic = true;
	
	public static HashMap<String,Activity> activityHashMap = new HashMap<String, Activity>();
	//login need
	public static String mSid;
	
	public static String mMyId = "0";
	public static String mUserId;
	public static String mUserName;
	public static String mPersonalInfo;
	public static String mHeadIconPath;
	public static String mSex = "0";
	public static String mResourceUrl;
	public static String mResUuId;
	public static String mTag;
	public static String mLocation = "位置未知";
	public static String mTagId;
	public static String mResRange;
	
	public static String mLove;
	public static String mWatch;
	public static String mWatcher;
	public static String mFavorate;
	public static String mVideo;
	
	public static String mMailAddres;
	public static String mPhoneNumber;
	public static String mQQNumber;
	public static String msuggestion;
	public static String mMsnNumber;
	
	public static String mBindId;
	
	public static ArrayList<String> mLabelArray;
	public static String mIdolUserId = "";
	public static String mFiendUserId = "";
	public static String mFansId = "";
	public static String mNickName;
	/**
	 * Paging values are decimal strings, ready to concatenate into request parameters. For
	 * example, they ask for 10 resources from offset 0 and 5 comments from offset 0.
	 */
	public static String mResourceNumber = "10", mResourceStart = "0", mCommentNumber = "5", mCommentStart = "0";
	public static final String mTagType = "0";
	
	public static String mNum;
	
	/**
	 * Defaults to "1". SnsInfo and SubmitCommentInfo read it when building their form bodies.
	 */
	public static String mResId = "1";
	public static String mOtherName = "";
	public static String mAction = "default";
	
	public static ArrayList<HashMap<String, Object>> freindVideoList = new ArrayList<HashMap<String, Object>>();
	public static ArrayList<HashMap<String, Object>> focusVideoList = new ArrayList<HashMap<String, Object>>();
	public static ArrayList<HashMap<String, Object>> whosePlayVideoList = new ArrayList<HashMap<String, Object>>();
	
}
