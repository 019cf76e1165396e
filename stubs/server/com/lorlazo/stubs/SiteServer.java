/*
 * Stand-in, for the tests and the start only, for the site's server (www.congregation.example).
 * It is not the real server: it answers app.json.php, the member sign-in and plain pages from
 * stubs/server/data/site.json.
 */
package com.lorlazo.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * app.json.php: without action it answers the site data, issuing a fresh _token when the one sent
 * is missing or unknown, and fb_token signs that session in. The actions push and beacon_hit need a
 * known _token; push_read does not. members/my-account.php signs the data file's member in with
 * the form fields email and password and answers a PHPSESSID cookie; app.json.php counts a request
 * carrying that cookie as signed in, until logout.php ends the session. Any other path gets a small
 * HTML page.
 */
class SiteServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String SITE_URL = "http://" + StubServers.SITE_HOST;
    private static final String SESSION_COOKIE = "PHPSESSID";
    private static final String LOGIN_FORM = "<form method=\"post\" action=\"/members/my-account.php\">"
            + "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
            + "<button type=\"submit\">Sign In</button></form>\n";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject site;
    private final JsonObject nav;
    private final String donateUrl;
    private final String extUrl;
    private final JsonObject member;

    /** Each issued _token, and whether its session is signed in. */
    private final Map<String, Boolean> sessions = new HashMap<>();
    /** The signed-in web sessions, by PHPSESSID. */
    private final Set<String> webSessions = new HashSet<>();
    private final List<Map<String, String>> pushReads = new ArrayList<>();
    private final List<Map<String, String>> beaconHits = new ArrayList<>();
    private String pushToken;

    SiteServer(JsonObject data) {
        site = data.getAsJsonObject("site");
        nav = data.getAsJsonObject("nav");
        donateUrl = data.get("donate_url").getAsString();
        extUrl = data.get("ext_url").getAsString();
        member = data.getAsJsonObject("member");
    }

    synchronized StubServers.Reply handle(String path, Map<String, String> params, String cookies) {
        String session = cookieValue(cookies, SESSION_COOKIE);
        if (session != null && !webSessions.contains(session)) {
            session = null;
        }
        if (path.equals("/app.json.php")) {
            return api(params, session != null);
        }
        if (path.equals("/members/my-account.php")) {
            return account(params, session);
        }
        if (path.equals("/logout.php")) {
            return logout(session);
        }
        return page(path);
    }

    private StubServers.Reply api(Map<String, String> params, boolean webSignedIn) {
        String token = params.get("_token");
        boolean known = token != null && sessions.containsKey(token);
        String action = params.get("action");
        String fbToken = params.get("fb_token");
        String tokenNote = token == null ? "no _token" : known ? "_token ok" : "unknown _token";
        if (webSignedIn) {
            tokenNote += ", web session";
        }

        if (action == null || action.isEmpty()) {
            if (!known) {
                token = String.format("%032x", new BigInteger(128, random));
                sessions.put(token, false);
                tokenNote += ", issued " + token;
            }
            if (fbToken != null && !fbToken.isEmpty()) {
                sessions.put(token, true);
                tokenNote += ", signed in";
            }
            return new StubServers.Reply(200, JSON, gson.toJson(siteData(token, webSignedIn)), "site data (" + tokenNote + ")");
        }

        String note = "action=" + action + " (" + tokenNote + ")";
        switch (action) {
            case "push_read": {
                String uuid = params.get("uuid");
                if (uuid == null || uuid.isEmpty()) {
                    return error(400, "uuid is missing", note);
                }
                Map<String, String> read = new LinkedHashMap<>();
                read.put("uuid", uuid);
                read.put("url", params.get("url"));
                read.put("_token", token);
                pushReads.add(read);
                return ok(action, note);
            }
            case "push": {
                if (!known) {
                    return error(403, "invalid or missing _token", note);
                }
                String sent = params.get("pushToken");
                if (sent == null || sent.isEmpty()) {
                    return error(400, "pushToken is missing", note);
                }
                pushToken = sent;
                return ok(action, note);
            }
            case "beacon_hit": {
                if (!known) {
                    return error(403, "invalid or missing _token", note);
                }
                String state = params.get("state");
                if (params.get("beacon_udid") == null || !("enter".equals(state) || "exit".equals(state))) {
                    return error(400, "beacon_udid and state enter/exit are required", note);
                }
                Map<String, String> hit = new LinkedHashMap<>();
                for (String key : new String[]{"beacon_udid", "beacon_major", "beacon_minor", "beacon_accuracy", "beacon_rssi", "beacon_proximity", "state"}) {
                    hit.put(key, params.get(key));
                }
                boolean siteBeacon = params.get("beacon_udid").equalsIgnoreCase(siteField("beacon_udid"))
                        && siteField("beacon_major").equals(params.get("beacon_major"))
                        && siteField("beacon_minor").equals(params.get("beacon_minor"));
                hit.put("_token", token);
                hit.put("site_beacon", Boolean.toString(siteBeacon));
                beaconHits.add(hit);
                JsonObject out = new JsonObject();
                out.addProperty("success", true);
                out.addProperty("action", action);
                out.addProperty("state", state);
                out.addProperty("site_beacon", siteBeacon);
                return new StubServers.Reply(200, JSON, gson.toJson(out), note);
            }
            default:
                return error(400, "unknown action " + action, note);
        }
    }

    private JsonObject siteData(String token, boolean webSignedIn) {
        boolean loggedIn = webSignedIn || sessions.get(token);
        JsonObject out = new JsonObject();
        out.addProperty("token", token);
        out.add("site", site.deepCopy());
        out.add("nav", nav.deepCopy());
        out.addProperty("donate_url", donateUrl);
        // Signed in, the outside link carries the session so the browser is signed in too.
        out.addProperty("ext_url", loggedIn ? extUrl + (extUrl.contains("?") ? "&" : "?") + "_token=" + token : extUrl);
        out.addProperty("is_logged_in", loggedIn);
        return out;
    }

    /**
     * The account page for a signed-in session; else the sign-in form, which the member's email and
     * password (form or query fields) pass, starting a session sent back as the PHPSESSID cookie.
     */
    private StubServers.Reply account(Map<String, String> params, String session) {
        String email = params.get("email");
        if (session == null && email != null) {
            if (!email.equalsIgnoreCase(memberField("email")) || !memberField("password").equals(params.get("password"))) {
                return html("Sign In", "<p>Wrong email or password.</p>\n" + LOGIN_FORM, "sign-in refused");
            }
            session = String.format("%032x", new BigInteger(128, random));
            webSessions.add(session);
            StubServers.Reply reply = html("My Account", "<p>Signed in as " + escape(memberField("name")) + ".</p>\n", "signed in, session " + session);
            reply.headers.put("Set-Cookie", SESSION_COOKIE + "=" + session + "; path=/; HttpOnly");
            return reply;
        }
        if (session != null) {
            return html("My Account", "<p>Signed in as " + escape(memberField("name")) + ".</p>\n", "account (session " + session + ")");
        }
        return html("Sign In", LOGIN_FORM, "sign-in form");
    }

    /** Ends the session of the cookie sent, if any; the cookie itself is left to the browser. */
    private StubServers.Reply logout(String session) {
        if (session != null) {
            webSessions.remove(session);
        }
        return html("Signed Out", "<p>You are signed out.</p>\n", session == null ? "logout (no session)" : "logout, ended session " + session);
    }

    private StubServers.Reply html(String title, String body, String note) {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title) + " - "
                + escape(siteField("name")) + "</title></head>\n<body>\n<h1>" + escape(title) + "</h1>\n" + body + "</body></html>\n";
        return new StubServers.Reply(200, "text/html; charset=utf-8", page, note);
    }

    /** The value of one cookie in a Cookie header, or null. */
    private static String cookieValue(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String pair : header.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }

    private String memberField(String key) {
        JsonElement e = member.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private String siteField(String key) {
        JsonElement e = site.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private StubServers.Reply ok(String action, String note) {
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.addProperty("action", action);
        return new StubServers.Reply(200, JSON, gson.toJson(out), note);
    }

    private StubServers.Reply error(int status, String message, String note) {
        JsonObject out = new JsonObject();
        out.addProperty("success", false);
        out.addProperty("error", message);
        return new StubServers.Reply(status, JSON, gson.toJson(out), note + ": " + message);
    }

    /** A small page titled from the nav entry with this URL, else from the path. */
    private StubServers.Reply page(String path) {
        String title = findTitle(nav, SITE_URL + path);
        if (title == null) {
            String last = path.substring(path.lastIndexOf('/') + 1);
            int dot = last.indexOf('.');
            last = (dot < 0 ? last : last.substring(0, dot)).replace('-', ' ').replace('_', ' ');
            title = last.isEmpty() ? "Home" : Character.toUpperCase(last.charAt(0)) + last.substring(1);
        }
        String name = siteField("name");
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append(" - ").append(escape(name)).append("</title></head>\n<body>\n<h1>")
                .append(escape(title)).append("</h1>\n<p>").append(escape(name)).append(", ")
                .append(escape(siteField("address1"))).append(", ").append(escape(siteField("city"))).append(", ")
                .append(escape(siteField("state"))).append(" ").append(escape(siteField("zip"))).append("</p>\n<ul>\n");
        for (Map.Entry<String, JsonElement> section : nav.entrySet()) {
            for (JsonElement item : section.getValue().getAsJsonArray()) {
                JsonObject o = item.getAsJsonObject();
                html.append("<li><a href=\"").append(escape(o.get("url").getAsString())).append("\">")
                        .append(escape(o.get("title").getAsString())).append("</a></li>\n");
            }
        }
        html.append("</ul>\n</body></html>\n");
        return new StubServers.Reply(200, "text/html; charset=utf-8", html.toString(), "page \"" + title + "\"");
    }

    private static String findTitle(JsonObject nav, String url) {
        for (Map.Entry<String, JsonElement> section : nav.entrySet()) {
            String found = findTitle(section.getValue().getAsJsonArray(), url);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String findTitle(JsonArray items, String url) {
        for (JsonElement item : items) {
            JsonObject o = item.getAsJsonObject();
            if (url.equals(o.get("url").getAsString())) {
                return o.get("title").getAsString();
            }
            if (o.has("children")) {
                String found = findTitle(o.getAsJsonArray("children"), url);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    synchronized String getPushToken() {
        return pushToken;
    }

    synchronized List<Map<String, String>> getPushReads() {
        return new ArrayList<>(pushReads);
    }

    synchronized List<Map<String, String>> getBeaconHits() {
        return new ArrayList<>(beaconHits);
    }

    synchronized boolean isLoggedIn(String token) {
        return token != null && Boolean.TRUE.equals(sessions.get(token));
    }
}
