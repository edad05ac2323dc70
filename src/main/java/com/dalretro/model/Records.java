/*
 * Collects recordings by turning each element of a JSON array into a Record and adding it to a
 * list that getRecordings hands out directly.
 */
package com.dalretro.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Records implements Serializable {

    public static final String TAG = Records.class.getSimpleName();

    @SerializedName("recordings")
    @Expose
    List<Record> recordings = new ArrayList<>();

    public List<Record> getRecordings() {
        return recordings;
    }

    /**
     * Appends to the existing list without clearing it, so loading two arrays keeps both sets.
     * Every element must be a JSON object, or getAsJsonObject throws IllegalStateException.
     */
    public void loadFromJson(JsonArray array) {
        if (array != null) {
            // add new records
            for (JsonElement jsonEl : array) {
                Record record = new Record();
                record.loadFromJson(jsonEl.getAsJsonObject());
                recordings.add(record);
            }
        }
    }
}
