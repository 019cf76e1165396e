// Stand-in for the old net.sourceforge.zmanim ZmanimCalendar, not the real library: the served
// kosherjava ComplexZmanimCalendar, plus the names the code calls that kosherjava spells otherwise.
package net.sourceforge.zmanim;

import com.kosherjava.zmanim.ComplexZmanimCalendar;

import net.sourceforge.zmanim.util.GeoLocation;

import java.util.Date;

/**
 * All times come from kosherjava and are null where the sun does not reach the depression asked
 * for. Offsets in minutes count from sunrise or sunset as kosherjava's own fixed-minute zmanim do
 * (getAlos72, getTzais72), so getTzaisWithOffset(72) equals getTzais72().
 */
public class ZmanimCalendar extends ComplexZmanimCalendar {

    private static final long MINUTE_MILLIS = 60 * 1000L;

    public ZmanimCalendar(GeoLocation location) {
        super(location);
    }

    /** Sea-level sunset minus the candle lighting offset. */
    public Date getCandelLighting() {
        return getCandleLighting();
    }

    /** The default earliest tallis and tefillin: misheyakir at 10.2 degrees below the horizon. */
    public Date getEarliestTallis() {
        return getMisheyakir10Point2Degrees();
    }

    /** Misheyakir at 11.5 degrees. */
    public Date getEarliestTallis11Point5() {
        return getMisheyakir11Point5Degrees();
    }

    /** Misheyakir at 11 degrees. */
    public Date getEarliestTallis11Point0() {
        return getMisheyakir11Degrees();
    }

    /** Misheyakir at 10 degrees. */
    public Date getEarliestTallis10Point0() {
        return getSunriseOffsetByDegrees(GEOMETRIC_ZENITH + 10);
    }

    /** Sunrise minus minutes. */
    public Date getEarliestTallisWithMins(int minutes) {
        return getTimeOffset(getElevationAdjustedSunrise(), -minutes * MINUTE_MILLIS);
    }

    /** Sunset plus minutes. */
    public Date getTzaisWithOffset(int minutes) {
        return getTimeOffset(getElevationAdjustedSunset(), minutes * MINUTE_MILLIS);
    }

    /** Tzais when the sun is 6 degrees below the horizon. */
    public Date getTzais6() {
        return getSunsetOffsetByDegrees(GEOMETRIC_ZENITH + 6);
    }

    /** Tzais when the sun is 9.5 degrees below the horizon. */
    public Date getTzais95() {
        return getSunsetOffsetByDegrees(GEOMETRIC_ZENITH + 9.5);
    }

    /**
     * Rabbeinu Tam's tzais by degrees: 16.1 below the horizon. FragmentZmanim labels it "R' Tam 16.1"
     * and shows getTzais72 for the 72-minute reckoning.
     */
    public Date getTzaisRTaam() {
        return getTzais16Point1Degrees();
    }
}
