/*
 * Reads the device's last known position, trying GPS first and then the network provider.
 * Longitude and latitude are returned as text. When no location is found, the values stored under
 * "Longitude" and "Latitude" in the System preferences are used instead.
 */
package com.cyrotor.bagencyold.old.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationUtil {
	public LocationUtil() {
	}
	
	public static String getLongitudeText(Context context) {
		double[] arr = getCoordinates(context);
		
		// With no location, the default passed is arr[1], which is 0.0, so an unset preference
		// gives "0.0".
		if(arr[0]==0.0){
			return Prefs.System.getStringOrDefault(context, "Longitude", arr[1] + "");
		}else
			return arr[1]+"";
	}

	public static String getLatitudeText(Context context) {
		double[] arr = getCoordinates(context);
		
		if(arr[0]==0.0){
			return Prefs.System.getStringOrDefault(context, "Latitude", arr[2]+"");
		}else {
			return arr[2] + "";
		}
	}

	// The first element is 1.0 when a location was found, 0.0 otherwise.
	public static double[] getCoordinates(Context context) {
		Location location = getLastKnownLocation(context);
		if (location == null) {
			return new double[] { 0.0, 0.0, 0.0 };
		} else {
			return new double[] { 1.0, location.getLongitude(), location.getLatitude() };
		}
	}

	private static Location getLastKnownLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		try {
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (Exception e) {
		}
		return location;
	}

}
