/*
 * Stand-in for AMap location SDK 1.x's com.amap.api.location.AMapLocationListener (no registry
 * serves the AMap location SDK): gets AMapLocation fixes; it is also an android LocationListener,
 * as in that SDK.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
