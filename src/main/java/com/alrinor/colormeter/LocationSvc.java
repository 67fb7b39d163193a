/*
 * Wraps the platform location manager for the GPS provider. start registers this listener for
 * updates at most every 300000 ms (five minutes) and 5 m. onLocationChanged keeps a copy of each
 * fix, and get hands that fix out while the service is running. stop unregisters the listener. The
 * running flag guards against registering twice or removing a listener that was never added.
 */
package com.alrinor.colormeter;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

public class LocationSvc implements LocationListener {
    private static final String TAG = "LocationSvc";
    private static final int loglev = 0;

    private boolean loc_v = false;
    private Location mLocation  = null;
    private boolean running   = false;
    private LocationManager mLocationManager = null;
    private final CMA mApp;

    // Verbosity levels:
    // loglev 0 - Errors & Results + higher
    // loglev 1 - Major events, Function Entry + higher
    // loglev 2 - Major sub events + higher
    // loglev 3 - Fine details + higher

    private static final void Logd(int lev, String msgFormat, Object ... args) {
        if (lev <= loglev) {
            Log.d(TAG, String.format(msgFormat, args));
        }
    }

    public LocationSvc(CMA appContext) {
        Logd(1, "Opening Location Server");

        mApp = appContext;

        // The application context is used so the manager is not tied to a single activity.
        mLocationManager = (LocationManager)mApp.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

    }

    // Request location updates
    // Returns 0 on success, 1 on fail because no provider/permission
    // 2 on security exception.
    final private String PROVIDER = LocationManager.GPS_PROVIDER;
    final private int INTERVAL = 300000; // ms

    public int start() {
        // Stays 0 when updates are already running, so a repeated start reports success without
        // registering again.
        int rv = 0;
        if (running == false) {
            Logd(1, "start while not running");
            if (mLocationManager.isProviderEnabled(PROVIDER) == false) {
                Logd(1, "no Location provider/no permissions");
                rv = 1;
                running = false;
            } else {
                try {
                    // Updates arrive no more often than every INTERVAL milliseconds and only after
                    // at least 5 metres of movement.
                    mLocationManager.requestLocationUpdates(PROVIDER, INTERVAL, 5.0f, this);
                    running = true;
                } catch (IllegalArgumentException e) {
                    Logd(1, "requestLocationUpdates failed because of no provider");
                    rv = 1;
                    running = false;
                } catch (SecurityException e) {
                    Logd(1, "requestLocationUpdates failed because lacking permissions");
                    rv = 2;
                    running = false;
                }
            }
        }
        return rv;
    }

    // Stop location updates
    public void stop() {
        if (running) {
            Logd(1, "stop while running");
            mLocationManager.removeUpdates(this);
            running = false;
        }
    }

    @Override public void onLocationChanged(Location location) {
        Logd(2, "onLocationChanged");
        // Stored as a copy, so later changes to the object the framework passed in do not alter
        // the cached fix.
        mLocation = new Location(location);
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override public void onProviderEnabled(String provider) {}

    @Override public void onProviderDisabled(String provider) {}

    // Return non-null location only if we are running, and
    // we have a location at least 1.5 seconds old
    public Location get() {
        Location rv = null;
        // The cached fix is kept after stop, but get returns null until start succeeds again.
        if (running != true) {
            Logd(2, "get: not running, returning null");
        } else {
            if (mLocation == null) {
                Logd(2, "get: calling getLastKnownLocation");
                // Falls back to the provider's last known fix, which may itself be null.
                mLocation = mLocationManager.getLastKnownLocation(PROVIDER);
            }

            // A fix must be at least 1.5 s (1500000000 ns) old on the elapsed-realtime clock. A
            // fix taken at 10.0 s and checked at 11.0 s is 1.0 s old, so it is rejected and
            // reported as out of date.
            if (mLocation != null && (SystemClock.elapsedRealtimeNanos() - mLocation.getElapsedRealtimeNanos()) >= 1500000000L) {
                Logd(2, "get: returning lat %f long %f", mLocation.getLatitude(), mLocation.getLongitude());
                rv = mLocation;
            } else if (mLocation == null) {
                Logd(2, "get: location null");
            } else {
                Logd(2, "get: location out of date (%f secs)",
                        (SystemClock.elapsedRealtimeNanos() - mLocation.getElapsedRealtimeNanos()) / 1000000000.0);
            }
        }
        return rv;
    }
}
