/*
 * Gson mapping of one entry in the navMenu array of config.json; its icon name is resolved to a
 * drawable resource only when asked.
 */
package com.lorlazo.app.config;

import android.content.Context;

import androidx.annotation.DrawableRes;

import com.google.gson.annotations.SerializedName;
import com.lorlazo.app.AppUtil;

public class NavMenuItem {
    @SerializedName("lbl")
    public String lbl;

    @SerializedName("url")
    public String url;

    @SerializedName("icon")
    public String icon;

    @SerializedName("open_in_safari")
    public String open_in_safari;

    /**
     * The icon string is handed to AppUtil.parseDrawable, and its result is returned unchanged.
     */
    public Integer getIconRes(Context ctx) {
        @DrawableRes Integer res = AppUtil.parseDrawable(ctx, icon);
        return res;
    }
}
