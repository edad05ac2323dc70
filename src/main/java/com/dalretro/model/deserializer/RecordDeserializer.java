/*
 * Gson deserializer that builds a Record from a response whose recording object is found under
 * "data"."recording" or, when "data" is absent, under a top-level "recording"; filling the fields
 * is left to Record.loadFromJson.
 */
package com.dalretro.model.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.dalretro.model.Record;

import java.lang.reflect.Type;

/**
 * Helper for deserialize the JSON response.
 * Parse JsonElement to Record.
 */
public class RecordDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseRecord(json, typeOfT, context);
    }

    public Record parseRecord(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonElement data = json.getAsJsonObject().get("data");
        // The presence of "data" alone decides the lookup path, so a response with "data" but no
        // "recording" inside it yields null here and fails at getAsJsonObject below.
        JsonElement recordingJson = (data != null) ? data.getAsJsonObject().get("recording") : json.getAsJsonObject().get("recording");

        Record record = new Record();
        record.loadFromJson(recordingJson.getAsJsonObject());
        return record;
    }

}
