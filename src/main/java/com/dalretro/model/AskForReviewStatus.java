/*
 * Holds three values, a timestamp, a count and a flag, which can be filled from a parsed
 * JsonObject or from a JSON string and written back out as JSON. The string loader parses the text
 * and hands the result to the object loader. toJson writes the same three key names the loader
 * reads, so its output can be fed back into loadFromJson(String).
 */
package com.dalretro.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalretro.util.JsonUtils;

import java.io.Serializable;

public class AskForReviewStatus implements Serializable {

    public static final String TAG = AskForReviewStatus.class.getSimpleName();

    @SerializedName("next_date_timestamp")
    @Expose
    private long nextDateTimestamp;
    @SerializedName("valid_recs_count")
    @Expose
    private int validRecsCount;
    @SerializedName("check_recs")
    @Expose
    private boolean checkRecs;

    public long getNextDateTimestamp() {
        return nextDateTimestamp;
    }

    public void setNextDateTimestamp(long nextDateTimestamp) {
        this.nextDateTimestamp = nextDateTimestamp;
    }

    public int getValidRecsCount() {
        return validRecsCount;
    }

    public void setValidRecsCount(int validRecsCount) {
        this.validRecsCount = validRecsCount;
    }

    public void setCheckRecs(boolean checkRecs) {
        this.checkRecs = checkRecs;
    }

    /**
     * A null object leaves all three fields as they were; otherwise each field is overwritten with
     * whatever JsonUtils returns for its key.
     */
    public void loadFromJson(JsonObject json) {
        if (json != null) {
            this.nextDateTimestamp = JsonUtils.getLong(json, "next_date_timestamp");
            this.validRecsCount = JsonUtils.getInt(json, "valid_recs_count");
            this.checkRecs = JsonUtils.getBoolean(json, "check_recs");
        }
    }

    /**
     * Null or empty text changes nothing; a top-level JSON value that is not an object makes
     * getAsJsonObject throw IllegalStateException.
     */
    public void loadFromJson(String jsonStr) {
        if (jsonStr != null && !jsonStr.isEmpty()) {
            loadFromJson(new JsonParser().parse(jsonStr).getAsJsonObject());
        }
    }

    public String toJson() {
        Gson gson = new GsonBuilder()
                .create();
        return gson.toJson(this);
    }
}
