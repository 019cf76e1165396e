// Stand-in for the old net.sourceforge.zmanim GeoLocation, not the real library: the served
// kosherjava GeoLocation under the name the code imports.
package net.sourceforge.zmanim.util;

import java.util.TimeZone;

public class GeoLocation extends com.kosherjava.zmanim.util.GeoLocation {

    public GeoLocation(String name, double latitude, double longitude, double elevation, TimeZone timeZone) {
        super(name, latitude, longitude, elevation, timeZone);
    }
}
