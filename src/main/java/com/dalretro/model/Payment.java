/*
 * Holds one payment read from JSON: its ids, two dates, an amount and a reason, all filled in by
 * loadFromJson.
 */
package com.dalretro.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalretro.util.DateUtils;
import com.dalretro.util.JsonUtils;

import java.io.Serializable;
import java.util.Date;

public class Payment implements Serializable {

    public static final String TAG = Payment.class.getSimpleName();

    @SerializedName("id")
    @Expose
    private int paymentId;
    @SerializedName("user_id")
    @Expose
    private int userId;
    @SerializedName("payment_date")
    @Expose
    private Date paymentDate;
    @SerializedName("subscription_expiration_date")
    @Expose
    private Date subscriptionExpirationDate;
    @SerializedName("amount")
    @Expose
    private double amount;
    @SerializedName("reason")
    @Expose
    private String reason;

    /**
     * Reads each key by hand through JsonUtils rather than through the annotations, so the key
     * names are repeated here. Both dates go through DateUtils.parseIsoDateTime, and a null object
     * leaves every field untouched.
     */
    public void loadFromJson(JsonObject json) {
        if (json != null) {
            this.paymentId = JsonUtils.getInt(json, "id");
            this.userId = JsonUtils.getInt(json, "user_id");
            this.paymentDate = DateUtils.parseIsoDateTime(JsonUtils.getString(json, "payment_date"));
            this.subscriptionExpirationDate = DateUtils.parseIsoDateTime(JsonUtils.getString(json, "subscription_expiration_date"));
            this.amount = JsonUtils.getDouble(json, "amount");
            this.reason = JsonUtils.getString(json, "reason");
        }
    }
}
