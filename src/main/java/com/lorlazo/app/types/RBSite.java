/*
 * Model for a site record, moved between its public String fields and the RBBaseModel pack/unpack
 * format. pack writes each field under a key spelled exactly like the field, and unpack reads the
 * same thirty keys back in the same order, so the two lists form one contract. RBGrabDataResponse
 * embeds an instance, packing it through packToJSON and rebuilding it with fromJSON.
 */
package com.lorlazo.app.types;

import com.zenrirex.model.RBBaseModel;
import com.zenrirex.model.Repackable;
import com.zenrirex.model.Unpackable;

public class RBSite extends RBBaseModel {
    /**
     * All thirty fields are Strings, including the coordinates, the offsets and is_ashkenazis, so
     * any numeric or boolean reading has to be parsed by whoever uses them.
     */
    public String name;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String zip;
    public String country;
    public String phone;
    public String email;
    public String url;
    public String timezone;
    public String latitude;
    public String longitude;
    public String elevation;
    public String candlelighting_offset;
    public String havdalah_offset;
    public String site_sponsor;
    public String site_sponsor_link;
    public String app_message;
    public String app_message_link;
    public String fb_app_id;
    public String currency_symbol;
    public String beacon_udid;
    public String beacon_major;
    public String beacon_minor;
    public String tzais_formula;
    public String alos_formula;
    public String earliest_tallis_offset;
    public String is_ashkenazis;
    public String donate_page_text;

    /**
     * pack is public here while unpack stays protected, so other classes can call pack directly.
     */
    @Override
    public void pack(Repackable dst) {
        // The superclass packs its own keys first, and these are added after them to the same
        // destination.
        super.pack(dst);

        // Keys must stay spelled the same as the ones read in unpack, or values written here are
        // lost on the way back.
        dst.putString("name", name);
        dst.putString("address1", address1);
        dst.putString("address2", address2);
        dst.putString("city", city);
        dst.putString("state", state);
        dst.putString("zip", zip);
        dst.putString("country", country);
        dst.putString("phone", phone);
        dst.putString("email", email);
        dst.putString("url", url);
        dst.putString("timezone", timezone);
        // Latitude, longitude and elevation are passed through as text, with no conversion or
        // range check.
        dst.putString("latitude", latitude);
        dst.putString("longitude", longitude);
        dst.putString("elevation", elevation);
        dst.putString("candlelighting_offset", candlelighting_offset);
        dst.putString("havdalah_offset", havdalah_offset);
        dst.putString("site_sponsor", site_sponsor);
        dst.putString("site_sponsor_link", site_sponsor_link);
        dst.putString("app_message", app_message);
        dst.putString("app_message_link", app_message_link);
        dst.putString("fb_app_id", fb_app_id);
        dst.putString("currency_symbol", currency_symbol);
        // Beacon identifiers are stored as strings too, so major and minor are not held to an
        // integer range here.
        dst.putString("beacon_udid", beacon_udid);
        dst.putString("beacon_major", beacon_major);
        dst.putString("beacon_minor", beacon_minor);
        dst.putString("tzais_formula", tzais_formula);
        dst.putString("alos_formula", alos_formula);
        dst.putString("earliest_tallis_offset", earliest_tallis_offset);
        dst.putString("is_ashkenazis", is_ashkenazis);
        dst.putString("donate_page_text", donate_page_text);
    }

    /**
     * Counterpart of pack: every field is overwritten from src, and none keeps an earlier value.
     */
    @Override
    protected void unpack(Unpackable src) {
        // Base fields are restored first, in the same order used by pack.
        super.unpack(src);

        name = src.getString("name");
        address1 = src.getString("address1");
        address2 = src.getString("address2");
        city = src.getString("city");
        state = src.getString("state");
        zip = src.getString("zip");
        country = src.getString("country");
        phone = src.getString("phone");
        email = src.getString("email");
        url = src.getString("url");
        timezone = src.getString("timezone");
        latitude = src.getString("latitude");
        longitude = src.getString("longitude");
        elevation = src.getString("elevation");
        candlelighting_offset = src.getString("candlelighting_offset");
        havdalah_offset = src.getString("havdalah_offset");
        site_sponsor = src.getString("site_sponsor");
        site_sponsor_link = src.getString("site_sponsor_link");
        app_message = src.getString("app_message");
        app_message_link = src.getString("app_message_link");
        fb_app_id = src.getString("fb_app_id");
        currency_symbol = src.getString("currency_symbol");
        beacon_udid = src.getString("beacon_udid");
        beacon_major = src.getString("beacon_major");
        beacon_minor = src.getString("beacon_minor");
        tzais_formula = src.getString("tzais_formula");
        alos_formula = src.getString("alos_formula");
        earliest_tallis_offset = src.getString("earliest_tallis_offset");
        // is_ashkenazis is read with getString rather than getBoolean, so it holds whatever text
        // form the source supplies.
        is_ashkenazis = src.getString("is_ashkenazis");
        donate_page_text = src.getString("donate_page_text");
    }
}
