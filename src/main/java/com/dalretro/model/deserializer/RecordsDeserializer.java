/*
 * Gson deserializer that builds a Records collection from the array at "data"."recordings"; unlike
 * the single-object deserializers it has no top-level fallback, and it hands whatever it finds,
 * possibly null, to Records.loadFromJson.
 */
package com.dalretro.model.deserializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.dalretro.model.Records;

import java.lang.reflect.Type;

/**
 * Helper for deserialize the JSON response.
 * Parse JsonArray to Records.
 */
public class RecordsDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseRecords(json, typeOfT, context);
    }

    public Records parseRecords(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonElement data = json.getAsJsonObject().get("data");
        // Without a "data" object the result is null rather than a lookup of a top-level
        // "recordings" key.
        JsonElement recordingsJson = (data != null) ? data.getAsJsonObject().get("recordings") : null;

        // A missing array, or a missing "data", reaches loadFromJson as null; an element that is
        // present but not an array makes getAsJsonArray throw.
        JsonArray recordings = (recordingsJson != null) ? recordingsJson.getAsJsonArray() : null;

        Records records = new Records();
        records.loadFromJson(recordings);
        return records;
    }

}
