/*
 * Drives the profile screen end to end under Robolectric. A signed-in MainActivity is given a
 * recording file, a local record row and a first name changed only on the stub server, and then
 * its toolbar's "Profile" action is clicked. The captured intent builds a ProfileActivity by hand,
 * which must show the cached user before it resumes and the server's name after. Logging out
 * finishes the profile with result code 11. Feeding that result back to MainActivity must clear
 * the session, the local rows and the record file, and return to the login screen.
 */
package com.dalretro.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalretro.AppTest;
import com.dalretro.R;
import com.dalretro.database.FileUtils;
import com.dalretro.database.RecordDatabase;
import com.dalretro.database.UserSession;
import com.dalretro.model.Record;
import com.dalretro.stub.Accounts;
import com.dalretro.ui.fragment.LoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: the profile, opened by the recording screen's left toolbar action.
 */
public class ProfileTest extends AppTest {

    /** Clicks the toolbar action that shows the given text. */
    static void clickToolbarAction(View toolbar, String label) {
        // The cast is unchecked, so a toolbar that is not a ViewGroup throws ClassCastException.
        // Only direct children are searched, and the first TextView whose text equals the label
        // exactly is clicked.
        ViewGroup group = (ViewGroup) toolbar;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && label.equals(((TextView) child).getText().toString())) {
                child.performClick();
                return;
            }
        }
        // Reached only when no child matched, so a renamed or missing action fails the test here
        // rather than at a later assertion.
        throw new AssertionError("no toolbar action " + label);
    }

    @Test
    public void profileShowsTheUserRefreshesItAndLogsOut() throws Exception {
        MainActivity main = signIn("anna@example.com", "secret1");
        // The file is created in the record directory so that the logout step can check it was
        // deleted.
        File recording = new File(FileUtils.getRecordDirectory(main), "20260101_100000.mp4");
        assertTrue(recording.createNewFile());
        Record record = new Record();
        record.setName("kept until logout");
        new RecordDatabase(main).insertLocal(record);
        // The name is changed only on the server, so the profile first shows the cached "Anna" and
        // must refresh to get "Annalisa".
        Accounts.setProfileField(server, "anna@example.com", "first_name", "Annalisa");

        clickToolbarAction(main.findViewById(R.id.main_toolbar), "Profile");
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        // Built from the captured intent rather than launched, so the assertions before start()
        // see only what create() has filled in.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, opened.intent).create();
        final ProfileActivity profile = controller.get();
        assertEquals("anna@example.com", text(profile.getWindow().getDecorView(), R.id.profile_email_textView));
        assertEquals("Anna", text(profile.getWindow().getDecorView(), R.id.profile_name_textView));
        controller.start().resume().visible();
        assertEquals("Version 1.0", text(profile.getWindow().getDecorView(), R.id.profile_app_version_textView));
        // The refresh ends asynchronously, so the test waits for the new name instead of asserting
        // at once; the next check proves it also reached the stored session.
        waitFor(() -> "Annalisa".equals(text(profile.getWindow().getDecorView(), R.id.profile_name_textView)));
        assertEquals("Annalisa", UserSession.getCurrentUser(main).getFirstName());
        click(profile.getWindow().getDecorView(), R.id.profile_open_site_button);
        assertEquals(profile.getString(R.string.mami_voice_app_website_url), shadowOf(profile).getNextStartedActivity().getDataString());

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.profile_menu_logout));
        click(fragment(profile, "fragment_dialog").getView(), R.id.fragment_dialog_positive_button);
        assertTrue(profile.isFinishing());
        assertEquals(11, shadowOf(profile).getResultCode());

        // Robolectric does not deliver the result by itself. This hands MainActivity the same
        // request intent and code 11, so its result handling runs the logout cleanup.
        shadowOf(main).receiveResult(opened.intent, 11, new Intent());
        assertFalse(UserSession.isLoggedIn(main));
        assertTrue(new RecordDatabase(main).queryLocal(null, null, null, null).isEmpty());
        assertFalse(recording.exists());
        assertTrue(shown(main) instanceof LoginFragment);
    }
}
