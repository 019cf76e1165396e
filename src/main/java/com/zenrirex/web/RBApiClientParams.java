/*
 * Collects request parameters as string pairs plus optional file parts and turns them into an
 * OkHttp form or multipart body, a GET URL, or log and export forms. Keys marked private are
 * masked as *PRIVATE_DATA* and files as *FILE_DATA* in toString, toSimpleJson and toPostmanJSON,
 * while toBody and toGetUrl carry the real values. Each map is keyed by name, so appending a key
 * again replaces its earlier value.
 */
package com.zenrirex.web;

import java.io.File;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RBApiClientParams {
    /**
     * A HashMap, so parameter order in bodies, URLs and logs is unspecified.
     */
    private HashMap<String, String> params = new HashMap<>();
    private HashMap<String, File> files;
    /**
     * Created on the first private append; a key once marked stays masked even if it is later
     * appended again with privateKey false.
     */
    private HashMap<String, Boolean> privateKeys;

    public RBApiClientParams() {
    }

    /**
     * Guarded for both a missing map and a missing key, so unmarked keys read as false.
     */
    private boolean isPrivate(String key) {
        return (privateKeys != null && privateKeys.get(key) != null && privateKeys.get(key));
    }

    /**
     * Numbers are stored in their Java string form, e.g. 1.5 becomes "1.5" and an int 3 becomes
     * "3".
     */
    public void append(String key, double value) {
        append(key, Double.toString(value));
    }

    public void append(String key, float value) {
        append(key, Float.toString(value));
    }

    public void append(String key, int value) {
        append(key, Integer.toString(value));
    }

    public void append(String key, String value) {
        append(key, value, false);
    }

    /**
     * A null key or value is ignored, so nothing is sent for it rather than an empty value.
     */
    public void append(String key, String value, boolean privateKey) {
        if (key != null && value != null) {
            if (privateKey) {
                if (privateKeys == null) {
                    privateKeys = new HashMap<>();
                }

                privateKeys.put(key, true);
            }

            params.put(key, value);
        }
    }

    public void append(String key, File file) {
        if (key != null && file != null) {
            if (files == null) {
                files = new HashMap<>();
            }

            files.put(key, file);
        }
    }

    /**
     * True once any file has been appended, since files stays null until then; this decides
     * between multipart and form encoding.
     */
    public boolean containsFile() {
        return (files != null);
    }

    public RequestBody toBody() {
        // Multipart writes the text fields first, then each file with its key reused as the
        // filename and a generic binary content type.
        if (containsFile()) {
            MultipartBody.Builder body = new MultipartBody.Builder();
            body.setType(MultipartBody.FORM);

            for (String key : params.keySet()) {
                body.addFormDataPart(key, params.get(key));
            }

            for (String key : files.keySet()) {
                File file = files.get(key);
                body.addFormDataPart(key, key, RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }

            return body.build();
        } else {
            FormBody.Builder body = new FormBody.Builder();

            for (String key : params.keySet()) {
                body.add(key, params.get(key));
            }

            return body.build();
        }
    }

    /**
     * baseUrl must parse as an http or https URL, since the result of HttpUrl.parse is used
     * directly.
     */
    public HttpUrl toGetUrl(String baseUrl) {
        if (containsFile()) {
            throw new IllegalStateException("Trying to call GET with file param");
        }

        HttpUrl originalUrl = HttpUrl.parse(baseUrl);
        HttpUrl.Builder url = originalUrl.newBuilder();

        for (String key : params.keySet()) {
            // Parameters are appended after any query already in baseUrl, not merged with it.
            url.addQueryParameter(key, params.get(key));
        }

        return url.build();
    }

    /**
     * Builds one JSON object per parameter with key, value, type and enabled fields; file parts
     * appear as text entries holding a placeholder value.
     */
    public JSONArray toPostmanJSON() throws JSONException {
        JSONArray result = new JSONArray();

        for (String key : params.keySet()) {
            JSONObject paramJson = new JSONObject();
            paramJson.put("key", key);
            if (isPrivate(key)) {
                paramJson.put("value", "*PRIVATE_DATA*");
            } else {
                paramJson.put("value", params.get(key));
            }
            paramJson.put("type", "text");
            paramJson.put("enabled", true);
            result.put(paramJson);
        }

        if (containsFile()) {
            for (String key : files.keySet()) {
                JSONObject fileJson = new JSONObject();
                fileJson.put("key", key);
                fileJson.put("value", "*FILE_DATA*");
                fileJson.put("type", "text");
                fileJson.put("enabled", true);
                result.put(fileJson);
            }
        }

        return result;
    }

    public JSONObject toSimpleJson() throws JSONException {
        JSONObject result = new JSONObject();

        for (String key : params.keySet()) {
            result.put(key, isPrivate(key) ? "*PRIVATE_DATA*" : params.get(key));
        }

        if (containsFile()) {
            for (String key : files.keySet()) {
                result.put(key, "*FILE_DATA*");
            }
        }

        return result;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append('{');
        // Counts the entries written across both loops so a separator goes before every entry but
        // the first; e.g. one param and one file give {a=1, f=*FILE_DATA*}.
        int i = 0;

        for (String key : params.keySet()) {
            if (i > 0) {
                result.append(", ");
            }

            i += 1;

            result
                    .append(key)
                    .append('=');

            if (isPrivate(key)) {
                result.append("*PRIVATE_DATA*");
            } else {
                result.append(params.get(key));
            }
        }

        if (containsFile()) {
            for (String key : files.keySet()) {
                if (i > 0) {
                    result.append(", ");
                }

                i += 1;

                result
                        .append(key)
                        .append('=')
                        .append("*FILE_DATA*");

            }
        }

        return result.append('}').toString();
    }
}
