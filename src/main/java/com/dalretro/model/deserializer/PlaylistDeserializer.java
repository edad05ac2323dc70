/*
 * Gson deserializer that builds a Playlist from a response whose playlist object sits either under
 * "data"."playlist" or directly under a top-level "playlist"; the Playlist itself reads its fields
 * through loadFromJson.
 */
package com.dalretro.model.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.dalretro.model.Playlist;

import java.lang.reflect.Type;

public class PlaylistDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parsePlaylist(json, typeOfT, context);
    }

    public Playlist parsePlaylist(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonElement data = json.getAsJsonObject().get("data");
        // If "data" exists, only its "playlist" is tried, with no fallback to the top level; the
        // chosen element must be a JSON object, or getAsJsonObject below throws.
        JsonElement playlistJson = (data != null) ? data.getAsJsonObject().get("playlist") : json.getAsJsonObject().get("playlist");

        Playlist playlist = new Playlist();
        // Filling is left to Playlist.loadFromJson on a freshly constructed instance, so the Gson
        // context passed in is never used.
        playlist.loadFromJson(playlistJson.getAsJsonObject());
        return playlist;
    }

}
