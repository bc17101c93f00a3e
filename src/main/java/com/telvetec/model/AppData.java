/*
 * Holds one shared map of Post objects by string key, created when the class loads and returned by
 * getInstance.
 */
package com.telvetec.model;

import java.util.HashMap;

public class AppData {

    public HashMap<String, Post> posts;

    private static AppData INSTANCE = new AppData();

    private AppData() {
        posts = new HashMap<>();
    }

    /**
     * get unique instance
     */
    public static AppData getInstance() {
        return INSTANCE;
    }

}
