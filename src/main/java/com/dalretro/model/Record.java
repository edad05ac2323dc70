/*
 * Models one recording, with fields the server sends (id, owner, name, date, duration, tags,
 * place, coordinates and nested User) and fields kept only on the device, such as a local row id,
 * a file path and name, and playing or storage flags. loadFromJson fills the server fields from a
 * JsonObject, and setters fill the rest. Tags are stored as one comma-joined string: the two
 * setTags overloads normalize it, and getTagList splits it back into a list. Equality and hashing
 * rest on the server id paired with the local row id.
 */
package com.dalretro.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalretro.util.DateUtils;
import com.dalretro.util.JsonUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class Record implements Serializable {

    public static final String TAG = Record.class.getSimpleName();

    @SerializedName("id")
    @Expose
    private int recordId;
    @SerializedName("user_id")
    @Expose
    private int userId;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("date")
    @Expose
    private Date date;
    @SerializedName("duration")
    @Expose
    private String duration;
    /**
     * Starts as an empty string rather than null, but loadFromJson overwrites it with whatever
     * JsonUtils returns and does not normalize it the way setTags(String) does.
     */
    @SerializedName("tags")
    @Expose
    private String tags = "";
    @SerializedName("location")
    @Expose
    private String location = "";
    @SerializedName("latitude")
    @Expose
    private double latitude;
    @SerializedName("longitude")
    @Expose
    private double longitude;
    @SerializedName("user")
    @Expose
    private User user;

    // additional fields (not loaded from json query)
    private Long rowId;
    /**
     * rowId is a boxed Long, so getRowId throws NullPointerException until it is set.
     */
    private int millisDuration;
    private String filePath;
    private String fileName;
    private boolean remote;
    private boolean playing;
    private boolean local;

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTags() {
        return this.tags;
    }

    /**
     * Joins the items with commas and no spaces, adding a comma only once the builder already
     * holds text. An empty item at the front therefore adds nothing, and an empty list stores an
     * empty string.
     */
    public void setTags(List<String> tagsList) {
        StringBuilder sb = new StringBuilder();
        for (String tag : tagsList) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(tag);
        }
        this.tags = sb.toString();
    }

    /**
     * Normalizes the input by splitting it with getTagList and joining it again with
     * setTags(List). For example, "rock; live,,demo" splits into rock, live and demo and is stored
     * as "rock,live,demo". Null is stored as an empty string, since getTagList then returns an
     * empty list.
     */
    public void setTags(String tags) {
        this.tags = tags;
        this.setTags(this.getTagList());
    }

    /**
     * The pattern treats any run of commas or semicolons, plus the spaces after it, as one
     * separator. Spaces before a separator stay in the tag, and split drops trailing empty items.
     * The returned list is fixed-size, so add and remove throw UnsupportedOperationException.
     */
    public List<String> getTagList() {
        // get tag names from comma or semicolon separated list
        return Arrays.asList(tags != null ? tags.split("([,;])+([ ])*") : new String[]{});
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public int getMillisDuration() {
        return millisDuration;
    }

    public void setMillisDuration(int millisDuration) {
        this.millisDuration = millisDuration;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public String getFormattedDate() {
        return DateUtils.formatMonthDate(this.date);
    }

    public String getFormattedTime() {
        return DateUtils.formatIsoDateTime(this.date);
    }

    public void loadFromJson(JsonObject json) {
        if (json != null) {
            this.recordId = JsonUtils.getInt(json, "id");
            this.userId = JsonUtils.getInt(json, "user_id");
            this.name = JsonUtils.getString(json, "name");
            this.duration = JsonUtils.getString(json, "duration");
            this.tags = JsonUtils.getString(json, "tags");
            this.location = JsonUtils.getString(json, "location");
            this.latitude = JsonUtils.getDouble(json, "latitude");
            this.longitude = JsonUtils.getDouble(json, "longitude");
            // The date is parsed with the pattern yyyy-MM-dd HH:mm:ss, the same one User.toJson
            // writes; text that fails to parse sets date to null rather than aborting the rest of
            // the load.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                this.date = sdf.parse(JsonUtils.getString(json, "date"));
            } catch (ParseException e) {
                this.date = null;
            }
            // As in Playlist, a User is always attached; a missing "user" member leaves it with
            // default fields.
            this.user = new User();
            this.user.loadFromJson(json.getAsJsonObject("user"));
        }
    }

    /**
     * Equality uses recordId and the local row id, so records only on the device, whose
     * recordId is 0, stay apart; hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Record))
            return false;
        if (this.recordId == ((Record) o).getRecordId() && Objects.equals(this.rowId, ((Record) o).rowId)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(recordId, rowId);
    }
}
