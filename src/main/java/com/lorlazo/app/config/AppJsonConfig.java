/*
 * Root Gson mapping of config.json, loaded by MyApplication.onCreate and split into three
 * sections.
 */
package com.lorlazo.app.config;

import com.google.gson.annotations.SerializedName;

public class AppJsonConfig {
    @SerializedName("appConfig")
    public AppConfig appConfig;

    @SerializedName("appTheme")
    public AppTheme appTheme;

    @SerializedName("navMenu")
    public NavMenuItem[] navMenu;
}
