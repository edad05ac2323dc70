/*
 * Decides when to ask the user for a review, using a count of long recordings and a next-ask date
 * stored as JSON in preferences. shouldAsk loads the stored status, counts each record of at least
 * 30 seconds and answers true once enough are counted and the date has passed. recordAnswer then
 * moves the date and saves. recordAnswer works on the status that shouldAsk loaded or created, so
 * it must follow a shouldAsk call that left a status.
 */
package com.dalretro.database;

import android.app.Activity;
import android.text.TextUtils;

import com.dalretro.model.AskForReviewStatus;
import com.dalretro.model.Record;
import com.dalretro.util.DateUtils;
import com.dalretro.util.PrefsHelper;

import java.util.Calendar;
import java.util.Date;

public class ReviewPrompter {

    private AskForReviewStatus status;
    private Activity activity;

    private final int initialDelayDays = 7; // delay N days since first use
    private final int declineDelayDays = 15; // delay N more days after the user declines
    private final int acceptedDelayDays = 33;
    private final int minValidRecs = 5;
    private final int minDurationSeconds = 30;


    public static ReviewPrompter create() {
        return new ReviewPrompter();
    }

    public boolean shouldAsk(Activity activity, Record rec) {
        this.activity = activity;

        loadStatus();

        boolean show = false;

        // check record length criterion
        if(isLongEnough(rec)) {
            // criterion is respected
            if (status == null) {
                // status is null, first time - initialize
                status = new AskForReviewStatus();
                status.setNextDateTimestamp(addDays(DateUtils.now(), initialDelayDays).getTime());
                status.setCheckRecs(true);
            }
            // increase valid records counter
            status.setValidRecsCount(status.getValidRecsCount()+1);

            // check for date and number valid recs
            if(DateUtils.now().getTime() >= status.getNextDateTimestamp() && status.getValidRecsCount() >= minValidRecs) {
                // Both conditions must hold: if the first valid record comes on day 0, the
                // earliest prompt is the fifth valid record on or after day 7.
                show = true;
            }

            // Only long records reach here; shorter ones are neither counted nor saved, and
            // shouldAsk returns false for them.
            saveStatus();
        }
        return show;
    }

    public void recordAnswer(boolean accept) {
        // After acceptance the count restarts at 0, so five more long records and 33 days are
        // needed; after a decline the count stays, so the first long record after 15 days prompts
        // again.
        if(accept) {
            status.setNextDateTimestamp(addDays(DateUtils.now(), acceptedDelayDays).getTime());
            status.setCheckRecs(true);
            status.setValidRecsCount(0);

        } else {
            status.setNextDateTimestamp(addDays(DateUtils.now(), declineDelayDays).getTime());
            status.setCheckRecs(false);
        }
        saveStatus();
    }

    private void loadStatus() {
        String data = PrefsHelper.getString(activity, AskForReviewStatus.TAG, null);
        // With nothing stored the field keeps its current value, which is null after clearStatus
        // or on a new instance.
        if(!TextUtils.isEmpty(data)) {
            status = new AskForReviewStatus();
            status.loadFromJson(data);
        }
    }

    private void saveStatus() {
        String data = status.toJson();
        PrefsHelper.putValue(activity, AskForReviewStatus.TAG, data);
    }

    private Date addDays(Date dateToAdd, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateToAdd);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    /**
     * The duration is in milliseconds, so 30000 qualifies and 29999 does not, because integer
     * division gives 29.
     */
    private boolean isLongEnough(Record rec) {
        return rec.getMillisDuration()/1000 >= minDurationSeconds;
    }

    public void clearStatus(Activity activity) {
        PrefsHelper.remove(activity, AskForReviewStatus.TAG);
        status = null;
    }
}
