/*
 * Holds a playlist read from JSON: its ids, the recording ids kept as one string, a token, an
 * expiration date and the owning User.
 */
package com.dalretro.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalretro.util.DateUtils;
import com.dalretro.util.JsonUtils;

import java.io.Serializable;
import java.util.Date;

public class Playlist implements Serializable {

    public static final String TAG = Playlist.class.getSimpleName();

    @SerializedName("id")
    @Expose
    private int playlistId;
    @SerializedName("user_id")
    @Expose
    private int userId;
    @SerializedName("recording_ids")
    @Expose
    private String recordingIds;
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("expiration_date")
    @Expose
    private Date expirationDate;
    @SerializedName("user")
    @Expose
    private User user;

    public void loadFromJson(JsonObject json) {
        if (json != null) {
            this.playlistId = JsonUtils.getInt(json, "id");
            this.userId = JsonUtils.getInt(json, "user_id");
            this.recordingIds = JsonUtils.getString(json, "recording_ids");
            this.token = JsonUtils.getString(json, "token");
            this.expirationDate = DateUtils.parseIsoDateTime(JsonUtils.getString(json, "expiration_date"));
            // A User is always created, even when the JSON has no "user" member. In that case
            // getAsJsonObject returns null, User.loadFromJson does nothing, and the playlist gets
            // a User whose fields keep their defaults.
            this.user = new User();
            this.user.loadFromJson(json.getAsJsonObject("user"));
        }
    }
}
