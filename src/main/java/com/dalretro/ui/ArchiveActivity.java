/*
 * Shows the user's recordings in a searchable list, lets them pick records to play back in
 * sequence, and moves picked records between the device and the server by downloading, uploading,
 * deleting local files or sharing them as a playlist. Every full refresh asks the server for the
 * record list, merges the result into the local RecordDatabase and then always redisplays from the
 * database. Text searches only query the database. Ticking a record in the list changes
 * selectedRecords and also files it into pending download or upload lists. The play, share,
 * delete, upload and download actions all read those pending lists. Downloads and uploads run one
 * record at a time: each finished callback starts the next index, and after the last one a single
 * summary, list update and dialog dismissal follow.
 */
package com.dalretro.ui;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalretro.R;
import com.dalretro.adapters.ArchiveListAdapter;
import com.dalretro.adapters.PlayerListAdapter;
import com.dalretro.database.AudioPlayer;
import com.dalretro.database.FileUtils;
import com.dalretro.database.RecordDatabase;
import com.dalretro.database.UserSession;
import com.dalretro.model.APIError;
import com.dalretro.model.Playlist;
import com.dalretro.model.Record;
import com.dalretro.model.Records;
import com.dalretro.model.User;
import com.dalretro.model.deserializer.DateDeserializer;
import com.dalretro.model.deserializer.PlaylistDeserializer;
import com.dalretro.model.deserializer.RecordDeserializer;
import com.dalretro.model.deserializer.RecordsDeserializer;
import com.dalretro.service.api.ApiCallback;
import com.dalretro.service.api.PlaylistService;
import com.dalretro.service.api.RecordService;
import com.dalretro.ui.dialog.DialogFragment;
import com.dalretro.ui.dialog.RecordDetailDialogFragment;
import com.dalretro.ui.dialog.SharePlaylistDialogFragment;
import com.dalretro.ui.dialog.VisitWebsiteDialogFragment;
import com.dalretro.ui.view.CustomToast;
import com.dalretro.ui.view.CustomToolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Most state here is shared between the UI callbacks and the network callbacks. These fields drive
 * the record list, the playlist panel and the pending transfer lists, and all of them are read and
 * written on the main thread by listener and callback code.
 */
public class ArchiveActivity extends AppCompatActivity {

    /**
     * Cached in onCreate so the dialog and toast builders can look up strings and plurals without
     * calling getResources each time.
     */
    private Resources resources;
    /**
     * Stays null until onCreateOptionsMenu runs, so updateList checks for null before showing or
     * hiding the menu group.
     */
    private Menu optionsMenu;

    private CustomToolbar toolbar;

    // Audio
    private AudioPlayer player;
    /**
     * Gives access to the local and the active record tables. Fetches, searches, downloads and
     * deletes all read or write through this one instance.
     */
    private RecordDatabase recordStore;

    /**
     * Position in selectedRecords of the record now loaded in the player. -1 means playback has
     * not started, has run past the last record or the selection changed, and the next play then
     * starts from 0.
     */
    private int currentIndex;
    /**
     * True while audio is playing. The list's toggle listener checks it and rejects selection
     * changes during playback.
     */
    private boolean playing;

    private ArchiveListAdapter recordAdapter;
    private PlayerListAdapter playerAdapter;

    // Views
    private RelativeLayout loadingLayout;
    private RelativeLayout contentLayout;
    private RelativeLayout noContentLayout;
    private EditText searchEditText;
    private SwipeRefreshLayout refreshLayout;
    private ListView recordListView;

    // Playlist views
    private RelativeLayout playlistContainer;
    private ListView playerListView;
    private ProgressBar topProgressBar;
    private ProgressBar bottomProgressBar;
    private ImageButton playButton;
    private TextView selectRecordText;
    private TextView currentRecordText;
    private TextView totalRecordsText;

    private User user;
    /**
     * The records now shown in the list. fetchRecords and reloadLocalRecords replace it whole,
     * while finishDownloads, finishUploads and downloadRecord swap single entries in place.
     */
    private List<Record> records;
    /**
     * Selection taken from recordAdapter on every toggle. It is also the playlist that the player
     * adapter shows and that playback walks through by currentIndex.
     */
    private List<Record> selectedRecords;
    /**
     * Selected records whose isRemote flag is false. Server records get that flag in
     * saveRecordsLocally and after a successful upload, so these are the ones an upload or share
     * would have to send.
     */
    private List<Record> uploadRecords;
    /**
     * Selected records whose isLocal flag is false. A successful download sets that flag, so
     * these are the ones the play button, the download menu and removeSelectedLocal handle first.
     */
    private List<Record> downloadRecords;
    /**
     * Filled by failing transfer or delete callbacks. The show*Failures methods read them to count
     * failures, and the finish* methods read them to skip failed records before clearing them.
     */
    private List<Record> uploadFailed;
    private List<Record> downloadFailed;
    private List<Record> deleteFailed;

    /**
     * downloadFrom and uploadFrom only build a new dialog when the matching field is null or the
     * call is the first of a batch. Later recursive calls just update the message of this dialog.
     */
    private ProgressDialog downloadDialog;
    private ProgressDialog uploadDialog;
    private ProgressDialog deleteDialog;

    /**
     * Debounce delay for the search box. A search only runs once the text has not changed for one
     * second.
     */
    private final int searchDelayMs = 1000;
    /**
     * Interval at which progressRunnable copies the player position into both progress bars while
     * playing.
     */
    private final long progressIntervalMs = 150l;

    private Handler searchHandler = new Handler();
    /**
     * Runs a local search with whatever text the box holds when the debounce delay ends. The false
     * argument shows the swipe spinner instead of the full-screen loading layout.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            fetchRecords(searchEditText.getText().toString(), false);
        }
    };

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing to do
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Nothing to do
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Dropping the pending run before posting a new one restarts the one-second wait on
            // each edit. Typing "abc" quickly therefore runs one search for "abc" rather than
            // three.
            searchHandler.removeCallbacks(searchRunnable);
            searchHandler.postDelayed(searchRunnable, searchDelayMs);
        }
    };

    private Handler progressHandler = new Handler();
    /**
     * Reschedules itself each time it runs, so it keeps ticking every 150 ms until a
     * removeCallbacks call on progressHandler. togglePlayback and the completion listener make
     * that call on pause and at the end of a track.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            progressHandler.postDelayed(progressRunnable, progressIntervalMs);
        }
    };

    /**
     * The order of setup matters. The pending lists and selectedRecords must exist before the
     * toggle listener and the player adapter use them. setupPlayerPanel must also run before
     * refreshRecords(true), because the fetch path calls updateSelectionUi and its callbacks touch
     * playlistContainer, and those views are only assigned in setupPlayerPanel.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);

        resources = getResources();
        recordStore = new RecordDatabase(this);

        user = UserSession.getCurrentUser(this);

        uploadRecords = new ArrayList<>();
        downloadRecords = new ArrayList<>();
        uploadFailed = new ArrayList<>();
        downloadFailed = new ArrayList<>();
        deleteFailed = new ArrayList<>();

        selectedRecords = new ArrayList<>();

        // Config the activity
        toolbar = findViewById(R.id.archive_toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because setTitle is overridden below to write into the
        // custom toolbar instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.archive_title);

        // Config the shared record list
        records = new ArrayList<>();
        // The adapter gets the same list object that records points to now. Later fetches assign a
        // new list to records, so updateList pushes it to the adapter with setRecords each time.
        recordAdapter = ArchiveListAdapter.create(this, records);

        // Called when the user ticks or unticks a row. The selection and the player panel are
        // refreshed first, then the pending transfer lists are updated for the record at that
        // position.
        recordAdapter.setListener(new ArchiveListAdapter.ToggleListener() {
            @Override
            public void onToggle(long recordRowId, int position) {
                if(!playing) {
                    // The adapter is the owner of the selection. Its current list replaces the
                    // field and is then handed to the player adapter.
                    selectedRecords = recordAdapter.getSelectedRecords();
                    // The selection changed, so the next play starts at its first record.
                    currentIndex = -1;
                    refreshPlayerAdapter();
                    updateSelectionUi();
                    Record record = recordAdapter.getRecord(position);
                    // Each toggle flips the record's membership: contains then remove, otherwise
                    // add. Ticking and unticking a record that is not on the device therefore
                    // leaves downloadRecords unchanged. The checks use List.contains and remove,
                    // so they depend on Record equality.
                    if(!record.isLocal()) {
                        if(downloadRecords.contains(record)) {
                            downloadRecords.remove(record);
                        } else {
                            downloadRecords.add(record);
                        }
                    }
                    // This check is separate from the one above, so a record with both flags false
                    // ends up in both downloadRecords and uploadRecords.
                    if(!record.isRemote()) {
                        if(uploadRecords.contains(record)) {
                            uploadRecords.remove(record);
                        } else {
                            uploadRecords.add(record);
                        }
                    }
                } else {
                    // While playing, the toggle has no effect on the selection or the pending
                    // lists, and this alert explains why.
                    new DialogFragment().setTitle(resources.getString(R.string.archive_no_list_changes_while_playing_alert_title))
                            .setMessage(resources.getString(R.string.archive_no_list_changes_while_playing_alert_message))
                            .setNeutralButton(resources.getString(R.string.archive_no_list_changes_while_playing_alert_neutral_dismiss),
                                    new DialogFragment.DismissCallback() {
                                        @Override
                                        public void onAction() {
                                            // Nothing to do
                                        }
                                    }).show(getSupportFragmentManager(), "fragment_dialog");
                }
            }
        });

        loadingLayout = findViewById(R.id.archive_loading_relativeLayout);
        contentLayout = findViewById(R.id.archive_content_relativeLayout);
        noContentLayout = findViewById(R.id.archive_no_content_relativeLayout);
        searchEditText = findViewById(R.id.archive_search_editText);
        refreshLayout = findViewById(R.id.archive_swipeRefreshLayout);
        recordListView = findViewById(R.id.archive_listView);
        recordListView.setAdapter(recordAdapter);
        // When a search matches nothing, this "no result" view takes the list's place.
        // noContentLayout covers the case of no records at all.
        recordListView.setEmptyView(findViewById(R.id.archive_no_result_textView));

        // A pull-to-refresh clears the search and reloads everything. Without a ready session the
        // spinner is just stopped and nothing is fetched.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(UserSession.isReady(ArchiveActivity.this)) {
                    // The watcher is detached while the text is cleared, so setText("") does not
                    // schedule a debounced search that would run a second fetch on top of
                    // refreshRecords.
                    searchEditText.removeTextChangedListener(searchWatcher);
                    searchEditText.setText("");
                    searchEditText.addTextChangedListener(searchWatcher);
                    refreshRecords(false);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Tapping a row opens the detail dialog. This is separate from the selection
                // toggle, which is handled through the adapter's ToggleListener.
                showRecordDetail(recordAdapter.getRecord(index));
            }
        });

        refreshLayout.setColorSchemeResources(R.color.shocking, R.color.mona_lisa, R.color.amber_700, R.color.sweet_corn);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.green_50);
        searchEditText.addTextChangedListener(searchWatcher);

        // This button sits in the layout shown when the user has no records at all. It simply
        // closes the screen.
        findViewById(R.id.archive_no_content_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Config the playlist
        setupPlayerPanel();

        // First load of the records from the server
        refreshRecords(true);
    }

    /**
     * Playback is paused, with its progress ticks, when the activity leaves the screen. player
     * stays null until the first play, hence the check.
     */
    @Override
    protected void onStop() {
        if(playing) {
            togglePlayback();
        }
        if(player != null) {
            player.stop();
        }
        super.onStop();
    }

    /**
     * A null search term makes fetchRecords take the full-refresh path. true shows the full-screen
     * loading layout, as on first load and after deleting, while false shows only the swipe
     * spinner.
     */
    private void refreshRecords(boolean networkRefresh) {
        fetchRecords(null, networkRefresh);
    }

    /**
     * Fetches the records from the server when possible, otherwise reads them from the device.
     * Searches are run on the records saved on the device.
     */
    private void fetchRecords(final String searchTerms, final boolean showLoading) {
        // The two indicators are exclusive: either the full-screen loading layout or the pull-down
        // spinner is shown.
        loadingLayout.setVisibility(showLoading ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
        refreshLayout.setRefreshing(!showLoading);
        
        // Parses the server response into Records. The custom deserializers handle the Records
        // wrapper and the Date fields.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Records.class, new RecordsDeserializer())
                .setDateFormat("yyyy-MM-dd hh:mm:ss")
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .create();

        // The server result is never shown directly. It is merged into the database first, and
        // then the list is read back from the active table.
        ApiCallback<Records> callback = new ApiCallback<Records>() {
            @Override
            public void onSuccess(Records recorded) {
                saveRecordsLocally(recorded.getRecordings());
                reloadLocalRecords(searchTerms);
            }

            @Override
            public void onError(APIError error) {
                // An API error hides the loading layout, the spinner and the playlist panel, and
                // the list keeps whatever it showed before.
                CustomToast toast = new CustomToast(ArchiveActivity.this, error.getErrorMessage(), Toast.LENGTH_LONG, CustomToast.ToastType.ERROR);
                toast.show();
                loadingLayout.setVisibility(RelativeLayout.GONE);
                refreshLayout.setRefreshing(false);
                playlistContainer.setVisibility(RelativeLayout.GONE);
            }

            @Override
            public void onFailure(String message, Integer statusCode) {
                loadingLayout.setVisibility(RelativeLayout.GONE);
                refreshLayout.setRefreshing(false);
                playlistContainer.setVisibility(RelativeLayout.GONE);
                // A failure whose message equals the LOCAL_NO_CONNECTION key name is treated as
                // offline, and records already on the device are shown instead. Any other failure
                // only shows a warning.
                if(!APIError.Key.LOCAL_NO_CONNECTION.name().equals(message)) {
                    CustomToast toast = new CustomToast(ArchiveActivity.this, message, Toast.LENGTH_LONG, CustomToast.ToastType.WARNING);
                    toast.show();
                } else if(APIError.Key.LOCAL_NO_CONNECTION.name().equals(message)) {
                    recordStore.copyLocalToActive();
                    reloadLocalRecords(searchTerms);
                }
            }
        };

        // Empty or null terms mean a full refresh, which clears the playback position, the
        // selection and the pending transfers first. Non-empty terms fall to the else branch,
        // which filters the active table without any network call.
        if(TextUtils.isEmpty(searchTerms)) {
            // Resetting to -1 makes the next play start at the first selected record, since the
            // old selection is gone.
            currentIndex = -1;
            selectedRecords = new ArrayList<>();
            recordAdapter.clearSelection();
            recordAdapter.notifyDataSetChanged();
            downloadRecords.clear();
            uploadRecords.clear();
            refreshPlayerAdapter();

            // With a ready session the records come from the server. The searchTerms passed here
            // are always empty on this branch. Without a session only the device's records are
            // loaded.
            if(UserSession.isReady(this)) {
                RecordService.searchRecordings(this, callback, gson, user.getUsername(), user.getPassword(), searchTerms);
            } else {
                // Offline path: the active table is rebuilt from the local one before being read,
                // so it holds only records stored on the device.
                recordStore.copyLocalToActive();
                records = recordStore.queryAllActive();
                if(records.isEmpty()) {
                    playlistContainer.setVisibility(RelativeLayout.GONE);
                } else {
                    playlistContainer.setVisibility(RelativeLayout.VISIBLE);
                }
                // searchTerms is always empty on this branch, so this passes false. An empty
                // result then shows the no-content layout rather than the no-result view.
                updateList(!TextUtils.isEmpty(searchTerms));
                loadingLayout.setVisibility(RelativeLayout.GONE);
            }

            // The selection was just cleared, so this hides the play button and the counters and
            // shows the "select a record" prompt.
            updateSelectionUi();
        } else {
            // Search results replace records but keep the current selection and playback state.
            records = recordStore.searchActive(searchTerms);
            updateList(!TextUtils.isEmpty(searchTerms));
        }
    }

    /**
     * Reload all the records saved on the device.
     */
    private void reloadLocalRecords(String searchTerms) {
        // Always reads every active record. searchTerms only tells updateList which empty view to
        // show, so a search started before a server fetch ends is not applied to the reloaded
        // list.
        records = recordStore.queryAllActive();
        if(records.isEmpty()) {
            playlistContainer.setVisibility(RelativeLayout.GONE);
        } else {
            playlistContainer.setVisibility(RelativeLayout.VISIBLE);
        }
        updateList(!TextUtils.isEmpty(searchTerms));
    }

    /**
     * Save all the updated records to the database.
     * 
     * @param records The records retrieved from the server
     */
    private void saveRecordsLocally(List<Record> records) {
        // The active table is rebuilt from the local one before the server records are merged in.
        recordStore.copyLocalToActive();

        // Each server record is matched to a device record by recordId. Example: the server
        // returns ids 5 and 9 and the device holds id 5. Record 5 gets the server's name and tags
        // in the local table and is flagged remote in the active table, and record 9 is inserted
        // into the active table with the remote flag.
        for(int i = 0; i < records.size(); i++) {
            Record record = records.get(i);
            Record match = recordStore.findLocalByRecordId(record.getRecordId());
            // A record on both sides keeps its device data, and only the name and tags come from
            // the server.
            if(match != null) {
                match.setName(record.getName());
                match.setTags(record.getTags());
                recordStore.updateLocalByRecordId(match);

                // The remote flag is set after the local update, so only the active row carries
                // it. The local row was already written without it.
                match.setRemote(true);
                recordStore.updateActiveByRecordId(match);
            } else {
                // A record that exists only on the server goes only into the active table, flagged
                // remote. Its isLocal flag stays as the server sent it.
                record.setRemote(true);
                recordStore.insertActive(record);
            }
        }
    }

    /**
     * Sets up all the components needed to play a list of records.
     */
    private void setupPlayerPanel() {
        // The player adapter starts with the current selectedRecords list. refreshPlayerAdapter
        // gives it the new list each time the field is replaced.
        playerAdapter = PlayerListAdapter.create(this, selectedRecords);

        playlistContainer = findViewById(R.id.archive_playing_list_container_relativeLayout);
        final ImageView toggleIcon = findViewById(R.id.archive_toggle_playing_list_imageView);
        // The playlist container is a bottom sheet. Its state decides which of the two progress
        // bars is visible.
        final BottomSheetBehavior<RelativeLayout> behavior = BottomSheetBehavior.from(playlistContainer);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View view, float offset) {
                // The offset runs from 0 when collapsed to 1 when expanded, so the arrow turns
                // from 0 to 180 degrees. At half open it points at 90.
                toggleIcon.setRotation(180 * offset);
            }

            @Override
            public void onStateChanged(@NonNull View view, int newState) {
                // Only one bar is visible at a time: the top one when collapsed and the bottom one
                // inside the expanded sheet. Both always get the same progress values.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    topProgressBar.setVisibility(ProgressBar.GONE);
                    bottomProgressBar.setVisibility(ProgressBar.VISIBLE);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    topProgressBar.setVisibility(ProgressBar.VISIBLE);
                    bottomProgressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });

        toggleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the two settled states are toggled. A tap while the sheet is dragging or
                // settling does nothing.
                if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        selectRecordText = findViewById(R.id.archive_player_select_record_textView);
        currentRecordText = findViewById(R.id.archive_player_current_record_textView);
        totalRecordsText = findViewById(R.id.archive_player_total_records_textView);
        // Setting the label selected lets a marquee text scroll, if the layout enables it, for
        // long record names.
        currentRecordText.setSelected(true);

        topProgressBar = findViewById(R.id.archive_player_elapsed_time_top_progressBar);
        bottomProgressBar = findViewById(R.id.archive_player_elapsed_time_bottom_progressBar);

        playButton = findViewById(R.id.archive_play_imageButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If any selected record is not on the device yet, the user must first choose
                // between downloading those records or dropping them from the playlist. Playback
                // only starts after that choice.
                if(downloadRecords.isEmpty()) {
                    togglePlayback();
                } else {
                    confirmDownload();
                }
            }
        });

        TextView emptyText = findViewById(R.id.archive_player_no_record_textView);
        playerListView = findViewById(R.id.archive_player_listView);
        // The "no record" text takes the player list's place whenever the selection is empty.
        playerListView.setEmptyView(emptyText);
        playerListView.setAdapter(playerAdapter);
    }

    /**
     * Updates the list of the records when there are new records retrieved from the server.
     * 
     * @param search If the user searched for records
     */
    private void updateList(boolean search) {
        // The current list is pushed to the adapter every time, because fetches replace the list
        // object rather than change it in place.
        recordAdapter.setRecords(this.records);
        recordAdapter.notifyDataSetChanged();

        // Update the empty view
        if(!records.isEmpty()) {
            // When records come back non-empty the content layout is shown again. noContentLayout
            // is left as it was.
            contentLayout.setVisibility(RelativeLayout.VISIBLE);
        } else {
            // An empty full refresh means the user has no records, so the whole content area is
            // replaced by the no-content layout with its close button.
            if(!search) {
                contentLayout.setVisibility(RelativeLayout.GONE);
                noContentLayout.setVisibility(RelativeLayout.VISIBLE);
            } else {
                // An empty search hides noContentLayout but keeps the content layout as it was.
                // The list's own empty view then shows the no-result text.
                noContentLayout.setVisibility(RelativeLayout.GONE);
            }
        }

        // Update the menu
        if(optionsMenu != null) {
            // The action menu stays visible during a search, even with no matches, and is
            // otherwise hidden when there are no records.
            optionsMenu.setGroupVisible(R.id.archive_menu_group, !records.isEmpty() || search);
        }

        // Set the refreshing status
        loadingLayout.setVisibility(RelativeLayout.GONE);
        // Both indicators are cleared here, whichever one fetchRecords turned on.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Toggles the playback of the current selected records.
     */
    private void togglePlayback() {
        // With an empty selection the play button does nothing. updateSelectionUi hides it in that
        // case.
        if(!selectedRecords.isEmpty()) {
            if(playing) {
                // Pausing stops the progress ticks and clears the playing flag on the playing
                // entry in the player list. It also passes the new playing value to the record
                // adapter's setSelectionEnabled.
                playing = false;
                player.pause();
                // Without this removal progressRunnable would keep rescheduling itself and polling
                // the player while paused.
                progressHandler.removeCallbacks(progressRunnable);
                // The playing flag is set on the player-list entry only while that entry is
                // playing, and is cleared again on pause or completion.
                playerAdapter.getRecord(currentIndex).setPlaying(false);
                recordAdapter.setSelectionEnabled(playing);
            } else {
                // -1 means no track is in progress, so playback starts at the first selected
                // record.
                if(currentIndex == -1) {
                    currentIndex = 0;
                }
                Record currentRecord = selectedRecords.get(currentIndex);
                // The progress bars use the record's getMillisDuration value as their maximum.
                // updateProgress feeds them the player's getCurrentPosition, so the two have to
                // share the same unit.
                setProgressMax(currentRecord.getMillisDuration());
                startPlayback(currentRecord);
                playing = true;
                player.play();
                // A zero delay starts the progress ticks right away. After that the runnable
                // repeats every 150 ms.
                progressHandler.postDelayed(progressRunnable, 0);
                // Marks the entry being played in the player list. The completion listener moves
                // this mark to the next record.
                playerAdapter.getRecord(currentIndex).setPlaying(true);
                recordAdapter.setSelectionEnabled(playing);
                updateCurrentRecordLabel();
            }
            // Runs for both play and pause so the player list, the bars and the play/pause icon
            // match the new state.
            refreshPlayerAdapter();
            updateProgress();
            updatePlayButton();
        }
    }

    /**
     * Updates the user interface for the current selected records.
     */
    private void updateSelectionUi() {
        // The play button and the selection count are shown only when something is selected. With
        // no selection the current-record label is hidden too.
        if(selectedRecords.size() > 0) {
            playButton.setVisibility(ImageButton.VISIBLE);
            selectRecordText.setVisibility(TextView.GONE);
            totalRecordsText.setVisibility(TextView.VISIBLE);
            // The plural form is chosen by the count, which is also passed as the format argument.
            // Three records give the "other" form with 3 filled in.
            totalRecordsText.setText(resources.getQuantityString(R.plurals.archive_player_selected_records,
                    selectedRecords.size(), selectedRecords.size()));
        } else {
            playButton.setVisibility(ImageButton.GONE);
            selectRecordText.setVisibility(TextView.VISIBLE);
            currentRecordText.setVisibility(TextView.GONE);
            totalRecordsText.setVisibility(TextView.GONE);
        }
    }

    /**
     * Refreshes the components when the data has been changed.
     */
    private void refreshPlayerAdapter() {
        // The adapter gets the new list reference, because selectedRecords is swapped for new list
        // objects on toggle and on full refresh.
        playerAdapter.setRecords(selectedRecords);
        playerAdapter.notifyDataSetChanged();
    }

    /**
     * Prepares the audio player with the current record.
     * 
     * @param record The record to play.
     */
    private void startPlayback(Record record) {
        // The player is created on the first play and then reused for every following record.
        if(player == null) {
            player = AudioPlayer.create();
        }
        player.load(record);
        // Set again for each loaded record. When a track ends it moves to the next selected
        // record, or resets the position to -1 after the last one.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The completion path stops the ticks and zeroes both bars before deciding whether
                // a next track exists.
                playing = mediaPlayer.isPlaying();
                progressHandler.removeCallbacks(progressRunnable);
                resetProgress();
                updatePlayButton();
                // This releases the MediaPlayer handed to this callback. The next record is then
                // loaded through AudioPlayer.load.
                mediaPlayer.release();

                // The finished entry loses its playing mark before the index moves on.
                playerAdapter.getRecord(currentIndex).setPlaying(false);
                currentIndex++;
                // Example with three selected records: finishing index 1 starts index 2, and
                // finishing index 2 makes currentIndex 3, which is not below 3, so it becomes -1
                // and playback stops.
                if(currentIndex < selectedRecords.size()) {
                    Record nextRecord = selectedRecords.get(currentIndex);
                    setProgressMax(nextRecord.getMillisDuration());
                    startPlayback(nextRecord);
                    playing = true;
                    player.play();
                    playerAdapter.getRecord(currentIndex).setPlaying(true);
                    progressHandler.postDelayed(progressRunnable, 0);
                    updateProgress();
                    updatePlayButton();
                } else {
                    // With -1 the next press of play starts again from the first selected record,
                    // and updateCurrentRecordLabel hides the label.
                    currentIndex = -1;
                }
                // Runs on both branches, so the list adapter, the player list and the label
                // reflect whether another track started.
                recordAdapter.setSelectionEnabled(playing);
                refreshPlayerAdapter();
                updateCurrentRecordLabel();
            }
        });
    }

    /**
     * Updates the player panel when the playing status has changed.
     */
    private void updatePlayButton() {
        if(playing) {
            playButton.setImageResource(R.drawable.ic_pause);
        } else {
            playButton.setImageResource(R.drawable.ic_playing_crimson);
        }
    }

    /**
     * Updates the current record label on the player panel.
     */
    private void updateCurrentRecordLabel() {
        // -1 means nothing is loaded, so the label is cleared and hidden rather than indexing into
        // selectedRecords.
        if(currentIndex != -1) {
            currentRecordText.setText(selectedRecords.get(currentIndex).getName());
            currentRecordText.setVisibility(TextView.VISIBLE);
        } else {
            currentRecordText.setVisibility(TextView.GONE);
            currentRecordText.setText("");
        }
    }

    /**
     * Sets the maximum duration of the record for each progress bar.
     * 
     * @param maxDuration The duration of the record.
     */
    private void setProgressMax(int maxDuration) {
        // Both bars get the same maximum, so switching between them when the sheet moves keeps the
        // same proportion.
        topProgressBar.setMax(maxDuration);
        bottomProgressBar.setMax(maxDuration);
    }

    /**
     * Refreshes the progress for each progress bar.
     */
    private void updateProgress() {
        // player must already exist. This is only called from the playback paths and the progress
        // runnable, which run after startPlayback has created it.
        topProgressBar.setProgress(player.getCurrentPosition());
        bottomProgressBar.setProgress(player.getCurrentPosition());
    }

    /**
     * Resets the progress for each progress bar.
     */
    private void resetProgress() {
        // Called when a track ends so the bars do not stay full while the next record loads.
        topProgressBar.setProgress(0);
        bottomProgressBar.setProgress(0);
    }

    /**
     * Shows a dialog with the option to download the records or not.
     */
    private void confirmDownload() {
        // Offered when play is pressed and the selection has records that are not on the device.
        // Both choices end in playback.
        new DialogFragment().setTitle(resources.getString(R.string.archive_ask_download_records_dialog_title))
                .setMessage(resources.getString(R.string.archive_ask_download_records_dialog_message))
                .setPositiveButton(resources.getString(R.string.archive_ask_download_records_dialog_positive_dismiss),
                        new DialogFragment.DismissCallback() {
                    @Override
                    public void onAction() {
                        // Downloads every pending record, then starts playback through
                        // downloadFrom's play flag.
                        downloadFrom(null, true, null);
                    }
                })
                .setNegativeButton(resources.getString(R.string.archive_ask_download_records_dialog_negative_dismiss),
                        new DialogFragment.DismissCallback() {
                    @Override
                    public void onAction() {
                        // Drops the records that are not on the device from the selection, updates
                        // the panel, then plays what is left. If nothing is left, togglePlayback
                        // does nothing.
                        removeSelectedLocal();
                        refreshPlayerAdapter();
                        updateSelectionUi();
                        togglePlayback();
                    }
                }).show(getSupportFragmentManager(), "fragment_dialog");
    }

    /**
     * Downloads all the records selected to be shared.
     * 
     * @param index When was last index downloaded.
     * @param play After downloading, start playback.
     * @param callback The callback to call, without playback, when the downloads are concluded.
     */
    private void downloadFrom(Integer index, final boolean play, final DoneCallback callback) {
        // A null index marks the first call of a batch. Recursive calls pass the next position, so
        // lastIndex is the record handled by this call.
        final int lastIndex = index != null ? index : 0;

        // The progress dialog is only created at the start of a batch, showing record 1. Later
        // calls just update its message in the success callback.
        if(index == null || downloadDialog == null) {
            index = 0;
            showDownloadProgress(index + 1);
        }
        // This final local shadows the currentIndex field used for playback. The callbacks below
        // index downloadRecords with this local, not with the playback position.
        final int currentIndex = lastIndex;
        RecordService.downloadRecording(this, new ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody record) {
                // The file goes into the app's record directory under a name built from the
                // record's date.
                String path = FileUtils.getRecordDirectory(ArchiveActivity.this);
                String name = FileUtils.buildFileName(downloadRecords.get(currentIndex).getDate());
                // Only a successful write changes the record. The directory is stored in filePath
                // and the file name in fileName, and deleteSelected and uploadFrom later join these
                // two with "/" to find the file.
                boolean downloaded = FileUtils.downloadTo(record, path + "/" + name);
                if(downloaded) {
                    // isLocal true marks the record as stored on the device. That takes it out of
                    // downloadRecords on later toggles and makes it eligible for local deletion.
                    downloadRecords.get(currentIndex).setFilePath(path);
                    downloadRecords.get(currentIndex).setFileName(name);
                    downloadRecords.get(currentIndex).setLocal(true);
                    // The local insert returns the new row id, which then becomes the record's
                    // rowId. Uploads and finishUploads match records by that rowId, and a
                    // negative result leaves the old rowId in place.
                    long id = saveRecord(downloadRecords.get(currentIndex));
                    if(id > -1) {
                        downloadRecords.get(currentIndex).setRowId(id);
                    }
                }

                // Each callback starts the next download, so the downloads run one after another.
                // Example with three pending: index 0 sets the message to record 2 and calls
                // downloadFrom(1), and index 2 is the last one and takes the finishing branch.
                if((currentIndex + 1) < downloadRecords.size()) {
                    updateDownloadProgress(currentIndex + 2);
                    downloadFrom(currentIndex + 1, play, callback);
                } else {
                    // The batch ends in this order: report failures, swap the downloaded records
                    // into the lists and clear the pending lists, close the dialog, and play when
                    // started from confirmDownload, or else tell the menu's callback.
                    showDownloadFailures();
                    finishDownloads();
                    downloadDialog.dismiss();
                    if(play) {
                        togglePlayback();
                    } else {
                        callback.onDone();
                    }
                }
            }

            @Override
            public void onError(APIError error) {
                CustomToast toast = new CustomToast(ArchiveActivity.this, "ERROR", Toast.LENGTH_SHORT, CustomToast.ToastType.ERROR);
                toast.show();

                // A failed record is remembered and skipped in finishDownloads. The batch carries
                // on with the next index, but the progress message is only advanced on success.
                downloadFailed.add(downloadRecords.get(currentIndex));
                if((currentIndex + 1) < downloadRecords.size()) {
                    downloadFrom(currentIndex + 1, play, callback);
                } else {
                    showDownloadFailures();
                    finishDownloads();
                    downloadDialog.dismiss();
                    if(play) {
                        togglePlayback();
                    } else {
                        callback.onDone();
                    }
                }
            }

            @Override
            public void onFailure(String message, Integer statusCode) {
                CustomToast toast = new CustomToast(ArchiveActivity.this, "FAILED", Toast.LENGTH_SHORT, CustomToast.ToastType.ERROR);
                toast.show();

                // A transport failure is handled the same way as an API error: record the failure,
                // then continue or finish the batch.
                downloadFailed.add(downloadRecords.get(currentIndex));
                if((currentIndex + 1) < downloadRecords.size()) {
                    downloadFrom(currentIndex + 1, play, callback);
                } else {
                    showDownloadFailures();
                    finishDownloads();
                    downloadDialog.dismiss();
                    if(play) {
                        togglePlayback();
                    } else {
                        callback.onDone();
                    }
                }
            }
        }, downloadRecords.get(index).getRecordId(), user.getUsername(), user.getPassword());
    }

    /**
     * Saves the downloaded record into the local storage.
     *
     * @param record The record to save
     */
    private long saveRecord(Record record) {
        // Returns the id from insertLocal. Callers only use it when it is above -1.
        return recordStore.insertLocal(record);
    }

    /**
     * Replaces the successfully downloaded records in the playlist and the record list.
     */
    private void finishDownloads() {
        // Failures are matched by recordId, so a failed record is left unchanged in the playlist
        // and the list.
        List<Integer> failedIds = new ArrayList<>();
        if(!downloadFailed.isEmpty()) {
            for(Record record : downloadFailed) {
                failedIds.add(record.getRecordId());
            }
        }

        // Each successfully downloaded record replaces the entry with the same recordId in
        // selectedRecords and in records. Both views then show it as stored on the device.
        for(Record record : downloadRecords) {
            if(!failedIds.contains(record.getRecordId())) {
                for(int i = 0; i < selectedRecords.size(); i++) {
                    if(record.getRecordId() == selectedRecords.get(i).getRecordId()) {
                        // Only the first match is replaced, because each list is expected to hold
                        // one entry per recordId.
                        selectedRecords.set(i, record);
                        break;
                    }
                }
                refreshPlayerAdapter();

                for(int i = 0; i < records.size(); i++) {
                    if(record.getRecordId() == records.get(i).getRecordId()) {
                        records.set(i, record);
                        break;
                    }
                }
                recordAdapter.setRecords(records);
                recordAdapter.notifyDataSetChanged();
            }
        }

        // Clearing both lists ends the batch. Records stay out of downloadRecords until they are
        // toggled again.
        downloadRecords.clear();
        downloadFailed.clear();
    }

    /**
     * Replaces the successfully uploaded records in the playlist and the record list.
     */
    private void finishUploads() {
        // Uploads are matched by rowId, the local row id, because uploadFrom copies the local
        // rowId onto the record the server returns.
        List<Long> failedIds = new ArrayList<>();
        if(!uploadFailed.isEmpty()) {
            for(Record record : uploadFailed) {
                failedIds.add(record.getRowId());
            }
        }

        for(Record record : uploadRecords) {
            // List.contains boxes the long rowId to compare it with the stored Long values.
            if(!failedIds.contains(record.getRowId())) {
                for(int i = 0; i < selectedRecords.size(); i++) {
                    // The server's version of the record, carrying its recordId and the remote
                    // flag, replaces the local entry in the playlist and then in the list.
                    if(record.getRowId() == selectedRecords.get(i).getRowId()) {
                        selectedRecords.set(i, record);
                        break;
                    }
                }
                refreshPlayerAdapter();

                for(int i = 0; i < records.size(); i++) {
                    if(record.getRowId() == records.get(i).getRowId()) {
                        records.set(i, record);
                        break;
                    }
                }
                recordAdapter.setRecords(records);
                recordAdapter.notifyDataSetChanged();
            }
        }

        uploadRecords.clear();
        uploadFailed.clear();
    }

    /**
     * Shows an alert for all the failures when downloading the records.
     */
    private void showDownloadFailures() {
        // Shown only when at least one record failed. The count chooses the plural form and also
        // fills the message.
        if(downloadFailed.size() > 0) {
            CustomToast toast = new CustomToast(
                    ArchiveActivity.this,
                    resources.getQuantityString(R.plurals.archive_download_failed_for_n_records, downloadFailed.size(), downloadFailed.size()),
                    Toast.LENGTH_SHORT,
                    CustomToast.ToastType.ERROR);
            toast.show();
        }
    }

    /**
     * Shows an alert for all the failures when uploading the records.
     */
    private void showUploadFailures() {
        if(uploadFailed.size() > 0) {
            CustomToast toast = new CustomToast(
                    ArchiveActivity.this,
                    resources.getQuantityString(R.plurals.archive_upload_failed_for_n_records, uploadFailed.size(), uploadFailed.size()),
                    Toast.LENGTH_SHORT,
                    CustomToast.ToastType.ERROR);
            toast.show();
        }
    }

    /**
     * Creates and shows a dialog with the download progress.
     * 
     * @param current The current record to download.
     */
    private void showDownloadProgress(int current) {
        // The total is never below the current number. A single download called with 1 while no
        // batch is pending shows 1 of 1 instead of 1 of 0.
        int total = downloadRecords.size() >= current ? downloadRecords.size() : current;
        downloadDialog = ProgressDialog.show(this,
                resources.getString(R.string.archive_download_records_dialog_progress_title),
                resources.getString(R.string.archive_download_records_dialog_progress_message, current, total));
    }

    /**
     * Updates the current progress of the downloads.
     * 
     * @param current The current record being downloaded.
     */
    private void updateDownloadProgress(int current) {
        // Uses the same rule as showDownloadProgress, so the message never shows a current number
        // above the total.
        int total = downloadRecords.size() >= current ? downloadRecords.size() : current;
        downloadDialog.setMessage(resources.getString(R.string.archive_download_records_dialog_progress_message, current, total));
    }

    /**
     * Creates and shows a dialog with the upload progress.
     *
     * @param current The current record to upload.
     */
    private void showUploadProgress(int current) {
        // Unlike the download version, the total here is always uploadRecords.size().
        uploadDialog = ProgressDialog.show(this,
                resources.getString(R.string.archive_upload_records_dialog_progress_title),
                resources.getString(R.string.archive_upload_records_dialog_progress_message, current, uploadRecords.size()));
    }

    /**
     * Updates the current progress of the uploads.
     *
     * @param current The current record being uploaded.
     */
    private void updateUploadProgress(int current) {
        uploadDialog.setMessage(resources.getString(R.string.archive_upload_records_dialog_progress_message, current, uploadRecords.size()));
    }

    /**
     * Creates and shows a dialog with the delete progress.
     */
    private void showDeleteProgress() {
        // The message has no counts because deleteSelected works through all records in one pass.
        deleteDialog = ProgressDialog.show(this,
                resources.getString(R.string.archive_delete_records_dialog_progress_title),
                resources.getString(R.string.archive_delete_records_dialog_progress_message));
    }

    /**
     * Removes the records that are not on the device from the playlist and clears the pending
     * download and upload lists.
     */
    private void removeSelectedLocal() {
        // Every pending download is removed from the selection by recordId, so the playlist keeps
        // only records on the device.
        for(Record record : downloadRecords) {
            for(int i = 0; i < selectedRecords.size(); i++) {
                // Removal stops at the first match. This keeps the loop indexes valid after
                // remove(i).
                if(record.getRecordId() == selectedRecords.get(i).getRecordId()) {
                    selectedRecords.remove(i);
                    break;
                }
            }
            refreshPlayerAdapter();
            // The adapter's selection is synced so the unticked rows match the shortened playlist.
            recordAdapter.setSelectedRecords(selectedRecords);
            recordAdapter.notifyDataSetChanged();
        }
        // All four pending lists are cleared, so records waiting for upload are also forgotten
        // until they are toggled again.
        downloadRecords.clear();
        downloadFailed.clear();
        uploadRecords.clear();
        uploadFailed.clear();
    }

    /**
     * Shares the selected records. If some of them are only on the device, asks first whether
     * they should be uploaded or left out of the playlist.
     */
    private void onShareClicked() {
        // Sharing needs a ready session. Otherwise the website dialog is shown.
        if(UserSession.isReady(this)) {
            if (selectedRecords.isEmpty()) {
                new DialogFragment().setTitle(resources.getString(R.string.archive_no_record_selected_dialog_title))
                        .setMessage(resources.getString(R.string.archive_no_record_selected_dialog_message))
                        .setNeutralButton(resources.getString(R.string.archive_no_record_selected_dialog_neutral_dismiss),
                                new DialogFragment.DismissCallback() {
                                    @Override
                                    public void onAction() {
                                        // Nothing to do
                                    }
                                }).show(getSupportFragmentManager(), "fragment_dialog");
            } else {
                // If some selected records are not on the server, the user can upload them first,
                // share without them, or cancel.
                if(!uploadRecords.isEmpty()) {
                    new DialogFragment().setTitle(resources.getString(R.string.archive_share_playlist_local_files_dialog_title))
                            .setMessage(resources.getString(R.string.archive_share_playlist_local_files_dialog_message))
                            .setPositiveButton(resources.getString(R.string.archive_share_playlist_local_files_dialog_positive_dismiss),
                                    new DialogFragment.DismissCallback() {
                                        @Override
                                        public void onAction() {
                                            // Shares the whole selection only after the uploads
                                            // finish. By then finishUploads has swapped in the
                                            // server versions, with their recordIds, for the
                                            // uploads that succeeded.
                                            startUpload(new DoneCallback() {
                                                @Override
                                                public void onDone() {
                                                    sharePlaylist(selectedRecords);
                                                }
                                            });
                                        }
                                    })
                            .setNegativeButton(resources.getString(R.string.archive_share_playlist_local_files_dialog_negative_dismiss),
                                    new DialogFragment.DismissCallback() {
                                        @Override
                                        public void onAction() {
                                            // Builds a new list without the records that are not
                                            // on the server, leaving selectedRecords itself
                                            // unchanged.
                                            List<Record> updatedRecords = new ArrayList<>();
                                            for(Record record : selectedRecords) {
                                                if(!uploadRecords.contains(record)) {
                                                    updatedRecords.add(record);
                                                }
                                            }
                                            sharePlaylist(updatedRecords);
                                        }
                                    })
                            .setNeutralButton(resources.getString(R.string.archive_share_playlist_local_files_dialog_neutral_dismiss),
                                    new DialogFragment.DismissCallback() {
                                        @Override
                                        public void onAction() {
                                            // Nothing to do
                                        }
                                    }).show(getSupportFragmentManager(), "fragment_dialog");
                } else {
                    // Every selected record is already on the server, so the selection is shared
                    // directly.
                    sharePlaylist(selectedRecords);
                }
            }
        } else {
            // This dialog replaces the share flow when UserSession.isReady is false.
            new VisitWebsiteDialogFragment().show(getSupportFragmentManager(), "fragment_dialog");
        }
    }

    /**
     * Asks for the address to share the playlist with.
     * 
     * @param selectedRecords The selected records to share.
     */
    private void sharePlaylist(final List<Record> selectedRecords) {
        // The dialog collects an email address. Only the confirm listener acts on it, and the
        // cancel listener ignores it.
        new SharePlaylistDialogFragment()
                .setConfirmListener(new SharePlaylistDialogFragment.EmailCallback() {
                    @Override
                    public void onEmailEntered(String email) {
                        // The parameter shadows the selectedRecords field, so the list chosen by
                        // onShareClicked is sent, not the current field.
                        uploadPlaylist(email, selectedRecords);
                    }
                })
                .setCancelListener(new SharePlaylistDialogFragment.EmailCallback() {
                    @Override
                    public void onEmailEntered(String email) {
                        // Nothing to do
                    }
                }).show(getSupportFragmentManager(), "fragment_dialog");
    }

    /**
     * Uploads the selected records that are only on the device to the server.
     * 
     * @param callback The callback to run when the upload process is completed.
     */
    private void startUpload(DoneCallback callback) {
        // Checks run in order: session ready, something selected, something pending upload. Each
        // failed check shows its own dialog and stops.
        if(UserSession.isReady(this)) {
            if (selectedRecords.isEmpty()) {
                new DialogFragment().setTitle(resources.getString(R.string.archive_no_record_selected_dialog_title))
                        .setMessage(resources.getString(R.string.archive_no_record_selected_dialog_message))
                        .setNeutralButton(resources.getString(R.string.archive_no_record_selected_dialog_neutral_dismiss),
                                new DialogFragment.DismissCallback() {
                                    @Override
                                    public void onAction() {
                                        // Nothing to do
                                    }
                                }).show(getSupportFragmentManager(), "fragment_dialog");
            } else {
                if (uploadRecords.isEmpty()) {
                    new DialogFragment().setTitle(resources.getString(R.string.archive_no_upload_selected_dialog_title))
                            .setMessage(resources.getString(R.string.archive_no_upload_selected_dialog_message))
                            .setNeutralButton(resources.getString(R.string.archive_no_upload_selected_dialog_neutral_dismiss),
                                    new DialogFragment.DismissCallback() {
                                        @Override
                                        public void onAction() {
                                            // Nothing to do
                                        }
                                    }).show(getSupportFragmentManager(), "fragment_dialog");
                } else {
                    // A null index starts a new batch with a fresh progress dialog at record 1.
                    uploadFrom(null, callback);
                }
            }
        } else {
            new VisitWebsiteDialogFragment().show(getSupportFragmentManager(), "fragment_dialog");
        }
    }

    /**
     * Downloads the selected records that are only on the server to the local storage.
     */
    private void startDownload(DoneCallback callback) {
        // Uses the same three checks as startUpload, applied to downloadRecords instead.
        if(UserSession.isReady(this)) {
            if (selectedRecords.isEmpty()) {
                new DialogFragment().setTitle(resources.getString(R.string.archive_no_record_selected_dialog_title))
                        .setMessage(resources.getString(R.string.archive_no_record_selected_dialog_message))
                        .setNeutralButton(resources.getString(R.string.archive_no_record_selected_dialog_neutral_dismiss),
                                new DialogFragment.DismissCallback() {
                                    @Override
                                    public void onAction() {
                                        // Nothing to do
                                    }
                                }).show(getSupportFragmentManager(), "fragment_dialog");
            } else {
                if (downloadRecords.isEmpty()) {
                    new DialogFragment().setTitle(resources.getString(R.string.archive_no_download_selected_dialog_title))
                            .setMessage(resources.getString(R.string.archive_no_download_selected_dialog_message))
                            .setNeutralButton(resources.getString(R.string.archive_no_download_selected_dialog_neutral_dismiss),
                                    new DialogFragment.DismissCallback() {
                                        @Override
                                        public void onAction() {
                                            // Nothing to do
                                        }
                                    }).show(getSupportFragmentManager(), "fragment_dialog");
                } else {
                    // Starts a download batch with playback turned off.
                    downloadFrom(null, false, callback);
                }
            }
        } else {
            new VisitWebsiteDialogFragment().show(getSupportFragmentManager(), "fragment_dialog");
        }
    }

    /**
     * Will prompt the user for confirmation before deleting the local files of the selected
     * records, warning first when some of them are not on the server.
     */
    private void confirmDelete() {
        // With nothing selected there is nothing to delete, so only an alert is shown.
        if(selectedRecords.isEmpty()) {
            new DialogFragment().setTitle(resources.getString(R.string.archive_no_record_selected_dialog_title))
                    .setMessage(resources.getString(R.string.archive_no_record_selected_dialog_message))
                    .setNeutralButton(resources.getString(R.string.archive_no_record_selected_dialog_neutral_dismiss),
                            new DialogFragment.DismissCallback() {
                                @Override
                                public void onAction() {
                                    // Nothing to do
                                }
                            }).show(getSupportFragmentManager(), "fragment_dialog");
        } else {
            // Records not on the server would be lost if deleted, so an explicit confirmation is
            // needed. The negative button cancels the whole delete.
            if(!uploadRecords.isEmpty()) {
                new DialogFragment().setTitle(resources.getString(R.string.archive_delete_playlist_warning_local_files_dialog_title))
                        .setMessage(resources.getString(R.string.archive_delete_playlist_warning_local_files_dialog_message))
                        .setPositiveButton(resources.getString(R.string.archive_delete_playlist_warning_local_files_dialog_positive_dismiss),
                                new DialogFragment.DismissCallback() {
                                    @Override
                                    public void onAction() {
                                        deleteSelected();
                                    }
                                })
                        .setNegativeButton(resources.getString(R.string.archive_delete_playlist_warning_local_files_dialog_negative_dismiss),
                                new DialogFragment.DismissCallback() {
                                    @Override
                                    public void onAction() {
                                        // Nothing to do
                                    }
                                }).show(getSupportFragmentManager(), "fragment_dialog");
            } else if(!downloadRecords.isEmpty()) {
                // Some selected records exist only on the server, so this dialog's single button
                // acknowledges that before deleting the device copies.
                new DialogFragment().setTitle(resources.getString(R.string.archive_delete_playlist_only_local_files_dialog_title))
                        .setMessage(resources.getString(R.string.archive_delete_playlist_only_local_files_dialog_message))
                        .setNeutralButton(resources.getString(R.string.archive_delete_playlist_only_local_files_dialog_neutral_dismiss),
                                new DialogFragment.DismissCallback() {
                                    @Override
                                    public void onAction() {
                                        deleteSelected();
                                    }
                                }).show(getSupportFragmentManager(), "fragment_dialog");
            } else {
                // Every selected record is on the server, so the device copies are deleted without
                // asking.
                deleteSelected();
            }
        }
    }

    /**
     * Delete the recordings selected on the device.
     */
    private void deleteSelected() {
        // The deletes run directly in this method, so the dialog is dismissed again before the
        // method returns.
        showDeleteProgress();

        int recordTotal = 0;
        // Walks the selection from the end. Only the records are changed here, and the list itself
        // is not modified.
        for(int i = selectedRecords.size() - 1; i >= 0; i--) {
            Record currentRecord = this.selectedRecords.get(i);
            // Only records stored on the device have a file to delete. Others are skipped and not
            // counted.
            if(currentRecord.isLocal()) {
                // The path is rebuilt from the directory in filePath and the file name in fileName,
                // which downloadFrom and downloadRecord set.
                String file = currentRecord.getFilePath() + "/" + currentRecord.getFileName();
                boolean deleted = FileUtils.deleteFile(file);
                if(!deleted) {
                    deleteFailed.add(currentRecord);
                } else {
                    // Once its file is gone the record is marked as not on the device and removed
                    // from the local table.
                    currentRecord.setLocal(false);
                    recordStore.deleteLocal(currentRecord);
                    recordTotal++;
                }
            }
        }
        deleteDialog.dismiss();

        // The count covers only successful deletions. Example: three selected, two on the device,
        // one delete fails, which gives a total of 1.
        String alertMessage = resources.getQuantityString(R.plurals.archive_delete_done_alert_message, recordTotal, recordTotal);
        new DialogFragment().setTitle(resources.getString(R.string.archive_delete_done_alert_title)).setMessage(alertMessage)
                .setNeutralButton(resources.getString(R.string.archive_delete_done_alert_neutral_dismiss), new DialogFragment.DismissCallback() {
                    @Override
                    public void onAction() {
                        // After the alert is dismissed, a full refresh with the loading layout
                        // rebuilds the list and clears the selection.
                        refreshRecords(true);
                    }
                }).show(getSupportFragmentManager(), "fragment_dialog");
    }

    /**
     * Upload a playlist to the server.
     * 
     * @param email The email of the person to share the playlist with.
     * @param records All the records to share within the playlist.
     */
    private void uploadPlaylist(final String email, List<Record> records) {
        // Only the Playlist response needs a custom deserializer here.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Playlist.class, new PlaylistDeserializer())
                .create();

        ApiCallback<Playlist> callback = new ApiCallback<Playlist>() {
            @Override
            public void onSuccess(Playlist playlist) {
                // The confirmation names the email address the playlist was shared with.
                new DialogFragment().setTitle(resources.getString(R.string.archive_sharing_done_alert_title))
                        .setMessage(getString(R.string.archive_sharing_done_alert_message, email))
                        .setNeutralButton(resources.getString(R.string.archive_sharing_done_alert_neutral_dismiss),
                                new DialogFragment.DismissCallback() {
                                    @Override
                                    public void onAction() {
                                        // Nothing to do
                                    }
                                }).show(getSupportFragmentManager(), "fragment_dialog");
            }

            @Override
            public void onError(APIError error) {
                CustomToast toast = new CustomToast(ArchiveActivity.this, error.getErrorMessage(), Toast.LENGTH_LONG, CustomToast.ToastType.ERROR);
                toast.show();
                loadingLayout.setVisibility(RelativeLayout.GONE);
                playlistContainer.setVisibility(RelativeLayout.GONE);
            }

            @Override
            public void onFailure(String message, Integer statusCode) {
                // Unlike fetchRecords, a no-connection failure here has no offline fallback. The
                // warning is skipped, and the loading layout and the playlist panel are hidden.
                if(!APIError.Key.LOCAL_NO_CONNECTION.name().equals(message)) {
                    CustomToast toast = new CustomToast(ArchiveActivity.this, message, Toast.LENGTH_LONG, CustomToast.ToastType.WARNING);
                    toast.show();
                }
                loadingLayout.setVisibility(RelativeLayout.GONE);
                playlistContainer.setVisibility(RelativeLayout.GONE);
            }
        };

        // The server receives recordIds as strings. Records 12 and 40 become ["12", "40"].
        String recordIds[] = new String[records.size()];
        for(int i = 0; i < records.size(); i++) {
            recordIds[i] = Integer.toString(records.get(i).getRecordId());
        }
        PlaylistService.createPlaylist(this, callback, gson, user.getUsername(), user.getPassword(), email, recordIds);
    }

    /**
     * Upload all the recordings to the server with the details given by the user.
     * 
     * @param index The current record index to be uploaded.
     * @param callback The callback to call when the uploads are concluded.
     */
    private void uploadFrom(Integer index, final DoneCallback callback) {
        final int lastIndex = index != null ? index : 0;

        // Prepare the dialog
        if(index == null || uploadDialog == null) {
            // A null index starts a new batch: the dialog opens at record 1 and this call uploads
            // index 0.
            index = 0;
            showUploadProgress(index + 1);
        }

        // This final local shadows the playback field currentIndex. The callbacks use it, together
        // with lastIndex, to address the upload just made.
        final int currentIndex = index;
        // The record is read before the call so its local fields can be copied onto the server's
        // reply in onSuccess.
        final Record record = uploadRecords.get(currentIndex);

        // Parses the server's reply into a Record, with the same date handling as the record
        // fetch.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Record.class, new RecordDeserializer())
                .setDateFormat("yyyy-MM-dd hh:mm:ss")
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .create();

        ApiCallback<Record> uploadCallback = new ApiCallback<Record>() {
            @Override
            public void onSuccess(Record cloudRecord) {
                // The server reply does not keep the device fields, so location, local flag,
                // rowId and millisDuration are copied from the local record. The rowId is what
                // finishUploads matches on.
                cloudRecord.setLocal(record.isLocal());
                cloudRecord.setRowId(record.getRowId());
                cloudRecord.setFilePath(record.getFilePath());
                cloudRecord.setFileName(record.getFileName());
                cloudRecord.setMillisDuration(record.getMillisDuration());
                // The merged record is written to the local table before the remote flag is set,
                // so only the in-memory copy carries that flag.
                new RecordDatabase(ArchiveActivity.this).updateLocalById(cloudRecord);
                // Marking it remote means a later toggle of this record no longer adds it to
                // uploadRecords.
                cloudRecord.setRemote(true);
                uploadRecords.set(currentIndex, cloudRecord);

                // Works like downloadFrom: on success the message advances and the next index is
                // uploaded. After the last index the batch ends and the caller's DoneCallback
                // runs.
                if((lastIndex + 1) < uploadRecords.size()) {
                    updateUploadProgress(lastIndex + 2);
                    uploadFrom(lastIndex + 1, callback);
                } else {
                    showUploadFailures();
                    finishUploads();
                    uploadDialog.dismiss();
                    callback.onDone();
                }
            }

            @Override
            public void onError(APIError error) {
                CustomToast toast = new CustomToast(ArchiveActivity.this, "ERROR", Toast.LENGTH_SHORT, CustomToast.ToastType.ERROR);
                toast.show();

                // A failure stores the pending record, not a server copy, so finishUploads skips
                // it by its local rowId.
                uploadFailed.add(uploadRecords.get(lastIndex));
                if((lastIndex + 1) < uploadRecords.size()) {
                    uploadFrom(lastIndex + 1, callback);
                } else {
                    showUploadFailures();
                    finishUploads();
                    uploadDialog.dismiss();
                    callback.onDone();
                }
            }

            @Override
            public void onFailure(String message, Integer statusCode) {
                CustomToast toast = new CustomToast(ArchiveActivity.this, "FAILED", Toast.LENGTH_SHORT, CustomToast.ToastType.ERROR);
                toast.show();

                uploadFailed.add(uploadRecords.get(lastIndex));
                if((lastIndex + 1) < uploadRecords.size()) {
                    uploadFrom(lastIndex + 1, callback);
                } else {
                    showUploadFailures();
                    finishUploads();
                    uploadDialog.dismiss();
                    callback.onDone();
                }
            }
        };

        // The uploaded file is the one downloadFrom or a recording saved at filePath plus "/"
        // plus fileName.
        File file = new File(record.getFilePath() + "/" + record.getFileName());
        RecordService.uploadRecording(this, uploadCallback, gson, user.getUsername(), user.getPassword(), record, file);
    }

    /**
     * Shows a dialog with the details of the selected record.
     *
     * @param record The record to show the details for.
     */
    private void showRecordDetail(final Record record) {
        // The detail dialog has no close action here, and closing it changes nothing in this
        // activity.
        new RecordDetailDialogFragment()
                .setRecord(record)
                .setCallback(new RecordDetailDialogFragment.CloseCallback() {
                    @Override
                    public void onClose() {
                        // Nothing to do
                    }
                }).show(getSupportFragmentManager(), "record_detail_dialog");
    }

    /**
     * Downloads the given record, saves it to the local storage and updates it in the
     * playlist and the record list.
     *
     * @param record The record to be downloaded.
     */
    public void downloadRecord(final Record record, final RecordDetailDialogFragment.DownloadCallback callback) {
        // A single download shows "1 of" max(pending downloads, 1) and dismisses the dialog in
        // every callback.
        showDownloadProgress(1);

        RecordService.downloadRecording(this, new ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody file) {
                String path = FileUtils.getRecordDirectory(ArchiveActivity.this);
                String name = FileUtils.buildFileName(record.getDate());
                boolean downloaded = FileUtils.downloadTo(file, path + "/" + name);
                // Only a successful write updates the record and the two lists. The callback still
                // gets the record either way, and its isLocal flag tells whether the file was
                // saved.
                if(downloaded) {
                    record.setFilePath(path);
                    record.setFileName(name);
                    record.setLocal(true);
                    long id = saveRecord(record);
                    if(id > -1) {
                        record.setRowId(id);
                    }

                    // Replaces the entry with the same recordId in the playlist and the list, the
                    // same way finishDownloads does for a batch.
                    for(int i = 0; i < selectedRecords.size(); i++) {
                        if(record.getRecordId() == selectedRecords.get(i).getRecordId()) {
                            selectedRecords.set(i, record);
                            break;
                        }
                    }
                    refreshPlayerAdapter();

                    for(int i = 0; i < records.size(); i++) {
                        if(record.getRecordId() == records.get(i).getRecordId()) {
                            records.set(i, record);
                            break;
                        }
                    }
                    recordAdapter.setRecords(records);
                    recordAdapter.notifyDataSetChanged();
                }

                // The dialog is closed before the caller's callback runs.
                downloadDialog.dismiss();
                callback.onRecordDownloaded(record);
            }

            @Override
            public void onError(APIError error) {
                CustomToast toast = new CustomToast(ArchiveActivity.this, "ERROR", Toast.LENGTH_SHORT, CustomToast.ToastType.ERROR);
                toast.show();
                // The failure is reported through the shared downloadFailed list, and the caller
                // is told through onCancelled.
                downloadFailed.add(record);
                showDownloadFailures();
                downloadFailed.clear();
                downloadDialog.dismiss();
                callback.onCancelled();
            }

            @Override
            public void onFailure(String message, Integer statusCode) {
                CustomToast toast = new CustomToast(ArchiveActivity.this, "FAILED", Toast.LENGTH_SHORT, CustomToast.ToastType.ERROR);
                toast.show();
                downloadFailed.add(record);
                showDownloadFailures();
                downloadFailed.clear();
                downloadDialog.dismiss();
                callback.onCancelled();
            }
        }, record.getRecordId(), user.getUsername(), user.getPassword());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so updateList can show or hide the menu group when records are loaded later.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.archive_menu, optionsMenu);
        // On first creation the records may not have arrived yet, so the group starts hidden until
        // updateList runs.
        optionsMenu.setGroupVisible(R.id.archive_menu_group, !records.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes the activity.
            case android.R.id.home:
                finish();
                break;
            case R.id.archive_menu_delete:
                confirmDelete();
                break;
            case R.id.archive_menu_download:
                startDownload(new DoneCallback() {
                    @Override
                    public void onDone() {
                        // Show alert about the downloads
                        new DialogFragment().setTitle(resources.getString(R.string.archive_download_done_alert_title))
                                .setMessage(resources.getString(R.string.archive_download_done_alert_message))
                                .setNeutralButton(resources.getString(R.string.archive_download_done_alert_neutral_dismiss),
                                        new DialogFragment.DismissCallback() {
                                            @Override
                                            public void onAction() {
                                                // Nothing to do
                                            }
                                        }).show(getSupportFragmentManager(), "fragment_dialog");
                    }
                });
                break;
            case R.id.archive_menu_upload:
                startUpload(new DoneCallback() {
                    @Override
                    public void onDone() {
                        // Show alert about the uploads
                        new DialogFragment().setTitle(resources.getString(R.string.archive_upload_done_alert_title))
                                .setMessage(resources.getString(R.string.archive_upload_done_alert_message))
                                .setNeutralButton(resources.getString(R.string.archive_upload_done_alert_neutral_dismiss),
                                        new DialogFragment.DismissCallback() {
                                            @Override
                                            public void onAction() {
                                                // Nothing to do
                                            }
                                        }).show(getSupportFragmentManager(), "fragment_dialog");
                    }
                });
                break;
            case R.id.archive_menu_share:
                onShareClicked();
                break;
        }
        // Every item is reported as handled, including ids this switch does not match.
        return true;
    }

    @Override
    public void setTitle(int titleId) {
        // Sends the title to the custom toolbar, since the action bar's own title display is
        // disabled. toolbar must be assigned before this is called, as onCreate does.
        toolbar.setTitle(titleId);
    }

    /**
     * Called once when an upload or download batch reaches its last record. onShareClicked uses it
     * to continue to sharing, and the menu uses it to show a completion alert.
     */
    private interface DoneCallback {
        void onDone();
    }
}
