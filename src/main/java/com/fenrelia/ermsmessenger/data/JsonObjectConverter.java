/*
 * Converts org.json objects and arrays into new HashMap and ArrayList instances. Each value is
 * stored as String.valueOf of what org.json returns, so nested objects and arrays arrive as their
 * JSON text and numbers as their printed form.
 */
package com.fenrelia.ermsmessenger.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns stored JSON back into new, mutable collections whose values are the text of each JSON value.
 */
public class JsonObjectConverter {
    public Map<String, String> toMap(JSONObject jsonObject) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A JSON null is stored as the text JSONObject.NULL prints, "null", not as a Java
            // null.
            map.put(key, String.valueOf(jsonObject.get(key)));
        }
        return map;
    }

    /**
     * Position i of the array becomes index i of the list, and an empty array gives an empty list.
     */
    public List<String> toStringList(JSONArray jsonArray) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(String.valueOf(jsonArray.get(i)));
        }
        return list;
    }
}
