/*
 * Exercises the recording screen with Robolectric shadows for the microphone, recorder and media
 * player. The helpers reach into the shown fragment's private recorder by reflection to learn
 * where it writes. They copy a real one-second .mp4 there and register a chosen play length for
 * that path, so stopping opens the save dialog with that duration. The tests check the timer,
 * saving with tags into the local database and the file's audio tags, chip wrapping in the tag
 * view, and upload when the account has a subscription. They also cover the review prompt's
 * counters and dates kept in preferences, and a recreated screen releasing its recorder.
 */
package com.dalretro.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.dalretro.AppTest;
import com.dalretro.R;
import com.dalretro.database.FileUtils;
import com.dalretro.database.RecordDatabase;
import com.dalretro.model.AskForReviewStatus;
import com.dalretro.model.Record;
import com.dalretro.stub.Accounts;
import com.dalretro.ui.dialog.SaveRecordDialogFragment;
import com.dalretro.ui.dialog.VisitWebsiteDialogFragment;
import com.dalretro.util.DateUtils;
import com.dalretro.util.PrefsHelper;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8 (record), 9 (save with tags and upload) and 10 (review prompt) on the recording screen.
 */
public class RecordTest extends AppTest {

    /**
     * Looks only in the object's own class: getDeclaredField does not search superclasses, so an
     * inherited field throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Presses record; the device's microphone "writes" a small real .mp4, of the given length for
     * the media player, where the recorder was told to.
     */
    static String startRecording(MainActivity activity, int durationMs) throws Exception {
        // Set before the click, so the screen sees a microphone when the press is handled.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        View screen = shown(activity).getView();
        click(screen, R.id.record_imageButton);
        // Read after the press from the recorder object inside the shown fragment, so it is the
        // file that recorder was set up to write.
        String path = (String) field(field(shown(activity), "recorder"), "filePath");
        try (InputStream in = RecordTest.class.getResourceAsStream("/com/dalretro/one-second.mp4")) {
            Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Registers the length under this exact path, so a ShadowMediaPlayer opened on it reports
        // durationMs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return path;
    }

    /** Records and stops: the save dialog opens. */
    static SaveRecordDialogFragment record(MainActivity activity, int durationMs) throws Exception {
        String path = startRecording(activity, durationMs);
        // The same length is also registered under the record directory with the same file name,
        // so a player opened on either location reports durationMs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtils.getRecordDirectory(activity)
                + "/" + new File(path).getName()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        click(shown(activity).getView(), R.id.record_imageButton);
        // Looked up by tag; the cast fails if some other fragment holds that tag.
        return (SaveRecordDialogFragment) fragment(activity, "save_record_dialog");
    }

    @Test
    public void recordButtonStartsTheRecorderAndSecondPressOpensTheSaveDialog() throws Exception {
        MainActivity activity = signIn("anna@example.com", "secret1");
        String path = startRecording(activity, 1000);
        View screen = shown(activity).getView();
        assertTrue(path.startsWith(FileUtils.getTempDirectory(activity) + "/"));
        assertTrue(path.endsWith(".mp4"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.record_recording_textView).getVisibility());
        // Advancing the main looper by 2.1 seconds drives the screen's timer, which shows whole
        // seconds only: 00:02.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("00:02", text(screen, R.id.record_time_textView));

        click(screen, R.id.record_imageButton);
        assertEquals(View.GONE, screen.findViewById(R.id.record_recording_textView).getVisibility());
        assertNotNull(fragment(activity, "save_record_dialog"));
    }

    @Test
    public void saveNamesByDateStoresTagsAndFileAndAsksForASubscription() throws Exception {
        MainActivity activity = signIn("anna@example.com", "secret1");
        // A length of 45000 ms makes the dialog show 00:45.
        SaveRecordDialogFragment dialog = record(activity, 45000);
        View view = dialog.getView();
        assertEquals("00:45", text(view, R.id.save_record_dialog_total_time_textView));
        click(view, R.id.save_record_dialog_play_imageButton);
        ImageButton play = view.findViewById(R.id.save_record_dialog_play_imageButton);
        assertEquals(R.drawable.pause_white, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Comma, space and semicolon each end a tag, so these three calls give three chips: rain,
        // wind, sea.
        type(view, R.id.save_record_dialog_tags_editText, "rain,");
        type(view, R.id.save_record_dialog_tags_editText, "wind ");
        type(view, R.id.save_record_dialog_tags_editText, "sea;");
        ViewGroup tagView = view.findViewById(R.id.save_record_dialog_tagView);
        // Index 1 is wind. Its chip's second child is the delete mark, and clicking it leaves rain
        // and sea.
        assertEquals(3, tagView.getChildCount());
        ((ViewGroup) tagView.getChildAt(1)).getChildAt(1).performClick();
        click(view, R.id.save_record_dialog_save_button);

        List<Record> rows = new RecordDatabase(activity).queryLocal(null, null, null, null);
        assertEquals(1, rows.size());
        Record row = rows.get(0);
        // No name was typed, so the row's name is its own date, formatted.
        assertEquals(DateUtils.formatDateTime(row.getDate()), row.getName());
        assertEquals("rain,sea", row.getTags());
        assertEquals("00:45", row.getDuration());
        assertEquals(FileUtils.getRecordDirectory(activity), row.getFilePath());
        File file = new File(row.getFilePath(), row.getFileName());
        assertTrue(file.exists());
        assertFalse(new File(FileUtils.getTempDirectory(activity), row.getFileName()).exists());
        // jaudiotagger reads back what was written into the saved file: title is the name, artist
        // is the account email, year is the current year and comment holds the tags.
        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals(row.getName(), tag.getFirst(FieldKey.TITLE));
        assertEquals("anna@example.com", tag.getFirst(FieldKey.ARTIST));
        assertEquals(DateUtils.formatYear(DateUtils.now()), tag.getFirst(FieldKey.YEAR));
        assertEquals("rain,sea", tag.getFirst(FieldKey.COMMENT));

        // Without a subscription, the save is followed by the website dialog. The save dialog is
        // gone, its handler has stopped and nothing was uploaded.
        assertTrue(fragment(activity, "fragment_dialog") instanceof VisitWebsiteDialogFragment);
        assertFalse(dialog.isAdded());
        assertFalse(ArchiveTest.ticking(dialog, "handler"));
        assertTrue(server.getRecordings().isEmpty());
    }

    @Test
    public void tagChipsThatDoNotFitStartANewRow() throws Exception {
        View view = record(signIn("anna@example.com", "secret1"), 1000).getView();
        // The lookbehind split keeps the trailing space on each word, so every piece ends a tag
        // when typed; the 14 words give 14 chips.
        for (String tag : "harbour ferry horn low tide at dawn with gulls and rain on the pier ".split("(?<= )")) {
            type(view, R.id.save_record_dialog_tags_editText, tag);
        }
        ViewGroup tagView = view.findViewById(R.id.save_record_dialog_tagView);
        // Idling runs the queued layout pass, so chip sizes and positions are set.
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < tagView.getChildCount(); i++) {
            View chip = tagView.getChildAt(i);
            int width = chip.getWidth();
            // measure(0, 0) passes UNSPECIFIED for both sides, so the comparison proves each chip
            // was laid out at its natural width, not squeezed.
            chip.measure(0, 0);
            assertEquals(chip.getMeasuredWidth(), width);
            assertTrue(chip.getRight() <= tagView.getWidth());
        }
        // Chip 13 is the last of the 14. It sits lower than the first, so the chips wrapped to at
        // least one new row.
        assertTrue(tagView.getChildAt(13).getTop() > tagView.getChildAt(0).getTop());
    }

    @Test
    public void saveWithASubscriptionUploadsAndKeepsTheRowsFile() throws Exception {
        Accounts.giveActiveSubscription(server, "anna@example.com");
        final MainActivity activity = signIn("anna@example.com", "secret1");
        final SaveRecordDialogFragment dialog = record(activity, 1000);
        type(dialog.getView(), R.id.save_record_dialog_name_editText, "Morning birds");
        click(dialog.getView(), R.id.save_record_dialog_save_button);
        // The upload ends asynchronously; the dialog is only removed afterwards, so the test waits
        // for that.
        waitFor(() -> !dialog.isAdded());

        assertEquals(1, server.getRecordings().size());
        Record row = new RecordDatabase(activity).queryLocal(null, null, null, null).get(0);
        // The server's id is written back into the local row.
        assertEquals(server.getRecordings().get(0).getId(), row.getRecordId());
        assertEquals("Morning birds", server.getRecordings().get(0).getName());
        File file = new File(row.getFilePath(), row.getFileName());
        // The uploaded bytes must equal the kept file byte for byte.
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.getRecordings().get(0).getFile());
    }

    /**
     * Optionally seeds the stored review status JSON, records 30 seconds, cancels the save dialog
     * and returns the recording screen's prompt container.
     */
    private View reviewPromptAfterSave(MainActivity activity, String storedStatus) throws Exception {
        if (storedStatus != null) {
            PrefsHelper.putValue(activity, AskForReviewStatus.TAG, storedStatus);
        }
        SaveRecordDialogFragment dialog = record(activity, 30000);
        click(dialog.getView(), R.id.save_record_dialog_cancel_button);
        return shown(activity).getView().findViewById(R.id.record_ask_review_container_linearLayout);
    }

    private AskForReviewStatus storedStatus(MainActivity activity) {
        AskForReviewStatus status = new AskForReviewStatus();
        // Reads back what the screen persisted, so the checks see the stored state rather than an
        // in-memory one.
        status.loadFromJson(PrefsHelper.getString(activity, AskForReviewStatus.TAG, null));
        return status;
    }

    @Test
    public void reviewPromptShowsOnceEnoughLongRecordingsAndItsDateHaveCome() throws Exception {
        MainActivity activity = signIn("anna@example.com", "secret1");
        // With no stored status, one cancelled 30-second recording is counted once, but the prompt
        // stays hidden.
        assertEquals(View.GONE, reviewPromptAfterSave(activity, null).getVisibility());
        assertEquals(1, storedStatus(activity).getValidRecsCount());

        // The timestamp 1 is long past and the count is 4. The next long recording raises the
        // count to 5, and the prompt then shows.
        String due = "{\"next_date_timestamp\":1,\"valid_recs_count\":4,\"check_recs\":true}";
        View prompt = reviewPromptAfterSave(activity, due);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        click(prompt, R.id.recorder_ask_review_sure_button);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.dalretro", store.getDataString());
        assertEquals(View.GONE, prompt.getVisibility());
        assertEquals(0, storedStatus(activity).getValidRecsCount());
        // Integer division by 86400000 ms per day truncates, so 32 means the next date was set at
        // least 32 and under 33 days ahead.
        long days = (storedStatus(activity).getNextDateTimestamp() - System.currentTimeMillis()) / 86400000L;
        assertEquals(32, days);

        prompt = reviewPromptAfterSave(activity, due);
        click(prompt, R.id.recorder_ask_review_maybe_later_button);
        assertEquals(View.GONE, prompt.getVisibility());
        // "Maybe later" keeps the count at 5 and moves the date about 14 days on, whereas "sure"
        // resets the count to 0 and moves it about 32 days on.
        assertEquals(5, storedStatus(activity).getValidRecsCount());
        days = (storedStatus(activity).getNextDateTimestamp() - System.currentTimeMillis()) / 86400000L;
        assertEquals(14, days);

        // A device with no store app to open the page.
        shadowOf(app()).checkActivities(true);
        // checkActivities(true) makes starting an activity that nothing resolves throw. The prompt
        // must still hide after "sure".
        prompt = reviewPromptAfterSave(activity, due);
        click(prompt, R.id.recorder_ask_review_sure_button);
        assertEquals(View.GONE, prompt.getVisibility());
    }

    @Test
    public void aRecordingStopsWithItsScreen() throws Exception {
        MainActivity activity = signIn("anna@example.com", "secret1");
        startRecording(activity, 1000);
        // Taken before recreate, because the recreated screen gets a fragment with its own
        // recorder.
        MediaRecorder recorder = (MediaRecorder) field(field(shown(activity), "recorder"), "recorder");
        activity.recreate();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the screen is recreated and the looper has idled for 2 seconds, the old recorder
        // must be released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }
}
