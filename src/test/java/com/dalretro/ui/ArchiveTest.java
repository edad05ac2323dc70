/*
 * Robolectric tests drive the archive screen that the recording screen's toolbar opens. They cover
 * listing device and server records, pull-to-refresh, the delayed search, the record detail
 * dialog, playing ticked records in sequence, and batch download, upload, delete and share.
 * Helpers build a device record by writing four audio bytes, registering media info so
 * ShadowMediaPlayer can play the file, and inserting a row through RecordDatabase. Server records
 * go through the Accounts stub into the shared server from AppTest. Each test signs in, seeds
 * records, opens the archive and waits for the loading layout to hide before it touches rows,
 * ticks, menu items or dialogs.
 */
package com.dalretro.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalretro.AppTest;
import com.dalretro.R;
import com.dalretro.adapters.ArchiveListAdapter;
import com.dalretro.database.FileUtils;
import com.dalretro.database.RecordDatabase;
import com.dalretro.model.Record;
import com.dalretro.stub.Accounts;
import com.dalretro.ui.dialog.DialogFragment;
import com.dalretro.ui.dialog.SharePlaylistDialogFragment;
import com.dalretro.ui.dialog.VisitWebsiteDialogFragment;
import com.dalretro.util.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 12 to 19 on the archive, opened by the recording screen's right toolbar action.
 */
public class ArchiveTest extends AppTest {

    /**
     * Content written for every device record and sent to the server stub, so a downloaded file
     * can be compared byte for byte with assertArrayEquals.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4};

    /**
     * JUnit runs this before each test, so every test starts with the failing data source
     * registered.
     */
    @Before
    public void serverOnlyRecordsHaveNoFileOnTheDevice() {
        // The string is what joining a null file path and a null file name with a slash gives.
        // Registering an IOException for it makes ShadowMediaPlayer refuse a record that has no
        // file on the device, instead of playing it.
        ShadowMediaPlayer.addException(DataSource.toDataSource("null/null"), new IOException("no file"));
    }

    /** A record saved on the device, as the save dialog stores it. */
    static Record deviceRecord(Context context, String name, String tags, String date, int serverId) throws IOException {
        // Fills the fields the same way the save dialog does, so the adapter and the database see
        // an ordinary device record.
        Record record = new Record();
        record.setName(name);
        record.setTags(tags);
        record.setDate(DateUtils.parseIsoDateTime(date));
        // The list test reads this fixed duration back from the row's duration text.
        record.setDuration("00:01");
        record.setLocal(true);
        // A serverId of 0 leaves the record device-only. A positive id ties it to an existing
        // server recording, so the merged list shows one row with both the phone and cloud icons
        // on.
        record.setRecordId(serverId);
        record.setFilePath(FileUtils.getRecordDirectory(context));
        // The file name comes from the record's date, so two device records with the same date
        // would point at one file. Every test here gives each record its own date.
        record.setFileName(FileUtils.buildFileName(record.getDate()));
        File file = new File(record.getFilePath(), record.getFileName());
        // Writes the audio to the file name set above. Delete and upload tests later check this
        // exact file.
        Files.write(file.toPath(), AUDIO);
        // Without media info for this path, the shadow player could not prepare the file when a
        // test plays it.
        playable(file.getPath());
        // insertLocal returns the new row id, which is stored back so the returned Record matches
        // its database row.
        record.setRowId(new RecordDatabase(context).insertLocal(record));
        return record;
    }

    /**
     * MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay. Advancing the main
     * looper by 1100 ms therefore finishes one record and moves playback to the next.
     */
    static void playable(String path) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Opens the archive from the recording screen and waits for its first load. */
    static ArchiveActivity openArchive(MainActivity main) throws InterruptedException {
        // Only the activity is needed here. Tests that pause and resume the screen use
        // archiveController to keep the controller.
        return archiveController(main).get();
    }

    static ActivityController<ArchiveActivity> archiveController(MainActivity main) throws InterruptedException {
        // Opens the archive the way a user does, by clicking the toolbar action titled Archive.
        ProfileTest.clickToolbarAction(main.findViewById(R.id.main_toolbar), "Archive");
        // Building from the intent MainActivity started keeps any extras it put there. setup()
        // runs create, start and resume.
        final ActivityController<ArchiveActivity> archive = Robolectric.buildActivity(ArchiveActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // The first load runs asynchronously, so rows and adapters are not ready until the loading
        // layout is gone.
        waitFor(() -> archive.get().findViewById(R.id.archive_loading_relativeLayout).getVisibility() == View.GONE);
        return archive;
    }

    /**
     * Imitates a swipe gesture, which Robolectric cannot perform on the layout itself.
     */
    static SwipeRefreshLayout pullToRefresh(ArchiveActivity archive) throws Exception {
        SwipeRefreshLayout refresh = archive.findViewById(R.id.archive_swipeRefreshLayout);
        // SwipeRefreshLayout keeps its OnRefreshListener in the private field mListener with no
        // getter. Reflection reads it so onRefresh can be called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The layout is returned so the caller can check afterwards that isRefreshing went back to
        // false.
        return refresh;
    }

    /**
     * Reads the Handler field named by handler and the field progressRunnable from owner. It
     * reports whether that runnable is still queued; false means progress updates have stopped.
     */
    static boolean ticking(Object owner, String handler) throws Exception {
        return ((Handler) RecordTest.field(owner, handler)).hasCallbacks((Runnable) RecordTest.field(owner, "progressRunnable"));
    }

    static ArchiveListAdapter adapter(ArchiveActivity archive) {
        return (ArchiveListAdapter) ((ListView) archive.findViewById(R.id.archive_listView)).getAdapter();
    }

    /**
     * Builds a fresh row view with no convertView, so it reflects the adapter's current state even
     * for rows not laid out. Tests call it again after every change instead of reusing an old
     * view.
     */
    static View row(ArchiveActivity archive, int position) {
        ListView list = archive.findViewById(R.id.archive_listView);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns the drawable resource id the shadow records for the image, so tests compare it with
     * R.drawable ids.
     */
    static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Toggles the selection of one row by clicking its add/remove image.
     */
    static void tick(ArchiveActivity archive, int position) {
        click(row(archive, position), R.id.archive_item_add_remove_imageView);
    }

    /**
     * Several dialogs share the tag fragment_dialog, so this clicks a button in whichever of them
     * is showing now.
     */
    static void clickDialogButton(ArchiveActivity archive, int id) {
        click(fragment(archive, "fragment_dialog").getView(), id);
    }

    /**
     * Without a subscription, the server recording stays out of the list even though the stub
     * holds one.
     */
    @Test
    public void listShowsTheDeviceRecordsWithoutASubscription() throws Exception {
        MainActivity main = signIn("anna@example.com", "secret1");
        deviceRecord(main, "Morning birds", "birds", "2026-03-01 07:00:00", 0);
        Accounts.addRecording(server, "anna@example.com", "On the server", "", "2026-03-02 07:00:00", AUDIO);
        ArchiveActivity archive = openArchive(main);

        assertEquals(1, adapter(archive).getCount());
        View row = row(archive, 0);
        assertEquals("Morning birds", text(row, R.id.archive_item_title_textView));
        assertEquals("00:01", text(row, R.id.archive_item_duration_textView));
        // The expected date is formatted with the same DateUtils call as the row, so the check
        // does not depend on the exact text pattern.
        assertEquals(DateUtils.formatMonthDate(DateUtils.parseIsoDateTime("2026-03-01 07:00:00")),
                text(row, R.id.archive_item_date_textView));
        assertEquals(R.drawable.phone_on, icon(row, R.id.archive_item_local_imageView));
        assertEquals(R.drawable.cloud_off, icon(row, R.id.archive_item_cloud_imageView));
    }

    /**
     * Merges the device and server lists for a subscriber. A device record whose record id equals
     * a server recording's id counts once.
     */
    @Test
    public void listMergesTheServerRecordsWithASubscription() throws Exception {
        Accounts.giveActiveSubscription(server, "anna@example.com");
        MainActivity main = signIn("anna@example.com", "secret1");
        int uploaded = Accounts.addRecording(server, "anna@example.com", "Uploaded", "", "2026-03-01 07:00:00", AUDIO);
        // Reusing the id returned by addRecording makes this the same record as the server's
        // Uploaded recording. So three entries produce two rows, not three.
        deviceRecord(main, "Uploaded", "", "2026-03-01 07:00:00", uploaded);
        Accounts.addRecording(server, "anna@example.com", "Server only", "", "2026-03-02 07:00:00", AUDIO);
        ArchiveActivity archive = openArchive(main);

        // Rows run from newest to oldest, which puts the later server-only record at position 0
        // and the merged one at position 1.
        assertEquals(2, adapter(archive).getCount());
        View serverOnly = row(archive, 0);
        assertEquals("Server only", text(serverOnly, R.id.archive_item_title_textView));
        assertEquals(R.drawable.phone_off, icon(serverOnly, R.id.archive_item_local_imageView));
        assertEquals(R.drawable.cloud_on, icon(serverOnly, R.id.archive_item_cloud_imageView));
        View both = row(archive, 1);
        assertEquals(R.drawable.phone_on, icon(both, R.id.archive_item_local_imageView));
        assertEquals(R.drawable.cloud_on, icon(both, R.id.archive_item_cloud_imageView));
    }

    /**
     * A null active network makes the app treat the device as offline even for a subscriber.
     */
    @Test
    public void offlineListShowsTheDeviceRecords() throws Exception {
        Accounts.giveActiveSubscription(server, "anna@example.com");
        MainActivity main = signIn("anna@example.com", "secret1");
        deviceRecord(main, "Morning birds", "", "2026-03-01 07:00:00", 0);
        Accounts.addRecording(server, "anna@example.com", "Server only", "", "2026-03-02 07:00:00", AUDIO);
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the offline state before the archive opens, so the first load already sees no
        // connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        ArchiveActivity archive = openArchive(main);

        // Only the device record is listed. The connection dialog is shown instead of the server
        // records.
        assertEquals(1, adapter(archive).getCount());
        assertEquals("Morning birds", adapter(archive).getRecord(0).getName());
        assertNotNull(fragment(archive, "check_connection_fragment_dialog"));
    }

    /**
     * With no records at all, the no-content layout replaces the whole content layout. The search
     * test shows that an empty search result behaves differently.
     */
    @Test
    public void noRecordsShowTheNoContentView() throws Exception {
        ArchiveActivity archive = openArchive(signIn("anna@example.com", "secret1"));
        assertEquals(View.VISIBLE, archive.findViewById(R.id.archive_no_content_relativeLayout).getVisibility());
        assertEquals(View.GONE, archive.findViewById(R.id.archive_content_relativeLayout).getVisibility());
    }

    @Test
    public void pullToRefreshReloadsFromTheServerAndDropsThePendingTransfers() throws Exception {
        Accounts.giveActiveSubscription(server, "anna@example.com");
        MainActivity main = signIn("anna@example.com", "secret1");
        deviceRecord(main, "On the device", "", "2026-03-01 07:00:00", 0);
        Accounts.addRecording(server, "anna@example.com", "Server only", "", "2026-03-02 07:00:00", AUDIO);
        final ArchiveActivity archive = openArchive(main);
        // Row 0 is the server-only record, the newest at this point. Ticking it puts one entry in
        // the pending player list.
        tick(archive, 0);
        // Added after the first load, so only a refresh can bring it into the list.
        Accounts.addRecording(server, "anna@example.com", "Arrived later", "", "2026-03-03 07:00:00", AUDIO);

        SwipeRefreshLayout refresh = pullToRefresh(archive);
        // After the refresh three rows are listed, newest first: Arrived later, Server only, then
        // On the device.
        waitFor(() -> adapter(archive).getCount() == 3);
        assertFalse(refresh.isRefreshing());
        // The refresh also cleared the player list that held the earlier tick.
        assertEquals(0, ((ListView) archive.findViewById(R.id.archive_player_listView)).getAdapter().getCount());
        // Row 2 is now the device-only record. With the earlier tick dropped, nothing ticked is on
        // the server alone, so download reports Nothing to download.
        tick(archive, 2);
        archive.onOptionsItemSelected(new RoboMenuItem(R.id.archive_menu_download));
        assertEquals("Nothing to download", dialogText(archive, R.id.fragment_dialog_title_textView));

        // Stopping the stub server makes the next refresh fail. The test waits for the error toast
        // and checks that the spinner stopped.
        server.stop();
        final SwipeRefreshLayout failed = pullToRefresh(archive);
        waitFor(() -> toastText() != null);
        assertFalse(failed.isRefreshing());
    }

    @Test
    public void searchFiltersByNameOrTagAfterThePause() throws Exception {
        MainActivity main = signIn("anna@example.com", "secret1");
        deviceRecord(main, "Morning birds", "forest", "2026-03-01 07:00:00", 0);
        deviceRecord(main, "Evening talk", "home", "2026-03-02 07:00:00", 0);
        ArchiveActivity archive = openArchive(main);
        assertEquals(2, adapter(archive).getCount());

        // The text fore matches the tag forest of the first record, not its name.
        type(archive.getWindow().getDecorView(), R.id.archive_search_editText, "fore");
        // After 900 ms the filter has not run yet. After 1100 ms in total it has, so the search
        // waits somewhere between those two times after typing.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(2, adapter(archive).getCount());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, adapter(archive).getCount());
        assertEquals("Morning birds", adapter(archive).getRecord(0).getName());

        // A query matching nothing shows the list's no-result empty view while the content layout
        // stays visible. An empty archive, by contrast, shows the no-content layout.
        type(archive.getWindow().getDecorView(), R.id.archive_search_editText, "nothing like it");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, adapter(archive).getCount());
        ListView list = archive.findViewById(R.id.archive_listView);
        assertEquals(R.id.archive_no_result_textView, list.getEmptyView().getId());
        assertEquals(View.VISIBLE, archive.findViewById(R.id.archive_content_relativeLayout).getVisibility());
        assertEquals(View.GONE, archive.findViewById(R.id.archive_no_content_relativeLayout).getVisibility());
    }

    @Test
    public void detailShowsTheRecordAndDownloadsAServerOnlyOne() throws Exception {
        Accounts.giveActiveSubscription(server, "anna@example.com");
        MainActivity main = signIn("anna@example.com", "secret1");
        Accounts.addRecording(server, "anna@example.com", "Server only", "rain,sea", "2026-03-02 07:00:00", AUDIO);
        final ArchiveActivity archive = openArchive(main);
        // The path the download is expected to write: the record directory plus a file name built
        // from the recording's date.
        String downloadedPath = FileUtils.getRecordDirectory(archive) + "/20260302_070000.mp4";
        // Registered before the download so the player can prepare the file as soon as it exists.
        playable(downloadedPath);

        ListView list = archive.findViewById(R.id.archive_listView);
        // Clicking a list row opens the detail dialog under the tag record_detail_dialog.
        list.performItemClick(row(archive, 0), 0, 0);
        final View detail = fragment(archive, "record_detail_dialog").getView();
        assertEquals("Server only", text(detail, R.id.record_detail_dialog_title_textView));
        assertEquals(DateUtils.formatMonthDate(DateUtils.parseIsoDateTime("2026-03-02 07:00:00")),
                text(detail, R.id.record_detail_dialog_date_textView));
        // The tag string rain,sea becomes two child views in the tag view, one for each
        // comma-separated tag.
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.record_detail_dialog_tagView)).getChildCount());
        // The player stays hidden while the record exists only on the server.
        assertEquals(View.GONE, detail.findViewById(R.id.record_detail_dialog_player_container_linearLayout).getVisibility());

        click(detail, R.id.record_detail_download_now_button);
        // The download is asynchronous. The player container turning visible marks its end.
        waitFor(() -> detail.findViewById(R.id.record_detail_dialog_player_container_linearLayout).getVisibility() == View.VISIBLE);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(downloadedPath).toPath()));
        // The downloaded recording is stored as a local row, and the list row's phone icon turns
        // on.
        Record stored = new RecordDatabase(archive).queryLocal(null, null, null, null).get(0);
        assertEquals("Server only", stored.getName());
        assertTrue(stored.isLocal());
        assertEquals(R.drawable.phone_on, icon(row(archive, 0), R.id.archive_item_local_imageView));

        // The fragment is kept before closing, so its handler fields can still be read after the
        // dialog is dismissed.
        Object dialog = fragment(archive, "record_detail_dialog");
        click(detail, R.id.record_detail_dialog_play_imageButton);
        click(detail, R.id.record_detail_dialog_button);
        // Closing the dialog while it plays must leave no progress callback queued on its handler.
        assertFalse(ticking(dialog, "handler"));
    }

    private static String dialogText(ArchiveActivity archive, int id) {
        return text(fragment(archive, "fragment_dialog").getView(), id);
    }

    @Test
    public void tickedRecordsPlayOneAfterAnother() throws Exception {
        MainActivity main = signIn("anna@example.com", "secret1");
        deviceRecord(main, "Morning birds", "", "2026-03-01 07:00:00", 0);
        deviceRecord(main, "Evening talk", "", "2026-03-02 07:00:00", 0);
        deviceRecord(main, "Not ticked", "", "2026-03-03 07:00:00", 0);
        // Rows are newest first: Not ticked at 0, Evening talk at 1, Morning birds at 2.
        ArchiveActivity archive = openArchive(main);
        tick(archive, 1);
        tick(archive, 2);
        View screen = archive.getWindow().getDecorView();
        assertEquals("2 records selected", text(screen, R.id.archive_player_total_records_textView));
        assertEquals(2, ((ListView) archive.findViewById(R.id.archive_player_listView)).getAdapter().getCount());

        click(screen, R.id.archive_play_imageButton);
        // Playback starts with Evening talk, the ticked record higher in the list.
        assertEquals("Evening talk", text(screen, R.id.archive_player_current_record_textView));
        // Ticking another row during playback opens a Playing dialog. Its neutral button leaves
        // the selection at two records.
        tick(archive, 0);
        assertEquals("Playing", dialogText(archive, R.id.fragment_dialog_title_textView));
        clickDialogButton(archive, R.id.fragment_dialog_neutral_button);
        assertEquals(2, adapter(archive).getSelectedRecords().size());

        // One media duration later the next ticked record is playing. Another one later the queue
        // has ended and the current-record text is hidden.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Morning birds", text(screen, R.id.archive_player_current_record_textView));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.GONE, screen.findViewById(R.id.archive_player_current_record_textView).getVisibility());
    }

    @Test
    public void leavingPausesThePlaybackAndANewSelectionPlaysFromItsStart() throws Exception {
        MainActivity main = signIn("anna@example.com", "secret1");
        // Rows are newest first: Second at 0, First at 1.
        deviceRecord(main, "First", "", "2026-03-01 07:00:00", 0);
        deviceRecord(main, "Second", "", "2026-03-02 07:00:00", 0);
        ActivityController<ArchiveActivity> controller = archiveController(main);
        ArchiveActivity archive = controller.get();
        View screen = archive.getWindow().getDecorView();
        tick(archive, 0);
        tick(archive, 1);
        click(screen, R.id.archive_play_imageButton);
        // After one 1000 ms record, the player has moved on to First.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("First", text(screen, R.id.archive_player_current_record_textView));

        // Pausing and stopping the activity must remove the queued progress callback from
        // progressHandler.
        controller.pause().stop();
        assertFalse(ticking(archive, "progressHandler"));
        controller.restart().resume();
        // This untick of Second leaves only First selected.
        tick(archive, 0);
        assertEquals(Arrays.asList("First"), names(adapter(archive).getSelectedRecords()));
        click(screen, R.id.archive_play_imageButton);
        // The new selection plays from its first record at once, not from the position left before
        // pausing.
        assertEquals("First", text(screen, R.id.archive_player_current_record_textView));
    }

    @Test
    public void playWithServerOnlyRecordsAsksToDownloadOrDropThem() throws Exception {
        Accounts.giveActiveSubscription(server, "anna@example.com");
        MainActivity main = signIn("anna@example.com", "secret1");
        deviceRecord(main, "On the device", "", "2026-03-01 07:00:00", 0);
        Accounts.addRecording(server, "anna@example.com", "Server only", "", "2026-03-02 07:00:00", AUDIO);
        // Registers the path the server-only record will be downloaded to, so it can be played
        // once the file exists.
        playable(FileUtils.getRecordDirectory(main) + "/20260302_070000.mp4");
        final ArchiveActivity archive = openArchive(main);
        final View screen = archive.getWindow().getDecorView();
        // Row 0 is the server-only record and row 1 is the device record. Both are ticked.
        tick(archive, 0);
        tick(archive, 1);

        click(screen, R.id.archive_play_imageButton);
        // The negative button drops the server-only records from the selection and plays what is
        // left on the device.
        clickDialogButton(archive, R.id.fragment_dialog_negative_button);
        assertEquals(1, adapter(archive).getSelectedRecords().size());
        assertEquals("On the device", text(screen, R.id.archive_player_current_record_textView));
        // Stops the current playback before the server-only record is ticked again.
        click(screen, R.id.archive_play_imageButton);

        tick(archive, 0);
        click(screen, R.id.archive_play_imageButton);
        // The positive button downloads the server-only record first. The test waits for the file
        // and for the player before letting one record's duration pass.
        clickDialogButton(archive, R.id.fragment_dialog_positive_button);
        waitFor(() -> new File(FileUtils.getRecordDirectory(main), "20260302_070000.mp4").exists());
        waitFor(() -> screen.findViewById(R.id.archive_player_current_record_textView).getVisibility() == View.VISIBLE);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Once the first record has finished, the downloaded server record is the one playing.
        assertEquals("Server only", text(screen, R.id.archive_player_current_record_textView));
    }

    /** A subscriber's archive with two records only on the server, both ticked. */
    private ArchiveActivity twoServerRecordsTicked() throws Exception {
        Accounts.giveActiveSubscription(server, "anna@example.com");
        MainActivity main = signIn("anna@example.com", "secret1");
        Accounts.addRecording(server, "anna@example.com", "First", "", "2026-03-01 07:00:00", AUDIO);
        Accounts.addRecording(server, "anna@example.com", "Second", "", "2026-03-02 07:00:00", AUDIO);
        // Rows are newest first, so Second is at row 0 and First at row 1.
        ArchiveActivity archive = openArchive(main);
        tick(archive, 0);
        tick(archive, 1);
        return archive;
    }

    @Test
    public void batchDownloadStoresTheRecordsAndCountsFailures() throws Exception {
        final ArchiveActivity archive = twoServerRecordsTicked();
        // Removes the first recording the stub holds, so downloading First fails while Second
        // succeeds.
        server.getRecordings().remove(0);

        archive.onOptionsItemSelected(new RoboMenuItem(R.id.archive_menu_download));
        waitFor(() -> fragment(archive, "fragment_dialog") != null);
        // The result dialog still reports success. The failure count comes separately as a toast
        // with the singular wording for one record.
        assertEquals("The selected records were downloaded.", dialogText(archive, R.id.fragment_dialog_message_textView));
        assertEquals("Download failed for 1 record", toastText());
        assertEquals(R.drawable.phone_on, icon(row(archive, 0), R.id.archive_item_local_imageView));
        assertEquals(R.drawable.phone_off, icon(row(archive, 1), R.id.archive_item_local_imageView));
        // Only the successful download was written to the local database.
        assertEquals("Second", new RecordDatabase(archive).queryLocal(null, null, null, null).get(0).getName());
    }

    @Test
    public void offlineBatchDownloadShowsOneNoConnectionDialogAndCountsFailures() throws Exception {
        ArchiveActivity archive = twoServerRecordsTicked();
        ConnectivityManager manager = (ConnectivityManager) archive.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);

        archive.onOptionsItemSelected(new RoboMenuItem(R.id.archive_menu_download));
        // Offline, the batch shows a single connection dialog rather than one for each record, and
        // both records count as failures.
        assertNotNull(fragment(archive, "check_connection_fragment_dialog"));
        assertEquals("Download failed for 2 records", toastText());
    }

    @Test
    public void batchUploadSendsDeviceRecordsAndCountsFailures() throws Exception {
        Accounts.giveActiveSubscription(server, "anna@example.com");
        MainActivity main = signIn("anna@example.com", "secret1");
        deviceRecord(main, "First", "", "2026-03-01 07:00:00", 0);
        // Kept so its audio file can be deleted after the tick, which makes its upload fail.
        Record lost = deviceRecord(main, "Second", "", "2026-03-02 07:00:00", 0);
        final ArchiveActivity archive = openArchive(main);
        // Rows are newest first: Second at 0, First at 1.
        tick(archive, 0);
        tick(archive, 1);
        assertTrue(new File(lost.getFilePath(), lost.getFileName()).delete());

        archive.onOptionsItemSelected(new RoboMenuItem(R.id.archive_menu_upload));
        waitFor(() -> fragment(archive, "fragment_dialog") != null);
        assertEquals("The selected records were uploaded.", dialogText(archive, R.id.fragment_dialog_message_textView));
        assertEquals("Upload failed for 1 record", toastText());
        // Only First reached the server, and its row's cloud icon turns on while Second's stays
        // off.
        assertEquals(1, server.getRecordings().size());
        assertEquals("First", server.getRecordings().get(0).getName());
        assertEquals(R.drawable.cloud_off, icon(row(archive, 0), R.id.archive_item_cloud_imageView));
        assertEquals(R.drawable.cloud_on, icon(row(archive, 1), R.id.archive_item_cloud_imageView));
        // After upload, the local row carries the new server id and keeps its audio file on the
        // device.
        Record first = new RecordDatabase(archive).queryLocal(null, null, "First", null).get(0);
        assertEquals(server.getRecordings().get(0).getId(), first.getRecordId());
        assertTrue(new File(first.getFilePath(), first.getFileName()).exists());
    }

    @Test
    public void deleteRemovesTheDeviceCopiesAfterTheWarning() throws Exception {
        MainActivity main = signIn("anna@example.com", "secret1");
        Record first = deviceRecord(main, "First", "", "2026-03-01 07:00:00", 0);
        deviceRecord(main, "Second", "", "2026-03-02 07:00:00", 0);
        final ArchiveActivity archive = openArchive(main);
        // Row 1 is First, because Second is newer and sits at row 0.
        tick(archive, 1);

        archive.onOptionsItemSelected(new RoboMenuItem(R.id.archive_menu_delete));
        // A warning comes first because the ticked record has no server copy and would be lost
        // entirely.
        assertEquals("Records not on the server", dialogText(archive, R.id.fragment_dialog_title_textView));
        clickDialogButton(archive, R.id.fragment_dialog_positive_button);
        // The file is already gone while the result dialog is open. The list reloads only after
        // its neutral button.
        assertEquals("1 record was deleted from the device.", dialogText(archive, R.id.fragment_dialog_message_textView));
        assertFalse(new File(first.getFilePath(), first.getFileName()).exists());
        clickDialogButton(archive, R.id.fragment_dialog_neutral_button);
        waitFor(() -> adapter(archive).getCount() == 1);
        assertEquals("Second", adapter(archive).getRecord(0).getName());
    }

    @Test
    public void sharingChecksTheEmailAndCreatesThePlaylist() throws Exception {
        Accounts.giveActiveSubscription(server, "anna@example.com");
        MainActivity main = signIn("anna@example.com", "secret1");
        // Its server id is the one the shared playlist must list.
        int onServer = Accounts.addRecording(server, "anna@example.com", "On the server", "", "2026-03-02 07:00:00", AUDIO);
        deviceRecord(main, "On the device", "", "2026-03-01 07:00:00", 0);
        final ArchiveActivity archive = openArchive(main);
        // Sharing with nothing ticked shows No record selected and does nothing else.
        archive.onOptionsItemSelected(new RoboMenuItem(R.id.archive_menu_share));
        assertEquals("No record selected", dialogText(archive, R.id.fragment_dialog_title_textView));
        clickDialogButton(archive, R.id.fragment_dialog_neutral_button);

        tick(archive, 0);
        // Row 0 is the server record and row 1 the device record, because of their dates. Both are
        // ticked.
        tick(archive, 1);
        archive.onOptionsItemSelected(new RoboMenuItem(R.id.archive_menu_share));
        // The negative button goes on with the server copies only. The email dialog then replaces
        // it under the same tag.
        clickDialogButton(archive, R.id.fragment_dialog_negative_button);
        View share = fragment(archive, "fragment_dialog").getView();
        type(share, R.id.fragment_dialog_email_editText, "carla@");
        click(share, R.id.fragment_dialog_positive_button);
        // An address with nothing after the at sign gets an error on the field and sends nothing.
        assertNotNull(((EditText) share.findViewById(R.id.fragment_dialog_email_editText)).getError());
        type(share, R.id.fragment_dialog_email_editText, "carla@example.com");
        click(share, R.id.fragment_dialog_positive_button);
        // The stub writes the playlist to its outbox as the recipient followed by the record ids.
        // Here only the server record's id appears.
        waitFor(() -> server.getOutbox().contains("playlist carla@example.com " + onServer));
        // The instanceof check waits for the result dialog, since the share dialog used the same
        // tag.
        waitFor(() -> fragment(archive, "fragment_dialog") instanceof DialogFragment);
        assertEquals("The playlist was shared with carla@example.com.", dialogText(archive, R.id.fragment_dialog_message_textView));

        clickDialogButton(archive, R.id.fragment_dialog_neutral_button);
        // The ticks survive the first share, so the same two records are offered again.
        archive.onOptionsItemSelected(new RoboMenuItem(R.id.archive_menu_share));
        // The positive button uploads the device record before opening the email dialog.
        clickDialogButton(archive, R.id.fragment_dialog_positive_button);
        waitFor(() -> fragment(archive, "fragment_dialog") instanceof SharePlaylistDialogFragment);
        share = fragment(archive, "fragment_dialog").getView();
        type(share, R.id.fragment_dialog_email_editText, "dario@example.com");
        click(share, R.id.fragment_dialog_positive_button);
        // The upload made the device record the stub's second recording, so its id follows the
        // server record's in the playlist.
        int uploaded = server.getRecordings().get(1).getId();
        waitFor(() -> server.getOutbox().contains("playlist dario@example.com " + onServer + "," + uploaded));
    }

    @Test
    public void serverJobsWithoutASubscriptionPointToTheWebsite() throws Exception {
        MainActivity main = signIn("anna@example.com", "secret1");
        deviceRecord(main, "On the device", "", "2026-03-01 07:00:00", 0);
        ArchiveActivity archive = openArchive(main);
        tick(archive, 0);
        // Each of the three server jobs opens the website dialog instead of calling the server,
        // and each dialog is closed before the next item.
        for (int item : new int[]{R.id.archive_menu_share, R.id.archive_menu_upload, R.id.archive_menu_download}) {
            archive.onOptionsItemSelected(new RoboMenuItem(item));
            assertTrue(fragment(archive, "fragment_dialog") instanceof VisitWebsiteDialogFragment);
            click(fragment(archive, "fragment_dialog").getView(), R.id.visit_website_dialog_close_button);
        }
        // Nothing was uploaded along the way.
        assertTrue(server.getRecordings().isEmpty());
    }

    @Test
    public void eachTickTogglesTheSelectionAndThePendingLists() throws Exception {
        Accounts.giveActiveSubscription(server, "anna@example.com");
        MainActivity main = signIn("anna@example.com", "secret1");
        deviceRecord(main, "First", "", "2026-03-01 07:00:00", 0);
        deviceRecord(main, "Second", "", "2026-03-02 07:00:00", 0);
        Accounts.addRecording(server, "anna@example.com", "Server only", "", "2026-03-03 07:00:00", AUDIO);
        // Rows are newest first: Server only at 0, Second at 1, First at 2.
        ArchiveActivity archive = openArchive(main);

        tick(archive, 1);
        // A ticked row shows the remove icon and an unticked one the add icon.
        assertEquals(R.drawable.remove, icon(row(archive, 1), R.id.archive_item_add_remove_imageView));
        assertEquals(R.drawable.add, icon(row(archive, 2), R.id.archive_item_add_remove_imageView));
        // Ticks on rows 2, 1, 0 and 0 again: the second tick of a row undoes the first, leaving
        // only First selected.
        tick(archive, 2);
        tick(archive, 1);
        tick(archive, 0);
        tick(archive, 0);
        assertEquals(Arrays.asList("First"), names(adapter(archive).getSelectedRecords()));
        // First exists only on the device, so download finds nothing to fetch.
        archive.onOptionsItemSelected(new RoboMenuItem(R.id.archive_menu_download));
        assertEquals("Nothing to download", dialogText(archive, R.id.fragment_dialog_title_textView));
        clickDialogButton(archive, R.id.fragment_dialog_neutral_button);

        tick(archive, 2);
        // After unticking First and ticking the server-only record, upload finds no device record
        // to send.
        tick(archive, 0);
        archive.onOptionsItemSelected(new RoboMenuItem(R.id.archive_menu_upload));
        assertEquals("Nothing to upload", dialogText(archive, R.id.fragment_dialog_title_textView));
        // With the adapter's selection switched on again, a tick on row 1 still leaves the
        // server-only record as the only selection.
        adapter(archive).setSelectionEnabled(true);
        tick(archive, 1);
        assertEquals(Arrays.asList("Server only"), names(adapter(archive).getSelectedRecords()));
    }

    /**
     * Converts records to their names so a selection can be compared with a list using equals.
     */
    private static List<String> names(List<Record> records) {
        List<String> names = new ArrayList<>();
        for (Record record : records) {
            names.add(record.getName());
        }
        return names;
    }
}
