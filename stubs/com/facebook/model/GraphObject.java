// Stand-in for the Facebook SDK (sign-in service): plain replacement written from the app's calls.
package com.facebook.model;

import org.json.JSONObject;

/**
 * An object of the stand-in's graph, backed by its JSON.
 */
public interface GraphObject {
    JSONObject getInnerJSONObject();
}
