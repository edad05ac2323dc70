/*
 * Gson deserializer that locates the "user" object, under "data" if that key exists or at the top
 * level otherwise, and fills a new User through User.loadFromJson.
 */
package com.dalretro.model.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.dalretro.model.User;

import java.lang.reflect.Type;

public class UserDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseUser(json, typeOfT, context);
    }

    public User parseUser(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonElement data = json.getAsJsonObject().get("data");
        // The chosen element must be a JSON object; a missing key gives null and getAsJsonObject
        // below then throws.
        JsonElement userJson = (data != null) ? data.getAsJsonObject().get("user") : json.getAsJsonObject().get("user");

        User user = new User();
        user.loadFromJson(userJson.getAsJsonObject());
        return user;
    }

}
