package com.dalretro.database;

import android.Manifest;
import android.content.Context;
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
     * The checkSelfPermission results are discarded, so getLastKnownLocation may throw
     * SecurityException without permission.
     */
    public Location getLocation() {

        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Prefers the GPS fix and falls back to the network provider; returns null if neither has
        // a fix.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        return location;
    }

}
