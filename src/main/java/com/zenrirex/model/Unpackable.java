/*
 * The reading side of the model adapters. Each value type has an abstract getter and a defaulted
 * overload that replaces a null result with the caller's value. JSON arrays, JSON objects and
 * model lists stored as strings are parsed back here. Parse errors are logged and give null, or an
 * empty list for model lists.
 */
package com.zenrirex.model;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrirex.util.RBLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Unpackable {
    public abstract Boolean getBoolean(String key);
    /**
     * For example, if getBoolean(key) returns null, getBoolean(key, true) returns true; a stored
     * false is returned as false and is not replaced.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = getBoolean(key);
        return value == null ? defaultValue : value;
    }

    public abstract Double getDouble(String key);
    public double getDouble(String key, double defaultValue) {
        Double value = getDouble(key);
        return value == null ? defaultValue : value;
    }

    public boolean isJson() { return false; }

    public abstract Float getFloat(String key);
    public float getFloat(String key, float defaultValue) {
        Float value = getFloat(key);
        return value == null ? defaultValue : value;
    }

    public abstract Integer getInteger(String key);
    public int getInteger(String key, int defaultValue) {
        Integer value = getInteger(key);
        return value == null ? defaultValue : value;
    }

    public abstract Long getLong(String key);
    public long getLong(String key, long defaultValue) {
        Long value = getLong(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The Uri may be null; how it is used is left to each adapter.
     */
    public abstract <T extends RBBaseModel> T getModel(Class<T> klass, String key, @Nullable Uri uri);
    public abstract <T extends RBBaseModel> ArrayList<T> getModelList(Class<T> klass, String key, @Nullable Uri uri);

    public abstract String getString(String key);
    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    // Parses the value stored as a JSON string.
    public JSONArray getJSONArray(String key) {
        // A missing key returns null without logging; only a present but malformed string reaches
        // the catch.
        String str = getString(key, null);
        try {
            return str == null ? null : new JSONArray(str);
        } catch (JSONException e) {
            RBLog.e(e, true);
            return null;
        }
    }
    public JSONObject getJSONObject(String key) {
        try {
            String strObj = getString(key);
            return strObj != null ? new JSONObject(strObj) : null;
        } catch (JSONException e) {
            RBLog.e(e, true);
            return null;
        }
    }

    /**
     * Accepts a json string like this:
     *
     * "[{
     *      "amount": 20000,
     *      "count": 100
     *      }, {
     *      "amount": 10000,
     *      "count": 99
     *      }]"
     *
     * You need to pass in the class type of the model; each element is unpacked into it.
     */
    public <T extends RBBaseModel> ArrayList<T> getModelListAsJsonString(@NonNull Class<T> theClass, @NonNull String key) {
        // getJSONArray already turns a missing key or malformed JSON into null, which falls
        // through to the empty list below.
        JSONArray jsonArray = getJSONArray(key);
        if (jsonArray != null) {
            try {
                // Elements that fail to unpack appear as null entries, because listFromJSON adds
                // whatever RBBaseModel.from returns.
                return RBBaseModel.listFromJSON(theClass, jsonArray);
            } catch (Exception ex) {
                RBLog.e(ex);
            }
        }

        // Return empty by default because you'll almost always NPE otherwise.
        return new ArrayList<>();
    }

}
