/*
 * Builds AppApiClient instances for the configured server's app.json.php endpoint without sending
 * them. Each public factory fills its request-specific parameters and hands them to
 * createApiClient. createApiClient adds shared device, locale, stored-token and push-token
 * parameters, then attaches WebView cookies for the server URL as both a Cookie header and
 * separate parameters. All clients share one lazily built OkHttpClient, and setToken saves the
 * token that later requests read back.
 */
package com.lorlazo.app.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenrirex.app.RBAppInfo;
import com.zenrirex.util.CrashlyticsHelper;
import com.zenrirex.util.RBLog;
import com.zenrirex.web.RBApiClientParams;
import com.zenrirex.web.RBOkHttpBuilder;
import com.lorlazo.app.MyApplication;

import java.util.Locale;

import okhttp3.OkHttpClient;

public class AppWebService {
    /**
     * Set on first use by createHttpClient and reused after that, so the headers and auth chosen
     * then apply to every later client.
     */
    private static OkHttpClient httpClient;


    private static AppApiClient createApiClient(Context c, String actionName, String url, RBApiClientParams params, boolean addToken) {
        // A null params is replaced with a fresh instance so common and cookie parameters can
        // still be appended.
        if (params == null) {
            params = new RBApiClientParams();
        }

        appendCommonParams(c, params);

        AppApiClient apiClient = new AppApiClient(c, createHttpClient(c), url, params);
        String cookie = null;
        // Any CookieManager failure is logged and treated as no cookie, so the client is still
        // returned, just without cookie data.
        try {
            CookieManager manager = CookieManager.getInstance();
            if (manager.hasCookies()) {
                cookie = manager.getCookie(MyApplication.getConfig(c).appConfig.SC_URL);
            }
        } catch (Exception e) {
            RBLog.e(e);
        }

        if (cookie != null) {
            apiClient.addHTTPHeader("Cookie", cookie);
            // Each cookie is also sent as a request parameter
            String[] cookies = cookie.split("[;]");
            // Example: "a=1; b=x=y; c" yields a=1 and b=x=y, and c is skipped because it has no
            // '='. The limit of 2 keeps any later '=' inside the value.
            for (String singleCookie : cookies) {
                String[] nameAndValue = singleCookie.trim().split("[=]", 2);
                if (nameAndValue.length > 1) {
                    params.append(nameAndValue[0], nameAndValue[1]);
                }

            }
        }

        return apiClient;
    }

    private static void appendCommonParams(Context context, RBApiClientParams params) {
        params.append("app", "YOUR_APP_PACKAGE");
        params.append("app_version", 104);
        params.append("os", "Android");
        params.append("os_version", Build.VERSION.SDK_INT);
        params.append("_apiversion", 1);

        //Locale info
        Locale locale = Locale.getDefault();
        params.append("locale", locale.getDisplayName());

        //Device info
        String deviceName = "";
        // Sent as manufacturer and model joined by a colon, while device_name is always empty.
        String deviceSpecifics = Build.MANUFACTURER + ":" + Build.MODEL;
        params.append("device_name", deviceName);
        params.append("device_model", deviceSpecifics);
        //Saved Token Params
        params.append("_token", getStoredToken(context));
        params.append("HTTP_X_SC_APP_ID", "YOUR_APP_ID");

        // pushToken is added only when Firebase returns a non-empty token; a null result just
        // leaves it out.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null && !token.isEmpty()) {
            params.append("pushToken", token);
        }

    }

    /**
     * Reports a beacon enter or exit event: enter selects state "enter", otherwise "exit", and
     * every beacon reading is passed through as a string.
     */
    public static AppApiClient beaconHit(Context c, String beacon_udid, String beacon_major, String beacon_minor, String beacon_accuracy, String beacon_rssi, String beacon_proximity, boolean enter) {
        String url = MyApplication.getConfig(c).appConfig.SC_URL+"app.json.php";
        RBApiClientParams params = new RBApiClientParams();
        params.append("action", "beacon_hit");
        params.append("beacon_udid", beacon_udid);
        params.append("beacon_major", beacon_major);
        params.append("beacon_minor", beacon_minor);
        params.append("beacon_accuracy", beacon_accuracy);
        params.append("beacon_rssi", beacon_rssi);
        params.append("beacon_proximity", beacon_proximity);
        params.append("state", enter ? "enter": "exit");
        return createApiClient(c,"beaconHit",url, params, true);
    }

    private static OkHttpClient createHttpClient(Context c) {
        // Only the first call configures the builder, so the Context and server URL seen at that
        // moment decide the headers and whether basic auth is added.
        if (httpClient == null) {
            RBOkHttpBuilder builder = new RBOkHttpBuilder("RBWebService");
            builder.addHeader("_app_version", RBAppInfo.appVersionString);
            builder.addHeader("_os", RBAppInfo.os);
            builder.addHeader("_os_version", Build.VERSION.SDK_INT);
            builder.addHeader("_apiversion", 1);


            // Basic auth is added only when the configured server URL contains the development
            // host fragment.
            if (MyApplication.getConfig(c).appConfig.SC_URL.contains(".devhost.example"))  {
                builder.addBasicAuth("USERNAME", "PASSWORD");
            }

            builder.setUserAgent(RBAppInfo.userAgentString + " SCAPP");
            httpClient = builder.build(c);
        }


        return httpClient;
    }


    private static String getStoredToken(Context c) {
        SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getString("PREF_KEY_TOKEN", null);
    }


    /**
     * Sends fb_token with no action parameter, alongside the common parameters.
     */
    public static AppApiClient fbLoginToServer(Context c, String fb_token) {
        String url = MyApplication.getConfig(c).appConfig.SC_URL+"app.json.php";
        RBApiClientParams params = new RBApiClientParams();
        params.append("fb_token", fb_token);
        return createApiClient(c,"fbLoginToServer",url, params, false);
    }


    public static AppApiClient grabData(final Context c) {
        // Sends only the common and cookie parameters, with no action field.
        return createApiClient(c,"grabData",MyApplication.getConfig(c).appConfig.SC_URL+"app.json.php", new RBApiClientParams(), true);
    }


    public static AppApiClient push(Context c) {
        String url = MyApplication.getConfig(c).appConfig.SC_URL+"app.json.php";
        RBApiClientParams params = new RBApiClientParams();
        params.append("action", "push");
        return createApiClient(c,"push",url, params, true);
    }

    public static AppApiClient sendPushTrackBackWithUuid(Context c, String uuid, String link) {
        String url = MyApplication.getConfig(c).appConfig.SC_URL+"app.json.php";
        RBApiClientParams params = new RBApiClientParams();
        params.append("action", "push_read");
        params.append("uuid", uuid);
        params.append("url", link);
        return createApiClient(c,"sendPushTrackBackWithUuid",url, params, false);

    }

    public static void setToken(Context c,String token) {
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the read-back below already sees the new token.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("PREF_KEY_TOKEN",token).apply();
        CrashlyticsHelper.setString("token", getStoredToken(c));
    }

}
