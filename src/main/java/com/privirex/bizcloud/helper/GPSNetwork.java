package com.privirex.bizcloud.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;

/**
 * The network-provider counterpart of GPSNew, used by the OSM attendance screens. getLocation
 * never returns null: with no fix yet it gives a position at 0, 0.
 */
public class GPSNetwork extends GPSNew {

    public interface LocationListener {
        void onLocationUpdated(Location location);
    }

    public GPSNetwork(Context context, LocationListener listener) {
        super(context, listener::onLocationUpdated, LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Starts a fresh fix, reported to the listener.
     */
    public void requestLocation() {
        getLocation();
    }

    @NonNull
    @Override
    public Location getLocation() {
        Location location = super.getLocation();
        return location != null ? location : new Location(LocationManager.NETWORK_PROVIDER);
    }
}
