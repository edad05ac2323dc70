/*
 * Gson deserializer that extracts the "user" object, under "data" when that key exists and
 * otherwise at the top level, and maps it onto ResendEmailResponse with reflection-based Gson
 * binding.
 */
package com.dalretro.model.deserializer;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.dalretro.model.ResendEmailResponse;

import java.lang.reflect.Type;

public class ResendEmailResponseDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseResendEmailResponse(json, typeOfT, context);
    }

    public ResendEmailResponse parseResendEmailResponse(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonElement data = json.getAsJsonObject().get("data");
        JsonElement userJson = (data != null) ? data.getAsJsonObject().get("user") : json.getAsJsonObject().get("user");

        // A fresh Gson with default settings maps the nested "user" object, so type adapters
        // registered on the Gson that invoked this deserializer do not apply to it.
        return new Gson().fromJson(userJson, ResendEmailResponse.class);
    }

}
