package com.me.bmp.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON helpers shared by the API handlers, the inventory populator and the licence listeners.
 */
public class JSONUtil {

    private static JSONUtil instance = null;

    public static JSONUtil getInstance() {
        if (instance == null) {
            instance = new JSONUtil();
        }
        return instance;
    }

    /**
     * Moves the value of oldKey to newKey in place; nothing happens when oldKey is absent.
     */
    public static void renameKey(JSONObject json, String oldKey, String newKey) {
        if (json.has(oldKey)) {
            json.put(newKey, json.remove(oldKey));
        }
    }

    /**
     * The value of the first key that equals the given key, ignoring case, or null.
     */
    public static Object getFirstValueIgnoreCase(JSONObject json, String key) {
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            String k = (String) keys.next();
            if (k.equalsIgnoreCase(key)) {
                return json.get(k);
            }
        }
        return null;
    }

    /**
     * The values of the key in each object of the array, skipping objects without it.
     */
    public static List convertJSONArraysJSONKeyValuesToList(JSONArray array, String key) {
        List values = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            if (json.has(key)) {
                values.add(json.get(key));
            }
        }
        return values;
    }

    public List convertJSONArrayTOList(JSONArray array) {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.get(i));
        }
        return list;
    }

    /**
     * Each element as a Long, whether it was given as a number or as text.
     */
    public List convertLongJSONArrayTOList(JSONArray array) {
        List<Long> list = new ArrayList<Long>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getLong(i));
        }
        return list;
    }

    /**
     * The elements are put as they are, so Long ids stay Long.
     */
    public JSONArray convertListToJSONArray(List list) {
        JSONArray array = new JSONArray();
        for (Object value : list) {
            array.put(value);
        }
        return array;
    }

    /**
     * Copies every key of source into target, replacing values under the same key.
     */
    public void putAll(JSONObject target, JSONObject source) {
        Iterator keys = source.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            target.put(key, source.get(key));
        }
    }
}
