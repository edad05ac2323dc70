/*
 * Shows a record's name, date and tags, together with an audio player or, when the record is not
 * on the device, a download option. setRecord stores the record and creates an AudioPlayer for it.
 * onCreateView then binds the views and wires the play, close and back controls, and updateView
 * fills them from the record. While playing, progressRunnable reposts itself on the handler to
 * move the progress bar, and pausing, completion or dismissal removes it. setRecord must come
 * before the view is created, since updateView reads both the record and the player.
 */
package com.dalretro.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalretro.R;
import com.dalretro.database.AudioPlayer;
import com.dalretro.model.Record;
import com.dalretro.ui.ArchiveActivity;
import com.dalretro.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import me.kaede.tagview.TagView;
import me.kaede.tagview.Tag;

/**
 * Display the details of a record.
 */
public class RecordDetailDialogFragment extends AppCompatDialogFragment
{
    ///////
    // Resources
    ///////
    private Activity activity;

    /**
     * Set in onCreateView and used by buildTags to read colors and dimensions.
     */
    private Resources resources;

    ///////
    // Objects
    ///////
    private RecordDetailDialogFragment self = this;

    private Record record;

    /**
     * Created on the first setRecord call and replaced only when preparePlayer is forced after a
     * download.
     */
    private AudioPlayer player;

    ///////
    // Callbacks
    ///////
    private CloseCallback callback;

    ///////
    // Constants
    ///////
    private final long progressIntervalMs = 150; // Milliseconds

    ///////
    // State
    ///////
    private boolean playing;

    /**
     * Created with the fragment, so it posts to the looper of the thread that built it, normally
     * the main thread, where progressRunnable's view updates must run.
     */
    private Handler handler = new Handler();

    ///////
    // UI Elements
    ///////
    private View rootView;

    private TextView titleView;
    private TextView dateView;
    private TagView tagView;

    private ProgressBar progressBar;
    private TextView elapsedTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;

    private LinearLayout playerContainer;
    private LinearLayout downloadContainer;

    ///////
    // Callbacks
    ///////
    public interface CloseCallback
    {
        public void onClose();
    }

    /**
     * Lets the hosting activity report the end of a download. Only onRecordDownloaded has any
     * effect here.
     */
    public interface DownloadCallback
    {
        void onCancelled();

        void onRecordDownloaded(Record record);
    }

    //region Constructors

    public RecordDetailDialogFragment()
    {
        // The dialog does not cancel itself on back. The key listener set in onCreateView handles
        // that key instead.
        self.setCancelable(false);
        self.setMenuVisibility(false);
    }

    //endregion

    //region Public Methods

    public RecordDetailDialogFragment setRecord(Record record)
    {
        this.record = record;

        // Only the first call creates a player. While one exists, a later setRecord keeps it with
        // the record it was first loaded with.
        refreshPlayer();

        return self;
    }

    public RecordDetailDialogFragment setCallback(CloseCallback callback)
    {
        this.callback = callback;

        return self;
    }

    //endregion

    //region Private Methods

    private void refreshPlayer()
    {
        preparePlayer(false);
    }

    private void preparePlayer(boolean force)
    {
        // force replaces an existing player. A finished download needs this, since the old player
        // holds the earlier record.
        if(player == null || force)
        {
            player = AudioPlayer.create();
            player.load(record);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    // The playing flag is read back from the media player, so the toggle and the
                    // icon match its state after playback ends.
                    playing = mediaPlayer.isPlaying();
                    // Stops the periodic updates, which would otherwise keep reposting after
                    // playback ended.
                    handler.removeCallbacks(progressRunnable);

                    resetProgress();
                    updatePlayButton();
                }
            });
        }
    }

    //endregion

    //region Lifecycle

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_dialog_record_detail, container, false);

        activity = getActivity();
        resources = getResources();

        titleView = rootView.findViewById(R.id.record_detail_dialog_title_textView);
        dateView = rootView.findViewById(R.id.record_detail_dialog_date_textView);
        tagView = rootView.findViewById(R.id.record_detail_dialog_tagView);

        progressBar = rootView.findViewById(R.id.record_detail_dialog_elapsed_time_progressBar);
        elapsedTimeView = rootView.findViewById(R.id.record_detail_dialog_elapsed_time_textView);
        totalTimeView = rootView.findViewById(R.id.record_detail_dialog_total_time_textView);

        playButton = rootView.findViewById(R.id.record_detail_dialog_play_imageButton);
        playerContainer = rootView.findViewById(R.id.record_detail_dialog_player_container_linearLayout);
        downloadContainer = rootView.findViewById(R.id.record_detail_dialog_download_now_container_linearLayout);

        final Button closeButton = rootView.findViewById(R.id.record_detail_dialog_button);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Playback stops before dismiss. onDismiss stops it again if a player exists.
                player.stop();

                RecordDetailDialogFragment.this.dismiss();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The playing flag alone decides whether this click pauses or plays, so it must
                // stay in step with the player. The completion listener updates it when playback
                // ends.
                if (playing)
                {
                    // Playing music, now pausing...

                    playing = false;

                    player.pause();

                    handler.removeCallbacks(progressRunnable);
                }
                else
                {
                    // Not playing any music, now playing...

                    playing = true;

                    player.play();

                    // A zero delay runs the first progress update on the next handler turn. The
                    // runnable then reposts itself every progressIntervalMs.
                    handler.postDelayed(progressRunnable, 0);
                }

                // Refreshes the bar once right away, so a pause leaves it at the paused position.
                updateProgress();
                updatePlayButton();
            }
        });

        updatePlayButton();

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
            {
                // Returning true consumes the back key, so the dialog closes through close() and
                // onDismiss.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    RecordDetailDialogFragment.this.close();

                    return true;
                }

                return false;
            }
        });

        // Fills the views after all listeners are set. It reads player, so setRecord must already
        // have run.
        updateView();

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Remove the title bar from the dialog.
        Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.VerticalInOutDialogAnimation;

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        if(player != null)
        {
            player.stop();
        }
        // Removing the runnable ends the repost cycle, so no updates reach the views after
        // dismissal.
        handler.removeCallbacks(progressRunnable);

        // Reports the close only after playback and progress updates have been stopped.
        callback.onClose();
    }

    //endregion

    //region Event Listeners

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Periodically update the progress bar as the playback progresses.

            elapsedTimeView.setText(DateUtils.formatDuration(player.getCurrentPosition()));

            updateProgress();

            // Reposting at the end of each run keeps updates going every 150 ms, about six or
            // seven per second, until removeCallbacks is called.
            handler.postDelayed(progressRunnable, progressIntervalMs);
        }
    };

    //endregion

    //region User Input

    private void close()
    {
        this.dismiss();
    }

    //endregion

    //region UI

    private void updateView()
    {
        titleView.setText(record.getName());
        dateView.setText(record.getFormattedDate());

        // The progress bar maximum comes from record.getMillisDuration(), while progress values
        // come from player.getCurrentPosition(), so both must use the same unit for the bar to
        // fill correctly.
        progressBar.setMax(record.getMillisDuration());
        totalTimeView.setText(DateUtils.formatDuration(player.getRecordDuration()));

        // Only records on the device show the player. Other records show the download option, and a
        // finished download reloads the player and redraws this view.
        if(record.isLocal())
        {
            playerContainer.setVisibility(View.VISIBLE);
            downloadContainer.setVisibility(View.GONE);
        }
        else
        {
            playerContainer.setVisibility(View.GONE);
            downloadContainer.setVisibility(View.VISIBLE);

            final Button downloadNowButton = rootView.findViewById(R.id.record_detail_download_now_button);
            // The click casts the host to ArchiveActivity, so this dialog must be shown from that
            // activity for downloading to work.
            downloadNowButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ((ArchiveActivity)getActivity()).downloadRecord(record, new DownloadCallback()
                    {
                        @Override
                        public void onRecordDownloaded(Record record)
                        {
                            RecordDetailDialogFragment.this.record = record;

                            // Forced, because the existing player still holds the record from
                            // before the download.
                            preparePlayer(true);
                            // Redrawing runs the isLocal check again for the new record and
                            // refreshes its tags.
                            updateView();
                        }

                        @Override
                        public void onCancelled()
                        {

                        }
                    });
                }
            });
        }

        updateTags();
    }

    private void updateTags()
    {
        // Null or empty tag text hides the tag view entirely.
        if(TextUtils.isEmpty(record.getTags()) == true)
        {
            tagView.setVisibility(View.GONE);
        }
        else
        {
            tagView.setVisibility(View.VISIBLE);

            // Clearing first keeps tags from doubling when updateView runs again after a download.
            tagView.removeAllTags();
            tagView.addTags(buildTags(record.getTagList()));
        }
    }

    private List<Tag> buildTags(List<String> tagsArray)
    {
        List<Tag> tags = new ArrayList<Tag>();

        for(String tag : tagsArray)
        {
            Tag tagItem = new Tag(tag);

            tagItem.tagTextColor = resources.getColor(R.color.crimson);
            // getDimension returns pixels, so dividing by the display density gives dp values. For
            // example, 24 px at density 2.0 gives 12.
            tagItem.tagTextSize = resources.getDimension(R.dimen.tag_text_size) / resources.getDisplayMetrics().density;
            tagItem.radius = resources.getDimension(R.dimen.tag_radius) / resources.getDisplayMetrics().density;
            tagItem.layoutBorderSize = resources.getDimension(R.dimen.tag_border_size) / resources.getDisplayMetrics().density;
            tagItem.layoutBorderColor = resources.getColor(R.color.crimson);
            tagItem.layoutColor = resources.getColor(R.color.white);
            tagItem.layoutColorPress = resources.getColor(R.color.white);
            tagItem.isDeletable = false;

            tags.add(tagItem);
        }

        return tags;
    }

    private void updatePlayButton()
    {
        if(playing)
        {
            playButton.setImageResource(R.drawable.pause_white);
        }
        else
        {
            playButton.setImageResource(R.drawable.play_white);
        }
    }

    private void updateProgress()
    {
        progressBar.setProgress(player.getCurrentPosition());
    }

    private void resetProgress()
    {
        // Called on completion so the bar returns to the start. The elapsed time text is left as
        // it was.
        progressBar.setProgress(0);
    }

    //endregion
}
