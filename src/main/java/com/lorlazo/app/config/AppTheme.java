package com.lorlazo.app.config;

import com.google.gson.annotations.SerializedName;
import com.lorlazo.app.AppUtil;

/**
 * Colors are kept as raw strings and converted on every getter call; the header and layout fields
 * are never converted here.
 */
public class AppTheme {
    @SerializedName("colorPrimary")
    public String colorPrimary;

    @SerializedName("colorAccent")
    public String colorAccent;

    @SerializedName("scColor")
    public String scColor;

    @SerializedName("headerImage")
    public String headerImage;

    @SerializedName("headerLogo")
    public String headerLogo;

    @SerializedName("mainLayout")
    public String mainLayout;

    /**
     * Convert the primary color config string into an Android color integer.
     */
    public Integer getColorPrimary() {
        return AppUtil.parseColor(colorPrimary);
    }

    /**
     * Convert the sc color config string into an Android color integer.
     */
    public Integer getScColor() {
        return AppUtil.parseColor(scColor);
    }
}
