/*
 * Shows one screen's audio playlist with transport buttons, a seek bar, and shuffle and repeat
 * indicators; a bound playback service, a bound cache service and a started playlist manager
 * service do the real work. onCreate either builds a fixed list from resource arrays or asks the
 * manager to load or expand one. Manager broadcasts then install the list, merge it into the
 * playback service and redraw the rows. onStart binds and registers receivers and onStop undoes
 * both, so live updates arrive only in between. Row context menus offer track info through managed
 * dialogs 3 and 2, sound setting, sharing and cache actions.
 */
package com.selvario.kou.faouzia;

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
 * The playback service and the playlist manager service own the real playlist state. This activity
 * mirrors it, pushes its own list to the service, and redraws from service broadcasts while it is
 * started.
 */
public class Audio617414 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so a single checker serves every instance of this screen. isParentReachable passes
     * it this activity and the "material" name to decide whether the parent screen can be reached
     * from here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Preference name
    static private final String PREFS_NAME = "com.example.player.AudioActivity";

    // Preference keys
    static private final String KEY_PLAYER_STATE = "playerState";
    static private final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * savePlaybackState stores the top visible row under this key in getPreferences().
     * refreshAdapter reads it back with a default of 0 and scrolls the list to it, including after
     * the list is replaced by a load or an expansion.
     */
    static private final String KEY_LIST_INDEX = "listIndex";
    /**
     * The shuffle and repeat modes are stored in the shared PREFS_NAME file, not in
     * getPreferences(). Every instance of this screen therefore reads the same modes, and they
     * survive a reload of the playlist.
     */
    static private final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    static private final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Read from the launching intent in onCreate. It holds a playlist index, and -1 or a missing
     * extra means no auto-play.
     */
    static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    static final String KEY_NOTIFICATION = "fromNotification";

    /**
     * Both share paths, the row context menu and the options menu, build an ACTION_SEND intent
     * with this type and put the text under EXTRA_TEXT, so receiving apps are offered plain text
     * only.
     */
    private static final String SHARE_MIME_TYPE = "text/plain";

    /**
     * These are group ids for context menu items. The item id of each entry carries the playlist
     * index, and onContextItemSelected switches on the group. The values must stay distinct from
     * one another, including MENU_CATEGORY_TRACKINFO.
     */
    private static final int MENU_CATEGORY_RINGTONE = 1;
    private static final int MENU_CATEGORY_NOTIFICATION = 2;
    private static final int MENU_CATEGORY_ALARM = 3;
    private static final int MENU_CATEGORY_SHARE = 4;
    private static final int MENU_CATEGORY_DOWNLOAD = 11;
    private static final int MENU_CATEGORY_MARK_NOT_DOWNLOADED = 12;
    private static final int MENU_CATEGORY_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CATEGORY_PLAY_WHEN_READY = 14;
    private static final int MENU_CATEGORY_PLAY_WHEN_READY_STREAM = 15;
    private static final int MENU_CATEGORY_PAUSE_ACTIVE_TRACK = 16;
    private static final int MENU_CATEGORY_STOP_ACTIVE_TRACK = 17;
    private static final int MENU_CATEGORY_STOP_AND_MARK = 18;
    private static final int MENU_CATEGORY_REMOVE_FROM_CACHE = 19;
    private static final int MENU_CATEGORY_TRACKINFO = 6;

    /**
     * Kept from the last toolbar swatch whose color was not -1. onToolbarSwatchReady paints it
     * onto the music controls background so the controls match the toolbar.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last put on the title view. setTrackTitle writes it and onCreate restores
     * it from the saved state. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers and
     * updatePlaybackUi compare it against no_track to decide whether the title may be replaced or
     * blanked.
     */
    private String statusText;
    /**
     * Non-null from the first connection until onDestroy. isServiceActive() returns true only when
     * it is set, so code inside an isServiceActive() check dereferences it without a further test,
     * while other paths test it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again in the connection callback; cleared
     * on disconnect and in onStop. onStart binds the cache service only while this is false, so a
     * failed bind is tried again on the next start.
     */
    private boolean cacheServiceBound;
    /**
     * Assigned only in the cache connection callback and never cleared in this class. When it is
     * null, context menu building, the cache menu actions, isFileCached and CacheSyncTask each
     * fall back to other behavior, such as CacheItem.empty() or a started-service intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Fetched first in onCreate because onStart and onStop use it to register and unregister all
     * four receivers. The broadcasts it delivers stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is referenced at a time. startCacheSync cancels the previous one
     * before creating the next, and onStop cancels it and clears the field, so a new run never
     * overlaps one that this field still tracks.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated body of dialog 2. onCreateDialog sets it each time the dialog is built, and
     * onPrepareDialog(2) fills its sections. onSaveInstanceState reads its scroll view's offset
     * while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. It is saved and restored with the instance
     * state and applied by a runnable posted from onPrepareDialog(2). It is reset to 0 when a new
     * result is shown, so each new record starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings form the record that dialog 2 displays. fillTrackInfo, the helper
     * listeners and runnables, or the restored state write them. onPrepareDialog(2) hides any
     * section whose string is null or empty, except the title, which falls back to
     * track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, or null when no fetch is pending. The track-info menu
     * entry sets it before showing dialog 3, and onPrepareDialog(3) reads it to start the fetch.
     * It is saved with the instance state, so a recreated activity restarts the same request.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so it can be cancelled. onPrepareDialog(3) stores a Downloader,
     * AssetMetadataTask or MetadataTask here. Cancelling dialog 3 or onDestroy cancels and clears
     * it, and showTrackInfo and the release helpers clear it when a result arrives.
     */
    InfoTask trackInfoTask;
    /**
     * Holds the stream URL of the last failed status fetch, or null. differsFromLastBadUrl() compares
     * against it so the same stream is not queried again. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * True when the list comes from the manager service and its JSON file rather than being built
     * in onCreate. It decides whether onStop saves the list and whether onRestart checks the
     * manager's status, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * A request to start at row 0 once both the playlist and the service are present. Whichever of
     * the connection callback and refreshAdapter first runs with both present consumes it and
     * clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar's refresh item. It is null before onCreateOptionsMenu runs and whenever
     * refreshNeeded is false. startRefreshAnimation and stopRefreshAnimation touch the menu only
     * while it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it later. It is saved with the instance state, so a running
     * expansion's spinner reappears after recreation.
     */
    private boolean progressAnimating;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists
     * and it is saved across recreation. onCreateOptionsMenu reads it and, when it is false,
     * removes the item and forgets refreshMenuItem.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to show a record. Result handlers set it just before
     * showDialog(2), and the dialog's OK and cancel handlers clear it. onPrepareDialog(2) fills
     * the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the rows. The connection callback may replace it with the service's own
     * instance, and the manager receiver replaces it on LOADED or EXPANDED. Code therefore reads
     * this field each time rather than keeping an older reference.
     */
    private Playlist playlist;
    private ServiceRequest serviceRequest;
    /**
     * Looked up again in updatePlaybackUi and resetProgress, and cleared in onStop.
     * seekBarUpdater, the POSITION_CHANGED handler and the Preparing handler skip their seek-bar
     * work while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached lookup of the title view. onStop and playTrack clear it, so the next setTrackTitle
     * finds the view again. updatePlaybackUi also treats a null titleView as a reason to fetch the
     * service's now-playing text.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the title id has not been resolved yet. onCreate fills it from AppInfo only in that
     * case.
     */
    int accentColor = -1;
    /**
     * The pending type (1 ringtone, 2 notification, 3 alarm) and pending track survive the
     * asynchronous settings and permission round-trips. -1 in either field means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences on every onStart, so a change made on another screen is picked
     * up when this one becomes visible again.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * This starting value stays in place only until applyThemeColors() replaces it. That
     * replacement happens when the toolbar theme resolves or when an explicit color is passed.
     */
    private int normalColor = -536870913;
    private int tintColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean titleBlinkVisible = false;
    /**
     * This handler is created with the activity on the main thread. Task callbacks use it to move
     * UI work back onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The default display's rotation as recorded in onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Track index requested by the launching intent, or -1. The connection callback plays it
     * unconditionally. refreshAdapter plays it only when the service is stopped, or paused on
     * another list. Both reset it to -1, so the index is used once.
     */
    private int autoPlayTrack = -1;

    /**
     * When the service connects, the playlists are reconciled. If the service already has a
     * non-empty playlist that matches ours, the activity adopts the service's instance so both
     * sides share one object. Otherwise ours is pushed to the service. Any auto-play request that
     * was waiting for the connection is then served exactly once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the service object
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Set before the UI and playlist work, so a playTrack started from inside this
            // callback, for example by auto-play, sees the service as bound and does not issue a
            // second bind.
            serviceBound = true;

            // Update the UI
            updatePlaybackUi();
            // Should the elapsed time start blinking?
            if ((audioService != null) && isServiceActive()
                    && (audioService.getState() == AudioService.PlayerState.Paused))
                startTitleBlink();

            // Reconciliation needs both sides. If the list has not arrived yet, the LOADED or
            // EXPANDED receiver later hands it to the service through mergePlaylist, and
            // refreshAdapter serves any pending auto-play.
            if ((playlist != null) && (audioService != null)) {
                // Has the service playlist been initialized?
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts the same as a missing one. In both cases the
                // activity's list is handed over, so a fresh service never stays without a
                // playlist.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Not empty. Make sure activity playlist matches service playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Sync our playlist with the service
                        playlist = servicePlaylist;
                        // Note: this may or may not be necessary
                        audioService.resumePosition = 0;
                        // Resume is cleared the same way on every path that gives the service a
                        // list from this screen: here, in the hand-over branch below, and in
                        // playTrack.
                        audioService.setAutoResume(false);
                        // The playlist reference has just changed, so the adapter has to be
                        // pointed at the service's instance. Otherwise rows would show the old
                        // copy's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // Pass our list to the service
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // Do we need to auto-play a specific track?
                if (autoPlayTrack >= 0) {
                    // A specific track takes precedence over playing from the start. Both flags
                    // are cleared so that a later reconnect after onStop/onStart does not start
                    // playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                // Do we need to auto-play from the beginning of the playlist?
                else if (autoPlayPending) {
                    // Starting at row 0 goes through the same playTrack path, so the local current
                    // index moves to 0 before the service is told to play.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators read the persisted modes, so they are refreshed even when no playlist
            // exists yet.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. The audioService reference stays until onDestroy,
            // which is why other code checks isServiceActive() and not just for null.
            serviceBound = false;
        }
    };

    /**
     * Connecting the cache service points it at the shared database, merges this screen's older
     * cache file into it, and starts a sync of the rows against the cache. Disconnecting only
     * resets the flags.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the service object
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // switchTo() must run before mergeAndDelete(). The old per-activity file is merged
            // into the shared "audio_cache.dat" database, which has to be selected first.
            cacheServiceBound = true;

            // Switch to the correct database
            cacheService.switchTo("audio_cache.dat");

            // Merge the old per-activity cache metadata
            cacheService.mergeAndDelete("Audio617414_cache.dat");
            // The sync runs only if the playlist already exists. When the list arrives later,
            // refreshAdapter calls startCacheSync again, so the rows are checked whichever side
            // arrives first.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets the next onStart bind again, because onStart binds only while
            // it is false.
            cacheServiceBound = false;
            // serviceRequest is only meaningful while the cache service is connected.
            serviceRequest = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed-time view between visible and invisible.
            // stopTitleBlink() forces it back to visible so it is never left hidden.
            if (currentTimeView != null) {
                // Just toggle the visibility
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Toggle for next time
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Repeatedly schedule itself to update the seekbar
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater reschedules itself every 1000 ms only while the service reports playing.
            // Once playback pauses or stops it ends by itself, and updatePlaybackUi() posts it
            // again when playback resumes.
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition and the seek bar's progress use the same unit, because
                    // updatePlaybackUi sets the bar's maximum from getDuration of the same
                    // service.
                    int elapsed = audioService.getPosition();
                    // A position of -1 means the service has no position. The text then falls back
                    // to "0:00".
                    if (elapsed != -1) {
                        seekBar.setProgress(elapsed);
                        setCurrentTimeText(TimeFormatter.format(elapsed));
                    } else {
                        // Progress is set to -1 here, which the seek bar clamps to its minimum, so
                        // the bar shows empty.
                        seekBar.setProgress(elapsed);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedule if playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart runs, because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio617414_activity_title);

        // Inflate the music controls into the layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub can be missing from some layouts. setInflatedId(View.NO_ID) makes the inflated
        // root keep the id declared in its own layout rather than taking the stub's id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // Set click listeners for the media controls
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Play and pause are cached in fields because updatePlayPauseButtons() toggles their
        // visibility on every state change. The other transport buttons only need a click
        // listener.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton listener = (ImageButton)findViewById(R.id.prev);
        if (listener != null)
            listener.setOnClickListener(this);
        listener = (ImageButton)findViewById(R.id.next);
        if (listener != null)
            listener.setOnClickListener(this);
        listener = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (listener != null)
            listener.setOnClickListener(this);
        listener = (ImageButton)findViewById(R.id.indicator_repeat);
        if (listener != null)
            listener.setOnClickListener(this);

        // setHasFixedSize(true) is allowed because the row content never resizes the RecyclerView
        // itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Kept in a field because savePlaybackState asks it for the first fully visible row and
        // refreshAdapter scrolls it back to the saved row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        // When a track-info request was in flight before recreation, the saved playlist is
        // requested with a maximum age of 0 and not the usual 24 hours.
        boolean needRefreshAfterRestore = false;
        // Everything written by onSaveInstanceState is read back here. An absent key gives null,
        // false or the stated default, so a bundle without these keys simply leaves the fields
        // empty.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                needRefreshAfterRestore = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring through setTrackTitle also puts the saved text on the title view, not just
            // into the field.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // A spinner that was running before recreation is requested again.
            // startRefreshAnimation or onCreateOptionsMenu starts it once the refresh item exists.
            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The result of reading KEY_NOTIFICATION is not used anywhere in this class.
            autoPlayTrack = intent.getIntExtra(Audio617414.KEY_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(Audio617414.KEY_NOTIFICATION, false);
        }
        // This flag starts cleared on every creation, so only an explicit track index from the
        // intent causes auto-play here.
        autoPlayPending = false;

        // If the manager is not already busy, the source of the playlist is chosen here. An
        // expandable playlist is loaded asynchronously from "Audio617414_playlist.json" and
        // arrives through PlaylistManagerReceiver. A fixed playlist is built at once from the
        // resource arrays.
        if (!Audio617414_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio617414_track_types, R.array.Audio617414_track_files);
            if (playlistExpandable) {
                // Only an expandable list keeps the refresh item in the options menu.
                refreshNeeded = true;
                // 86,400,000 ms is 24 hours, the accepted age of the saved playlist file. The age
                // drops to 0 while the track-info dialog is showing or a track-info request is
                // being restored.
                loadPlaylist(((!showingTrackInfo && !needRefreshAfterRestore) ? 86400000L : 0L));
            }
            else {
                // A non-expandable playlist is built with the persisted shuffle and repeat modes.
                // That way the first display already matches the mode indicators.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same path and the same class-name id. A fixed list and
                // an expanded list for this screen therefore carry the same identity.
                expander.path = "Audio617414/playlist_1062943_841869_617414";
                expander = expander.withResources(this, R.array.Audio617414_track_files, R.array.Audio617414_track_titles,
                        R.array.Audio617414_track_descriptions, R.array.Audio617414_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                // refreshAdapter attaches the list to the rows, starts a cache sync if the cache
                // service is already connected, and scrolls to the saved row. It serves auto-play
                // only if the playback service is already known; otherwise the connection callback
                // does that.
                refreshAdapter();
            }
        }
        else {
            // A load or expansion is already running, for example after a rotation, and its result
            // will arrive through the receiver registered in onStart. On a fresh start the
            // expandable flag is recomputed. After recreation it is kept from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio617414_track_types, R.array.Audio617414_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Resumes the refresh spinner for an expansion still in progress. If the menu is not
            // built yet, progressAnimating defers the animation.
            if (Audio617414_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors() to derive the colors from the toolbar theme, not from a given
        // value.
        applyThemeColors(-1);
    }

    /**
     * Returns "audio_event".
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Every value written here is read back in onCreate under the same key. The dialog's scroll
     * offset is captured only while the track-info dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is restored so that onPrepareDialog(3) can restart the fetch after
        // recreation.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        // lastBadUrl is written even when null, so a restored null clears any earlier value.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                // The field is refreshed from the live view, so the value written matches what the
                // user currently sees.
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags let onCreate restore the spinner and menu state. They also let it skip
        // recomputing the expandable flag while a manager operation is still running after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All state is restored in onCreate; this override only calls the base class.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binding is guarded by two flags: serviceBound is set on connection, and serviceBindRequested
     * is set when the bind is issued. Together they stop a second bind between the request and the
     * callback. Each receiver is registered only when its field is null, so repeated onStart calls
     * stay idempotent, and onStop unregisters and nulls them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made elsewhere while this screen was stopped takes
        // effect when it returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !serviceBindRequested) {
            // onStop tests this flag as well as serviceBound, so it unbinds even when the
            // connection callback never arrived.
            serviceBindRequested = true;
            Intent intent = new Intent("com.selvario.kou.faouzia.audio.action.START",
                    null, this, AudioService.class);
            // PLAYER_TYPE 0 is sent with every play and bind request made by this class.
            intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected then
            // reconciles the two playlists.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // The playback service's broadcasts for state, now-playing text, position, track
            // change and error, all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.selvario.kou.faouzia.broadcast.STATE_CHANGED");
            filter.addAction("com.selvario.kou.faouzia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvario.kou.faouzia.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvario.kou.faouzia.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvario.kou.faouzia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            // Outcome broadcasts from SetRingtoneService, which setAsRingtone starts.
            IntentFilter filter = new IntentFilter("com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvario.kou.faouzia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // Replies to the LOAD, SAVE and EXPAND requests this screen sends to
            // Audio617414_PlaylistManager, plus its error broadcast.
            IntentFilter filter = new IntentFilter("com.example.player.Audio617414.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.player.Audio617414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.player.Audio617414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.player.Audio617414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.player.Audio617414.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = AudioCacheService.getBroadcastFilter();

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // The controls are refreshed at once from the current service reference. Before the first
        // connection that reference is null, so the seek bar and texts show the idle no_track
        // state.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change. onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving in onPause keeps the scroll position and current track even if the process is
        // killed while stopped.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * The receivers were unregistered in onStop, so manager broadcasts sent while stopped were
     * missed. This method asks for the manager's status instead. EXPANDED triggers a new
     * expansion, and SAVED reloads the file with the 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio617414_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, so an expansion in progress
        // is not overwritten by the older list.
        if (playlistExpandable && !Audio617414_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel any cache sync operations
        if (cacheSyncTask != null) {
            // The task reads activity fields on a background thread. It is cancelled here, and the
            // field is cleared so that a later run starts fresh.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so that the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache service is unbound only when bindService reported success. onStart tries again
        // after a failed bind.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are looked up again on the next update, in case the layout was replaced.
        titleView = null;
        seekBar = null;
        // Collapsing the spinner also clears progressAnimating, so it will not restart on its own
        // with the next menu.
        stopRefreshAnimation();
    }

    /**
     * The track-info task is cancelled before the activity goes away, and audioService is cleared.
     * Any late callback then finds no service to act on.
     */
    @Override
    protected void onDestroy() {
        // Cancel currently running track info queries
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    // ItemClickListener interface implementation
    @Override
    public final void onItemClick(int playListIndex) {
        // A negative index, such as RecyclerView.NO_POSITION, means the click did not land on a
        // row.
        if (playListIndex < 0)
            return;

        // Play the selected track
        playTrack(playListIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // ContextMenuListener interface implementation
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int playListIndex) {
        // Do we have a playlist and a valid index?
        if ((playlist == null) || !playlist.isValidIndex(playListIndex))
            return;

        // Build a context menu for this item
        AudioItem item = playlist.getItem(playListIndex);
        // The header uses the track title when the item exists. Only then is the track-info entry
        // added. The ringtone entry also requires hasPhoneService().
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Insert track info item at the top
            menu.add(MENU_CATEGORY_TRACKINFO, playListIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add items for saving track to each of the ringtone types
        if (ringtoneEnabled && hasPhoneService())
            menu.add(MENU_CATEGORY_RINGTONE, playListIndex, 0, R.string.audio_context_menu_ringtone);
        // The notification, alarm and share entries depend only on their flags, not on whether the
        // row's item exists.
        if (notificationEnabled)
            menu.add(MENU_CATEGORY_NOTIFICATION, playListIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(MENU_CATEGORY_ALARM, playListIndex, 0, R.string.audio_context_menu_alarm_sound);
        // Add item for sharing
        if (shareEnabled)
            menu.add(MENU_CATEGORY_SHARE, playListIndex, 0, R.string.audio_context_menu_share);

        // Add the playback and cache items where their handlers would act
        if (item != null) {
            // A row is active only when the service plays this screen's list and the row is that
            // list's current index.
            boolean isActiveTrack = isServiceActive() && playlist.isCurrentIndex(playListIndex);
            boolean isLive = item.source.isLiveStream();
            // Without a connected cache service, CacheItem.empty() stands in for the row's cache
            // record when the download, cancel and delete entries are decided.
            CacheItem cacheItem = (cacheService != null) ? cacheService.getItem(item.uri) : CacheItem.empty();
            // QUEUED and DOWNLOADING both count as in progress. In that case the two download
            // entries are withheld and a cancel entry is offered instead.
            boolean downloading = (cacheItem.state == CacheItem.CacheState.QUEUED)
                    || (cacheItem.state == CacheItem.CacheState.DOWNLOADING);
            // Both download entries appear together, and only for a cacheable, non-live item that
            // is neither downloaded nor in progress. A downloaded file gets the delete entry below
            // instead, and a live stream gets neither download entry.
            if (item.isCacheable() && !isLive && !cacheItem.downloaded && !downloading) {
                menu.add(MENU_CATEGORY_DOWNLOAD, playListIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_CATEGORY_MARK_NOT_DOWNLOADED, playListIndex, 0, R.string.audio_context_menu_download);
            }
            if (downloading)
                menu.add(MENU_CATEGORY_CANCEL_DOWNLOAD, playListIndex, 0, R.string.audio_context_menu_cancel_download);
            // audioService is dereferenced only when isActiveTrack is true, which implies
            // isServiceActive() found it set. The play entry's group records whether the item is a
            // live stream, but both groups are handled alike.
            if (!isActiveTrack || !audioService.isPlaying())
                menu.add(isLive ? MENU_CATEGORY_PLAY_WHEN_READY_STREAM : MENU_CATEGORY_PLAY_WHEN_READY, playListIndex, 0,
                        R.string.audio_context_menu_play);
            if (isActiveTrack && audioService.isPlaying())
                menu.add(MENU_CATEGORY_PAUSE_ACTIVE_TRACK, playListIndex, 0, R.string.audio_context_menu_pause);
            // Stop and restart appear for the active row whenever the service does not report
            // stopped, so they also appear while it is paused.
            if (isActiveTrack && !audioService.isStopped()) {
                menu.add(MENU_CATEGORY_STOP_ACTIVE_TRACK, playListIndex, 0, R.string.audio_context_menu_stop);
                menu.add(MENU_CATEGORY_STOP_AND_MARK, playListIndex, 0, R.string.audio_context_menu_restart);
            }
            if (cacheItem.downloaded)
                menu.add(MENU_CATEGORY_REMOVE_FROM_CACHE, playListIndex, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 cannot carry a playlist index, so such items are passed to the base
        // class.
        int listIndex = item.getItemId();
        if (listIndex == -1)
            return super.onContextItemSelected(item);

        // Handle the selected item
        switch (item.getGroupId()) {
            // This only records the item and shows progress dialog 3. onPrepareDialog(3) then
            // starts the actual metadata fetch.
            case MENU_CATEGORY_TRACKINFO:
            {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listIndex);
                    if (trackItem != null) {
                        trackItem.source.isLiveStream();
                        // The item must be stored before showDialog(3). onPrepareDialog(3) reads
                        // it and posts the no-info runnable when it is null.
                        pendingTrackInfoItem = trackItem;
                        // Show the progress dialog
                        showDialog(3);
                    }
                }
                return true;
            }

            case MENU_CATEGORY_RINGTONE:
                if (ringtoneEnabled) {
                    // Writing system sound settings needs WRITE_SETTINGS on Android M and later.
                    // Without it the user is first sent to the settings screen, and
                    // onActivityResult retries setAsSound(). The numbers 1, 2 and 3 mean ringtone,
                    // notification and alarm.
                    if (canWriteSettings())
                        setAsSound(1, listIndex);
                    else
                        requestWriteSettingsPermission(1, listIndex);
                }
                return true;

            case MENU_CATEGORY_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setAsSound(2, listIndex);
                    else
                        requestWriteSettingsPermission(2, listIndex);
                }
                return true;

            case MENU_CATEGORY_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setAsSound(3, listIndex);
                    else
                        requestWriteSettingsPermission(3, listIndex);
                }
                return true;

            case MENU_CATEGORY_SHARE:
            {
                if (shareEnabled) {
                    // The intent stays null when the playlist or the item is missing. In that case
                    // a toast is shown and no chooser opens.
                    Intent shareIntent = null;
                    // What should we share?
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(listIndex);
                        if (trackItem != null) {
                            // Build the text to be shared
                            String nowPlayingText = buildNowPlayingText(trackItem);
                            // Default text?
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            // Create the intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType(SHARE_MIME_TYPE);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    // Share the now playing text
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                // The entry counts as handled even when nothing could be shared.
                return true;
            }

            // Caching-related items
            case MENU_CATEGORY_DOWNLOAD: {
                // Live streams and items that are not cacheable cannot be downloaded. For those,
                // or for a missing item, the case returns true without queuing anything.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listIndex);
                    if ((trackItem != null) && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                        // Create a pending intent to play the track once the download completes
                        int requestCode = PendingIdGenerator.next();
                        // The service receives everything it needs in this PendingIntent: the
                        // track index, playlist id, manager prefix, optional title, and a nested
                        // PendingIntent that reloads "Audio617414_playlist.json". It can then
                        // start playback after the download even if this activity is gone.
                        final Playlist list = playlist;
                        String title = trackItem.title;

                        Intent intent = new Intent("com.selvario.kou.faouzia.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", listIndex);
                        intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
                        if (list != null)
                            intent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_ID", list.id);
                        intent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_MANAGER_PREFIX", Audio617414_PlaylistManager.getActionPrefix());
                        // A null or empty title is left out of the extras rather than sent as an
                        // empty string.
                        if ((title != null) && !title.isEmpty())
                            intent.putExtra("com.selvario.kou.faouzia.extra.TITLE", title);

                        // requestCode was drawn from PendingIdGenerator before the nested load
                        // intent draws its own code below, so the outer and inner PendingIntents
                        // never share a request code.
                        Intent loadIntent = Audio617414_PlaylistManager.createLoadIntent(this, "Audio617414_playlist.json");
                        // PendingIntents that differ only in their extras are treated as the same
                        // one. Each request code therefore comes from PendingIdGenerator.next(),
                        // so a later download does not reuse an earlier intent's extras under
                        // FLAG_IMMUTABLE.
                        intent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // FLAG_IMMUTABLE stops whoever later sends this PendingIntent from filling
                        // in or changing its extras.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        // If no PendingIntent can be created, nothing is queued and the user is
                        // told.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // If the cache service isn't running we need to start it
                        if (cacheService != null) {
                            // Queue download and request callback on completion
                            cacheService.download(trackItem.uri, false, true, pendingIntent);
                        }
                        else {
                            // Without a bound cache service, the same request travels as a
                            // started-service DOWNLOAD intent. It carries the URI, AUTOPLAY true,
                            // and the PendingIntent to fire when the download completes.
                            Intent downloadIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.player.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        // This case breaks instead of returning, so the analytics calls after the
                        // switch run only for a queued download.
                        break;
                    }
                }
                return true;
            }
            // Queues a download of the track with AUTOPLAY false. When the cache service is not
            // bound, the request goes through startService().
            case MENU_CATEGORY_MARK_NOT_DOWNLOADED: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listIndex);
                    if ((trackItem != null) && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                        // The bound path calls downloadFile, the same call CacheSyncTask makes for
                        // queued tracks.
                        if (cacheService != null) {
                            // Queue download
                            cacheService.downloadFile(trackItem.uri);
                        } else {
                            // If the cache service isn't running we need to start it
                            Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.player.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.example.player.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case MENU_CATEGORY_CANCEL_DOWNLOAD: {
                // A download can only be cancelled through a bound cache service. Without one,
                // nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem trackItem = playlist.getItem(listIndex);
                    if (trackItem != null) {
                        // Abort any current download
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            }
            // Both play-when-ready variants play the row directly, then fall through to the
            // analytics calls after the switch.
            case MENU_CATEGORY_PLAY_WHEN_READY:
            case MENU_CATEGORY_PLAY_WHEN_READY_STREAM:
                playTrack(listIndex);
                break;

            // Pause, and stop below, act only when the row is the current track of the playlist
            // the service is actually using. A click on any other row is ignored.
            case MENU_CATEGORY_PAUSE_ACTIVE_TRACK:
                // Is this the active track?
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    // Pause playback at current position
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    // The pause is sent as a started-service intent built from the service's own
                    // action and class, the same way the transport buttons send their commands.
                    startService(intent);
                }
                // The entry counts as handled in every case, including when the row was not the
                // active one.
                return true;

            case MENU_CATEGORY_STOP_ACTIVE_TRACK:
                // Is this the active track?
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    // Stop any playback at current position
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // The active track is rewound to 0 and its recorded download progress is reset. A
            // track that is not active only has its progress reset, which needs the cache service.
            // The rows are redrawn only when something changed.
            case MENU_CATEGORY_STOP_AND_MARK:
                if ((audioService != null) && (playlist != null)) {
                    boolean updateUi = false;
                    // Is this the active track?
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        // Set to beginning
                        audioService.seekTo(0);
                        // The stored progress for the row's URL is reset as well, so the restart
                        // also forgets any recorded position for that track.
                        if (cacheService != null)
                            cacheService.setDownloadProgress(playlist.urlAt(listIndex), 0);
                        updateUi = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.urlAt(listIndex), 0);
                        updateUi = true;
                    }
                    if (updateUi) {
                        // The track display needs to update
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case MENU_CATEGORY_REMOVE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(listIndex);
                    if (trackItem != null) {
                        // Deletion goes through the bound service when possible and through a
                        // started DELETE intent otherwise, as the download entries do.
                        if (cacheService != null) {
                            // Remove the file from cache
                            cacheService.deleteFromCache(trackItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.player.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            // Unknown groups go to the base class, so menus it adds keep working.
            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();

        // Only the download case, after queuing, and the two play cases reach this point; every
        // other case returns from inside the switch.
        return true;
    }

    /**
     * The checked entries come from the persisted modes, not from the playlist. Any shuffle mode
     * other than SEQUENTIAL shows as on, and any repeat mode not listed shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle mode
        MenuItem submenuRoot = menu.findItem(R.id.shuffle_mode);
        // Only submenus present in the inflated menu are updated, so a menu without them is left
        // as it is.
        if (submenuRoot != null) {
            SubMenu submenu = submenuRoot.getSubMenu();
            if (submenu != null) {
                int checkedId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    checkedId = R.id.shuffle_mode_off;

                MenuItem menuItem = submenu.findItem(checkedId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Update repeat mode
        submenuRoot = menu.findItem(R.id.repeat_mode);
        if (submenuRoot != null) {
            SubMenu submenu = submenuRoot.getSubMenu();
            if (submenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = submenu.findItem(checkedId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Allow base class to modify menu
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Artist, album and year are always empty strings when they leave this method. The title gains
     * the stream title after two line separators: "Show" with stream title "Song" becomes "Show",
     * a blank line, then "Song". The Shoutcast block is built only for real metadata, and status 0
     * reads as offline.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String title, artist, album, year, shoutcast;

        artist = album = year = shoutcast = "";
        // TrackMetadata.empty() is compared by reference, so only that exact instance is treated
        // as "no metadata".
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            // Example: status 1, 5 current and 4 unique listeners, a peak of 9, a maximum of 100
            // and bitrate 128. The Shoutcast text then has five lines separated by the platform
            // line separator: the online string, then the current, peak, maximum and bitrate
            // strings filled with those numbers.
            final String sep = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
                title = item.title + sep + sep + metadata.getSongTitle();
            else
                title = item.title;

            // Build a Shoutcast string
            shoutcast = getString(metadata.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    sep + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    sep + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            // Without real metadata the title is the item's title alone, and the Shoutcast string
            // stays empty, so dialog 2 hides that section.
            title = item.title;
        }
        // All six fields are written together, so no value from an earlier record carries over
        // into this one.
        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoDescription = item.description;
    }

    /**
     * This may be called from a task callback off the main thread. The fields are cleared at once
     * so a cancel sees no task. The dialog swap is posted to the main thread: dialog 3 is removed,
     * then dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog
                    removeDialog(3);
                    // The record is filled on the main thread, immediately before the dialog that
                    // reads it is prepared.
                    fillTrackInfo(item, metadata);
                    // Not scrolled by default
                    trackInfoScrollY = 0;
                    // Show the dialog
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog(2), which copies the fields into the
                    // view because showingTrackInfo was set just before.
                    showDialog(2);
                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    // The tag path (TrackInfoListener, OpenFailedRunnable) ends the pending request in two steps:
    // the task, then the item
    void releaseTrackInfoProgressDialog() {
        // Only the reference is dropped; the task itself is not cancelled here.
        trackInfoTask = null;
    }

    // A newly shown dialog starts at the top, as in showTrackInfo
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    void releaseTrackInfoDialog() {
        // With the item gone, onSaveInstanceState no longer saves it, so a recreation will not
        // restart the fetch.
        pendingTrackInfoItem = null;
    }

    // The helpers Audio617414TrackInfoListener and OpenFailedRunnable call these three statics
    static void resetTrackInfoFields(Audio617414 activity) { activity.releaseTrackInfoProgressDialog(); }

    static void updateTrackInfoViews(Audio617414 activity) { activity.prepareTrackInfoDialog(); }

    /**
     * Despite their names, resetTrackInfoFields only drops the task reference,
     * updateTrackInfoViews only zeroes the scroll offset, and this one only drops the pending
     * item. None of them touches a dialog or a view.
     */
    static void hideTrackInfoPanel(Audio617414 activity) { activity.releaseTrackInfoDialog(); }

    // Checks that the playlist entries match the cache state
    final class CacheSyncTask extends AsyncTask {
        /**
         * This must be set before execute(). doInBackground reads the activity's playlist and
         * services from a background thread and dereferences this field without a null check.
         */
        Audio617414 activity;

        /**
         * Runs on AsyncTask's background thread and reaches the playlist and both services through
         * the activity field. The loops call activity.playlist.getItem for each index up to the
         * size read at the start.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            // Boolean 'didWork' is returned in onPostExecute
            boolean didWork = false;
            // This reconciles the cache database with the files on disk. The downloaded flag is
            // cleared when caching is off or the file is missing. A DOWNLOADED state without the
            // flag is either repaired or reset to NONE. PLAYING or STREAMING on a track that is
            // not current becomes STOPPED, and the current track takes the service's state.
            // didWork is true only if something was written.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // The settings are read once per run. A file counts as present only when caching
                // is enabled and the file exists, so with caching off every downloaded flag on
                // this list is cleared.
                boolean doCaching = CacheSettings.isCachingEnabled();
                boolean autoDownloadMarkedTracks = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The lists are compared once, at the start. A change of service list during
                    // the run is not seen until the next sync.
                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the active track is
                    // AudioItem.empty(), so no row matches it.
                    AudioItem activeTrack = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once, so the loop covers the rows that existed when it
                    // began.
                    int width = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop's cancel(true) ends the
                    // loop early.
                    for (int x = 0; (x < width) && !isCancelled(); ++x) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActualItem = item.isSameTrack(activeTrack);
                            // Is there a corresponding cache entry?
                            if (activity.cacheService.hasItem(uri)) {
                                // If so, is it marked as downloaded?
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Example: a row flagged downloaded whose file was deleted loses
                                // the flag. A row in state DOWNLOADED without the flag gets the
                                // flag back if its file exists, or drops to NONE if it does not.
                                if (cacheItem.downloaded) {
                                    // Is the file still actually present?
                                    if (!(doCaching && activity.isFileCached(cacheItem.fileName))) {
                                        // No, so clear isDownloaded flag
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        didWork = true;
                                    }
                                }
                                else {
                                    // Item is not downloaded, so see if it was marked as DOWNLOADED
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // See if the file actually is present
                                        boolean isPresent = doCaching && activity.isFileCached(cacheItem.fileName);
                                        if (isPresent) {
                                            // Yes, so fix up isDownloaded field
                                            activity.cacheService.setItemDownloaded(uri, true);
                                        }
                                        else {
                                            // Nope, so set it to NONE
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        didWork = true;
                                    }
                                }

                                // cacheState comes from the snapshot read before the repairs
                                // above. A state just reset to NONE is therefore still seen here
                                // as DOWNLOADED, and it matches neither branch below.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // If auto-downloading marked files, queue it
                                if (autoDownloadMarkedTracks && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // A QUEUED track is downloaded only when auto-download is
                                    // enabled and the track is cacheable and not a live stream.
                                    boolean canDownload = item.isCacheable() && !item.source.isLiveStream();
                                    if (canDownload) {
                                        // didWork is not set here, so queuing a download alone
                                        // does not redraw the rows.
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // It should not be in this state
                                    if (!isActive || !isActualItem) {
                                        // A row left PLAYING or STREAMING that is not the
                                        // service's current item of this list is corrected to
                                        // STOPPED.
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        didWork = true;
                                    }
                                }
                            }

                            // Is this the active track?
                            if (isActive && isActualItem) {
                                // Check if the service is playing or paused
                                if (activity.audioService.isPlaying()) {
                                    // A playing service marks the active row STREAMING or PLAYING,
                                    // and a paused one marks it PAUSED. Otherwise the row keeps
                                    // the state the steps above left it in.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    // didWork is set on every run that has an active playing row,
                                    // so the rows are redrawn even when the state was already
                                    // correct.
                                    didWork = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    didWork = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Just do the first step of clearing cached files
                    int width = activity.playlist.size();
                    // Without the playback service, the play state cannot be known. Only the
                    // downloaded-flag repair runs then.
                    for (int x = 0; (x < width) && !isCancelled(); ++x) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String uri = item.uri;
                            // Is there a corresponding cache entry?
                            if (activity.cacheService.hasItem(uri)) {
                                // If so, is it marked as downloaded?
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Is the file still actually present?
                                    if (!(doCaching && activity.isFileCached(cacheItem.fileName))) {
                                        // No, so clear isDownloaded flag
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        didWork = true;
                                    }
                                }
                                else {
                                    // Item is not downloaded, so see if it was marked as DOWNLOADED
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // See if the file actually is present
                                        boolean isPresent = doCaching && activity.isFileCached(cacheItem.fileName);
                                        if (isPresent) {
                                            // Yes, so fix up isDownloaded field
                                            activity.cacheService.setItemDownloaded(uri, true);
                                        }
                                        else {
                                            // Nope, so set it to NONE
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        didWork = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean is returned through the raw AsyncTask result and unboxed in
            // onPostExecute.
            return new Boolean(didWork);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean didWork = (Boolean)result;
            // A cancelled run or a run with no changes leaves the list alone, which avoids a full
            // redraw.
            if (!isCancelled() && didWork && (activity.recyclerView != null)) {
                // Any row's cache state may have changed, so the whole list is redrawn rather than
                // single rows.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * These values go to getPreferences(), a file private to this activity and separate from the
     * shared mode preferences. The top row saved is the first completely visible one, or 0 if none
     * is.
     */
    private void savePlaybackState() {
        // Get the currently selected position and state
        if (layoutManager != null) {
            // Only a fully visible row counts, so a top row scrolled partly out of view saves the
            // next row down.
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Not found?
            if (topItem == RecyclerView.NO_POSITION)
                topItem = 0;
            // Open the preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, topItem);
                    // Save the details of the current track
                    if (playlist != null) {
                        // The player state and current index are written only when a list exists;
                        // the top row is written regardless.
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit() writes the preferences before it returns, so the values are stored
                    // before onPause finishes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * This carries the service's current track into a newly loaded list before the service is
     * given that list. It does so only when the service's playlist is a different object that
     * matches the new list. A non-matching service playlist causes an early return and the service
     * keeps its list.
     */
    private void mergePlaylist(Playlist listToMerge) {
        if ((audioService != null) && (listToMerge != null)) {
            // See if the active playlist matches the active service playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service list there is nothing to carry over. The index and play-state steps
            // are skipped and the new list is simply handed to the service.
            if (servicePlaylist != null) {
                // beginMerge() is called before comparing and re-indexing the lists.
                Playlist.prepare();

                // isEqualTo compares the service list with the activity's playlist field, which
                // the receivers have already set to listToMerge; isSameAs then compares it with
                // listToMerge. The index carry-over runs only when isEqualTo fails but isSameAs
                // holds. When isSameAs also fails, the method returns without handing anything
                // over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A non-matching service playlist belongs to another screen, so it must not be
                    // replaced.
                    if (!servicePlaylist.isSameAs(listToMerge))
                        return;
                    // Look up the current track in the list to merge
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Does it match the service's current AudioItem?
                    if ((currentIndex == -1) ||
                            !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // If not, get it and search the list
                        AudioItem currentTrack = audioService.getCurrentItem();
                        // The service's stored index may no longer point at its current item. In
                        // that case the item is searched in the new list, first as an item and
                        // then by URI. Example: if indexOf finds the current item at 7 in the new
                        // list, 7 becomes the current index.
                        if (currentTrack != null) {
                            currentIndex = listToMerge.indexOf(currentTrack);
                            if (currentIndex == -1)
                                currentIndex = listToMerge.indexOfUri(currentTrack.uri);
                        } else
                            currentIndex = -1;
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (listToMerge.isValidIndex(currentIndex))
                        listToMerge.setCurrentIndex(currentIndex);
                }

                // Set the playstate
                listToMerge.playerState = audioService.getState();
            }

            // Merge the list and store it
            audioService.setPlaylist(listToMerge);
            // Since we are switching tracks it makes sense to clear resume position
            audioService.resumePosition = 0;
        }
    }

    /**
     * The manager is seeded with a freshly built list carrying the persisted modes, then asked to
     * expand the resource arrays. SAVE_AFTER_EXPANDING writes the result to the JSON file itself,
     * so the EXPANDED handler does not save again. The spinner runs until EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        // The manager is reached as a started service through the application context. Its reply
        // arrives later as EXPANDED or ERROR.
        Intent intent = new Intent("com.example.player.Audio617414.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio617414_PlaylistManager.class);
        // The seed list is built like the fixed list in onCreate but without resource arrays; the
        // manager receives the arrays by id in the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio617414.this);

        expander.path = "Audio617414/playlist_1062943_841869_617414";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Get the persisted shuffle mode and store it in the expanded list
        expander.shuffleMode = getShuffleMode();
        // Get the persisted repeat mode and store it in the expanded list
        expander.repeatMode = getRepeatMode();
        String className = getClass().getName();
        expander.id = className;
        // The seed is placed in the manager's static slot before startService is called, so the
        // list is in place before the request is sent.
        Audio617414_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617414_track_files);
        intent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617414_track_titles);
        intent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617414_track_descriptions);
        intent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617414_track_types);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio617414_playlist.json");
        intent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starting the spinner here covers every caller: the refresh menu item, a NOT_LOADED reply
        // and onRestart.
        startRefreshAnimation();
    }

    /**
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion. A saved file older than maxAgeMilliseconds is not reported as loaded.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.example.player.Audio617414.PlaylistManager.action.LOAD", null,
                this, Audio617414_PlaylistManager.class);
        // The file name matches the one used by expandPlaylist and savePlaylist, so a load reads
        // what those requests wrote.
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio617414_playlist.json");
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.example.player.Audio617414.PlaylistManager.action.SAVE", null,
                this, Audio617414_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio617414_playlist.json");
        // The list is handed to the manager through setCurrentPlaylist() and not through intent
        // extras.
        Audio617414_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, which keeps the
     * RecyclerView's adapter object stable. The persisted top row is then restored.
     */
    private void refreshAdapter() {
        // Returns without effect until onCreate has set up the RecyclerView.
        if (recyclerView == null)
            return;

        // Rebuild the adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio617414));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Every new list restarts the cache sync, so its rows are checked against the cache
        // whenever the cache service is connected.
        startCacheSync();

        // Get the persisted position and restore it
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePlaybackState is scrolled to; with nothing saved the list
            // starts at row 0.
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Do we wish to auto-play the service?
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so an ongoing session is not taken over. The requested track is
                // consumed even when it does not play.
                if (audioService.isStopped() || (audioService.isPaused() && !isActive))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // With no pending request there is nothing to consume, so the method ends here.
                if (!autoPlayPending)
                    return;
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActive))
                    playTrack(0);
            }
            // Reached after either branch, so the flag is cleared even when the service was busy
            // and nothing was started.
            autoPlayPending = false;
        }
    }

    // Checks the rows against the cache once both the list and the cache service are there
    private void startCacheSync() {
        if ((playlist != null) && (cacheService != null)) {
            // A sync still running for an earlier list is cancelled, so only the newest list is
            // reconciled.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * This returns false when there is no cache service, the name is null, or the name is empty.
     */
    private boolean isFileCached(String fileName) {
        // The cache service turns the bare file name into a path, and only then is the file tested
        // for existence.
        return (cacheService != null)
                && (fileName != null) && (fileName.length() > 0) &&
                (new File(cacheService.getFilePath(fileName))).exists();
    }

    /**
     * The current index moves even without a service, so the list highlights the choice. Playback
     * starts only when the adapter has an item at that index and the service is known.
     */
    private void playTrack(int playlistIndex) {
        // Switch to the new track
        if (playlist != null)
            playlist.setCurrentIndex(playlistIndex);

        // Did we get a valid AudioItem (check the adapter)?
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(playlistIndex) : null;
        // Playback needs both a row in the adapter and a known service. With either missing, only
        // the playlist's current index has moved.
        if ((item != null) && (audioService != null)) {
            // Pass our list to the service
            audioService.setPlaylist(playlist);
            // Note: this may or may not be necessary
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // Tell the service which track to play
            intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", playlistIndex);
            // Start the service
            startService(intent);
            // Unset the cached title view in case its id changes
            titleView = null;
            // Start/bind to the service
            if (!serviceBound) {
                // When unbound, the same play intent is used to bind. The return skips the UI
                // update, which the connection callback performs.
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // When already bound, the controls are refreshed at once. The actual start is reported
            // later through STATE_CHANGED broadcasts.
            updatePlaybackUi();
        }
    }

    /**
     * This is true only when the service is playing this activity's playlist. Broadcasts and
     * controls for other playlists are ignored through it.
     */
    private boolean isServiceActive() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The view is looked up once and kept; unlike the seek bar and the title view, it is never
     * cleared in this class.
     */
    private void setCurrentTimeText(String text) {
        // Find the time views if necessary
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        // Set the current elapsed time
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        // Find the time views if necessary
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        // Set the total time
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * statusText is kept in sync with the visible title because it is saved in onSaveInstanceState
     * and compared against the no_track text elsewhere.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so the saved state and later
        // comparisons still see the intended text.
        statusText = text;
        // Find the title view if necessary
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        // Update the track title
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * The seekbar is looked up again on each call, since onStop clears it. When the service is not
     * on our playlist, everything resets to "0:00" and no_track, and the method returns early.
     */
    private void updatePlaybackUi() {
        // Find the seekbar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Without a seek bar in the layout nothing is updated, not even the play and pause
        // buttons.
        if (seekBar != null) {
            if ((audioService == null) || !isServiceActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                // Done
                return;
            }

            seekBar.setEnabled(true);
            // isPrepared guards every duration and position read. For a playing service,
            // seekBarUpdater is also posted to run one second later, which keeps the bar moving.
            if (audioService.isPrepared()) {
                // The seekbar's maximum is the track duration, so progress values are positions in
                // the same unit the service reports.
                seekBar.setMax(audioService.getDuration());
                // Set the track title if necessary
                if ((titleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                // A position of -1 from the service shows as an empty bar and "0:00".
                int elapsedTime = audioService.getPosition();
                if (elapsedTime != -1) {
                    seekBar.setProgress(elapsedTime);
                    setCurrentTimeText(TimeFormatter.format(elapsedTime));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // Set the total track time
                int totalTime = audioService.getDuration();
                // A duration of -1 means unknown and shows as "0:00".
                setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                // Start the update handler if necessary
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekBarUpdater, 1000L);
            }
            else {
                // A service on this list that is not yet prepared shows an empty bar, and the time
                // texts keep their previous values.
                seekBar.setProgress(0);
            }
            // Monitor seeking by user
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek. Progress changes made by code leave the service alone.
                    // The time text follows the drag even when the service is playing another
                    // playlist.
                    if (fromUser && (audioService != null)) {
                        if (isServiceActive())
                            // Tell the service to seek to the selected position
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Set the play/pause resource
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause appears only while the service is
        // playing this activity's playlist.
        boolean transportControlsShowing = isPlaying && isServiceActive();
        // Set the play/pause resource
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (transportControlsShowing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (transportControlsShowing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Builds a standardized 'now playing' string
    private String buildNowPlayingText(AudioItem item) {
        // The result always comes back wrapped in R.string.listening_to. For example, title
        // "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)". A remote item
        // adds a space and its URI. An empty title falls back to the URI alone, and a null item
        // gives an empty argument.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            // Show the track title
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Build a nicely-formed string from the available track details
                StringBuilder builder = new StringBuilder();
                builder.append(title);
                // Example: no artist, album "Live" and year "2001" give "Song (Live, 2001)". With
                // none of the three, the title stands alone without parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum)
                            builder.append(", ").append(album);
                        if (hasYear)
                            builder.append(", ").append(year);
                    }
                    else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear)
                            builder.append(", ").append(year);
                    }
                    else if (hasYear)
                        builder.append(year);
                    builder.append(")");
                }
                nowPlayingText = builder.toString();

                // Append the address where appropriate
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else {
                // Title is empty, so use the address
                String titleText = item.uri;
                if ((titleText != null) && (titleText.length() > 0))
                    nowPlayingText = item.uri;
            }
        }

        // An item with neither a title nor a URI also passes an empty string to listening_to.
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        // Play hands over our playlist and starts at its current index, or at 0 when there is no
        // playlist.
        if (id == R.id.play) {
            // Ready for playback?
            if (audioService != null) {
                // Pass our list to the service
                audioService.setPlaylist(playlist);
                // Note: this may or may not be necessary
                audioService.resumePosition = 0;

                // Unlike playTrack, this path leaves auto-resume as it is and does not bind when
                // unbound. Without a service the tap does nothing.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Tell the service which track to play
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop are sent even when the service is playing another screen's list; only
            // the null check guards them.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // Transport controls showing or a list loaded (show toast if neither)
            boolean serviceActive = isServiceActive();
            // When the service is not on our playlist, prev and next only move the local index and
            // redraw. Nothing plays.
            if (serviceActive) {
                // While active, the service moves to the previous track itself and reports the
                // change through its broadcasts.
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Previous item
                playlist.previous();
                // List has changed so rebuild it
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            // Transport controls showing or a list loaded (show toast if neither)
            boolean serviceActive = isServiceActive();
            if (serviceActive) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Next track
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                // List has changed so rebuild it
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggle the ShuffleMode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle through the repeat modes
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // A tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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

    // Handle return from application settings
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used with Settings.ACTION_MANAGE_WRITE_SETTINGS in
        // requestWriteSettingsPermission(). The operation is retried only when both pending values
        // are still set. A refusal clears them.
        if (requestCode == 50) {
            // Returning from settings UI
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    // Retry the failed operation
                    setAsSound(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        // The base class still receives every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Handle results of permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes are the permission types 1, 2 and 3 passed by setAsSound(). The
        // pending values are cleared whatever the outcome, including for codes handled by the base
        // class.
        switch (requestCode) {
            case 1:
                // The retry uses pendingPermissionTrack, which setAsSound stored before asking. A
                // denial or an empty result array redoes nothing, and the pending values are
                // cleared below either way.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    // Permission granted - redo the operation
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    // Permission granted - redo the operation
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    // Permission granted - redo the operation
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear permission operation type
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M, the WRITE_SETTINGS permission is granted at install time, so true is
        // assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only an explicit PHONE_TYPE_NONE
        // hides the ringtone option.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The pending operation is stored before the dialog shows, so the retry in onActivityResult
     * can find it. Any answer other than the positive button, and cancelling the dialog, clear it.
     */
    private void requestWriteSettingsPermission(int permissionType, int listIndex) {
        // Save operation type and track
        pendingPermissionType = permissionType;
        pendingPermissionTrack = listIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the write-settings page for this app directly.
                        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id. Leaving the
     * dialog with back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * The pending values stay set while a runtime permission request is outstanding.
     * onRequestPermissionsResult needs pendingPermissionTrack to redo the operation. They are
     * cleared only after a direct success.
     */
    private void setAsSound(int permissionType, int listIndex) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = listIndex;

        // Make sure we have permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier refusal, an explanation is shown first. Only the positive button
            // issues the request, with the pending type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionType as stored on entry, so
                                // onRequestPermissionsResult dispatches on 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio617414.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                // We previously denied this permission so show explanation of why we need permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
                return;
            }
            // Request permission
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            // Returns while the permission prompt is open. onRequestPermissionsResult finishes the
            // work, which is why the pending values are still set at this point.
            return;
        }

        // We have permission
        switch (permissionType) {
            case 1:
                setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                break;
            // Any other type does nothing, but the pending values are still cleared.
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private void setAsRingtone(int listIndex, int ringtoneType) {
        // Make sure we have external storage
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // The checks run in this order: storage mounted, valid item, not a live stream, and for
        // ringtones a phone present. Each failure shows a toast, and nothing is sent to the
        // service.
        if (!externalStorageAvailable)
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        else {
            if (playlist != null) {
                // The index is validated first, so an out-of-range row reports
                // could_not_get_selected_item instead of failing.
                AudioItem trackItem = playlist.isValidIndex(listIndex) ?
                        playlist.getItem(listIndex) : null;
                if (trackItem != null) {
                    // Make sure this isn't a stream
                    boolean isStream = trackItem.source.isLiveStream();
                    if (isStream) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone type needs a phone.
                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Let the service do the actual set
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    // SetRingtoneService does the actual copy and setting. Its outcome arrives as
                    // a local broadcast to SetRingtoneReceiver.
                    setRingtoneIntent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.AUDIO_ITEM", trackItem);
                    // The playlist folder travels with the item; onPrepareDialog likewise prefixes
                    // asset names with it.
                    setRingtoneIntent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the user-facing name used in the failure toasts.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used in this class are valid. Any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // The icon is looked up on each call; without it nothing changes.
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int currentColor;
            // OFF uses the muted tintColor, and the other modes use normalColor. ONE_TRACK also
            // switches to the repeat-one icon.
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    currentColor = tintColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    currentColor = normalColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    currentColor = normalColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Change the icon to fit the shuffle mode
        ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int iconColor;
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = tintColor;
                    break;
                // SHUFFLE keeps whatever drawable is already set and only recolors it.
                case SHUFFLE:
                    iconColor = normalColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both indicators follow the persisted modes, not the playlist's own fields, so they are
     * correct even before a list exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The mode is read from the shared PREFS_NAME file, and SEQUENTIAL is the default when nothing
     * has been stored yet.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode mode = null;
        // Enum valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant and never returns null. The fallback chain below therefore runs only if
        // getPrefs() yields null.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Both the local and the service playlist get the mode. The service list is shuffled again
     * only when its order differs from ours. When both are the same shared instance, it is
     * therefore not shuffled twice. commit() writes the preference synchronously.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String message) {
        // Set shuffle mode in playlist
        if (playlist != null) {
            // The local list is shuffled on every switch to SHUFFLE, even when it was already
            // shuffled.
            playlist.shuffleMode = mode;
            // Shuffle the playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // Set shuffle mode in service
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Shuffle the service playlist
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        // The indicator changes right away, before the preference is written.
        updateShuffleIndicator(mode);
        // Persist shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Reads the repeat mode the same way getShuffleMode reads the shuffle mode, with OFF as the
     * stored default.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private SharedPreferences getPrefs () {
        // One file shared by every instance of this class and kept across launches. The row and
        // track state go to getPreferences() separately.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The service is updated through its setter and the local list directly, then the mode is
     * persisted. A null or empty message shows no toast, as with the menu items.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String message) {
        // Set repeat mode in service
        if (audioService != null)
            audioService.setRepeatMode(mode);
        // Set repeat mode in playlist
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        // Persist repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void showToast (String message) {
        if ((message != null) && (message.length() > 0)) {
            // A single Toast is reused, so quick repeated taps replace the text instead of
            // stacking toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * The blinker is stopped only once the time view has been found. The view is then forced
     * visible in case a tick left it hidden.
     */
    private void stopTitleBlink() {
        // Stop the blink timer
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            // Make sure it is visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Reset the seekbar and time display
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Used for the Stopped state. Unlike updatePlaybackUi, it leaves the total time, the title
        // and the buttons to the caller.
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Before the options menu exists, refreshMenuItem is null. progressAnimating then remembers
     * the request, and onCreateOptionsMenu starts the animation.
     */
    private void startRefreshAnimation() {
        // If the action bar is still being built the item is null and
        // the animation is started once the menu is ready
        progressAnimating = (refreshMenuItem == null);
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressAnimating = false;
    }

    /**
     * -1 derives normalColor from the toolbar theme's text color, and any other value is used as
     * given. tintColor is always recomputed from normalColor. It is used for the shuffle and
     * repeat indicators.
     */
    private void applyThemeColors(int themeColor) {
        // Set icon colors for transport and track menus
        if (themeColor == -1) {
            // Get the color for our style theme
            int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute cannot be resolved, normalColor keeps its previous value.
            if (style != 0)
                normalColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, style));
        }
        else
            normalColor = themeColor;
        // Without a toolbar theme the tint equals normalColor, so the indicators look the same in
        // every mode.
        tintColor = normalColor;
        int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (style != 0)
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, style), normalColor);
        // Play, pause, prev, next, the title and both time texts take normalColor. The mode
        // indicators take tintColor until updateModeIndicators recolors them by mode.
        ImageView icon1 = (ImageView)findViewById(R.id.play);
        if (icon1 != null)
            icon1.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        icon1 = (ImageView)findViewById(R.id.pause);
        if (icon1 != null)
            icon1.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        // Get the colors for the text controllers
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(normalColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(normalColor);
        }

        icon1 = (ImageView)findViewById(R.id.prev);
        if (icon1 != null)
            icon1.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        icon1 = (ImageView)findViewById(R.id.next);
        if (icon1 != null)
            icon1.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        // Set the tint for the mode indicators
        icon1 = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon1 != null)
            icon1.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        icon1 = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon1 != null)
            icon1.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(normalColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617414_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The full options menu is inflated first; the flags then decide whether the share and
        // refresh items are kept or removed.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Update share option if necessary
        if (shareActionEnabled) {
            // The share entry is shown as an action with its icon only when shareActionEnabled is
            // set. Otherwise it is removed.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Get the progress action item and animate it if necessary
        if (refreshNeeded) {
            // The refresh item exists only for expandable playlists. A spinner requested before
            // the menu existed is started here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This calls the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always reports that there is no current track, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The visible row is saved first, so refreshAdapter can scroll back to it when the
                // expanded list arrives.
                savePlaybackState();
                // Refresh saves and loads the playlist if successful
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat entries count as handled only when a list exists. Without one,
                // setRepeatMode is not called and the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                // Show share intent with the currently-playing track
                String nowPlayingText = "";
                // The service's now-playing text is used only while it is prepared, and the
                // no_track placeholder is never shared. Otherwise the text comes from the local
                // current item. Without either, the app title is shared.
                if ((audioService != null) && audioService.isPrepared()) {
                    // Show the track title
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, title);
                    // Now add the address
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && trackItem.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += trackItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Build the now playing text
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Default share text?
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                // Create the intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(SHARE_MIME_TYPE);
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                // Share the now playing text
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop counts as handled even with no service, in which case nothing is sent.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Items not marked handled, including the shuffle entries, are also offered to the base
        // class.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows track info and dialog 3 is the progress dialog. Both are managed
            // dialogs, so onPrepareDialog runs each time one is shown.
            case 2: {
                // Inflate the layout for the dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog(2) can fill it each time
                // the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both ways of closing clear showingTrackInfo, so
                                // onPrepareDialog(2) will not refill the view until a new result
                                // sets the flag again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
            }
            break;

            case 3:
                // Create and return the progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch. The dialog is also
                // removed so it is rebuilt the next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the current track info task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section of dialog 2 is visible only when its text is non-empty. Heading, divider
        // and text are shown or hidden together.
        if ((id == 2) && (showingTrackInfo) && (trackInfoView != null)) {
            // Set the dialog title
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // A null or empty title shows track_has_no_title; the title section itself is
                // never hidden.
                String text = (trackInfoTitle == null) || (trackInfoTitle.length() == 0) ?
                        getString(R.string.track_has_no_title) : trackInfoTitle;
                tv.setText(text);
            }

            View header = trackInfoView.findViewById(R.id.artist_heading);
            View divider = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Example: a record with artist "Band" and an empty album shows the artist heading,
            // line and text, and hides all three album views.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (header != null)
                    header.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (header != null)
                    header.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (header != null)
                    header.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (header != null)
                    header.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    // The scroll position is restored in a posted runnable, because scrolling
                    // before layout has no effect.
                    if (scrollView != null) {
                        // The scroll is restored only inside the description branch, so a record
                        // without a description gets no scroll restore.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (header != null)
                    header.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch, including after recreation, because the pending item is
            // restored from the saved state.
            final AudioItem tempItem = pendingTrackInfoItem;
            // Cancel if there is no item
            if (tempItem == null) {
                // The dialog cannot be removed while it is being prepared, so the removal is
                // posted.
                if (handler != null)
                    handler.post(new Audio617414NoTrackInfoRunnable(this));
                return;
            }
            if (tempItem.source.isLiveStream()) {
                // A live stream is queried only when its URL differs from lastBadUrl. Otherwise
                // the empty metadata is shown at once.
                if (differsFromLastBadUrl(tempItem.uri)) {
                    // The item is stored again before the Downloader starts, so the saved state
                    // still carries it. The task is kept in trackInfoTask so cancelling dialog 3
                    // can cancel it.
                    pendingTrackInfoItem = tempItem;
                    Downloader task = new Downloader(new Audio617414StreamInfoListener(this, tempItem));
                    trackInfoTask = task;
                    task.execute(new String[]{tempItem.uri});
                    return;
                }
                // A stream whose URL failed before gets the shared empty metadata, so
                // fillTrackInfo shows only the item's title and description.
                showTrackInfo(tempItem, TrackMetadata.empty());
                return;
            }

            // Assets and other non-stream items share one listener; only the task that reads the
            // metadata differs.
            pendingTrackInfoItem = tempItem;
            TrackInfoListener trackInfoListener = new Audio617414TrackInfoListener(this, tempItem);

            if (tempItem.isAsset()) {
                // Read asset file metadata
                AssetMetadataTask task = new AssetMetadataTask(trackInfoListener);
                trackInfoTask = task;
                try {
                    String fileName = tempItem.uri;
                    // Prepend the folder name, if appropriate
                    String folderName = playlist != null ? playlist.folder : null;
                    // An asset lives under the playlist folder when one is set. For example,
                    // folder "music" and file "a.mp3" open "music/a.mp3".
                    if ((folderName != null) && !"".equals(folderName))
                        fileName = folderName + "/" + fileName;
                    // openFd throws IOException when the asset cannot be opened, including for an
                    // asset stored compressed. The catch below then shows the dialog without
                    // metadata.
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                    return;
                } catch (IOException e) {
                    // If the asset cannot be opened, the dialog still appears with empty metadata,
                    // posted to the main thread.
                    e.printStackTrace();

                    // Something went wrong
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    if (handler != null)
                        handler.post(new Audio617414OpenFailedRunnable(this, tempItem));
                    return;
                }
            }
            // Read online metadata
            MetadataTask task = new MetadataTask(trackInfoListener);
            // Anything that is not an asset and not a live stream is read as online metadata from
            // its URI.
            trackInfoTask = task;
            task.execute(new String[]{tempItem.uri});
        }
    }

    // Returns true if this URL differs from the last one whose status fetch failed
    private boolean differsFromLastBadUrl(String url) {
        // A null URL never counts as new.
        return (url != null) && !url.equals(lastBadUrl);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int colorValue, int titleColor) {
        // -1 means no swatch color, so only the text and icon colors are updated.
        if (colorValue != -1) {
            toolbarColor = colorValue;
            LinearLayout controlsHolder = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsHolder != null) {
                controlsHolder.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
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
     * LOADED adopts the manager's list but keeps the persisted shuffle and repeat modes. The list
     * is merged into the service, the rows are redrawn, and the list is saved. EXPANDED does the
     * same without saving, since the expansion already saved, and it stops the spinner. NOT_LOADED
     * falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.Audio617414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Used to determine if we need to reset the player
                boolean wasPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Save the current shuffle and repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the list is replaced, so the saved file's modes never
                // override the user's choice.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the list
                Playlist list = Audio617414_PlaylistManager.getCurrentPlaylist();
                // A LOADED broadcast with no list in the manager's slot changes nothing.
                if (list != null) {
                    playlist = list;
                    // Set the shuffle and repeat mode to our saved settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist runs before refreshAdapter, so any current index carried over
                    // from the service is in place when the rows are bound.
                    mergePlaylist(playlist);
                    refreshAdapter();

                    // Update the player UI
                    updateModeIndicators();
                    // Saving right after loading writes the list back with the persisted modes
                    // applied.
                    savePlaylist();
                    // wasPlaying was captured before the swap. It is also true when the service
                    // had no playlist at all.
                    if (wasPlaying) {
                        // When wasPlaying holds, the service is handed the new list here even if
                        // mergePlaylist returned early without doing so.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();
                    // Should the elapsed time start blinking?
                    if ((audioService != null) && isServiceActive()
                            && (audioService.getState() == AudioService.PlayerState.Paused))
                        startTitleBlink();
                }
                return;
            }
            if ("com.example.player.Audio617414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
                return;
            }
            if ("com.example.player.Audio617414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Used to determine if we need to reset the player
                boolean wasPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Save the current shuffle and repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the list
                Playlist list = Audio617414_PlaylistManager.getCurrentPlaylist();
                // An EXPANDED broadcast with no list still stops the spinner below.
                if (list != null) {
                    playlist = list;
                    // Set the shuffle and repeat mode to our saved settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();

                    // Update the player UI
                    updateModeIndicators();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Stop the refresh animation
                stopRefreshAnimation();
                return;
            }
            // Only an ERROR broadcast with status ERROR_EXPANDING stops the spinner. Saving and
            // loading errors change nothing visible.
            if (!"com.example.player.Audio617414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.player.Audio617414.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Stop the refresh animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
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
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only handle updates for our own playlist
            if (!isServiceActive())
                return;
            if ("com.selvario.kou.faouzia.broadcast.STATE_CHANGED".equals(action)) {
                // Get the new state
                String stateName = intent.getStringExtra("com.selvario.kou.faouzia.extra.STATE");
                intent.getIntExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
                // Preparing already shows the pause button and clears the time, so the user can
                // stop a slow start.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        // Display the loading message
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Update the playback buttons
                        updatePlayPauseButtons(true);
                        // Stop the blink timer (if active)
                        stopTitleBlink();
                        // Reset the seekbar and time display
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped blanks the title unless it is showing the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        // Stop the blink timer (if active)
                        stopTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing re-reads everything through updatePlaybackUi, which also restarts
                    // the seek-bar updater.
                    case Playing:
                        // Requery the service to update its status
                        updatePlaybackUi();
                        // Update the playback buttons
                        updatePlayPauseButtons(true);
                        // Stop the blink timer (if active)
                        stopTitleBlink();
                        break;

                    // Paused keeps the last position on screen and blinks the elapsed time until
                    // another state arrives.
                    case Paused:
                        // Update the playback buttons
                        updatePlayPauseButtons(false);
                        // Start the blink timer
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows, whatever the new state is.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.selvario.kou.faouzia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int elapsedTime = intent.getIntExtra("com.selvario.kou.faouzia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(elapsedTime);
                    setCurrentTimeText(TimeFormatter.format(elapsedTime));
                }
                return;
            }
            if ("com.selvario.kou.faouzia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the now playing text
                String nowPlaying = intent.getStringExtra("com.selvario.kou.faouzia.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the placeholder. While stopped, a text that is
                // not the placeholder is replaced with an empty title.
                if ((nowPlaying == null) ||
                        (nowPlaying.length() == 0))
                    nowPlaying = getString(R.string.no_track);
                else {
                    // If stopped and status text set, don't show the text
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                // Display it
                setTrackTitle(nowPlaying);
                return;
            }
            // An ERROR broadcast's message replaces the title. A missing message leaves the title
            // as it is.
            if (!"com.selvario.kou.faouzia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selvario.kou.faouzia.broadcast.ERROR".equals(action)) {
                // Display a message
                String status = intent.getStringExtra("com.selvario.kou.faouzia.extra.ERROR_MESSAGE");
                if (status != null)
                    setTrackTitle(status);
            }
        }
    }
}
