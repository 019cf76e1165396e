// Stand-in for Firebase's RemoteMessage, not the real library.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message with its sender and its data payload.
 */
public final class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    /**
     * @param from the sender, may be null
     * @param data the data payload; null means none
     */
    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data == null ? Collections.<String, String>emptyMap()
            : Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getFrom() {
        return from;
    }

    /** Never null; empty when the message carries no data. */
    public Map<String, String> getData() {
        return data;
    }
}
