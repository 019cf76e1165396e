// Stand-in for Answers' CustomEvent, not the real library.
package com.crashlytics.android.answers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event name and its attributes. As in the real library, an attribute with a null key or value
 * is dropped.
 */
public class CustomEvent {

    private final String eventName;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        // Attributes are not capped here, unlike the real library, which keeps at most 20 per
        // event.
        if (key != null && value != null)
            attributes.put(key, value);
        return this;
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, String> getCustomAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public String toString() {
        return eventName + " " + attributes;
    }
}
