package com.solrofen.plbv5.utility;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {
	public static String urlEncode(String value, String charset) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, charset);
		} catch (Exception e) {
			return value;
		}
	}

	/** The server's createAt (milliseconds since the epoch) as the date shown in the lists. */
	public static String getDefaultTime(String createAt) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(createAt)));
		} catch (NumberFormatException e) {
			return createAt;
		}
	}
}
