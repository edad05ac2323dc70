/*
 * Checks the recording rules with AppTest's emptied caches. It covers ReviewPrompter's counting of
 * recordings of 30000 ms or more against a next-ask date kept as JSON through PrefsHelper, and
 * RecordDatabase's local and active tables. It also covers tag normalisation in Record, DateUtils
 * formatting and parsing, and FileUtils moves, downloads and deletions under the app's files
 * directory. The record helper builds Records from ISO strings, so stored and expected dates come
 * from the same parser.
 */
package com.dalretro;

import android.app.Activity;

import com.dalretro.database.FileUtils;
import com.dalretro.database.RecordDatabase;
import com.dalretro.database.ReviewPrompter;
import com.dalretro.model.AskForReviewStatus;
import com.dalretro.model.Record;
import com.dalretro.model.deserializer.DateDeserializer;
import com.dalretro.util.DateUtils;
import com.dalretro.util.PrefsHelper;

import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the recording jobs rest on: the review prompter, the record tables, tags, dates and
 * files.
 */
public class RecordRulesTest extends AppTest {

    private static Record record(String name, String tags, String date) {
        Record record = new Record();
        record.setName(name);
        record.setTags(tags);
        // A string in another layout parses to null, leaving the record without a date.
        record.setDate(DateUtils.parseIsoDateTime(date));
        return record;
    }

    @Test
    public void reviewPrompterCountsLongRecordingsAndWaitsForItsDate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Record shortOne = new Record();
        // 29999 ms is one below the threshold, so the recording is not counted and no status is
        // written, hence the null preference.
        shortOne.setMillisDuration(29999);
        assertFalse(ReviewPrompter.create().shouldAsk(activity, shortOne));
        assertNull(PrefsHelper.getString(activity, AskForReviewStatus.TAG, null));

        Record longOne = new Record();
        longOne.setMillisDuration(30000);
        // Each of the five long recordings is counted, yet all return false because the next-ask
        // date is still ahead.
        for (int i = 0; i < 5; i++) {
            assertFalse("the first date is a week away", ReviewPrompter.create().shouldAsk(activity, longOne));
        }
        AskForReviewStatus status = new AskForReviewStatus();
        status.loadFromJson(PrefsHelper.getString(activity, AskForReviewStatus.TAG, null));
        assertEquals(5, status.getValidRecsCount());
        // Integer division of the remaining milliseconds by 86400000, one day, gives 6: the date
        // lies between 6 and 7 days away, consistent with a week set at the first count.
        assertEquals(6, (status.getNextDateTimestamp() - System.currentTimeMillis()) / 86400000L);

        // Moves the date one second into the past and the count down to 3, so the next calls meet
        // the date but still need the count.
        status.setNextDateTimestamp(System.currentTimeMillis() - 1000);
        status.setValidRecsCount(3);
        PrefsHelper.putValue(activity, AskForReviewStatus.TAG, status.toJson());
        assertFalse("four recordings are not enough", ReviewPrompter.create().shouldAsk(activity, longOne));
        // The count has risen from 4 to 5, which is enough now that the date has passed.
        assertTrue(ReviewPrompter.create().shouldAsk(activity, longOne));
    }

    @Test
    public void recordTablesInsertUpdateQueryAndCopy() {
        RecordDatabase db = new RecordDatabase(app());
        // The tables are created directly because this test does not go through the splash screen.
        db.createTables();
        Record old = record("Old song", "rain,sea", "2025-01-02 10:00:00");
        Record recent = record("Recent talk", "work", "2026-05-06 07:08:09");
        // insertLocal returns the new row id, which the row-id queries and updateLocalById use
        // later.
        old.setRowId(db.insertLocal(old));
        recent.setRowId(db.insertLocal(recent));

        List<Record> all = db.queryLocal(null, null, null, null);
        // With no filters, rows come newest date first: the 2026 record before the 2025 one.
        assertEquals(Arrays.asList("Recent talk", "Old song"), Arrays.asList(all.get(0).getName(), all.get(1).getName()));
        assertEquals(DateUtils.parseIsoDateTime("2026-05-06 07:08:09"), all.get(0).getDate());
        assertEquals("Old song", db.queryLocal(null, null, "sea", null).get(0).getName());
        assertEquals("Old song", db.queryLocal(null, null, "song", null).get(0).getName());
        // The third filter matches a tag ("sea") or a name ("song"), but the fourth finds nothing
        // for a word found only in a name.
        assertTrue(db.queryLocal(null, null, null, "song").isEmpty());
        // The first argument selects a single row by its row id.
        assertEquals("Recent talk", db.queryLocal((int) recent.getRowId(), null, null, null).get(0).getName());

        old.setRecordId(42);
        old.setRemote(true);
        db.updateLocalById(old);
        // updateLocalById wrote record id 42 and the remote flag into Old song's row, so the
        // lookup by record id returns that same row.
        Record stored = db.findLocalByRecordId(42);
        assertEquals(old.getRowId(), stored.getRowId());
        assertTrue(stored.isRemote());
        stored.setName("Renamed");
        // Locates the row by record id 42, so the new name lands on Old song's row id.
        db.updateLocalByRecordId(stored);
        assertEquals("Renamed", db.queryLocal((int) old.getRowId(), null, null, null).get(0).getName());

        // Copies both local rows to the active table. Deleting from the local table afterwards
        // leaves the active rows untouched, so two remain.
        db.copyLocalToActive();
        assertEquals(2, db.queryAllActive().size());
        assertEquals(old.getRowId(), db.searchActive("rain").get(0).getRowId());
        db.deleteLocal(recent);
        assertEquals(1, db.queryLocal(null, null, null, null).size());
        assertEquals(2, db.queryAllActive().size());
    }

    @Test
    public void tagsAreNormalisedToCommaSeparatedNames() {
        Record record = new Record();
        // Both ';' and ',' separate names, spaces around them are trimmed, and the empty entry
        // between ",," is dropped.
        record.setTags("rain; sea,,wind;  birds");
        assertEquals("rain,sea,wind,birds", record.getTags());
        record.setTags(Arrays.asList("a", "b"));
        assertEquals(Arrays.asList("a", "b"), record.getTagList());
    }

    @Test
    public void datesAreFormattedAndParsed() {
        // 125000 ms is 2 min 5 s, giving "02:05". An hour gives "60:00", so minutes are not
        // carried into hours.
        assertEquals("02:05", DateUtils.formatDuration(125000));
        assertEquals("60:00", DateUtils.formatDuration(3600000));
        assertEquals("2026-05-06 07:08:09", DateUtils.formatIsoDateTime(DateUtils.parseIsoDateTime("2026-05-06 07:08:09")));
        // The file stamp has no separators inside the date or the time, and buildFileName appends
        // ".mp4" to it.
        assertEquals("20260506_070809", DateUtils.formatFileStamp(DateUtils.parseIsoDateTime("2026-05-06 07:08:09")));
        // formatDate puts the day first, with dashes.
        assertEquals("06-05-2026", DateUtils.formatDate(DateUtils.parseIsoDate("2026-05-06")));
        // A slash-separated date yields null instead of an exception.
        assertNull(DateUtils.parseIsoDateTime("06/05/2026"));
        assertEquals(DateUtils.parseIsoDateTime("2026-05-06 12:30:00"),
                new DateDeserializer().parseDate(new JsonPrimitive("2026-05-06 12:30:00"), null, null));
        assertEquals("", DateUtils.formatDateTime(null));
        assertEquals("20260506_070809.mp4", FileUtils.buildFileName(DateUtils.parseIsoDateTime("2026-05-06 07:08:09")));
    }

    @Test
    public void filesAreMovedDownloadedAndDeleted() throws Exception {
        String temp = FileUtils.getTempDirectory(app());
        String records = FileUtils.getRecordDirectory(app());
        assertEquals(app().getFilesDir().getAbsolutePath() + "/temp", temp);
        File source = new File(temp, "a.mp4");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        assertTrue(FileUtils.renameFile(source.getPath(), records + "/a.mp4"));
        assertFalse(source.exists());
        // The source has already moved, so a second rename fails and returns false.
        assertFalse(FileUtils.renameFile(source.getPath(), records + "/b.mp4"));

        assertTrue(FileUtils.downloadTo(ResponseBody.create(MediaType.parse("audio/mp4"), new byte[]{4, 5}), records + "/b.mp4"));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(records, "b.mp4").toPath()));

        // deleteFile returns false for a directory and true only when a file was removed, so a
        // second delete of the same file returns false.
        assertFalse(FileUtils.deleteFile(records));
        assertTrue(FileUtils.deleteFile(records + "/a.mp4"));
        assertFalse(FileUtils.deleteFile(records + "/a.mp4"));
        // deleteRecursively empties the directory but keeps it, leaving zero entries.
        assertTrue(FileUtils.deleteRecursively(records));
        assertTrue(new File(records).exists());
        assertEquals(0, new File(records).list().length);
    }
}
