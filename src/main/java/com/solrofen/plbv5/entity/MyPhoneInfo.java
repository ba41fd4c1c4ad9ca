/*
 * Reads the device model and OS version from android.os.Build once, at class load, and holds two
 * fixed model-name constants.
 */
package com.solrofen.plbv5.entity;

public class MyPhoneInfo {
	public static String phoneModel = android.os.Build.MODEL;
	public static int sdkVersion = android.os.Build.VERSION.SDK_INT;
	public static String osVersion = android.os.Build.VERSION.RELEASE;
	
	final static public String SUMSUNGI900 = "GT-I9000";
	final static public String HTCWF = "HTC Wildfire";
}
