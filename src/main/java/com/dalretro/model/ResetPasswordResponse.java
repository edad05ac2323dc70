/*
 * Wraps the boolean "result" of a server reply mapped by Gson; the field keeps false when the
 * reply lacks that key.
 */
package com.dalretro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResetPasswordResponse implements Serializable {

    @SerializedName("result")
    @Expose
    private boolean result;

    public boolean getResult() {
        return result;
    }
}
