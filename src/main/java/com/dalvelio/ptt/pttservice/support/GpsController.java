/*
 * Relays device location updates onto EventBus through one process-wide instance. startGps first
 * drops any earlier registration, then registers the shared listener with every enabled provider
 * except the passive one. Each provider may report at most once per MIN_TIME, with no distance
 * filter. The listener copies each update, relabels it with PROVIDER and posts the copy. stopGps
 * unregisters the listener and forgets the manager, so a later startGps begins from scratch.
 */
package com.dalvelio.ptt.pttservice.support;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

/**
 * Follows the device's location and posts each fix on EventBus as a Location whose provider is
 * "MediaUpload".
 */
public class GpsController {
    /**
     * Subscribers can compare a Location's provider with this value to tell these relayed updates
     * from others.
     */
    public static final String PROVIDER = "MediaUpload";
    /**
     * Milliseconds between updates that requestLocationUpdates asks of each provider.
     */
    private static final long MIN_TIME = 5000;

    /**
     * Created eagerly when the class loads; every caller of instance() shares it and its
     * registration state.
     */
    private static GpsController inst = new GpsController();
    private LocationManager locationManager;

    public static GpsController instance() {
        return inst;
    }

    private LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Relabelling a copy leaves the Location object handed in by the system unchanged.
            Location fix = new Location(location);
            fix.setProvider(PROVIDER);
            EventBus.getDefault().post(fix);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public void startGps(Context context) {
        // Clears any previous registration, so repeated starts don't leave the listener attached
        // to an old manager.
        stopGps();
        // The application context keeps the manager from holding on to the caller's Activity.
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                // the passive provider hands on the other providers' fixes
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    // A distance of 0 means only the 5000 ms interval limits how often a provider
                    // reports.
                    locationManager.requestLocationUpdates(provider, MIN_TIME, 0, listener);
                }
            }
        } catch (SecurityException e) {
            // Without location permission the exception is printed and the loop ends there;
            // providers registered before it stay registered until stopGps.
            e.printStackTrace();
        }
    }

    public void stopGps() {
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
            locationManager = null;
        }
    }
}
