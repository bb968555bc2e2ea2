/*
 * Shows a playable list of audio tracks and keeps a control strip (play, pause, previous, next,
 * seek bar, shuffle and repeat indicators) in step with a bound audio playback service and a bound
 * cache service. The playlist is either built straight from resource arrays or loaded and expanded
 * by a playlist manager service, whose local broadcasts reach PlaylistManagerReceiver and replace
 * the activity's playlist. When the audio service connects, its playlist is reconciled with the
 * activity's own, and AudioServiceReceiver then mirrors its state changes into the controls. Each
 * list row has a context menu for track info, setting ringtone, notification or alarm sounds
 * behind permission steps, downloads, and playback commands. Shuffle and repeat choices live in
 * shared preferences, and the list position is saved on every pause.
 */
package com.selvario.kou.faouzia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and, through updateList, as both item-click
 * and context-menu listener of the PlaylistAdapter, so list taps and long presses all end up in
 * this class.
 */
public class Audio617412 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * File name handed to the playlist manager for SAVE, LOAD and EXPAND requests, and for the
     * reload intent built for download-and-play, so every one of these paths reads and writes the
     * same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio617412_playlist.json";
    /**
     * Assigned as builder.path both when the playlist is built directly in onCreate and when an
     * empty playlist is handed over in expandPlaylist, so both ways of building it use one path.
     */
    private static final String PLAYLIST_KEY = "Audio617412/playlist_1062943_841869_617412";

    /**
     * These three codes do double duty: they are the request codes for the storage permission
     * request and the values kept in pendingRequestType, and both onRequestPermissionsResult and
     * setAsWithPermission map them to the matching RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult matches it to continue or drop the pending set-as request.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog; the
     * progress dialog is shown while metadata is fetched and the info dialog once it arrives.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shuffle and repeat mode names are stored under these two keys in the getPrefs file and
     * parsed back with valueOf, so stored values must be constant names of the matching enums.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys go into the activity's private preferences in savePlaylistPosition; the
     * list position key is read back in updateList to scroll the list.
     */
    private static final String PREF_PLAYLIST_POSITION = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_PLAYLIST_INDEX = "currentTrack";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the key for the
     * pending fetch holds the whole AudioItem as a parcelable, and its presence tells onCreate
     * that a fetch was in progress.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD_URL = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_START_PROGRESS_ANIMATION = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_LAST_STATUS_TEXT = "StatusText";

    private static boolean isEnabled = true;

    /**
     * Shared by all instances and consulted only in isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the last toolbar color reported in onToolbarSwatchReady, which is also painted behind
     * the player controls.
     */
    private int toolbarColor;

    /**
     * Last text put in the title view by setTrackTitle; it survives rotation through the bundle
     * and is compared with the no-track string to decide whether a newer title may overwrite it.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioStateReceiver;

    /**
     * Set from the return value of bindService in onStart and again in onServiceConnected; cleared
     * on disconnect and in onStop, where it decides whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View of the info dialog, inflated once in onCreateDialog and filled on every show in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Text for the info dialog rows; an empty or null value hides its row. They are saved and
     * restored so the dialog shows the same content after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; non-null from the moment the progress dialog is
     * requested until the fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    InfoTask pendingTask;
    /**
     * URL that differsFromLastBadUrl compares against before a live stream is queried; kept across
     * rotation in the bundle.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource track list needs expansion by the playlist manager; this decides
     * between the manager path and building the playlist directly, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    // Set when the first track should be played once the audio service is available.
    private boolean pendingAutoPlay;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu is not yet created or the item was removed
     * because needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * When true, the refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts it once the item is available.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh menu item in the menu; set only when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is meant to be shown; cleared by its OK button and cancel
     * listener, so a recreated activity only reopens it if it was still up.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingRequest pendingRequest;

    // Player control views.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo once.
     */
    int accentColor = -1;

    /**
     * A set-as request waiting for a permission: the type is one of the three storage request
     * codes and the index is the list position. Both are -1 when nothing is pending and are
     * cleared together on every finishing path.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so quick taps on the indicators replace the message
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Start values only; applyTheme, called from onCreate and onToolbarSwatchReady, replaces them
     * with theme colors.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBinding is true between bindService and onServiceConnected, so onStart does not bind
     * twice while a connection is pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate which set-as and share entries the context menu offers and whether their
     * handlers act.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Toggled on every blinker tick to alternate the current-time view between visible and hidden.
     */
    private boolean blinkState = false;

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity;
     * showTrackInfo and the fetch failure paths post through it.
     */
    private final Handler handler = new Handler();

    // The display rotation at creation time.
    private int rotation = -1;

    // The track to play once the playlist and the audio service are available.
    private int autoPlayTrack = -1;

    /**
     * Connection to the audio service. On connect it refreshes the controls, reconciles the
     * activity's playlist with the service's, and runs any auto-play request that was waiting for
     * the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to its service, which is cast to AudioService; it can
            // be null, so the steps below check audioService before use.
            Audio617412.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio617412.this.serviceBound = true;
            Audio617412.this.updatePlaybackUi();
            // A paused service still shows the blinking time when the activity reconnects, as long
            // as it holds this playlist.
            if (Audio617412.this.audioService != null && Audio617412.this.isPlayingThisPlaylist()
                    && Audio617412.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio617412.this.startTimeBlink();
            }

            // Three outcomes: the service has no or an empty playlist, so it takes ours; it holds
            // the same playlist, so the activity adopts the service's instance and both share one
            // current index and state; or it plays another playlist, which is left alone.
            if (Audio617412.this.playlist != null && Audio617412.this.audioService != null) {
                Playlist servicePlaylist = Audio617412.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // There's no service playlist, so set one.
                    Audio617412.this.audioService.setPlaylist(Audio617412.this.playlist);
                    Audio617412.this.audioService.resumePosition = 0;
                    Audio617412.this.audioService.setAutoResume(false);
                } else if (Audio617412.this.playlist.isSameAs(servicePlaylist)) {
                    // The two playlists are the same, so use the service's instance.
                    Audio617412.this.playlist = servicePlaylist;
                    Audio617412.this.audioService.resumePosition = 0;
                    Audio617412.this.audioService.setAutoResume(false);

                    // The adapter must be re-pointed at the adopted instance, otherwise the list
                    // would keep drawing the old object whose current index no longer changes.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track from the launching intent wins over pendingAutoPlay. Example: an
                // AutoPlayTrack extra of 3 calls playTrackAt(3) and then clears both requests.
                // Unlike updateList, this path does not look at the service's state first.
                if (Audio617412.this.autoPlayTrack >= 0) {
                    playTrackAt(Audio617412.this.autoPlayTrack);
                    Audio617412.this.autoPlayTrack = -1;
                    Audio617412.this.pendingAutoPlay = false;
                } else if (Audio617412.this.pendingAutoPlay) {
                    playTrackAt(0);
                    Audio617412.this.pendingAutoPlay = false;
                }
            }

            // Indicators are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service when no preference file exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Audio617412.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it points the service at the shared cache file,
     * passes this screen's own cache file name to mergeAndDelete, and starts a cache sync for the
     * list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio617412.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio617412.this.cacheBound = true;

            Audio617412.this.cacheService.switchTo("audio_cache.dat");
            Audio617412.this.cacheService.mergeAndDelete("Audio617412_cache.dat");
            Audio617412.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio617412.this.cacheBound = false;
            Audio617412.this.pendingRequest = null;
        }
    };

    /**
     * Ticks while playback is paused; each tick flips the current-time view between visible and
     * invisible. stopTimeBlink halts it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio617412.this.currentTimeView != null) {
                Audio617412.this.currentTimeView.setVisibility(Audio617412.this.blinkState ? View.VISIBLE : View.INVISIBLE);
                Audio617412.this.blinkState = !Audio617412.this.blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: the position goes into the seek bar and the
     * time label, with -1 shown as "0:00". It re-posts itself only while isPlaying is true, so
     * pausing or stopping ends the loop.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio617412.this.audioService != null && Audio617412.this.seekBar != null) {
                String position = "0:00";
                int i = Audio617412.this.audioService.getPosition();
                if (i != -1) {
                    Audio617412.this.seekBar.setProgress(i);
                    position = TimeFormatter.format(i);
                    Audio617412.this.setCurrentTimeText(position);
                } else {
                    Audio617412.this.seekBar.setProgress(i);
                    Audio617412.this.setCurrentTimeText(position);
                }
                if (Audio617412.this.audioService.isPlaying()) {
                    Audio617412.this.seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked by the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617412_activity_title);
    }

    /**
     * Order matters: the controls are inflated and wired first, then saved state is restored, and
     * only then is the playlist either requested from the manager or built, because updateList and
     * the auto-play logic need the recycler and its layout manager in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain a broadcast manager for receiving local broadcast messages.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio617412_activity_title);

        // Inflate the layout for player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set player control on click listeners once the views have been inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Both indicator buttons route to onClick, which cycles the shuffle and repeat modes.
        ImageButton sequentialMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (sequentialMode != null) {
            sequentialMode.setOnClickListener(this);
        }

        ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_repeat);
        if (shuffleMode != null) {
            shuffleMode.setOnClickListener(this);
        }

        // Not null-checked: the layout must contain this recycler, since later code calls
        // getAdapter on it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 marks it as unset.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        // A non-null pending item means a metadata fetch was running when state was saved, which
        // later forces a fresh playlist load (maxAge 0).
        if (savedInstanceState != null) {
            // Restore saved instance variables.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_URL);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // The restored title is put back in the view right away so the strip does not flash
            // the default text.
            statusText = savedInstanceState.getString(STATE_LAST_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_ANIMATION);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // The AutoPlayTrack extra names a track to start once the playlist and service are ready;
        // -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, no new request is sent. On first
        // creation the expandable flag is worked out here; after rotation it comes from the
        // bundle. The refresh animation is resumed only for an expansion.
        boolean isLoading = Audio617412_PlaylistManager.isLoadingOrExpanding(this);
        if (isLoading) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio617412_track_types, R.array.Audio617412_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio617412_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // With the manager idle, an expandable list is loaded from the saved file. maxAge is 0
            // when the info dialog was showing or being fetched at save time, and otherwise one
            // day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio617412_track_types, R.array.Audio617412_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                loadPlaylistIfStale(maxAge);
            } else {
                // A list that needs no expansion is built directly from the four resource arrays,
                // using the stored shuffle and repeat modes and the class name as id, and shown at
                // once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio617412_track_files,
                    R.array.Audio617412_track_titles, R.array.Audio617412_track_descriptions,
                    R.array.Audio617412_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                updateList();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        // Save the current display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyTheme use the toolbar theme's text color until onToolbarSwatchReady
        // reports a real one.
        applyTheme(-1);
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its listener does not touch a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs on every showDialog call, after onCreateDialog on the first one, so the info dialog
     * always shows the current fields. For the progress dialog it is where the metadata fetch
     * actually starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set the item title.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title falls back to the "no title" string; every other row
                    // below is hidden entirely when its value is empty.
                    String string = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(string);
                }

                // Show and set the artist or remove the dialog line if none.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show and set the album or remove the dialog line if none.
                headingView = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show and set the year or remove the dialog line if none.
                headingView = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show and set the Shoutcast info or remove the dialog line if none.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show and set the description or remove the dialog line if none.
                headingView = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the ScrollView has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingItem != null) {
                // Live streams are queried with a Downloader and a stream-info listener; other
                // items go through a metadata task whose type depends on whether the item is a
                // bundled asset.
                if (pendingItem.source.isLiveStream()) {
                    // A live item is fetched only when its URI differs from lastBadUrl. A null URI,
                    // or one equal to lastBadUrl, goes straight to an empty result.
                    if (differsFromLastBadUrl(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        pendingItem = item;

                        final Audio617412StreamInfoListener listener =
                                new Audio617412StreamInfoListener(Audio617412.this, item);
                        final Downloader task = new Downloader(listener);
                        pendingTask = task;
                        task.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    final AudioItem item = pendingItem;
                    pendingItem = item;

                    final TrackInfoListener listener = new Audio617412TrackInfoListener(Audio617412.this, item);
                    if (item.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;

                        // Asset paths are relative to the playlist folder when one is set.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        try {
                            String itemUri = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                itemUri = assetFolder + "/" + itemUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(itemUri);
                            task.execute(new AssetFileDescriptor[]{ afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio617412OpenFailedRunnable(Audio617412.this, item));
                            }
                        }
                    } else {
                        final MetadataTask task = new MetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            } else {
                // With no pending item there is nothing to fetch. Audio617412NoTrackInfoRunnable is
                // posted to run after this method returns.
                if (handler != null) {
                    handler.post(new Audio617412NoTrackInfoRunnable(Audio617412.this));
                }
            }
        }
    }

    /**
     * Each dialog is created once and then reused by showDialog until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent, since the dialog supplies the container;
                // onPrepareDialog fills this view on every show.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            Audio617412.this.showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Audio617412.this.showingTrackInfo = false;
                        }
                    }).create();
            }
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds a fresh one and onPrepareDialog starts a new fetch. Nothing
                // happens when no task is pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Checks the submenu entry that matches the stored modes. Example: a stored SHUFFLE checks
     * shuffle_mode_on; any repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the checkable item in the shuffle submenu.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set the checkable item in the repeat submenu.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is promoted to the action bar or removed. The refresh item stays only when
     * needRefresh is set and is captured so startRefreshAnimation can expand it; an animation
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    // Delayed refresh of the ad.
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContent);
    }

    /**
     * ok marks items handled here; the shuffle entries leave it false, so the result of
     * super.onOptionsItemSelected is returned for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    ok = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    ok = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    ok = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            // The scroll position is saved before expanding, so updateList can scroll back once
            // the expanded playlist arrives.
            case R.id.refresh:
                ok = true;
                savePlaylistPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                ok = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop: {
                ok = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Share text comes from the service when it is prepared: its now-playing text (unless
            // that is the no-track string) plus the item URI for remote items. Example: text
            // "Song" and remote URI "u" give the listening_to text for "Song", a space, then "u".
            // Without a prepared service, the playlist's current item is used.
            case R.id.share: {
                ok = true;
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String notExist = getString(R.string.no_track);
                        if (!title.equals(notExist)) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // An empty result falls back to the listening_to text with the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }
            default:
                break;
        }
        return ok || super.onOptionsItemSelected(item);
    }

    /**
     * Handles all control buttons. Previous and next send service intents only when the service is
     * playing this playlist; otherwise they just move the local cursor and redraw the list.
     * Shuffle toggles between its two modes, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Ensure the service playlist is up-to-date.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the track index sent is 0.
                    intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the list position;
     * onContextItemSelected reads both back. Example: for the track that is playing, the menu
     * offers Pause, Stop and Restart but not Play.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony support.
        if (ringtoneAllowed && hasPhoneSupport()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        if (item == null) {
            return;
        }
        // Without a bound cache service, CacheItem.empty() is consulted. An item counts as cached
        // when pinned or in the DOWNLOADED state, and as downloading while QUEUED or DOWNLOADING.
        CacheItem cacheItem = (cacheService != null) ? cacheService.getItem(item.uri) : CacheItem.empty();
        boolean cached = cacheItem.downloaded || cacheItem.state == CacheItem.CacheState.DOWNLOADED;
        boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED
            || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        // Download entries appear only for cacheable, non-live items that are neither cached nor
        // already on their way.
        if (item.isCacheable() && !item.source.isLiveStream() && !cached && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // current is true only when isPlayingThisPlaylist found a service, so the audioService
        // calls below are reached only when it is non-null.
        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
        if (!current || !audioService.isPlaying()) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && !audioService.isStopped()) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed, the pending set-as
     * request moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    setAsWithPermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                // Permission is still denied, so clear settings.
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Setting a sound takes two steps: write-settings access on API 23 and later, then storage
     * access. Example on such a device: choosing Ringtone calls requestWriteSettingsPermission,
     * returns through onActivityResult into setAsWithPermission, requests storage, and ends in
     * onRequestPermissionsResult calling setRingtoneFor with TYPE_RINGTONE.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The list position is passed as the menu item id from "onItemContextMenu".
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.source.isLiveStream();
                        // Only the item is recorded here; showDialog then triggers
                        // onPrepareDialog, which starts the fetch for it.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download-and-play builds a PLAY intent with the track index, playlist id, manager
            // prefix, title and a reload intent for the saved playlist, wraps it in an immutable
            // PendingIntent, and hands that to the cache service with the download request.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                        int requestCode = PendingIdGenerator.next();
                        Playlist itemPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent intent = new Intent("com.selvario.kou.faouzia.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", position);
                        intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            intent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        intent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_MANAGER_PREFIX", Audio617412_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.selvario.kou.faouzia.extra.TITLE", title);
                        }

                        // Attach an intent that reloads the saved playlist before playing.
                        Intent loadIntent = Audio617412_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Each PendingIntent gets its own request code from PendingIdGenerator.
                        // PendingIntents that differ only in their extras count as equal, so a
                        // shared code with flags 0 would return an existing PendingIntent that
                        // still carries the old track index and title.
                        intent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.player.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
            }
                break;
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                        // Download only: the bound service is called directly, otherwise a
                        // DOWNLOAD intent with autoplay off is started.
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.player.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.example.player.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
                break;
            // Cancelling a download needs the bound cache service; without it the selection does
            // nothing.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; other rows are ignored, though the selection still counts as
            // handled.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart rewinds the current track to 0 and resets its download progress. For any
            // other row, only the progress is reset, and only when the cache service is bound. The
            // list is redrawn only when something was changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean status = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.urlAt(position), 0);
                        }
                        status = true;
                    } else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.urlAt(position), 0);
                        status = true;
                    }
                    if (status) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.example.player.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.player.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every group handled above returns true, even when its checks led to no action.
        return true;
    }

    /**
     * The list position is saved on every pause, so updateList can restore it the next time a
     * playlist arrives.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position and player state.
        savePlaylistPosition();
        configChanging = false;
    }

    /**
     * Receives finished metadata from the fetch listeners. It clears the pending state at once,
     * then posts the dialog work through the handler, which removes the progress dialog, fills the
     * fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio617412.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Set the instance variables for showing in the dialog.
                    if (info == null || info == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        // Make the full title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Make the Shoutcast info.
                        trackInfoShoutcast = getString((info.streamStatus != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners)) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator +
                            getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }

                    // Artist, album and year are always cleared here, so their rows are hidden,
                    // and the scroll resets so a new dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    Audio617412.this.showingTrackInfo = true;
                    Audio617412.this.showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    // The steps of showTrackInfo that the tag callbacks (Audio617412TrackInfoListener, OpenFailedRunnable)
    // take one by one.
    void clearTrackInfoTask() {
        pendingTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        pendingItem = null;
    }

    // Return true if the given URL differs from "lastBadUrl".
    private boolean differsFromLastBadUrl(String url) {
        // A null argument returns false, and a null lastBadUrl makes any non-null argument new.
        // Callers pass an item URI.
        return (url != null) && (!url.equals(lastBadUrl));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll offset is read from the dialog only while it is shown; otherwise no offset is
     * saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(Audio617412.STATE_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(Audio617412.STATE_LAST_BAD_URL, lastBadUrl);
        savedInstanceState.putBoolean(Audio617412.STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt(Audio617412.STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(Audio617412.STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(Audio617412.STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(Audio617412.STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(Audio617412.STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(Audio617412.STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(Audio617412.STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(Audio617412.STATE_START_PROGRESS_ANIMATION, refreshPending);
        savedInstanceState.putBoolean(Audio617412.STATE_NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(Audio617412.STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(Audio617412.STATE_LAST_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the four local receivers. Each receiver is registered only
     * when its field is null, and onStop unregisters it and clears the field, so every start/stop
     * pair registers it exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The START action and player type 0 go on the bind intent; serviceBinding blocks a second
        // bind while the connection is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.selvario.kou.faouzia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.faouzia.broadcast.STATE_CHANGED");
            filter.addAction("com.selvario.kou.faouzia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvario.kou.faouzia.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvario.kou.faouzia.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvario.kou.faouzia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                broadcastManager.registerReceiver(audioStateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvario.kou.faouzia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.app.Audio617412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.app.Audio617412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.app.Audio617412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.app.Audio617412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.app.Audio617412.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = AudioCacheService.getBroadcastFilter();
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Runs before any connection completes, so the controls first show their idle state, and
        // onServiceConnected refreshes them again.
        updatePlaybackUi();
    }

    /**
     * Only for expandable playlists: a manager status of EXPANDED expands again from the
     * resources, and SAVED reloads the saved file if it is older than one day (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Continue expanding or reload the saved playlist.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio617412_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Result of a storage permission request: on a grant, the sound is set for the pending list
     * position; the pending request is cleared afterwards in every case, including codes handed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down everything onStart set up: the sync task, both service bindings and the four receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Save the playlist unless the playlist manager is already saving or expanding.
            if (!Audio617412_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached title and seek views are dropped so they are looked up again after the next
        // start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * With the menu in place, the refresh item's action view is expanded now and nothing is left
     * pending; otherwise refreshPending tells onCreateOptionsMenu to start it.
     */
    private void startRefreshAnimation() {
        boolean startNow = true;
        if (refreshItem != null) {
            // Start the animation in the action bar only if the menu is already created.
            // If not, indicate that onCreateOptionsMenu needs to do it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startNow = false;
        }
        refreshPending = startNow;
    }

    /**
     * Also clears refreshPending, so a menu created later will not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * An actionBarColor of -1 leaves the control strip's background unchanged; the control color
     * is always passed on to applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int controlColor) {
        if (actionBarColor != -1) {
            // Set the background of the player controls to the toolbar color.
            toolbarColor = actionBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(controlColor);
    }

    // The broadcast receiver for the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't listen to any service activity if this isn't the playing playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.selvario.kou.faouzia.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.selvario.kou.faouzia.extra.STATE");
                intent.getIntExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlayerState constant; valueOf throws for
                // any other string.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(name);
                switch (state) {
                    // Preparing: takes the title from the service, shows the pause button, stops
                    // the blinking and zeroes the time. Stopped: resets progress and blanks the
                    // title unless it already reads "no track". Paused: starts the blinking time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selvario.kou.faouzia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.selvario.kou.faouzia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.selvario.kou.faouzia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. Non-empty text is blanked while the
                // service is stopped and the current title is something other than "no track".
                String text = intent.getStringExtra("com.selvario.kou.faouzia.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.selvario.kou.faouzia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selvario.kou.faouzia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selvario.kou.faouzia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selvario.kou.faouzia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED swap in the manager's current playlist
     * with the stored shuffle and repeat modes; NOT_LOADED asks for an expansion instead; an
     * expansion error only stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.app.Audio617412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it isn't playing a different playlist.
                boolean setServicePlaylist = !(Audio617412.this.audioService == null
                    || Audio617412.this.audioService.getPlaylist() != null
                    && !Audio617412.this.audioService.getPlaylist().isSameAs(Audio617412.this.playlist));
                Playlist.RepeatMode repeatMode = Audio617412.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio617412.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio617412_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio617412.this.playlist = loadedPlaylist;
                    Audio617412.this.playlist.repeatMode = repeatMode;
                    Audio617412.this.playlist.shuffleMode = shuffleMode;
                    Audio617412.this.syncServicePlaylist(Audio617412.this.playlist);

                    // Update the playlist view to reflect any changes made by the manager.
                    Audio617412.this.updateList();
                    Audio617412.this.updateShuffleIndicator(getShuffleMode());
                    Audio617412.this.updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again straight away, carrying the modes applied
                    // above.
                    Audio617412.this.savePlaylist();
                    if (setServicePlaylist) {
                        Audio617412.this.audioService.setPlaylist(Audio617412.this.playlist);
                        Audio617412.this.audioService.resumePosition = 0;
                    }
                    Audio617412.this.updatePlaybackUi();

                    // If this playlist is paused in the service, then start the time blinker again.
                    if (Audio617412.this.audioService != null && Audio617412.this.isPlayingThisPlaylist()
                            && Audio617412.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio617412.this.startTimeBlink();
                    }
                }
            } else if ("com.example.app.Audio617412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.example.app.Audio617412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for LOADED except the save, since the expansion request already
                // asks the manager to save afterwards.
                boolean setServicePlaylist = !(Audio617412.this.audioService == null
                    || Audio617412.this.audioService.getPlaylist() != null
                    && !Audio617412.this.audioService.getPlaylist().isSameAs(Audio617412.this.playlist));
                Playlist.RepeatMode repeatMode = Audio617412.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio617412.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio617412_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio617412.this.playlist = loadedPlaylist;
                    Audio617412.this.playlist.repeatMode = repeatMode;
                    Audio617412.this.playlist.shuffleMode = shuffleMode;
                    Audio617412.this.syncServicePlaylist(Audio617412.this.playlist);

                    // Update the playlist view to reflect any changes made by the manager.
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (setServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.example.app.Audio617412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.app.Audio617412.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.app.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and with the service's playback. It reads owner's fields from the worker thread, and
     * onPostExecute redraws the list only when an entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio617412 owner;

        // Check all URIs in the playlist against the cache service and update their cache states.
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean update = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheAllowed = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isAudioPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // against, so no item here counts as the current track.
                    AudioItem currentItem = isAudioPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, size = owner.playlist.size(); i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if (owner.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUri);
                                // The pinned state has priority.
                                if (cacheItem.downloaded) {
                                    boolean cachedFileOk = cacheAllowed && isCachedFileOk(owner, cacheItem.fileName);
                                    if (!cachedFileOk) {
                                        owner.cacheService.setItemDownloaded(itemUri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileOk = cacheAllowed && isCachedFileOk(owner, cacheItem.fileName);
                                    if (cachedFileOk) {
                                        owner.cacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // The item is no longer the one being played.
                                    if (!isAudioPlaylist || !currentTrack) {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, PAUSED while it is paused,
                            // and left alone otherwise.
                            if (isAudioPlaylist && currentTrack) {
                                CacheItem.CacheState newStatus = null;
                                if (owner.audioService.isPlaying()) {
                                    newStatus = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (owner.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                if (newStatus != null) {
                                    owner.cacheService.setItemStatus(itemUri, newStatus);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0, size = owner.playlist.size(); i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (owner.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(itemUri);
                                boolean cachedFileOk;
                                // The pinned state has priority.
                                if (cacheItem.downloaded) {
                                    cachedFileOk = cacheAllowed && isCachedFileOk(owner, cacheItem.fileName);
                                    if (!cachedFileOk) {
                                        owner.cacheService.setItemDownloaded(itemUri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cachedFileOk = cacheAllowed && isCachedFileOk(owner, cacheItem.fileName);
                                    if (cachedFileOk) {
                                        owner.cacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return new Boolean(update);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean data) {
            // Skipped when the task was cancelled, which syncCache and onStop do before replacing
            // or dropping it.
            if (!isCancelled() && data && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, adds the URI for
     * remote items, and uses the URI alone when there is no title. Example: title "T", album "A",
     * artist "B", no year give "T (A, B)". The result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                nowPlaying = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += item.album;
                        if (hasArtist) {
                            nowPlaying += ", " + item.artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += item.artist;
                        if (hasYear) {
                            nowPlaying += ", " + item.year;
                        }
                    } else if (hasYear) {
                        nowPlaying += item.year;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * -1 takes the text color of the toolbar theme as the active color, when that theme resolves;
     * otherwise activeColor stays as it was. The inactive color is the theme's secondary color,
     * falling back to the active one. Transport buttons and time labels get the active color,
     * while the mode indicators get the inactive one.
     */
    private void applyTheme(int controlColor) {
        if (controlColor == -1) {
            // Use the color of the toolbar theme style.
            int toolbarRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarRef != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarRef));
                activeColor = controlColor;
            }
        } else {
            activeColor = controlColor;
        }
        inactiveColor = activeColor;
        int toolbarRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarRef != 0) {
            android.content.res.Resources.Theme stylePreviewColorId = ThemeUtils.obtainTheme(this, toolbarRef);
            inactiveColor = ThemeUtils.getSecondaryColor(stylePreviewColorId, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Player mode indicators use the inactive color.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Hands the manager an empty playlist with this screen's path, modes and id, then asks it to
     * fill that playlist from the four resource arrays and save it afterwards. The result comes
     * back as a PLAYLIST_EXPANDED broadcast, which stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.app.Audio617412.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio617412_PlaylistManager.class);

        // Hand an empty playlist to the manager to be expanded.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio617412_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.example.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617412_track_files);
        intent.putExtra("com.example.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617412_track_titles);
        intent.putExtra("com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617412_track_descriptions);
        intent.putExtra("com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617412_track_types);
        intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", Audio617412.PLAYLIST_FILENAME);
        intent.putExtra("com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved file and passes maxAge for it to judge the file's age;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an
     * expansion.
     */
    private void loadPlaylistIfStale(final long maxAge) {
        final Intent intent = new Intent("com.example.app.Audio617412.PlaylistManager.action.LOAD", null, this,
            Audio617412_PlaylistManager.class);
        intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", Audio617412.PLAYLIST_FILENAME);
        intent.putExtra("com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter once with this activity as its listeners and later only re-points it at
     * the new playlist, then scrolls to the saved position, syncs the cache and runs any waiting
     * auto-play request. Does nothing when the recycler is missing.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        // Set the list adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio617412);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last-saved list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_PLAYLIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        syncCache();

        // Play the requested track once the playlist is available.
        if (playlist != null && audioService != null) {
            // A requested track starts only if the service is stopped, or paused on a different
            // playlist. The request is cleared in every case, so it is tried at most once.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    // Checks this list's cache entries against the files (CacheSyncTask), once the cache service is bound.
    private void syncCache() {
        // Needs both the cache service and a playlist, so it runs from whichever of the cache
        // connection and updateList comes last. A fresh task is made each time because an
        // AsyncTask can execute only once.
        if (cacheService != null && playlist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * The playlist is stored in the manager's static slot before the SAVE intent starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.app.Audio617412.PlaylistManager.action.SAVE", null, this,
            Audio617412_PlaylistManager.class);
        intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", Audio617412.PLAYLIST_FILENAME);
        Audio617412_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Mode preferences live in this named file, separate from the activity-private preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.app.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode with SEQUENTIAL as default. valueOf either returns a constant or
     * throws, so the fallback chain below (playlist, then service, then SEQUENTIAL) runs only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get the shuffle mode from the saved preference.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(Audio617412.PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default and the fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(Audio617412.PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current index. commit writes synchronously, so the values
     * are on disk before onPause returns.
     */
    private void savePlaylistPosition() {
        // Find the first visible row. If there are none, assume it's the first row.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            // Save the state of the list view.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_PLAYLIST_POSITION, firstVisible);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_PLAYLIST_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Bring the service's playlist in line with a newly loaded playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is playing selected in the loaded playlist.
                    int currentPlaying = servicePlaylist.getCurrentIndex();
                    if (currentPlaying == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(currentPlaying), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentPlaying = loadedPlaylist.indexOf(audioItem);
                            if (currentPlaying == -1) {
                                currentPlaying = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentPlaying = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentPlaying)) {
                        loadedPlaylist.setCurrentIndex(currentPlaying);
                    }
                }
                // The loaded playlist takes over the service's player state so list rows show the
                // right playing or paused mark.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * SEQUENTIAL puts back the plain shuffle icon in the inactive color; SHUFFLE keeps the current
     * drawable and uses the active color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton sequentialMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (sequentialMode != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    sequentialMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    sequentialMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    sequentialMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            sequentialMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon.
     * Only OFF and unknown modes are drawn in the inactive color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist is reordered at once for SHUFFLE. The service's playlist is shuffled only
     * when there is no local playlist or its order differs from the local one, which avoids a
     * second shuffle when it already has the local order. The mode is then shown, stored, and
     * announced when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply the mode to the service's playlist too.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the preference.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio617412.PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Show a toast message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service, the local playlist, the indicator and the preference file, in
     * that order; a toast follows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the preference.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio617412.PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Show a toast message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Static and given the owner so the background sync can call it. True only for a non-empty
     * file name whose path, as reported by the cache service, exists on disk.
     */
    private static boolean isCachedFileOk(final Audio617412 owner, final String fileName) {
        return owner.cacheService != null && fileName != null && fileName.length() > 0
            && new File(owner.cacheService.getFilePath(fileName)).exists();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The test nearly every playback control relies on: false when the service or the playlist is
     * missing, otherwise whether the service's playlist is the same as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * cancelling through back or outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Sets the item as ringtone, notification or alarm sound once storage access is granted.
     */
    private void setAsWithPermission(int requestId, int position) {
        pendingRequestType = requestId;
        pendingRequestIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio617412.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            return;
        }
        switch (requestId) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Requests the permission to write system settings.
     */
    private void requestWriteSettingsPermission(int requestId, int position) {
        pendingRequestType = requestId;
        pendingRequestIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Go to the Android settings page for changing system settings for this app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selvario.kou.faouzia"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        // Clear the settings request.
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                // Clear the settings request.
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Verifies the Android permission to write system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Verifies that the device has telephony support.
     */
    private boolean hasPhoneSupport() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Zeroes the seek bar and shows "0:00", looking the bar up if it is not cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title survives rotation and
     * updatePlaybackUi can still compare it.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Moves the local cursor first, then reads the item through the adapter, so position is an
     * adapter index. It returns when there is no item or no service; otherwise the service gets
     * this playlist and a PLAY intent for that index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", position);
        startService(intent);
        // Indicate that the title should now reflect the playing item
        titleView = null;
        // When the service is not bound yet, it is bound with the play intent and
        // onServiceConnected refreshes the controls; otherwise they are refreshed now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Pause shows only when the service plays and holds this playlist; in every other case play
     * shows, so the two buttons never appear together.
     */
    private void updatePlayPauseButtons(boolean audioServicePlaying) {
        boolean playing = audioServicePlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the position holds an item,
     * the item is not a live stream, and, for ringtones only, the device has telephony. Each
     * failure shows its own toast; otherwise SetRingtoneService gets the item, the playlist folder
     * and the type.
     */
    private void setRingtoneFor(int position, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                boolean hasItem = playlist.isValidIndex(position);
                AudioItem item = hasItem ? playlist.getItem(position) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneSupport() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Labels the three sound types used in error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSetAsLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the blinker and
     * leaves the time visible.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up on every call. With the service playing this playlist, the bar is
     * enabled, scaled to the duration, set to the position with -1 shown as 0, and polling starts
     * while playing. Otherwise all controls reset to the idle "no track" state and the list is
     * redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
             if (audioService != null && isPlayingThisPlaylist()) {
                 seekBar.setEnabled(true);
                 if (audioService.isPrepared()) {
                     int duration = audioService.getDuration();
                     seekBar.setMax(duration);
                     // The service's text replaces the title only when the title view is not
                     // cached, no status is known, or the title reads "no track", so an error
                     // message already shown stays.
                     if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                         setTrackTitle(audioService.getNowPlayingText());
                     }
                     String currentTime = "0:00";
                     int position = audioService.getPosition();
                     if (position != -1) {
                         seekBar.setProgress(position);
                         currentTime = TimeFormatter.format(position);
                     } else {
                         seekBar.setProgress(0);
                     }
                     setCurrentTimeText(currentTime);
                     // Set the total time.
                     String totalTime = "0:00";
                     int total = audioService.getDuration();
                     if (total != -1) {
                         totalTime = TimeFormatter.format(total);
                     }
                     setTotalTimeText(totalTime);
                     if (audioService.isPlaying()) {
                         seekBar.postDelayed(seekRunnable, 1000L);
                     }
                 } else {
                     seekBar.setProgress(0);
                 }
                 // Only user drags seek the service, and only while it holds this playlist;
                 // programmatic progress updates from the polling runnable are ignored.
                 seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                     @Override
                     public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                         if (fromUser) {
                             if (audioService != null) {
                                 if (isPlayingThisPlaylist()) {
                                     audioService.seekTo(progress);
                                 }
                                 String seekTime = TimeFormatter.format(progress);
                                 setCurrentTimeText(seekTime);
                             }
                         }
                     }

                     @Override
                     public final void onStartTrackingTouch(SeekBar bar) {
                     }

                     @Override
                     public final void onStopTrackingTouch(SeekBar bar) {
                     }
                 });
                 updatePlayPauseButtons(audioService.isPlaying());
             } else {
                 seekBar.setEnabled(false);
                 seekBar.setProgress(0);
                 updatePlayPauseButtons(false);
                 setCurrentTimeText("0:00");
                 setTotalTimeText("0:00");
                 setTrackTitle(getString(R.string.no_track));
                 stopTimeBlink();
                 RecyclerView.Adapter adapter = recyclerView.getAdapter();
                 if (adapter != null) {
                     adapter.notifyDataSetChanged();
                 }
             }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
}
