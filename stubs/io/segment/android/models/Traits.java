// Stand-in for the Segment.io Android client's Traits: user traits given as key/value pairs,
// kept only to be logged.
package io.segment.android.models;

import java.util.LinkedHashMap;
import java.util.Map;

public class Traits {
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /** Pairs of key and value: "name", name, "nick", nick, ... */
    public Traits(Object... keysAndValues) {
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            values.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
