/*
 * Stand-in for AMap location SDK 1.x's com.amap.api.location.LocationManagerProxy. The registry
 * serves com.amap.api:location 3.8.0 to 6.5.1, 11.1.000 and 11.1.001 (3.8.0, 4.7.2, 5.5.0, 6.5.1 and
 * 11.1.001 were looked into): the build takes AMapLocation and AMapLocationListener from 3.8.0, but
 * no served version holds this class (they locate through AMapLocationClient, another call form).
 * This build has no positioning device or service: a listener that asks for updates gets the last
 * location set with setLastKnownLocation() (by a test), and nothing when none was set.
 * The first commit's PoiMapFragment and NearbyMapFragment implement AMapLocationListener and mark
 * with @Override, besides onLocationChanged(AMapLocation), the four methods of Android's
 * LocationListener: onLocationChanged(Location), onStatusChanged, onProviderEnabled and
 * onProviderDisabled, so the 1.x listener they were written for held those too. 3.8.0's
 * AMapLocationListener holds only onLocationChanged(AMapLocation), so those eight @Override lines
 * were taken off; the methods stay, and nothing calls them.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {
    private static AMapLocation lastKnown;
    private static final List<LocationManagerProxy> proxies = new ArrayList<>();

    private final List<AMapLocationListener> listeners = new ArrayList<>();

    private LocationManagerProxy() {
    }

    public static LocationManagerProxy getInstance(Context context) {
        LocationManagerProxy proxy = new LocationManagerProxy();
        synchronized (proxies) {
            proxies.add(proxy);
        }
        return proxy;
    }

    /** Sets the location the stand-in reports, and hands it to every listener now registered. */
    public static void setLastKnownLocation(AMapLocation location) {
        List<LocationManagerProxy> all;
        synchronized (proxies) {
            lastKnown = location;
            all = new ArrayList<>(proxies);
        }
        if (location != null) {
            for (LocationManagerProxy proxy : all) {
                proxy.deliver(location);
            }
        }
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        final AMapLocation location = lastKnown;
        if (location != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    boolean still;
                    synchronized (listeners) {
                        still = listeners.contains(listener);
                    }
                    if (still) {
                        listener.onLocationChanged(location);
                    }
                }
            });
        }
    }

    private void deliver(final AMapLocation location) {
        final List<AMapLocationListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AMapLocationListener l : copy) {
                    l.onLocationChanged(location);
                }
            }
        });
    }

    public void removeUpdates(AMapLocationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Ends this proxy: its listeners get nothing more. */
    public void destory() {
        synchronized (listeners) {
            listeners.clear();
        }
        synchronized (proxies) {
            proxies.remove(this);
        }
    }
}
