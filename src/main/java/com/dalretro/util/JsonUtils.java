/*
 * Reads typed values from a Gson JsonObject and returns null, 0 or false when the key is absent.
 */
package com.dalretro.util;

import com.google.gson.JsonObject;

public class JsonUtils {

    /**
     * Non-string primitives come back in their string form through getAsString.
     */
    public static String getString(JsonObject json, String key){
        return json.has(key) && json.get(key) != null && !json.get(key).isJsonNull()
                ? json.get(key).getAsString() : null;
    }

    /**
     * Unlike getString and getInt, this checks only that the key exists, not that its value is
     * non-null.
     */
    public static double getDouble(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsDouble() : 0;
    }

    public static long getLong(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsLong() : 0;
    }

    public static boolean getBoolean(JsonObject json, String key) {
        return json.has(key) && json.get(key).getAsBoolean();
    }
    
    public static int getInt(JsonObject json, String key){
        return json.has(key) && json.get(key) != null && !json.get(key).isJsonNull()
                ? json.get(key).getAsInt() : 0;
    }
}
