// Stand-in for the Segment.io Android client's EventProperties: the properties of a tracked event,
// kept only to be logged.
package io.segment.android.models;

import org.json.JSONObject;

public class EventProperties {
    private final JSONObject values;

    public EventProperties(JSONObject values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return String.valueOf(values);
    }
}
