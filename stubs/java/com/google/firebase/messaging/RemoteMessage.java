/*
 * Stand-in for Firebase Messaging's message: the sender ("from") and the notification body ("body")
 * of the intent extras that FirebaseMessagingService receives.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data != null ? data : new Bundle();
    }

    public String getFrom() {
        return data.getString("from");
    }

    /**
     * Null for a data-only message, one without a body.
     */
    public Notification getNotification() {
        String body = data.getString("body");
        return body != null ? new Notification(body) : null;
    }

    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
