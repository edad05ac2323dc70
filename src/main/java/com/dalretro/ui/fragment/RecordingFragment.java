/*
 * Records audio through an AudioRecorder while showing a running timer and a pulsing record
 * button. The button calls toggleRecording, which only starts or stops the recorder; the
 * recorder's listener callbacks flip the recording flag, create and complete the Record, run the
 * timer and animations, and open the save dialog. Dismissing that dialog resets the timer text and
 * may show an inline prompt asking for an app review. The screen is kept awake from attach until
 * destroy, and onDestroy stops a running recording so that no save dialog follows.
 */
package com.dalretro.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalretro.R;
import com.dalretro.animation.ResizeAnimation;
import com.dalretro.database.AudioRecorder;
import com.dalretro.database.ReviewPrompter;
import com.dalretro.model.Record;
import com.dalretro.ui.MainActivity;
import com.dalretro.ui.dialog.SaveRecordDialogFragment;
import com.dalretro.util.DateUtils;

/**
 * Record Screen fragment.
 * Allows to record the user's voice.
 */
public class RecordingFragment extends Fragment {

    private AppCompatActivity activity;
    private Resources resources;
    private View view;
    private ImageButton recordButton;
    private TextView recordingTextView;
    private TextView timeTextView;
    private FrameLayout buttonBgFrameLayout;

    /**
     * Built in onAttach; its listener captures this fragment and drives all state changes once a
     * recording starts or stops.
     */
    private AudioRecorder recorder;
    /**
     * The take in progress: created with its start date when recording begins, given file path and
     * name when it stops, then passed to the save dialog and to the review prompter.
     */
    private Record record;

    /**
     * Set true only by onRecordingStarted and false by onRecordingStopped or onDestroy;
     * onRecordingStopped treats an already false flag as a stop that came from onDestroy.
     */
    private boolean recording;

    /**
     * Specify in milliseconds the update interval of the timer. Usually, 1000 (1 second) would be fine.
     */
    private final long updateIntervalMs = 1000;

    /**
     * Helper variables nedded for timer purpose.
     */
    private long startTime = 0L;
    /**
     * Milliseconds since startTime, recomputed on each timer tick.
     */
    private long elapsedTime = 0L;
    /**
     * Bound to the looper of the thread that constructs the fragment; the timer runnable reposts
     * itself on it.
     */
    private Handler handler = new Handler();


    // region Lifecycle methods

    @Override
    public void onAttach(Context context) {
        this.activity = (AppCompatActivity) getActivity();
        this.resources = getResources();

        // Lets this fragment take part in the action bar options menu.
        setHasOptionsMenu(true);

        // The recorder is built before any view exists; the maximum length comes from the
        // resources fetched just above.
        setupRecorder();

        // The screen stays on while this fragment lives; onDestroy clears the flag.
        this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.setTitle(R.string.main_title);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_record, container, false);

        this.recordingTextView = view.findViewById(R.id.record_recording_textView);
        this.timeTextView = view.findViewById(R.id.record_time_textView);
        this.recordButton = view.findViewById(R.id.record_imageButton);
        this.recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });
        this.buttonBgFrameLayout = view.findViewById(R.id.record_button_bg_frameLayout);

        // Runs on every view creation so the profile and archive actions are set again after the
        // host activity's bar is rebuilt.
        setupMenuItems();

        return this.view;
    }

    /**
     * A recording still running when the screen goes away, as on rotation or logout, is stopped
     * with its timer; the save dialog is not shown for it.
     */
    @Override
    public void onDestroy() {
        // The timer stops first so the runnable no longer updates the text view being destroyed.
        // Clearing the flag before stopping the recorder makes onRecordingStopped return early, so
        // no save dialog opens for a fragment that is going away.
        stopTimer();
        if (recording) {
            recording = false;
            recorder.stop();
        }
        // Pairs with the keep-screen-on flag added in onAttach.
        this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    // endregion

    // region Private methods

    /**
     * Sets up the profile and archive menu actions
     */
    private void setupMenuItems() {
        ((MainActivity) activity).setLeftAction(R.drawable.ic_perm_identity_crimson,
                R.string.record_menu_profile,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) activity).openProfile();
                    }
                }, null);

        ((MainActivity) activity).setRightAction(R.drawable.ic_list_crimson,
                R.string.record_menu_archive,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) activity).openArchive();
                    }
                }, null);
    }

    /**
     * Toggle the recording audio process.
     * Invoked when user presses the record button
     */
    private void toggleRecording() {
        // Only the recorder is driven here; the flag, icon, timer and animation change in the
        // listener callbacks once the recorder reports the start or stop.
        if (recording) {
            recorder.stop();
            recordingTextView.setVisibility(View.GONE);
        } else {
            recorder.start(activity);
            recordingTextView.setVisibility(recording ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pulse animation for the record button background
     */
    private void startPulseAnimation() {
        // Both target sizes are the maximum dimension; with REVERSE mode and INFINITE repeats it
        // swings back and forth in 800 ms legs until startShrinkAnimation replaces it, since a
        // view runs one animation at a time.
        ResizeAnimation anim = new ResizeAnimation(buttonBgFrameLayout,
                (int) resources.getDimension(R.dimen.record_button_bg_max_size),
                (int) resources.getDimension(R.dimen.record_button_bg_max_size));
        anim.setDuration(800);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        buttonBgFrameLayout.startAnimation(anim);
    }

    /**
     * Shrink animation for the record button background
     */
    private void startShrinkAnimation() {
        // A single 800 ms run to the minimum size, which replaces and so ends the pulse.
        ResizeAnimation anim = new ResizeAnimation(buttonBgFrameLayout,
                (int) resources.getDimension(R.dimen.record_button_bg_min_size),
                (int) resources.getDimension(R.dimen.record_button_bg_min_size));
        anim.setDuration(800);
        buttonBgFrameLayout.startAnimation(anim);
    }

    /**
     * Setup the audioRecorder
     */
    private void setupRecorder() {
        // The empty callbacks mean a missing microphone, unavailable storage or a failed recording
        // change nothing on screen, and the flag stays as it was.
        recorder = AudioRecorder.create()
                .setMaxDuration(resources.getInteger(R.integer.record_max_length))
                .setListener(new AudioRecorder.RecorderListener() {
                    @Override
                    public void onMicrophoneMissing() {
                    }

                    @Override
                    public void onRecordingStarted(String filePath, String fileName) {
                        // The flag is set only once the recorder confirms the start, so
                        // toggleRecording stops a recording only after it has truly begun.
                        recording = true;

                        // New empty record
                        record = new Record();
                        // The record is dated at the start of the take, not when it is saved.
                        record.setDate(DateUtils.now());

                        // Update UI
                        updateRecordButtonIcon();
                        startTimer();
                        startPulseAnimation();
                    }

                    @Override
                    public void onRecordingStopped(String filePath, String fileName) {
                        // A recording that onDestroy stopped is not offered for saving.
                        if (!recording) {
                            return;
                        }
                        // Cleared before the UI update so updateRecordButtonIcon shows the record
                        // icon again.
                        recording = false;

                        // Update UI
                        stopTimer();
                        startShrinkAnimation();
                        updateRecordButtonIcon();

                        // Record is now complete
                        record.setFilePath(filePath);
                        record.setFileName(fileName);

                        showSaveRecordDialog();
                    }

                    @Override
                    public void onStorageUnavailable(String filePath, String fileName) {
                    }

                    @Override
                    public void onRecordingFailed(String filePath, String fileName) {
                    }
                });
    }

    /**
     * Start chronometer timer
     */
    private void startTimer() {
        // uptimeMillis is monotonic, so changing the wall clock during a take does not disturb the
        // count.
        startTime = SystemClock.uptimeMillis();
        // A zero delay makes the first tick run on the next pass of the message loop instead of
        // after a full interval.
        handler.postDelayed(timerRunnable, 0);
    }

    /**
     * Stop chronometer timer
     */
    private void stopTimer() {
        // Removing the pending post breaks the runnable's self-reposting chain; the last shown
        // time stays until the save dialog is dismissed.
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Helper function to update the timer
     */
    private Runnable timerRunnable = new Runnable() {

        public void run() {

            // Example: 125400 ms elapsed gives 125 seconds, then 2 minutes and 5 seconds, which
            // are formatted through the record_time string.
            elapsedTime = SystemClock.uptimeMillis() - startTime;

            int seconds  = (int) (elapsedTime / 1000);
            int minutes  = seconds / 60;
            seconds      = seconds % 60;

            String message = getString(R.string.record_time, minutes, seconds);

            timeTextView.setText(message);

            // Each run posts the next one, so ticks continue until stopTimer removes them; because
            // time is measured from startTime, posting delays do not add up in the shown value.
            handler.postDelayed(this, updateIntervalMs);
        }

    };

    /**
     * Update the record button icon
     */
    private void updateRecordButtonIcon() {
        if (recording) {
            recordButton.setImageResource(R.drawable.stop_black);
        } else {
            recordButton.setImageResource(R.drawable.record);
        }
    }

    /**
     * Shows a SaveRecordDialogFragment
     */
    private void showSaveRecordDialog() {
        // The save dialog receives the completed record; this fragment does nothing further with
        // it until the dialog is dismissed.
        new SaveRecordDialogFragment()
                .setRecord(record)
                .setDismissCallback(new SaveRecordDialogFragment.DismissCallback() {
                    @Override
                    public void onDismissed() {
                        // The timer text returns to its default only after the dialog closes, so
                        // the final duration stays visible while saving.
                        timeTextView.setText(R.string.record_default_time);
                        showReviewPrompt();
                    }
                }).show(getFragmentManager(), "save_record_dialog");
    }

    /**
     * Displays a prompt for user to review this app if conditions are met
     */
    private void showReviewPrompt() {
        final ReviewPrompter reviewPrompter = ReviewPrompter.create();
        // The prompter decides from the activity and the take just handled whether to ask.
        boolean shouldAsk = reviewPrompter.shouldAsk(getActivity(), record);

        final LinearLayout reviewContainer = view.findViewById(R.id.record_ask_review_container_linearLayout);
        reviewContainer.setVisibility(shouldAsk ? View.VISIBLE : View.GONE);

        // Listeners are attached on every dismissal, replacing the previous ones, so each answer
        // is recorded on the prompter created for this dismissal.
        reviewContainer.findViewById(R.id.recorder_ask_review_maybe_later_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewPrompter.recordAnswer(false);
                reviewContainer.setVisibility(View.GONE);
            }
        });

        reviewContainer.findViewById(R.id.recorder_ask_review_sure_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The positive answer is recorded before the store page is opened, so it is kept
                // even if no app can open that page.
                reviewPrompter.recordAnswer(true);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.dalretro"));
                // A device without a store app has nothing to open the page with.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                reviewContainer.setVisibility(View.GONE);
            }
        });
    }

    // endregion
}
