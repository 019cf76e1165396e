// Stand-in for Google Play services' FusedLocationProviderApi, not the real library.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * It hands on to android.location.LocationManager: the last location is the newest last known fix
 * of the enabled providers, and updates come from every enabled provider (passive only when none
 * is), at the request's fastest interval and smallest displacement, on the main thread. Missing
 * location permission surfaces as LocationManager's SecurityException.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        // The client need not be connected here, unlike the real API, which throws when the
        // GoogleApiClient is not yet connected.
        LocationManager lm = locationManager(client);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime()))
                best = l;
        }
        return best;
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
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
        LocationManager lm = locationManager(client);
        List<String> providers = new ArrayList<>(lm.getProviders(true));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        if (providers.isEmpty())
            providers.add(LocationManager.PASSIVE_PROVIDER);
        for (String provider : providers) {
            lm.requestLocationUpdates(provider, request.getFastestInterval(), request.getSmallestDisplacement(),
                platformListener, Looper.getMainLooper());
        }
        registered.put(listener, platformListener);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = registered.remove(listener);
        if (platformListener != null)
            locationManager(client).removeUpdates(platformListener);
    }
}
