/*
 * Converts between JSONObject or JSONArray and the Android Bundle and ContentValues containers,
 * plus a null-aware string getter. The Bundle conversions accept only numbers, booleans and
 * character sequences and throw IllegalArgumentException on anything else. ContentValues entries
 * go to JSON unchanged, while JSON goes to ContentValues with every value turned into a string.
 */
package com.zenrirex.util;

import android.content.ContentValues;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RBJsonUtil {

    /**
     * Null values are skipped and a Float is widened to double before being put. The
     * IllegalArgumentException is unchecked, so it escapes past the declared JSONException and no
     * partial object is returned.
     */
    public static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        Iterator<String> iterator = bundle.keySet().iterator();
        JSONObject object = new JSONObject();

        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = bundle.get(key);
            if (value == null) {
                continue;
            }

            if (value instanceof Integer) {
                object.put(key, value);
            } else if (value instanceof Long) {
                object.put(key, value);
            } else if (value instanceof Boolean) {
                object.put(key, value);
            } else if (value instanceof Double) {
                object.put(key, value);
            } else if (value instanceof Float) {
                object.put(key, ((Float) value).doubleValue());
            } else if (value instanceof CharSequence) {
                object.put(key, value);
            } else {
                throw new IllegalArgumentException("Type not handled");
            }
        }
        return object;
    }

    /**
     * Each value is put unchanged, so the JSON holds whatever object types the ContentValues held.
     */
    public static JSONObject contentValuesToJson(ContentValues contentValues) throws JSONException {
        Set<Map.Entry<String, Object>> valueSet = contentValues.valueSet();
        JSONObject object = new JSONObject();

        for (Map.Entry<String, Object> entry : valueSet) {
            object.put(entry.getKey(), entry.getValue());
        }

        return object;
    }

    /**
     * A null object returns null, not an empty Bundle. Nested objects, arrays and JSONObject.NULL
     * match none of the handled types and reach the exception branch.
     */
    public static Bundle jsonToBundle(JSONObject object) throws JSONException {
        if (object == null) {
            return null;
        }
        JSONArray names = object.names();
        Bundle bundle = new Bundle();

        // names() is null for an object without mappings
        for (int i = 0; names != null && i < names.length(); i++) {
            String key = names.optString(i);
            Object value = object.get(key);
            if (value == null) {
                continue;
            }

            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof CharSequence) {
                bundle.putCharSequence(key, (CharSequence) value);
            } else {
                throw new IllegalArgumentException("Type not handled");
            }
        }
        return bundle;
    }

    /**
     * Every value is stored as its string form, so {"n": 5} becomes the string "5" and the
     * original typing is lost.
     */
    public static ContentValues jsonToContentValues(JSONObject object) {
        if (object == null) {
            return null;
        }
        JSONArray names = object.names();
        ContentValues contentValues = new ContentValues();

        // names() is null for an object without mappings
        for (int i = 0; names != null && i < names.length(); ++i) {
            String key = names.optString(i);
            contentValues.put(key, object.optString(key));
        }

        return contentValues;
    }

    public static String optString(JSONObject object, String key) {
        return optString(object, key, null);
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so either case yields
     * fallback rather than text; {"a": null} with fallback "x" gives "x".
     */
    public static String optString(@NonNull JSONObject object, @NonNull String key, @Nullable String fallback) {
        if (object.isNull(key)) {
            return fallback;
        } else {
            return object.optString(key, fallback);
        }
    }

    /**
     * optJSONObject yields null for elements that are not objects, and those are dropped, so
     * [{"a":1}, 5] gives a list of one entry. A null array returns null.
     */
    public static ArrayList<ContentValues> jsonToContentValues(JSONArray array) {
        if (array == null) {
            return null;
        }
        ArrayList<ContentValues> contentValues = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            ContentValues values = jsonToContentValues(array.optJSONObject(i));
            if (values != null) {
                contentValues.add(values);
            }
        }

        return contentValues;
    }
}
