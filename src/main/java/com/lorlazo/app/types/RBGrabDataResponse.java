/*
 * Model for a grab-data reply, converting its fields to and from the RBBaseModel pack/unpack
 * format. Flat fields use keys spelled like the fields, and the nested RBSite goes through its own
 * model methods.
 */
package com.lorlazo.app.types;

import com.zenrirex.model.RBBaseModel;
import com.zenrirex.model.Repackable;
import com.zenrirex.model.Unpackable;

import org.json.JSONObject;

/**
 * Result from a "grab data" reply.
 */
public class RBGrabDataResponse extends RBBaseModel {
    public String token;
    public RBSite site;
    public String nav;
    public String donate_url;
    public String ext_url;
    public Boolean is_logged_in;
    public String sam_id;
    public String first_name;
    public String last_name;

    @Override
    protected void pack(Repackable dst) {
        super.pack(dst);

        dst.putString("token", token);
        // The site is stored as its packToJSON text, or as null when there is no site.
        dst.putString("site", site != null ? site.packToJSON().toString() : null);
        dst.putString("nav", nav);
        dst.putString("donate_url", donate_url);
        dst.putString("ext_url", ext_url);
        dst.putBoolean("is_logged_in", is_logged_in);
        dst.putString("sam_id", sam_id);
        dst.putString("first_name", first_name);
        dst.putString("last_name", last_name);
    }

    @Override
    protected void unpack(Unpackable src) {
        // Superclass fields are unpacked before this class's own fields.
        super.unpack(src);

        token = src.getString("token");
        nav = src.getString("nav");
        donate_url = src.getString("donate_url");
        ext_url = src.getString("ext_url");
        is_logged_in = src.getBoolean("is_logged_in");
        sam_id = src.getString("sam_id");
        first_name = src.getString("first_name");
        last_name = src.getString("last_name");

        // The site is assigned only when src yields a JSON object for the key; otherwise the
        // current site is kept.
        JSONObject o = src.getJSONObject("site");
        if (null != o) {
            site = fromJSON(RBSite.class, o);
        }
    }

}
