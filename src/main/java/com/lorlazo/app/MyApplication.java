/*
 * Application subclass that, on creation, reads the bundled config.json asset and maps it with
 * Gson into an AppJsonConfig held for the life of the process. Other components reach that config
 * through the static getters, which cast the application context to this class.
 */
package com.lorlazo.app;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrirex.app.RBApp;
import com.zenrirex.util.RBIoUtil;
import com.zenrirex.util.RBLog;
import com.lorlazo.app.config.AppJsonConfig;

import java.io.IOException;
import java.io.InputStreamReader;

public class MyApplication extends RBApp {
    private AppJsonConfig config;

    /**
     * Works only while the application object is this class; with any other Application type the
     * cast throws.
     */
    public static MyApplication get(Context ctx) {
        return (MyApplication) ctx.getApplicationContext();
    }

    public static AppJsonConfig getConfig(Context ctx) {
        return MyApplication.get(ctx).config;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        InputStreamReader reader = null;
        try {
            // The reader is closed in the finally block whether parsing succeeds or not.
            reader = new InputStreamReader(getAssets().open("config.json"));
            JsonElement je = new JsonParser().parse(reader);
            JsonObject json = je.getAsJsonObject();


            Gson configGson = new Gson();
            config = configGson.fromJson(json, AppJsonConfig.class);
        } catch (IOException e) {
            RBLog.e(e, true);
        } finally {
            RBIoUtil.closeSilently(reader);
        }

    }

}
