/*
 * The writing side of the adapters: it extends the Unpackable reader with typed put methods. Each
 * primitive and boxed put overload forwards to one abstract putX per type, so a subclass
 * implements only those and decides how null is stored. JSON objects, JSON arrays and model lists
 * can also be stored as strings through putString.
 */
package com.zenrirex.model;

import androidx.annotation.Nullable;

import com.zenrirex.util.RBLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Repackable extends Unpackable {
    public abstract void putBoolean(String key, Boolean value);
    /**
     * Pack code can call put with either the primitive or the boxed form. Both reach the same
     * abstract method, and only the boxed form can carry null.
     */
    public void put(String key, boolean value) { putBoolean(key, value); }
    public void put(String key, Boolean value) { putBoolean(key, value); }
    public abstract void putDouble(String key, Double value);
    public void put(String key, double value) { putDouble(key, value); }
    public void put(String key, Double value) { putDouble(key, value); }
    public abstract void putFloat(String key, Float value);
    public void put(String key, float value) { putFloat(key, value); }
    public void put(String key, Float value) { putFloat(key, value); }
    public abstract void putInteger(String key, Integer value);
    public void put(String key, int value) { putInteger(key, value); }
    public void put(String key, Integer value) { putInteger(key, value); }
    public abstract void putLong(String key, Long value);
    public void put(String key, long value) { putLong(key, value); }
    public void put(String key, Long value) { putLong(key, value); }
    public abstract void putModel(String key, RBBaseModel model);
    public abstract void putModelList(String key, List<? extends RBBaseModel> models);
    public abstract void putString(String key, String value);
    public void put(String key, String value) { putString(key,value); }

    // Stored as the object's JSON string.
    public void putJSONObject(String key, JSONObject value) {
        putString(key, value == null ? null : value.toString()); }


    /**
     * Stores the list as a JSON array string of the packed models.
     *
     * @param key
     * @param models
     */
    public void putModelListAsJsonString(String key, @Nullable List<? extends RBBaseModel> models) {
        if (models == null || models.size() == 0) {
            // A null or empty list clears the value.
            putString(key, null);
            return;
        }
        // Each model is packed through packToJSON, so two models give a string shaped like
        // [{...},{...}]. Unpackable.getModelListAsJsonString reads this format back.
        try {
            JSONArray objects = new JSONArray();
            for (RBBaseModel m : models) {
                objects.put(m.packToJSON());
            }
            String objectAsString = objects.toString();
            putString(key, objectAsString);

        } catch (Exception e) {
            // If a model fails to pack, the exception is logged and putString is never reached, so
            // the key keeps whatever value it had.
            RBLog.e(e);
        }

    }

    // Stored as the array's JSON string.
    public void putJSONArray(String key, JSONArray value) {
        putString(key, value == null ? null : value.toString());
    }
}
