/*
 * Robolectric checks of the application's start and of the push message service, both read back
 * through ShadowLog. The first test checks the API base URL, the first analytics log line, the
 * crash reporting line and the tutorial button's typeface. The second starts
 * MyFirebaseMessagingService with two messaging intents and checks the exact log lines. The class
 * does not extend AppTest, so no stub server runs and ApiClient keeps the URL that the
 * application's start set.
 */
package com.dalretro;

import android.content.Intent;
import android.widget.Button;

import com.dalretro.service.api.ApiClient;
import com.dalretro.service.firebase.MyFirebaseMessagingService;
import com.dalretro.ui.TutorialActivity;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1 (the application's start) and 20 (push messages), as the Android host runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Keeps only the message text of each entry for the tag, in logging order, so assertions
     * compare plain strings.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void appStartSetsTheServerFontAnalyticsAndCrashReporting() {
        DalreTroApp app = (DalreTroApp) RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.api_base_url), ApiClient.baseUrl);
        // Only the prefix of the first analytics line is checked, because the date after
        // "start_date=" varies.
        assertTrue(logs("FirebaseAnalytics").get(0).startsWith("app_open start_date="));
        assertTrue(logs("Crashlytics").contains("Crash reporting started"));

        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        Button button = activity.findViewById(R.id.tutorial_button);
        // assertSame compares instances, so it passes only when the button holds the very typeface
        // TypefaceUtils.load returns for that asset.
        assertSame(TypefaceUtils.load(app.getAssets(), "Raleway-Regular.ttf"), button.getTypeface());
    }

    @Test
    public void pushMessageLogsItsSenderAndBody() {
        Intent message = new Intent(FirebaseMessagingService.MESSAGING_EVENT)
                .putExtra("from", "news-sender").putExtra("body", "New features");
        // The two commands use distinct start ids 1 and 2. This intent carries both the "from" and
        // "body" extras.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        Intent dataOnly = new Intent(FirebaseMessagingService.MESSAGING_EVENT).putExtra("from", "data-sender");
        // This intent has no body extra, so it adds a "From" line and nothing else.
        Robolectric.buildService(MyFirebaseMessagingService.class, dataOnly).create().startCommand(0, 2);

        List<String> logged = logs("MyFirebaseMsgService");
        // Three lines in total: the sender and body of the first message, then only the sender of
        // the second.
        assertEquals(3, logged.size());
        assertEquals("From: news-sender", logged.get(0));
        assertEquals("Notification Message Body: New features", logged.get(1));
        assertEquals("From: data-sender", logged.get(2));
    }
}
