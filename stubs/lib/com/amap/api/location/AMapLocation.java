/*
 * Stand-in for AMap location SDK 1.x's com.amap.api.location.AMapLocation (no registry serves the
 * AMap location SDK): a position fix (an android.location.Location).
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }
}
