package com.solrofen.plbv5.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

/**
 * The phone's last known place: "place latitude longitude", space separated, the place without
 * spaces ("位置未知" when no address is known for it), or "" when there is no location at all.
 */
public class BaseLocationPosition {
	private static final String TAG = "BaseLocationPosition";
	private Context mContext;

	public BaseLocationPosition(Context context) {
		mContext = context;
	}

	public String getLocation() {
		Location location = null;
		try {
			LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : manager.getProviders(true)) {
				Location last = manager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
		} catch (SecurityException e) {
			V5Log.e(TAG, "no location permission");
		}
		if (location == null) {
			return "";
		}
		String place = "位置未知";
		try {
			List<Address> addresses = new Geocoder(mContext).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
				place = addresses.get(0).getAddressLine(0).replace(" ", "");
			}
		} catch (Exception e) {
			V5Log.e(TAG, "geocoder " + e);
		}
		return place + " " + location.getLatitude() + " " + location.getLongitude();
	}
}
