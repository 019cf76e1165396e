/*
 * Gson mapping for the appConfig section of the JSON configuration.
 */
package com.lorlazo.app.config;

import com.google.gson.annotations.SerializedName;

public class AppConfig {
    @SerializedName("SC_URL")
    public String SC_URL;

    @SerializedName("SC_IS_ASH")
    public Boolean SC_IS_ASH;

}
