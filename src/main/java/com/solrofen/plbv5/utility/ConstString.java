package com.solrofen.plbv5.utility;

import android.net.Uri;

public class ConstString {
	/** The account provider (AccountProvider); its table is at the path "account". */
	public static final Uri ACCOUNT_LOOKUP = Uri.parse("content://com.solrofen.plbv5.account");

	/** The weibo bind page; the user's ticket is appended. */
	public static final String sinaWbBindUrl = "http://www.media-share.example:8080/sns/bind?type=SINA_WEIBO&_ticket=";

	/** While false, WhoseLiveInfo stops reading the list (the list screen is gone). */
	public static boolean mWhosePlayVideoFlag = false;
	public static boolean mFriendsVideoFlag = false;
}
