// Stand-in for the Facebook SDK (sign-in service): plain replacement written from the app's calls.
package com.facebook.model;

/**
 * A user of the stand-in's graph: the signed-in account or one of its friends. The JSON also
 * holds "picture": {"data": {"url": ...}}.
 */
public interface GraphUser extends GraphObject {
    String getId();

    String getName();

    String getUsername();
}
