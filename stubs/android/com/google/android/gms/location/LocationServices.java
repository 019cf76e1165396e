// Stand-in for Google Play services' LocationServices, not the real library.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * FusedLocationApi hands on to android.location.LocationManager.
 */
public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
