/*
 * Gson deserializer that turns a JSON string in the "yyyy-MM-dd HH:mm:ss" form into a
 * java.util.Date; deserialize only delegates to parseDate, which returns null instead of throwing
 * when the text does not match.
 */
package com.dalretro.model.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseDate(json, typeOfT, context);
    }

    public Date parseDate(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A new formatter per call keeps callers from sharing SimpleDateFormat's mutable state;
        // the pattern has no zone, so the JVM default time zone is assumed.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;

        try {
            // DateFormat.parse(String) ignores trailing text after a match, so fractional seconds
            // would be dropped rather than rejected.
            date = sdf.parse(json.getAsString());
        } catch (ParseException ex) {
        }

        return date;
    }

}
