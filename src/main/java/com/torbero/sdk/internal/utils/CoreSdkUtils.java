package com.torbero.sdk.internal.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public final class CoreSdkUtils {

    private CoreSdkUtils() {
    }

    /**
     * Reads a core SDK result object into a map of its top-level fields. Never returns null: a
     * null, empty or unparseable text gives an empty map.
     */
    public static Map<String, String> parseJsonResults(final Gson gson, final String json) {
        // Unless the given Gson has a String adapter that takes them, a nested object or array
        // makes fromJson throw, and the whole result becomes empty.
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> results = null;
        try {
            results = gson.fromJson(json, type);
        } catch (Exception e) {
            Logger.ex(4, "Error parsing core SDK results", e);
        }
        // Gson's fromJson gives null for null or empty text, so this covers that as well as a
        // failed parse.
        return results != null ? results : new HashMap<String, String>();
    }
}
