/*
 * Lets the user review a just-made recording before keeping it. It plays the record back with a
 * progress bar and elapsed time, and collects a name and a list of tags. On Save it moves the
 * audio file into the record directory, stores a local row, writes tag metadata, and then either
 * uploads the record or points to the website. setRecord must run before the view is created,
 * because onCreateView reads the record's duration and the player it builds. Playback state is
 * shared through the playing flag, the handler and progressRunnable: the play button starts the
 * loop, and pause, completion and dismissal stop it.
 */
package com.dalretro.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalretro.R;
import com.dalretro.util.DateUtils;
import com.dalretro.database.AudioPlayer;
import com.dalretro.database.FileUtils;
import com.dalretro.database.LocationHelper;
import com.dalretro.database.RecordDatabase;
import com.dalretro.database.UserSession;
import com.dalretro.model.APIError;
import com.dalretro.model.Record;
import com.dalretro.model.User;
import com.dalretro.model.deserializer.DateDeserializer;
import com.dalretro.model.deserializer.RecordDeserializer;
import com.dalretro.service.api.ApiCallback;
import com.dalretro.service.api.RecordService;
import com.dalretro.ui.view.CustomToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.kaede.tagview.TagView;
import me.kaede.tagview.OnTagDeleteListener;
import me.kaede.tagview.Tag;

import org.cmc.music.metadata.MusicMetadata;

/**
 * Cancel and back only close the dialog; only Save writes the file, the row and the metadata.
 */
public class SaveRecordDialogFragment extends AppCompatDialogFragment {
    private View rootView;
    private EditText nameEditText;
    private EditText tagsEditText;
    /**
     * Tag strings in the order they were added, matching the TagView positions so that a delete by
     * position removes the same entry; duplicates are kept.
     */
    private List<String> tags;
    private Pattern tagPattern;
    private TagView tagView;
    private Record record;
    private AudioPlayer audioPlayer;
    private ProgressBar progressBar;
    private TextView elapsedTimeTextView;
    private ImageButton playImageButton;
    private Resources resources;
    /**
     * Mirrors whether the player is running; it decides the play/pause icon and which branch the
     * play button takes.
     */
    private boolean playing;
    private final long updateIntervalMs = 150;
    /**
     * Created with the fragment, so it posts to the thread that constructed it; progressRunnable
     * runs through it.
     */
    private Handler handler = new Handler();
    private DismissCallback dismissCallback;
    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Reference to this, returned by the chained setters and used inside the anonymous listeners.
     */
    private SaveRecordDialogFragment self;
    private SoundPool soundPool;

    /**
     * Not cancelable, so touches outside and the system back are not treated as a cancel; the key
     * listener in onCreateView closes the dialog on back instead.
     */
    public SaveRecordDialogFragment() {
        self = this;
        self.setCancelable(false);
        self.setMenuVisibility(false);
    }

    /**
     * Builder-style setter that also builds the player at once. The player is made only on the
     * first call, so a later setRecord changes the record that is saved but not the one that
     * plays.
     */
    public SaveRecordDialogFragment setRecord(Record record) {
        this.record = record;
        initPlayer();
        return self;
    }

    public SaveRecordDialogFragment setDismissCallback(DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
        return self;
    }

    private void initPlayer() {
        if (audioPlayer == null) {
            audioPlayer = AudioPlayer.create();
            audioPlayer.load(record);
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // The flag is read back from the player instead of being forced, then the loop
                    // is stopped and the bar returns to zero so the icon and bar match a finished
                    // track.
                    playing = player.isPlaying();
                    handler.removeCallbacks(progressRunnable);
                    resetProgress();
                    updatePlayButton();
                }
            });
        }
    }

    /**
     * Each run shows the player's position both as text and on the bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            elapsedTimeTextView.setText(DateUtils.formatDuration(audioPlayer.getCurrentPosition()));
            updateProgress();
            // Reschedules itself every 150 ms while playing; removing the callback on pause,
            // completion or dismissal is the only thing that stops it.
            handler.postDelayed(progressRunnable, updateIntervalMs);
        }
    };

    private TextWatcher tagTextWatcher =
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable edit) {
                    // find looks for a finished tag anywhere in the text, and group 1 is
                    // everything before the final delimiter. For ", rock " the match starts at r,
                    // skipping the leading comma and space, so group 1 is "rock". A lone "," never
                    // matches, and pasted "a, b;" gives the single tag "a, b".
                    final Matcher matcher = tagPattern.matcher(edit.toString());
                    if (matcher.find()) {
                        final String tag = matcher.group(1);
                        addTag(tag);
                    }
                }
            };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dialog_save_record, container, false);
        activity = getActivity();
        resources = getResources();
        // Reset on each view creation, as is the TagView taken from the new layout.
        tags = new ArrayList<>();
        // a tag is finished once it ends with a comma, space or semicolon
        tagPattern = Pattern.compile("(?!,| |;)(.+)([, ;])$");
        // Loads a short sound that plays once, as soon as loading completes.
        initSound();

        tagView = rootView.findViewById(R.id.save_record_dialog_tagView);
        nameEditText = rootView.findViewById(R.id.save_record_dialog_name_editText);
        tagsEditText = rootView.findViewById(R.id.save_record_dialog_tags_editText);
        tagsEditText.addTextChangedListener(tagTextWatcher);
        // Done on the keyboard commits whatever is typed as a tag, so a tag needs no trailing
        // delimiter.
        tagsEditText.setOnEditorActionListener(editorActionListener);
        progressBar = rootView.findViewById(R.id.save_record_dialog_elapsed_time_progressBar);
        // The bar's maximum is the record's millisDuration, and progress is set from the player's
        // current position, so both must be in the same units for the bar to fill correctly.
        // Save later stores the recording duration into millisDuration.
        progressBar.setMax(record.getMillisDuration());
        elapsedTimeTextView = rootView.findViewById(R.id.save_record_dialog_elapsed_time_textView);
        TextView totalTimeTextView = rootView.findViewById(R.id.save_record_dialog_total_time_textView);
        playImageButton = rootView.findViewById(R.id.save_record_dialog_play_imageButton);

        Button saveButton = rootView.findViewById(R.id.save_record_dialog_save_button);
        Button cancelButton = rootView.findViewById(R.id.save_record_dialog_cancel_button);

        // Both labels use the same duration formatter as the progress loop.
        elapsedTimeTextView.setText(DateUtils.formatDuration(audioPlayer.getCurrentPosition()));
        totalTimeTextView.setText(DateUtils.formatDuration(audioPlayer.getRecordDuration()));

        tagView.setOnTagDeleteListener(new OnTagDeleteListener() {
            @Override
            public void onTagDeleted(int position, Tag tag) {
                // Removing by position relies on the list and the TagView holding tags in the same
                // order; both are appended only in addTag.
                tags.remove(position);

                // The row is hidden again when the last tag goes, mirroring addTag, which shows it
                // on the first.
                if (tags.size() == 0) {
                    tagView.setVisibility(View.GONE);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback stops first. Then any text still in the tag field becomes a tag, so
                // typing "jazz" with no delimiter and pressing Save still stores "jazz". An empty
                // name gets a default, and only then is the record built and saved.
                audioPlayer.stop();
                addTag(null);
                fillDefaultName();
                save();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the record and its file untouched; onDismiss then stops the loop
                // and notifies the callback.
                audioPlayer.stop();
                closeDialog();
            }
        });

        playImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause removes the loop so the bar freezes; play posts it with no delay so the
                // first update is immediate. Both paths then refresh the bar once at the current
                // position.
                if (playing) {
                    playing = false;
                    audioPlayer.pause();
                    handler.removeCallbacks(progressRunnable);
                } else {
                    playing = true;
                    audioPlayer.play();
                    handler.postDelayed(progressRunnable, 0);
                }

                updateProgress();
                updatePlayButton();
            }
        });

        updatePlayButton();

        // Back is handled here because the dialog is not cancelable; returning true consumes the
        // key.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    closeDialog();
                    return true;
                }

                return false;
            }
        });

        return rootView;
    }

    /**
     * Only a zero-length name is replaced by the record's formatted date; a name of just spaces is
     * kept as it is.
     */
    private void fillDefaultName() {
        if (nameEditText.getText().length() == 0) {
            nameEditText.setText(DateUtils.formatDateTime(record.getDate()));
        }
    }

    private void save() {
        // Everything up to the upload call runs on the calling thread, so this progress dialog is
        // shown and dismissed around the local save alone.
        progressDialog = ProgressDialog.show(activity, resources.getString(R.string.save_record_dialog_progress_title), resources.getString(R.string.save_record_dialog_progress_saving_message));
        // The fields are filled first because the metadata and the upload below read them; tags
        // are joined with commas, so ["rock", "live"] becomes "rock,live".
        record.setUserId(UserSession.getCurrentUser(activity).getUserId());
        record.setName(nameEditText.getText().toString());
        record.setTags(TextUtils.join(",", tags));
        record.setLocal(true);
        record.setDuration(DateUtils.formatDuration(audioPlayer.getRecordDuration()));
        // millisDuration is overwritten with the player's duration, so the progress maximum and
        // stored duration agree.
        record.setMillisDuration(audioPlayer.getRecordDuration());
        recordLocation();

        // The file currently lives at filePath + "/" + fileName; it is moved into the record
        // directory and, only if the move succeeds, filePath, the local row and metadata are
        // written. On failure none of that happens, yet upload still runs below.
        String source = record.getFilePath() + "/" + record.getFileName();
        String destination = FileUtils.getRecordDirectory(activity);
        if (FileUtils.renameFile(source, destination + "/" + record.getFileName())) {
            record.setFilePath(destination);

            RecordDatabase db = new RecordDatabase(activity);
            // insertLocal returns the row id, which is kept on the record so the upload callback
            // can update this same row.
            record.setRowId(db.insertLocal(record));

            // The metadata carries the name as title, the user's email as artist, the current
            // year, and the joined tags as comment.
            MusicMetadata metadata = new MusicMetadata(record.getFileName());
            metadata.setSongTitle(record.getName());
            metadata.setArtist(UserSession.getCurrentUser(activity).getEmail());
            metadata.setYear(DateUtils.formatYear(DateUtils.now()));
            metadata.setComment(record.getTags());

            FileUtils.writeMetadata(destination + "/" + record.getFileName(), metadata);
        }
        progressDialog.dismiss();

        // When the session is not ready, the record stays local only, the website dialog is shown
        // in place of the upload, and this dialog closes at once.
        if (UserSession.isReady(activity)) {
            upload();
        } else {
            new VisitWebsiteDialogFragment()
                    .setMessage(resources.getString(R.string.visit_website_dialog_on_save_message))
                    .show(((AppCompatActivity) activity).getSupportFragmentManager(), "fragment_dialog");
            this.dismiss();
        }
    }

    private void upload() {
        progressDialog = ProgressDialog.show(activity, resources.getString(R.string.save_record_dialog_progress_title), resources.getString(R.string.save_record_dialog_progress_uploading_message));

        // The parser turns the server's reply into a Record using the custom record and date
        // adapters.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Record.class, new RecordDeserializer())
                .setDateFormat("yyyy-MM-dd hh:mm:ss")
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .create();

        ApiCallback<Record> callback = new ApiCallback<Record>() {
            @Override
            public void onSuccess(Record response) {
                // The server response replaces the local row, so the local-only fields (rowId,
                // file path, file name, millisDuration) are copied back from the local record
                // before the update.
                response.setLocal(true);
                response.setRowId(record.getRowId());
                // The response keeps the record's filePath, the folder the file was read from for
                // upload, so the local row still finds its file.
                response.setFilePath(record.getFilePath());
                response.setFileName(record.getFileName());
                response.setMillisDuration(record.getMillisDuration());

                RecordDatabase db = new RecordDatabase(activity);
                db.updateLocalById(response);

                progressDialog.dismiss();

                try {
                    // Any exception from dismiss is caught and printed, so it does not escape the
                    // callback after the row has been updated.
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(APIError error) {
                // A server error keeps this dialog open with the record already saved locally;
                // only the progress dialog closes.
                new CustomToast(activity, error.getErrorMessage(), Toast.LENGTH_LONG, CustomToast.ToastType.ERROR).show();
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(String message, Integer statusCode) {
                progressDialog.dismiss();

                // A missing connection closes the dialog quietly, since the record is already
                // stored locally; any other failure shows its message and keeps the dialog open.
                if (!APIError.Key.LOCAL_NO_CONNECTION.name().equals(message)) {
                    new CustomToast(activity, message, Toast.LENGTH_LONG, CustomToast.ToastType.ERROR).show();
                } else if (APIError.Key.LOCAL_NO_CONNECTION.name().equals(message)) {
                    dismiss();
                }
            }
        };

        User user = UserSession.getCurrentUser(activity);
        // The file is read from the record's current folder, which after a successful move is the
        // record directory.
        File file = new File(record.getFilePath() + "/" + record.getFileName());
        RecordService.uploadRecording((AppCompatActivity) activity, callback, gson, user.getUsername(), user.getPassword(), record, file);
    }

    private void updatePlayButton() {
        if (playing) {
            playImageButton.setImageResource(R.drawable.pause_white);
        } else {
            playImageButton.setImageResource(R.drawable.play_white);
        }
    }

    private void updateProgress() {
        progressBar.setProgress(audioPlayer.getCurrentPosition());
    }

    private void resetProgress() {
        progressBar.setProgress(0);
    }

    private void closeDialog() {
        this.dismiss();
    }

    private void addTag(String tagText) {
        // Null means the whole field text is used, as Save and the Done key do; the watcher passes
        // only the matched text instead.
        if (tagText == null) {
            tagText = tagsEditText.getText().toString();
        }

        // Empty text adds nothing, so Save with a blank field creates no tag.
        if (!TextUtils.isEmpty(tagText)) {

            // The watcher is detached while the field is cleared, so setText does not call
            // afterTextChanged again in the middle of adding.
            tagsEditText.removeTextChangedListener(tagTextWatcher);
            tags.add(tagText);
            tagsEditText.setText(null);
            tagsEditText.addTextChangedListener(tagTextWatcher);


            if (tagView.getVisibility() == View.GONE) {
                tagView.setVisibility(View.VISIBLE);
            }

            Tag tag = new Tag(tagText);
            tag.tagTextColor = resources.getColor(R.color.crimson);
            // getDimension returns pixels, and dividing by density gives density-independent
            // units; for example, 28 px at density 2.0 becomes 14.
            tag.tagTextSize = resources.getDimension(R.dimen.tag_text_size) / resources.getDisplayMetrics().density;
            tag.radius = resources.getDimension(R.dimen.tag_radius) / resources.getDisplayMetrics().density;
            tag.layoutBorderSize = resources.getDimension(R.dimen.tag_border_size) / resources.getDisplayMetrics().density;
            tag.layoutBorderColor = resources.getColor(R.color.crimson);
            tag.layoutColor = resources.getColor(R.color.white);
            tag.layoutColorPress = resources.getColor(R.color.white);
            tag.deleteIndicatorColor = resources.getColor(R.color.crimson);
            tag.deleteIndicatorSize = resources.getDimension(R.dimen.tag_text_size) / resources.getDisplayMetrics().density;
            tag.isDeletable = true;
            tagView.addTag(tag);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // The title bar is removed and the vertical in/out animation is set on the window, the
        // same way the other dialogs here build theirs.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.windowAnimations = R.style.VerticalInOutDialogAnimation;
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // The sound pool made by initSound for this view is released with it.
        soundPool.release();
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every close path, including Cancel, back, the save branch without a ready
        // session, and the upload callbacks.
        super.onDismiss(dialog);

        if (audioPlayer != null) {
            audioPlayer.stop();
        }
        // Removing the loop here keeps progressRunnable from touching the views after the dialog
        // is gone.
        handler.removeCallbacks(progressRunnable);

        // Called without a null check, so a callback must be set before the dialog can close.
        dismissCallback.onDismissed();
    }

    private void recordLocation() {
        try {
            // Any exception from the helper or from reading the location is caught and printed,
            // and the record keeps whatever coordinates it already had.
            LocationHelper helper = new LocationHelper(activity);
            Location location = helper.getLocation();
            record.setLatitude(location.getLatitude());
            record.setLongitude(location.getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notifies the host when this dialog closes, whatever the reason.
     */
    public interface DismissCallback {
        public void onDismissed();
    }

    private TextView.OnEditorActionListener editorActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        addTag(null);
                    }
                    // Returning false leaves the action unconsumed, so the editor's default
                    // handling for Done still runs.
                    return false;
                }
            };

    private void initSound() {
        // Routes the activity's volume keys to the music stream before the sound is loaded.
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A pool of one stream; the sound id is captured so the load listener can play it.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        final int soundId = soundPool.load(activity, R.raw.tb, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool pool, int sampleId,
                                       int status) {
                soundPool.play(soundId, maxVolume, maxVolume, 1, 0, 1f);
            }
        });
    }
}
