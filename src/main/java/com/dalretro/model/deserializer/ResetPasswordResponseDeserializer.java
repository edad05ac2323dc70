/*
 * Gson deserializer that extracts the "passwordreset" object, from inside "data" when present or
 * from the top level otherwise, and binds it to ResetPasswordResponse with plain reflection-based
 * Gson mapping.
 */
package com.dalretro.model.deserializer;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.dalretro.model.ResetPasswordResponse;

import java.lang.reflect.Type;

public class ResetPasswordResponseDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseResetPasswordResponse(json, typeOfT, context);
    }

    public ResetPasswordResponse parseResetPasswordResponse(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonElement data = json.getAsJsonObject().get("data");
        JsonElement passResetJson = (data != null) ? data.getAsJsonObject().get("passwordreset") : json.getAsJsonObject().get("passwordreset");

        // A new default Gson is used instead of the context, so custom adapters registered
        // elsewhere do not take part; a null element makes fromJson return null.
        return new Gson().fromJson(passResetJson, ResetPasswordResponse.class);
    }

}
