package com.dalretro.stub;

/**
 * Test-only access to the server replacement's accounts. Giving an account an active subscription
 * is done here, among the tests, and nowhere else.
 */
public class Accounts {

    public static void giveActiveSubscription(ApiServer server, String email) {
        server.findAccount(email).activeSubscription = true;
    }

    public static void setProfileField(ApiServer server, String email, String name, String value) {
        server.findAccount(email).profile.put(name, value);
    }

    public static boolean isEnabled(ApiServer server, String email) {
        return server.findAccount(email).enabled;
    }

    /** Puts a recording on the server, as an earlier upload from another device would. */
    public static int addRecording(ApiServer server, String email, String name, String tags, String date, byte[] file) {
        java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
        fields.put("name", name);
        fields.put("tags", tags);
        fields.put("date", date);
        fields.put("duration", "00:01");
        int id = 1000 + server.getRecordings().size();
        server.getRecordings().add(new ApiServer.Recording(id, server.findAccount(email), fields, file));
        return id;
    }
}
