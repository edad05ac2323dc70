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
}
