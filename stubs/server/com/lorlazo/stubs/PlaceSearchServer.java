/*
 * Stand-in, for the tests and the start only, for the place search server (api.geonames.org).
 * It is not the real server: it searches the small gazetteer in stubs/server/data/places.json.
 */
package com.lorlazo.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * /search (type=json) and /searchJSON: places whose name starts with q come before those whose
 * name contains it, then those whose name, region and country together hold every word of q.
 * Places in the countryBias country come first; within a rank, larger population first; at most
 * maxRows (default 100).
 */
class PlaceSearchServer {
    private static final String JSON = "application/json; charset=utf-8";

    private final Gson gson = new Gson();
    private final JsonArray places;

    PlaceSearchServer(JsonArray places) {
        this.places = places;
    }

    StubServers.Reply handle(String path, Map<String, String> params) {
        boolean json = path.equals("/searchJSON") || (path.equals("/search") && "json".equals(params.get("type")));
        // Other paths, and /search without type=json, give a 404 here, where GeoNames answers
        // /search with XML by default.
        if (!json) {
            return new StubServers.Reply(404, "text/plain; charset=utf-8",
                    "This stand-in offers only /search?type=json and /searchJSON\n", "not offered");
        }
        if (params.get("username") == null || params.get("username").isEmpty()) {
            return status(10, "Please add a username to each call.", "no username");
        }

        String q = params.get("q") == null ? "" : params.get("q").trim().toLowerCase(Locale.ROOT);
        String bias = params.get("countryBias") == null ? "" : params.get("countryBias").trim();
        int maxRows = 100;
        if (params.get("maxRows") != null) {
            try {
                maxRows = Integer.parseInt(params.get("maxRows").trim());
            } catch (NumberFormatException e) {
                return status(14, "invalid maxRows", "bad maxRows");
            }
        }
        maxRows = Math.max(1, Math.min(maxRows, 1000));

        List<JsonObject> found = new ArrayList<>();
        List<Integer> ranks = new ArrayList<>();
        if (!q.isEmpty()) {
            for (JsonElement e : places) {
                JsonObject place = e.getAsJsonObject();
                int rank = rank(place, q);
                if (rank >= 0) {
                    found.add(place);
                    ranks.add(rank + (bias.equalsIgnoreCase(text(place, "countryCode")) ? 0 : 10));
                }
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) {
            order.add(i);
        }
        order.sort(Comparator.<Integer>comparingInt(ranks::get)
                .thenComparing(i -> -found.get(i).get("population").getAsLong()));

        JsonArray geonames = new JsonArray();
        for (int i = 0; i < order.size() && i < maxRows; i++) {
            geonames.add(found.get(order.get(i)).deepCopy());
        }
        JsonObject out = new JsonObject();
        out.addProperty("totalResultsCount", found.size());
        out.add("geonames", geonames);
        return new StubServers.Reply(200, JSON, gson.toJson(out),
                "q=\"" + params.get("q") + "\" countryBias=" + bias + " maxRows=" + maxRows + ": " + geonames.size() + " of " + found.size());
    }

    /** 0 name starts with q, 1 name contains q, 2 every word of q is in name/region/country, else -1. */
    private static int rank(JsonObject place, String q) {
        String name = text(place, "name").toLowerCase(Locale.ROOT);
        String toponym = text(place, "toponymName").toLowerCase(Locale.ROOT);
        if (name.startsWith(q) || toponym.startsWith(q)) {
            return 0;
        }
        if (name.contains(q) || toponym.contains(q)) {
            return 1;
        }
        String all = (name + " " + toponym + " " + text(place, "adminName1") + " " + text(place, "adminCode1") + " "
                + text(place, "countryName") + " " + text(place, "countryCode")).toLowerCase(Locale.ROOT);
        int words = 0;
        for (String word : q.split("[\\s,]+")) {
            if (!word.isEmpty()) {
                if (!all.contains(word)) {
                    return -1;
                }
                words++;
            }
        }
        return words > 0 ? 2 : -1;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private StubServers.Reply status(int value, String message, String note) {
        JsonObject status = new JsonObject();
        status.addProperty("message", message);
        status.addProperty("value", value);
        JsonObject out = new JsonObject();
        out.add("status", status);
        return new StubServers.Reply(200, JSON, gson.toJson(out), note);
    }
}
