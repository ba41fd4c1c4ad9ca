/*
 * Static holders for camera count, size, zoom and flash support, filled by other code.
 */
package com.solrofen.plbv5.entity;

import java.util.List;

public class MyCameraInfo{
	public static int mCameraCounts;
	public static int width;
	public static int height;
	
	public static boolean isZoomSupported;
	public static boolean isSmoothZoomSupported;
	
	public static List<String> supportedFlashModesList;
}
