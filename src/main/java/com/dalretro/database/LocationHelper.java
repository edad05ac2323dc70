/*
 * Gives the device's last known location without asking for fresh updates. It prefers the GPS
 * provider's cached fix, falls back to the network provider's, and returns null when neither has
 * one.
 */
package com.dalretro.database;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

public class LocationHelper {

    private LocationManager locationManager;
    private Context context;

    public LocationHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns null without asking the providers when neither location permission is granted.
     */
    public Location getLocation() {

        // The LocationManager is looked up on first use and reused on later calls.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        return location;
    }

}
