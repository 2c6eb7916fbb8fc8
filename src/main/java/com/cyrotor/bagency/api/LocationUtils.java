/*
 * Reads the device's last known position, trying GPS first and then the network provider, and
 * packs it as {found, longitude, latitude}. The two string getters return the live coordinate when
 * a fix exists, and otherwise read "Longitude" or "Latitude" from the System preferences.
 */
package com.cyrotor.bagency.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationUtils {

    public static String getLongitude(Context context) {
        double[] coordinates = getCoordinates(context);
        // coordinates[0] is 1 only when a fix was found. Without one the default passed in is 0.0
        // + "", which gives "0.0" when the preference is absent.
        return coordinates[0] == 0 ? PreferenceStore.System.getStringOrDefault(context, "Longitude", coordinates[1] + "") : (coordinates[1] + "");
    }

    public static String getLatitude(Context context) {
        double[] coordinates = getCoordinates(context);
        return coordinates[0] == 0 ? PreferenceStore.System.getStringOrDefault(context, "Latitude", coordinates[2] + "") : (coordinates[2] + "");
    }

    public static double[] getCoordinates(Context context) {
        Location lastKnownLocation = findLastLocation(context);
        if (lastKnownLocation == null) {
            return new double[]{0, 0, 0};
        } else {
            return new double[]{1, lastKnownLocation.getLongitude(), lastKnownLocation.getLatitude()};
        }
    }

    @SuppressWarnings("ResourceType")
    private static Location findLastLocation(Context context) {
        Location location = null;
        LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            location = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) {
        }
        // Any exception, such as the SecurityException thrown when location permission is missing,
        // leaves location null, which callers see as no fix.
        return location;
    }
}
