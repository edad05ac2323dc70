/*
 * Wraps the boolean "result" of a server reply mapped by Gson; it stays false when that key is
 * absent.
 */
package com.dalretro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResendEmailResponse implements Serializable {

    @SerializedName("result")
    @Expose
    private boolean result;

    public boolean getResult() {
        return result;
    }
}
