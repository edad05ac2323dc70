/*
 * Models a user account: login fields, personal and address details, membership and subscription
 * flags, several dates and a list of payments. loadFromJson(JsonObject) reads every field by hand
 * through JsonUtils and DateUtils and builds each Payment from the "payments" array. The string
 * overload parses text and delegates to it, and toJson writes the whole object back out through
 * Gson. Playlist and Record each create a User and load it from their nested "user" object.
 */
package com.dalretro.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalretro.util.DateUtils;
import com.dalretro.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User implements Serializable {

    public static final String TAG = User.class.getSimpleName();

    public enum UserKey {
        EMAIL("email"),
        PASSWORD("password");

        private final String value;

        UserKey(final String s) {
            this.value = s;
        }

        public String getValue() {
            return this.value;
        }
    }

    @SerializedName("id")
    @Expose
    private int userId;
    @SerializedName("username")
    @Expose
    private String username;
    /**
     * The deserialize = false flag only applies to a Gson built with
     * excludeFieldsWithoutExposeAnnotation; loadFromJson reads "password" itself, so the flag does
     * not affect it.
     */
    @SerializedName("password")
    @Expose(deserialize = false)
    private String password;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("enabled")
    @Expose
    private boolean enabled;
    @SerializedName("first_name")
    @Expose
    private String firstName;
    @SerializedName("last_name")
    @Expose
    private String lastName;
    @SerializedName("level")
    @Expose
    private int level;
    @SerializedName("birthdate")
    @Expose
    private Date birthdate;
    @SerializedName("birth_place")
    @Expose
    private String birthPlace;
    @SerializedName("tax_code")
    @Expose
    private String taxCode;
    @SerializedName("mobile")
    @Expose
    private String mobile;
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("city")
    @Expose
    private String city;
    @SerializedName("country")
    @Expose
    private String country;
    /**
     * Boxed, so it reads null until a load sets it.
     */
    @SerializedName("membership_card_number")
    @Expose
    private Integer membershipCardNumber;
    /**
     * Null on a new User; after any loadFromJson call with a non-null object it is a list, which
     * is empty when the JSON has no "payments" member.
     */
    @SerializedName("payments")
    @Expose
    private List<Payment> payments;
    @SerializedName("hasIdentityCard")
    @Expose
    private boolean hasIdentityCard;
    @SerializedName("hasActiveSubscription")
    @Expose
    private boolean hasActiveSubscription;
    @SerializedName("subscriptionIsExpiring")
    @Expose
    private boolean subscriptionIsExpiring;
    @SerializedName("firstAssociationDate")
    @Expose
    private Date firstAssociationDate;
    @SerializedName("created_at")
    @Expose
    private Date createdAt;

    public User() {
    }

    public int getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public String getMobile() {
        return mobile;
    }

    public String getAddress() {
        return address;
    }

    public Integer getMembershipCardNumber() {
        return membershipCardNumber;
    }

    public boolean isHasActiveSubscription() {
        return hasActiveSubscription;
    }

    public Date getFirstAssociationDate() {
        return firstAssociationDate;
    }

    public void loadFromJson(JsonObject json) {
        if (json != null) {
            this.userId = JsonUtils.getInt(json, "id");
            this.username = JsonUtils.getString(json, "username");
            this.password = JsonUtils.getString(json, "password");
            this.email = JsonUtils.getString(json, "email");
            this.enabled = JsonUtils.getBoolean(json, "enabled");
            this.firstName = JsonUtils.getString(json, "first_name");
            this.lastName = JsonUtils.getString(json, "last_name");
            this.level = JsonUtils.getInt(json, "level");
            // birthdate is read with parseIsoDate, while the other dates here use
            // parseIsoDateTime.
            this.birthdate = DateUtils.parseIsoDate(JsonUtils.getString(json, "birthdate"));
            this.birthPlace = JsonUtils.getString(json, "birth_place");
            this.taxCode = JsonUtils.getString(json, "tax_code");
            this.mobile = JsonUtils.getString(json, "mobile");
            this.address = JsonUtils.getString(json, "address");
            this.city = JsonUtils.getString(json, "city");
            this.country = JsonUtils.getString(json, "country");
            this.membershipCardNumber = JsonUtils.getInt(json, "membership_card_number");
            this.hasIdentityCard = JsonUtils.getBoolean(json, "hasIdentityCard");
            this.hasActiveSubscription = JsonUtils.getBoolean(json, "hasActiveSubscription");
            this.subscriptionIsExpiring = JsonUtils.getBoolean(json, "subscriptionIsExpiring");
            this.firstAssociationDate = DateUtils.parseIsoDateTime(JsonUtils.getString(json, "firstAssociationDate"));
            this.createdAt = DateUtils.parseIsoDateTime(JsonUtils.getString(json, "created_at"));
            // The list is replaced on each load, so reloading the same User swaps in the new
            // payments instead of appending to the old ones. Each array element must be a JSON
            // object.
            payments = new ArrayList<>();
            if (json.has("payments")) {
                JsonArray array = json.getAsJsonArray("payments");
                for (JsonElement jsonEl : array) {
                    Payment payment = new Payment();
                    payment.loadFromJson(jsonEl.getAsJsonObject());
                    payments.add(payment);
                }
            }
        }
    }

    /**
     * Null or empty text leaves the User unchanged; otherwise the top-level JSON value must be an
     * object, or getAsJsonObject throws IllegalStateException.
     */
    public void loadFromJson(String jsonStr) {
        if (jsonStr != null && !jsonStr.isEmpty()) {
            loadFromJson(new JsonParser().parse(jsonStr).getAsJsonObject());
        }
    }

    public String toJson() {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
        return gson.toJson(this);
    }
}
