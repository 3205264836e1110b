package com.me.bmp.util;

import java.util.Iterator;

import org.json.JSONObject;

public class JSONUtil {

    /** The value of the first key that equals {@code key} ignoring case, or null. */
    public static Object getFirstValueIgnoreCase(JSONObject json, String key) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            if (name.equalsIgnoreCase(key)) {
                return json.get(name);
            }
        }
        return null;
    }
}
