/*
 * Represents a saved location record that can be filled from a local row, a JSON sync record, a
 * GeoNames result or the device's current fix, and written back through pack. Each source sets its
 * own defaults for isAuto, canEdit and the sync fields. The device-fix constructor also picks a
 * display name that reflects the search state. toGeoLocation turns the record into a GeoLocation
 * for time calculations and returns null when coordinates are missing.
 */
package com.zenrirex.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.zenrirex.model.RBBaseModel;
import com.zenrirex.model.RBModelDBHelper;
import com.zenrirex.model.Repackable;
import com.zenrirex.model.Unpackable;
import com.zenrirex.model.UnpackableJSON;
import com.zenrirex.siddurlib.R;
import com.zenrirex.siddurlib.SiddurSettings;
import com.zenrirex.util.MathUtil;
import com.zenrirex.util.RBLog;
import com.zenrirex.util.Util;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.sourceforge.zmanim.util.GeoLocation;

import org.json.JSONObject;

public class SiddurLibLocation extends RBBaseModel implements RBModelDBHelper.ModelWithId {
    public Integer _id;

    public String name;

    public String city;
    public String state;
    public String zip;
    public String country;

    public Double elevation;

    /**
     * Time zone ID string, resolved with TimeZone.getTimeZone in toGeoLocation.
     */
    public String timeZone;
    public Double latitude;
    public Double longitude;
    public Boolean inIsrael;
    public Integer candleLightingOffset;

    /**
     * The device-location constructor sets this true; the JSON and GeoNames paths set it false.
     */
    public Boolean isAuto;
    public Boolean canEdit;
    public Integer sort_order;

    // these are used for web sync
    public String GUID;
    public String dateModified;
    public Boolean isDeleted;
    public Boolean syncStatus;

    // not packed
    public transient Long autoWhen;

    public SiddurLibLocation() {
    }

    @Override
    public Integer getID() {
        return _id;
    }

    public boolean hasLatLng() {
        return (latitude != null && longitude != null);
    }

    /**
     * Compares coordinates only, ignoring name and elevation; a null argument gives false.
     */
    public boolean isEqualLatLng(SiddurLibLocation loc) {
        if (loc == null) return false;
        return Util.safeEqual(latitude, loc.latitude) && Util.safeEqual(longitude, loc.longitude);
    }

    /**
     * The key names match exactly those the non-JSON branch of unpack reads, so a packed record
     * restores through that branch. autoWhen is not written.
     */
    @Override
    protected void pack(Repackable packable) {
        super.pack(packable);
        packable.putInteger("_id", _id);
        packable.putString("name", name);
        packable.putString("city", city);
        packable.putString("state", state);
        packable.putString("zip", zip);
        packable.putString("country", country);
        packable.putDouble("elevation", elevation);
        packable.putString("timeZone", timeZone);
        packable.putDouble("latitude", latitude);
        packable.putDouble("longitude", longitude);
        packable.putBoolean("inIsrael", inIsrael);
        packable.putInteger("candleLightingOffset", candleLightingOffset);
        packable.putBoolean("isAuto", isAuto);
        packable.putBoolean("canEdit", canEdit);
        packable.putInteger("sort_order", sort_order);

        packable.putString("GUID", GUID);
        packable.putString("dateModified", dateModified);
        packable.putBoolean("isDeleted", isDeleted);
        packable.putBoolean("syncStatus", syncStatus);
    }

    @Override
    public void setID(Integer id) {
        this._id = id;
    }

    /**
     * For example, elevation -12 becomes 0, latitude 95 clamps to 90, and a null name becomes
     * Location. A missing time zone ID falls back to the device default, while an unrecognized ID
     * yields GMT from TimeZone.getTimeZone.
     */
    public GeoLocation toGeoLocation() {
        TimeZone tz = null;
        if (timeZone != null) {
            try {
                tz = TimeZone.getTimeZone(timeZone);
            } catch (Exception ex) {
                RBLog.e(ex);
            }
        }
        if (tz == null) tz = TimeZone.getDefault();

        Double latitude = this.latitude;
        Double longitude = this.longitude;
        Double altitude = this.elevation;
        if (latitude == null || longitude == null) return null;
        if (altitude == null || altitude < 0) altitude = 0d;
        latitude = MathUtil.clamp(latitude, -90, 90);
        longitude = MathUtil.clamp(longitude, -180, 180);
        String name = this.name != null ? this.name : "Location";

        return new GeoLocation(name, latitude, longitude, altitude, tz);
    }

    @Override
    protected void unpack(Unpackable unpackable) {
        super.unpack(unpackable);
        // JSON records use different key names (altitude, time_zone, and id for GUID) and compare
        // flag fields against the string Y. This branch leaves _id, city, state, zip, country and
        // sort_order unchanged.
        if (unpackable instanceof UnpackableJSON) {
            name = unpackable.getString("name");
            elevation = unpackable.getDouble("altitude");
            timeZone = unpackable.getString("time_zone");
            latitude = unpackable.getDouble("latitude");
            longitude = unpackable.getDouble("longitude");
            inIsrael = Util.safeEqual(unpackable.getString("in_israel"), "Y");
            candleLightingOffset = unpackable.getInteger("candle_lighting_offset");
            // JSON-sourced records are always manual and editable, with syncStatus cleared.
            isAuto = false;
            canEdit = true;
            GUID = unpackable.getString("id");
            dateModified = unpackable.getString("date_modified");
            isDeleted = Util.safeEqual(unpackable.getString("is_deleted"), "Y");
            syncStatus = false;
        } else {
            _id = unpackable.getInteger("_id");
            name = unpackable.getString("name");
            city = unpackable.getString("city");
            state = unpackable.getString("state");
            zip = unpackable.getString("zip");
            country = unpackable.getString("country");
            elevation = unpackable.getDouble("elevation");
            timeZone = unpackable.getString("timeZone");
            latitude = unpackable.getDouble("latitude");
            longitude = unpackable.getDouble("longitude");
            // Missing flags default to false, except canEdit, which defaults to true.
            inIsrael = unpackable.getBoolean("inIsrael", false);
            candleLightingOffset = unpackable.getInteger("candleLightingOffset");
            isAuto = unpackable.getBoolean("isAuto", false);
            canEdit = unpackable.getBoolean("canEdit", true);
            sort_order = unpackable.getInteger("sort_order");
            GUID = unpackable.getString("GUID");
            dateModified = unpackable.getString("dateModified");
            isDeleted = unpackable.getBoolean("isDeleted", false);
            syncStatus = unpackable.getBoolean("syncStatus", false);
        }
    }

    /**
     * Builds the name by joining the non-empty place name, adminCode1, zip and countryCode with
     * spaces, so Paris, 11, empty and FR give "Paris 11 FR". The city, state, zip and country
     * fields themselves are never assigned here.
     */
    public void unpackFromGeoNames(JSONObject json) {
        String name = json.optString("name");
        String state = json.optString("adminCode1");
        String zip = json.optString("zip");
        String country = json.optString("countryCode");

        // Missing elevation or coordinates become 0 rather than null.
        this.elevation = json.optDouble("elevation", 0);
        this.timeZone = json.optJSONObject("timezone").optString("timeZoneId");
        this.latitude = json.optDouble("lat", 0);
        this.longitude = json.optDouble("lng", 0);

        // The rename happens before the Jerusalem check below, so West Jerusalem also gets the
        // Jerusalem values.
        if (name.equals("West Jerusalem")) name = "Jerusalem";
        this.name = "";
        if (name != null && name.length() > 0) {
            if (this.name.length() > 0) this.name += " ";
            this.name += name;
        }
        if (state != null && state.length() > 0) {
            if (this.name.length() > 0) this.name += " ";
            this.name += state;
        }
        if (zip != null && zip.length() > 0) {
            if (this.name.length() > 0) this.name += " ";
            this.name += zip;
        }
        // inIsrael and candleLightingOffset are set only when a country code is present; otherwise
        // they keep their previous values.
        if (country != null && country.length() > 0) {
            if (this.name.length() > 0) this.name += " ";
            this.name += country;

            this.inIsrael = country.equals("IL");
            // For IL with the name Jerusalem, the offset becomes 40 and the elevation is
            // overridden with 800. Any other case with a country code gets 18 and keeps the
            // GeoNames elevation.
            if (this.inIsrael && name != null && name.equals("Jerusalem")) {
                this.candleLightingOffset = 40;
                this.elevation = 800d;
            } else {
                this.candleLightingOffset = 18;
            }
        }

        // Resets the record as a new manual entry with no GUID, so it is not tied to any synced
        // row.
        this.isAuto = false;
        this.canEdit = true;
        this.GUID = null;
        this.dateModified = null;
        this.isDeleted = false;
        this.syncStatus = false;
    }

    /**
     * Takes a one-time snapshot of the helper's fix, addresses and state as an auto, non-editable
     * record; later fixes need a new instance.
     */
    public SiddurLibLocation(Context context, RBLocationHelper auto) {
        Location l = auto.getLocation();
        List<Address> addresses = auto.getAddresses();
        RBLocationHelper.STATE state = auto.getState();

        // The first address's display name wins if any address exists. Otherwise a fix is named
        // current location after a successful search and last known location in any other state.
        // Without a fix, the name shows searching or no location found.
        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            this.name = RBLocationHelper.getDisplayNameForAddress(address);
            this.country = address.getCountryCode();
            this.zip = address.getPostalCode();
            // Without a country code, inIsrael stays null rather than false.
            if (address.getCountryCode() != null) {
                this.inIsrael = addresses.get(0).getCountryCode().equals("IL");
            }
        } else if (l != null) {
            if (state == RBLocationHelper.STATE.SUCCESS) {
                this.name = context.getString(R.string.current_location);
            } else {
                this.name = context.getString(R.string.last_known_location);
            }
            this.country = null;
            this.zip = null;
            this.inIsrael = false;
        } else {
            if (state == RBLocationHelper.STATE.SEARCHING) {
                this.name = context.getString(R.string.searching_for_location);
            } else {
                this.name = context.getString(R.string.no_location_found);
            }
            this.country = null;
            this.zip = null;
            this.inIsrael = false;
        }
        this.city = null;
        this.state = null;

        // Coordinates come only from the fix, so an address without a fix leaves latitude and
        // longitude null, and toGeoLocation then returns null.
        if (l != null) {
            this.elevation = l.getAltitude();
            this.latitude = l.getLatitude();
            this.longitude = l.getLongitude();
            this.autoWhen = l.getTime();
        } else {
            this.elevation = null;
            this.latitude = null;
            this.longitude = null;
        }

        // The offset comes from user settings and the zone from the device's current default, not
        // from the address or the coordinates.
        this.candleLightingOffset = SiddurSettings.getCandleLightingOffset(context);
        Calendar calendar = Calendar.getInstance();
        this.timeZone = calendar.getTimeZone().getID();

        this.isAuto = true;
        this.canEdit = false;
        this.GUID = null;
        this.dateModified = null;
        this.isDeleted = false;
        this.syncStatus = false;
    }

}
