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
 * Serves as the click listener for every control button and as the row-click and row-context-menu
 * listener for PlaylistAdapter, so all user input reaches onClick, onItemClick or
 * onCreateItemContextMenu and is turned into intents or direct calls on the two bound services.
 */
public class Audio617415 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean controlsEnabled = true;

    /**
     * The -1 value marks the colour as unresolved; onCreate only asks AppInfo for the accent
     * colour while the field still holds -1, and both share paths pass it to AppInfo.getAppName
     * when no track text is available.
     */
    int accentColor = -1; // resolved in onCreate, used for the default share text

    // for requesting runtime permissions
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode this carries the chosen row across the asynchronous
     * permission round trips: the request code is the context-menu group (1 ringtone, 2
     * notification sound, 3 alarm) and both fields return to -1 once the sound is set, the request
     * is answered, or a dialog is declined or cancelled.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so toggling shuffle or repeat quickly replaces
     * the text of one toast instead of queuing several.
     */
    private Toast toast = null;

    // colors for play/pause buttons and toolbar
    private int toolbarColor; // toolbar swatch color
    private int activeColor = 0xDFFFFFFF; // currently set color for group 1 (play/pause, track/time label, active repeat/shuffle icon)
    /**
     * applyThemeColors overwrites both colours: inactiveColor starts as a copy of activeColor and
     * is replaced by the toolbar theme's secondary colour when the theme attribute resolves;
     * updateShuffleIcon and updateRepeatIcon pick between the two per mode.
     */
    private int inactiveColor = 0xDFFFFFFF; // currently set color for group 2 (inactive repeat/shuffle icon)

    // flags for enabling menu items in the context menu popup
    private boolean ringtoneMenuEnabled = true;
    /**
     * None of these flags change in the shown code; each is checked twice, once when
     * onCreateItemContextMenu decides whether to add its item and again in onContextItemSelected
     * before the action runs.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Read in onCreateOptionsMenu: true pins the share action to the toolbar with its icon, false
     * removes the item from the menu.
     */
    private boolean shareActionVisible = true;

    // member fields
    private Playlist playlist;

    /**
     * Assigned in onServiceConnected from the binder and cleared in onDestroy; most UI paths check
     * it for null because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * bindRequested stops onStart from issuing a second bindService while the first is still
     * pending, and lets onStop unbind even when onServiceConnected has not run yet; serviceBound
     * only becomes true in the connection callback.
     */
    private boolean bindRequested = false;

    private AudioCacheService audioCacheService;
    private ServiceRequest serviceRequest;
    /**
     * Holds the boolean returned by bindService in onStart and is set again on connect, so onStop
     * only unbinds the cache connection when a bind actually took place.
     */
    private boolean cacheBound = false;

    /**
     * Visibility the blink runnable applies on its next tick; it is flipped after every
     * application, so the label alternates.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on its main thread; showTrackInfo and onPrepareDialog post dialog
     * work and failure runnables through it so that work runs on that thread even when a task
     * callback triggers it.
     */
    private final Handler handler = new Handler();

    /**
     * All four receivers are registered with the local broadcast manager only; each is created and
     * registered in onStart while its field is null, and unregistered and nulled in onStop, so
     * each is registered once per visible period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before replacing it,
     * and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private int lastRotation = -1;

    // track index to start playing once the player service is available (-1 for none)
    private int autoPlayTrack = -1;

    // views
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * statusText mirrors whatever setTrackTitle last wrote; several paths compare it with the
     * no_track string to decide whether the label may be overwritten or cleared, and it is saved
     * and restored across recreation.
     */
    private TextView trackTitleView;
    private String statusText; // save this so we don't have to get from view

    private ImageButton playButton;
    /**
     * Looked up lazily from onCreate and updatePlayPauseButtons; updatePlayPauseButtons keeps
     * exactly one of the two visible.
     */
    private ImageButton pauseButton;

    // track info
    private View trackInfoView;
    /**
     * Keeps the track info dialog's scroll offset: read from the scroll view in
     * onSaveInstanceState, restored in onCreate and applied after layout in onPrepareDialog;
     * showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; it gates the dialog setup in
     * onPrepareDialog and is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Filled by setTrackInfo and shown by onPrepareDialog, where each empty or null value hides
     * its whole section; all six are written to and read back from the instance-state bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the context-menu request until
     * showTrackInfo, a failure or a cancel clears it. It is saved as a parcelable so onCreate
     * knows a fetch was interrupted.
     */
    AudioItem pendingTrack;
    /**
     * Running fetch task; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    InfoTask trackInfoTask;
    /**
     * Last stream url known to fail; differsFromLastBadUrl compares against it so a failing stream
     * is not fetched again. It is saved and restored with the instance state.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe an expandable playlist; it decides whether onStop
     * saves the playlist, whether onRestart reloads or re-expands it, and whether onCreate asks
     * the playlist manager to load instead of building a static list.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending = false;
    private boolean retainingInstance = false;

    // actionbar menu item state
    private MenuItem refreshItem;
    /**
     * Set by updateRefreshItem when the refresh animation is requested before onCreateOptionsMenu
     * has created the refresh item, so the menu starts it later; needRefreshAction decides whether
     * the refresh item stays in the menu at all. Both survive recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // recycler view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // service connection for player service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef.get(), which may give null; the
            // null checks below then skip the playlist sync and auto-play entirely.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // refresh ui
            refreshPlaybackUi();

            // start blinking current time if paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                // Restores the paused blink after a bind, because AudioServiceReceiver only starts
                // it when a Paused state change is broadcast, not for a state the service already
                // had before binding.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // sync with the playlist the service may already have
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one takes this activity's list as is;
                // resumePosition 0 and auto-resume off keep it from continuing an earlier
                // position.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // if the service hasn't been given the playlist, do so now
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so its shuffle order and current index stay
                    // authoritative, and the adapter is repointed at it. A different playlist in
                    // the service is left untouched, so it keeps playing.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // use the service's playlist to maintain shuffled state
                        playlist = servicePlaylist;

                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // update adapters
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // if we're supposed to auto-play a track, do it now
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack comes from the AutoPlayTrack launch extra; it is consumed once
                    // here and reset to -1 so a later reconnect does not restart the track.
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            // update shuffle and repeat indicators
            updateShuffleIcon(getShuffleMode());
            // The icons follow the stored preferences rather than the service, matching what
            // onPrepareOptionsMenu checks in the menu.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // code that only checks audioService for null still reaches it.
            serviceBound = false;
        }
    };

    // service connection for cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Both calls return before startCacheSync runs, so the background sync reads the cache
            // service after the file switch and the merge.
            audioCacheService.switchTo("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio617415_cache.dat");

            // The sync needs audioCacheService, which is why it is started here and
            // refreshPlaylistAdapter only starts one when the cache service is already bound.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceRequest = null;
        }
    };

    // timer for blinking current time label
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time label between visible and invisible; the label is
            // only touched once setCurrentTimeText has looked it up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // update seekbar and current time once per second while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                // A position of -1 means the player reports none, so the label shows 0:00 instead
                // of a formatted time.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // continue while player is playing
                if (audioService.isPlaying()) {
                    // The runnable reschedules itself through the seekbar only while the service
                    // is playing, so the loop ends by itself on pause or stop; onStop nulls
                    // seekBar, which also ends it at the check above. refreshPlaybackUi starts the
                    // loop again.
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView reports for a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }

        // play selected track
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every item uses the row position as its id and the action as its group id, and
        // onContextItemSelected reads both back; an out-of-range position or a missing playlist
        // leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is only offered when the row has an item; otherwise the
                // header falls back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add program menu items
            if (ringtoneMenuEnabled && hasPhoneService()) {
                // The ringtone entry also requires a phone service, matching the check
                // setTrackAsSound makes before starting the ringtone service.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // playback and cache items (groups 11 to 19), each only where its handler acts
            if (item != null) {
                addTrackMenuItems(menu, item, position);
            }
        }
    }

    private void addTrackMenuItems(ContextMenu menu, AudioItem item, int position) {
        // current is only true when the service is playing this playlist and this row is its
        // current track; the || and && below short-circuit on it, so audioService is never
        // dereferenced when current is false, which covers an unbound service.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
        // Worked cases: on another row, or on this row while paused, only Play is added; on this
        // row while playing, Pause, Stop and Restart are added; Stop and Restart need a player
        // that is not stopped.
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
        // Cache actions exist only for cacheable items that are not live streams; when the cache
        // service is not bound the item state comes from CacheItem.empty().
        if (item.isCacheable() && !item.source.isLiveStream()) {
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
            // Exactly one branch applies: a queued or downloading item offers Cancel download, a
            // downloaded one offers Delete download, and anything else offers Download and play
            // plus Download.
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.downloaded) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Lower-cases the literal, so the result is always audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A null url returns false, so onPrepareDialog treats a stream without url like a known bad
     * url and shows only the item name; any non-null url not equal to lastBadUrl returns true,
     * including while lastBadUrl is null.
     */
    private boolean differsFromLastBadUrl(String url) {
        if (url != null) {
            return !url.equals(lastBadUrl);
        } else {
            return false;
        }
    }

    // builds the "listening to" share text for an item (title, details in parentheses and url)
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are joined with commas in artist, album, year order and only the present
                // parts appear: title Song with artist A and year 1999 becomes Song (A, 1999);
                // with only a year it becomes Song (1999); with no details the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                // The title is non-empty on this path, so a remote item becomes the title, a space
                // and the uri, while a local item shares only the title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used; with neither, the text stays empty and
                // only the listening_to wrapper remains.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    // fills the track info fields from the item and its stream metadata
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        // Metadata counts as present unless it is null or the very object returned by
        // TrackMetadata.empty(); the comparison is by reference, not by content.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a non-empty song title the dialog title becomes the item title, a blank line
            // and the song title; otherwise the item title alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Builds five lines joined by the platform line separator: online or offline from
            // streamStatus (non-zero means online), current and unique listeners, peak listeners,
            // max listeners and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections and only title, stream status and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // clears the task state and shows the track info dialog on the main thread
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing the task and item before posting means a cancel of the progress dialog arriving
        // afterwards finds no task and removes nothing.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog; removing it rather than dismissing makes
                    // the next showDialog(3) create and prepare a fresh one, which starts the next
                    // fetch. Dialog 2 then shows the newly set fields scrolled to the top.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    // track-info slots used by the TrackInfoListener and OpenFailedRunnable helpers
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        pendingTrack = null;
    }

    /**
     * Returns false without a bound cache service or with a null or empty file name; otherwise
     * checks that the file at the path the cache service builds exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // hands a new playlist to the service, keeping the service's current track and player state
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; when the service has no playlist yet,
        // the new one is handed over directly without copying index or state.
        if (audioService != null && newPlaylist != null) {
            Playlist fromService = audioService.getPlaylist();
            if (fromService != null) {
                Playlist.prepare();
                // If the service still holds the playlist this activity was showing, index
                // matching is skipped and only the player state is copied before the handover.
                if (!fromService.isEqualTo(playlist)) {
                    // A service busy with an unrelated playlist keeps it: the method returns
                    // without handing over the new list.
                    if (!fromService.isSameAs(newPlaylist)) {
                        return;
                    }

                    // make sure new playlist has same track index in case it was shuffled in the service
                    int trackIndex = fromService.getCurrentIndex();
                    // The service's index is trusted only when its item there is the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by uri, giving -1 when nothing matches or nothing is
                    // playing.
                    if (trackIndex == -1 || !AudioItem.areSameTrack(fromService.getItem(trackIndex), audioService.getCurrentItem())) {
                        // matching by index failed so look up the current track by item, then by url
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            trackIndex = newPlaylist.indexOf(playingTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or one past the new list leaves its current index unchanged;
                    // after this the service's player state is copied onto the new list so its
                    // rows show playing or paused.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // preserve player state
                newPlaylist.playerState = audioService.getState();
            }

            // Every path that reaches here hands the list to the service; resumePosition 0 keeps
            // the service from resuming an old offset.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class's onCreate runs first; the broadcast manager fetched next is needed by
        // onStart for every receiver registration.
        super.onCreate(savedInstanceState);

        // get broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set toolbar title
        setToolbarTitle(R.string.Audio617415_activity_title);

        // inflate music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be absent in some layouts; with NO_ID the inflated root keeps the id its
        // own layout gives it rather than taking one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // initialize controls
        if (playButton == null) {
            // Buttons are cached in fields on first lookup and each listener is attached only when
            // the layout has that view, so a layout without some controls still works.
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

        ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setOnClickListener(this);
        }

        ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setOnClickListener(this);
        }

        // create and intialize recycler view for playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // make all rows same height
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // restore track info state
        boolean restartTrackInfo;
        // Restoring state here, before the playlist is requested, lets the load below know whether
        // the track info dialog is showing or a fetch was interrupted.
        if (savedInstanceState != null) {
            restartTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restartTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restartTrackInfo = true; // track info task was still running
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore status
            statusText = savedInstanceState.getString("StatusText");
            // The restored status is written straight to the label so it is not blank until the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // restore refresh state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restartTrackInfo = false;
        }

        // check if activity was launched with a track to start playing
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 means no track was requested; a valid index is started once both the service and
            // the playlist exist, in onServiceConnected or refreshPlaylistAdapter.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // create and initialize playlist
        autoPlayPending = false;

        // While the playlist manager is already loading or expanding, no new request is sent; its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the list to
        // PlaylistManagerReceiver.
        boolean bl_loading = Audio617415_PlaylistManager.isLoadingOrExpanding(this);

        if (!bl_loading) {
            // make sure playlist expandable flag is accurate
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio617415_track_types,
                    R.array.Audio617415_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks for the saved playlist file with a maximum age of 86400000 milliseconds, or
                // 0 when the track info dialog is showing or must be restarted; a
                // PLAYLIST_NOT_LOADED answer makes the receiver expand the playlist instead.
                loadPlaylist(!showingTrackInfo && !restartTrackInfo ? 86400000L : 0L);
            } else {
                // create static playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the stored shuffle and repeat modes and the class name as playlist id, and is
                // shown at once.
                builder.path = "Audio617415/playlist_1062943_841869_617415";
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio617415_track_files,
                        R.array.Audio617415_track_titles, R.array.Audio617415_track_descriptions,
                        R.array.Audio617415_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC; // automatically generate unique ids for audio items
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                // refresh adapter
                refreshPlaylistAdapter();
            }
        } else {
            // A fresh activity computes both flags from the resources; a recreated one keeps the
            // values restored from the bundle above.
            if (savedInstanceState == null) {
                // check if playlist is expandable if this activity is newly created while service is working on playlist
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio617415_track_types,
                        R.array.Audio617415_track_files);
            }

            // set up refresh item if we're expanding
            if (Audio617415_PlaylistManager.isExpanding(this)) {
                // Starts or defers the refresh animation so an expansion already in progress is
                // visible.
                updateRefreshItem();
            }
        }

        // set up the activity to control the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // set initial orientation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // apply default theme colors
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // disable share menu entry if flag is false
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // When updateRefreshItem ran before this menu existed it only set startProgressWhenReady;
        // the animation starts here now that refreshItem is available.
        if (needRefreshAction) {
            // keep handle on refresh item to update when service starts
            refreshItem = menu.findItem(R.id.refresh);

            // start animated action bar item if needed
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            // Nulling refreshItem makes later updateRefreshItem calls fall back to the deferral
            // flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // base class handles the remaining common menu items
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuHandled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                // stop playing
                if (audioService != null) {
                    // Stopping goes through a service intent built from the service's own stop
                    // action and class, not a direct call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                menuHandled = true;
                break;

            // Saving the scroll position first lets refreshPlaylistAdapter scroll back to it when
            // the expanded playlist arrives.
            case R.id.refresh: { // user is refreshing playlist

                // save current position
                savePlaylistPosition();

                // inform service to expand playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                menuHandled = true;
                break;
            }

            case R.id.goto_current_track:
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                menuHandled = true;
                break;

            case R.id.repeat_mode_single:
                // Repeat items are only consumed with a playlist; without one menuHandled stays
                // false and the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    menuHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    menuHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    menuHandled = true;
                }
                break;

            // menuHandled stays false for both shuffle items, so after the mode changes the item
            // is also passed to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Share text precedence: a prepared service gives its now-playing text plus the uri of
            // a remote item; otherwise the local current item is formatted by buildNowPlayingText;
            // failing both, the app name fills the listening_to text.
            case R.id.share:
                // share currently playing using built-in sharing dialog
                String shareString = "";

                // use current track for share if possible
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared, so only a real title is wrapped in
                    // the listening_to text.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (shareString.length() > 0) shareString += " ";
                        shareString += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareString = buildNowPlayingText(currentItem);
                }

                // if we didn't get a valid string use the default "listening to" text
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                // send intent
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);

                menuHandled = true;
                break;
        }

        // Unhandled items return whatever the base class returns.
        if (!menuHandled) {
            // menu wasn't handled so let base class handle
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The id is the row position set in onCreateItemContextMenu; an id of -1 belongs to a menu
        // item not created there, so the base class handles it.
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        AudioItem audioItem;

        switch (item.getGroupId()) {
            case 1:   // set as ringtone
                // Before M canWriteSettings is always true, so the flow goes straight to the
                // storage permission; on M and later the user is first sent to the system
                // write-settings screen and onActivityResult resumes the flow. Groups 2 and 3
                // follow the same path.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, track);
                    } else {
                        promptWriteSettingsPermission(1, track);
                    }
                }
                break;

            case 2:   // set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, track);
                    } else {
                        promptWriteSettingsPermission(2, track);
                    }
                }
                break;

            case 3:   // set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, track);
                    } else {
                        promptWriteSettingsPermission(3, track);
                    }
                }
                break;

            case 4:   // share
                if (shareMenuEnabled) {
                    // intent stays null when the playlist or item is missing, so only a toast
                    // appears and nothing is started.
                    intent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            String shareString = buildNowPlayingText(audioItem);

                            // if we didn't get a valid string use the default "listening to" text
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    // send intent
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:   // get track info
                if (playlist != null) {
                    audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();

                        // pendingTrack must be set before showDialog(3): onPrepareDialog for the
                        // progress dialog reads it to start the fetch, and with it null the dialog
                        // ends with a toast instead.
                        pendingTrack = audioItem;

                        // start task to get track info
                        showDialog(3);
                    }
                }
                break;

            case 11: // download to cache and start playing when done
                if (playlist != null) {
                    audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // PendingIdGenerator supplies a request code per pending intent, since the
                        // system shares pending intents whose intents and request codes are equal.
                        int autoPlayRequestCode = PendingIdGenerator.next();

                        // create intent for play request
                        Playlist currentPlaylist = this.playlist;
                        String itemTitle = audioItem.title;
                        // The play request is fired later by the cache service once caching is
                        // done; it carries the row index, player type 0, the playlist id, the
                        // playlist manager's action prefix and, when present, the title.
                        intent = new Intent("com.selvario.kou.faouzia.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", track);
                        intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_MANAGER_PREFIX", Audio617415_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.selvario.kou.faouzia.extra.TITLE", itemTitle);
                        }

                        // add playlist load intent
                        Intent loadIntent = Audio617415_PlaylistManager.createLoadIntent(this, "Audio617415_playlist.json");
                        // A load request for the saved playlist file is wrapped in its own
                        // immutable pending intent and travels inside the play request.
                        intent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        // pending intent fires when caching is done
                        PendingIntent pending = PendingIntent.getService(this, autoPlayRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        // The autoplay pending intent is immutable too, so its extras stay fixed
                        // for whoever sends it; a null one leads to the could-not-start toast.
                        if (pending != null) {
                            // A bound cache service gets the request directly; otherwise a
                            // DOWNLOAD intent carrying the autoplay pending intent starts the
                            // cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pending);
                            } else {
                                intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.example.player.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // queue for caching
                if (playlist != null) {
                    audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Queues the file without autoplay, directly when bound and through a
                        // DOWNLOAD intent with AUTOPLAY false otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.player.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // stop (and cancel) caching
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // play track
                playTrackAt(track);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause if playing
                if (audioService != null && playlist != null) {
                    // Pause and stop only act on the row that is the service's current track in
                    // this playlist; auto-resume is cleared first so the service does not pick the
                    // track up again.
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(track)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // stop if playing
                if (audioService != null && playlist != null) {
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(track)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18: // reset if playing
                if (audioService != null && playlist != null) {
                    boolean restart = false;

                    // For the current track the player seeks to 0 and the download progress for
                    // the row's url is reset; for any other row only the progress is reset, which
                    // needs the cache service. The rows are redrawn only if something was reset.
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(track)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setDownloadProgress(playlist.urlAt(track), 0);
                        }
                        restart = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.urlAt(track), 0);
                        restart = true;
                    }

                    // refresh adapter to show new state
                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete from cache
                if (playlist != null) {
                    audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        // Deleting works bound or unbound: directly, or through a DELETE intent to
                        // the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // fall back to base class for default menu items
                return super.onContextItemSelected(item);
        }

        // Every recognised group consumes the event, even when its guard skipped the action.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // 50 is the request code promptWriteSettingsPermission uses to open the write-settings
            // screen; the grant is re-checked here instead of reading resultCode, and a saved
            // request then continues with the storage permission.
            case 50:
                // for write settings permission, check if it was granted in settings
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        // try again now that permission has been granted
                        requestSoundPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    // if permission was denied make sure request code and track index is reset
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 are the sound types requestSoundPermission passes; on a grant
            // the stored row is set as that sound.
            case 1:
                // user added permission for storage access
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // retry setting track as ringtone
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                // user added permission for storage access
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // retry setting track as notification sound
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                // user added permission for storage access
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // retry setting track as alarm sound
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both fields reset after every answer, granted or not, and also after results for the
        // base class's own requests.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save track info state
        if (pendingTrack != null) {
            // Only a fetch still in progress is saved; onCreate treats its presence as a reason to
            // restart track info.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // save refresh state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save status
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the player service
        if (!serviceBound && !bindRequested) {
            // Both services are bound together once per start; the player bind intent carries the
            // START action and player type 0.
            bindRequested = true;
            Intent intent = new Intent("com.selvario.kou.faouzia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // cacheBound takes bindService's return value so onStop only unbinds a connection that
            // was made.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // create receiver for notifications from the cache service
        if (cacheReceiver == null) {
            IntentFilter intentFilter = AudioCacheService.getBroadcastFilter();

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // create receiver for notifications from audio player service if not already created
        if (audioServiceReceiver == null) {
            // Covers state, now-playing text, position, track change and error broadcasts;
            // AudioServiceReceiver ignores them all unless the service plays this playlist.
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.faouzia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvario.kou.faouzia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvario.kou.faouzia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvario.kou.faouzia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvario.kou.faouzia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // set up broadcast receiver for setting ringtone
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selvario.kou.faouzia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // create playlist manager receiver
        if (playlistReceiver == null) {
            // add actions for success and error conditions when loading, expanding or saving playlist
            IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.Audio617415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // Load, not-loaded, save, expand and error results from the playlist manager are all
            // routed to PlaylistManagerReceiver.
            intentFilter.addAction("com.example.audioplayer.Audio617415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.audioplayer.Audio617415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.audioplayer.Audio617415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.audioplayer.Audio617415.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // update play/pause and indicator image buttons and init seekbar
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // write playlist to storage unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio617415_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // The sync loop checks isCancelled before each item, so it stops at the next item, and
            // onPostExecute then redraws nothing.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested covers a bind that has not connected yet, so the connection is released
        // even when onServiceConnected never ran.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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

        // release controls
        trackTitleView = null;
        // Dropping these views stops the position loop, whose runnable checks seekBar, and makes
        // the next refresh look them up again; a null trackTitleView also lets refreshPlaybackUi
        // rewrite the title.
        seekBar = null;

        // stop animating action item if still running
        stopRefreshAnimation();
    }

    /**
     * Builds the same static playlist as onCreate and passes it through the manager's static
     * setter, since the intent carries only resource ids, the file name and a flag;
     * PlaylistManagerReceiver installs the result on PLAYLIST_EXPANDED and ends the animation on
     * an expanding error.
     */
    private void expandPlaylist() {
        // initialize service intent to expand playlist
        final Intent intent = new Intent("com.example.audioplayer.Audio617415.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio617415_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio617415/playlist_1062943_841869_617415";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC; // automatically generate unique ids for audio items
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // pass static playlist to playlist manager
        Audio617415_PlaylistManager.setCurrentPlaylist(expander.build());

        // set file name, resource ids and creation flags
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617415_track_files);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617415_track_titles);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617415_track_descriptions);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617415_track_types);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio617415_playlist.json");
        // Asks for saving after expansion under the same file name that loadPlaylist and
        // savePlaylist use.
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start service to expand playlist
        startService(intent);

        // start refresh animation
        updateRefreshItem();
    }

    /**
     * -1 means no swatch: the toolbar theme's text colour is used, and when the theme attribute
     * does not resolve activeColor keeps its previous value. Play, pause, previous, next and the
     * labels get activeColor.
     */
    private void applyThemeColors(int swatchColor) {
        // set color for group 1 (play/pause buttons, labels, active shuffle and repeat icons)
        if (swatchColor == -1) {
            // from toolbar theme
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeRes));
            }
        } else {
            // use swatch color
            activeColor = swatchColor;
        }

        // set color for group 2 (inactive repeat and shuffle icons)
        inactiveColor = activeColor;

        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeRes), activeColor);
        }

        // update music control color
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackLabel = (TextView) findViewById(R.id.track_title);
        if (trackLabel != null) {
            trackLabel.setTextColor(activeColor);
        }

        TextView playingLabel = (TextView) findViewById(R.id.time_current);
        if (playingLabel != null) {
            playingLabel.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat icons get the inactive colour here as a baseline; updateShuffleIcon
        // and updateRepeatIcon recolour them per mode when they next run.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationLabel = (TextView) findViewById(R.id.time_total);
        if (durationLabel != null) {
            durationLabel.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        // A swatch of -1 means none was found; only a real swatch repaints the controls container.
        if (swatchColor != -1) {
            // set button container background to swatch color
            toolbarColor = swatchColor;

            LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonContainer != null) {
                buttonContainer.setBackgroundColor(toolbarColor);
            }
        }

        // The default colour, not the swatch, sets the control colours, and a default of -1 falls
        // back to the toolbar theme.
        applyThemeColors(defaultColor);
    }

    /**
     * Stores the first fully visible row (0 when none is, as the manager then returns -1), the
     * playlist's player state name and its current index in the activity's private preferences;
     * commit writes synchronously. refreshPlaylistAdapter reads listIndex back.
     */
    private void savePlaylistPosition() {
        // save current list index, player state and current track
        if (layoutManager != null) {
            int index = 0;
            if (layoutManager != null) {
                index = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (index == -1) {
                    index = 0; // can be -1 if nothing visible
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // save index
                    editor.putInt("listIndex", index);

                    // save player state and playing index
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // refresh adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as click and context-menu listener;
            // later playlists are swapped into the same adapter.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio617415);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // check the new list's cached files
        if (audioCacheService != null) {
            // A new list needs its cache states checked; without a bound cache service the sync
            // starts later from the cache connection.
            startCacheSync();
        }

        // restore playlist position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // start a requested track if the player is stopped, or paused on another playlist
        if (playlist != null && audioService != null) {
            // A requested track only starts when the service is stopped or paused on another
            // playlist, so a playing service is not interrupted here. Example: service playing
            // another list, nothing starts but the request is cleared; paused on this list,
            // nothing starts; stopped, the track starts.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                boolean resumePlaying = audioService.isStopped() || ((audioService.isPaused() && !isSamePlaylist));
                if (resumePlaying) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                boolean resumePlaying = audioService.isStopped() || ((audioService.isPaused() && !isSamePlaylist));
                if (resumePlaying) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    // checks the cached files of the playlist's items in the background
    private void startCacheSync() {
        // The task reads the activity's playlist and both services through its activity field from
        // a background thread; cancelling the old task first leaves at most one running.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // convenience method for accessing shared pref file
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, separate from the activity preferences
        // that hold the list position.
        return getSharedPreferences("com.example.audioplayer.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf never returns null and throws for an unknown stored name, so with a
            // preferences object the fallbacks below are not reached and a missing key yields
            // SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // if value wasn't available check for last known shuffle mode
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same scheme as getShuffleMode: a missing key yields OFF, and the fallbacks only
            // apply without a preferences object.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // if value wasn't available check last known state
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617415_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * One checker instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Installs a loaded or expanded playlist from the manager's static holder into the adapter
     * and, where the service was showing the old list, into the player service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioplayer.Audio617415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // see if the audio service is already using this playlist
                boolean isSamePlaylistBackground = false;
                if (audioService != null) {
                    isSamePlaylistBackground = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio617415_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list gets the modes currently stored in preferences, overriding
                    // whatever modes it was saved with.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // update image button states
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save playlist file now that playlist has been loaded
                    savePlaylist();

                    // The flag can only be true when audioService was non-null, so this
                    // dereference is covered; the service switches to the loaded instance. Just
                    // before, the loaded list with the current modes was sent back to the manager
                    // to be saved.
                    if (isSamePlaylistBackground) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // refresh ui
                    refreshPlaybackUi();

                    // start blinking
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.example.audioplayer.Audio617415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A PLAYLIST_NOT_LOADED answer falls back to expanding the playlist from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.example.audioplayer.Audio617415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // see if the audio service is already using this playlist
                boolean isSamePlaylistBackground = false;
                if (audioService != null) {
                    isSamePlaylistBackground = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                // update from newly expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio617415_PlaylistManager.getCurrentPlaylist();
                // Without a playlist from the manager nothing changes, except that the refresh
                // animation below still stops.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // apply repeat and shuffle modes before refreshing adapter
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    // update adapter with newly expanded playlist
                    refreshPlaylistAdapter();

                    // update image button states
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSamePlaylistBackground) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // stop animating action item if still running
                stopRefreshAnimation();
            } else if ("com.example.audioplayer.Audio617415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // nothing to do when the playlist was saved
            } else if ("com.example.audioplayer.Audio617415.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra holds a PlaylistStatus name; only an expanding error needs
                    // handling, to end the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break; // do nothing

                        case ERROR_LOADING:
                            break; // do nothing
                    }
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // From M on WRITE_SETTINGS is a special permission granted in system settings, not through
        // a runtime dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true; // always "granted" on pre-M devices
        }
    }

    private void requestSoundPermission(int permissionRequestCode, int trackIndex) {
        // Stored first because the permission answer arrives later in onRequestPermissionsResult,
        // which reads pendingTrackIndex; the sound type code doubles as the permission request
        // code.
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // show rational if requested
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the user declined before, a rationale comes first; OK requests the
                // permission, while Cancel, any other button or dismissal clears the stored
                // request.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio617415.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio617415.this.permissionRequestCode);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio617415.this.permissionRequestCode = -1;
                                        Audio617415.this.pendingTrackIndex = -1;

                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio617415.this.permissionRequestCode = -1;
                                Audio617415.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // request permission (no rational required)
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }

        } else {
            // go ahead and set track as sound immediately
            switch (permissionRequestCode) {
                // Permission already present: the sound is set right away and the stored request
                // is cleared, since no callback will follow.
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // reset permissions request code and track index
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    // prompt user to allow modifying system settings
    private void promptWriteSettingsPermission(int ringtoneType, int track) {
        // Stored so onActivityResult can resume the same request once the user returns from the
        // settings screen.
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = track;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // launch Android system settings
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data uri opens the settings page for this app;
                                // request code 50 is matched in onActivityResult.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTrackAsSound(int track, int ringtoneType) {
        AudioItem audioItem = null;
        // Without mounted external storage the user gets a toast naming the sound type and nothing
        // is started.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            // isValidIndex guards getItem, so an out-of-range row gives the could-not-get-item
            // toast.
            audioItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

            // ensure we have a valid object
            if (audioItem != null) {
                // prevent trying to download a live stream for ringtone
                if (audioItem.source.isLiveStream()) {
                    // Checks run in order: live streams are refused, then a ringtone without phone
                    // service, and only then is SetRingtoneService started with the item, the
                    // playlist folder and the RingtoneManager type.
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // show toast for user
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // start service to download the track and set it as sound
                    Intent setRingtoneIntent = new Intent(this,
                            SetRingtoneService.class);
                    setRingtoneIntent.putExtra(
                            "com.selvario.kou.faouzia.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    setRingtoneIntent.putExtra(
                            "com.selvario.kou.faouzia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent
                            .putExtra(
                                    "com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private boolean hasPhoneService() {
        // use Telephony Manager to see if there is a phone service on the device or not
        TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(
                Context.TELEPHONY_SERVICE));

        // A missing TelephonyManager counts as having a phone service; otherwise any phone type
        // other than NONE does.
        return telephonyManager != null ? telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true; // default is to return true
    }

    // receiver for confirmation/errors from ringtone creation service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selvario.kou.faouzia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors the player service's local broadcasts into the controls and rows, acting only while
     * the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore messages while the service isn't playing this playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            /**
             * When player state changes perform the following actions: Update the track label and play/pause button Set the ImageButton resource based on new
             * player state Get current time and total time from player service
             */
            if ("com.selvario.kou.faouzia.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.selvario.kou.faouzia.extra.STATE");
                intent.getIntExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name; Enum.valueOf rejects anything else
                // with an exception.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // seek to beginning of stream
                        if (seekBar == null) {
                            // onStop nulls seekBar, so it is looked up again before being reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // set current time display
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // clear track label unless it shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // A stopped player blanks the title, except that a no-track label is
                            // left in place.
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // update track title to name of selected track
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already counts as playing for the buttons, so Pause shows
                        // while the track loads.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // reset seekbar position and time display while preparing
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing: {
                        // refreshPlaybackUi restarts the once-per-second position loop and sets
                        // title, duration and time labels.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);

                        // animate current time view to show paused state
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // update playlist with state change
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so the playing or paused marker
                // follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selvario.kou.faouzia.broadcast.POSITION_CHANGED".equals(action)) {
                // update seekbar and current time display with new position
                if (seekBar != null) {
                    // Position updates are skipped while the seekbar field is null.
                    int seekPosition = intent.getIntExtra("com.selvario.kou.faouzia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    // set current time display
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.selvario.kou.faouzia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text has changed
                String trackTitle = intent.getStringExtra("com.selvario.kou.faouzia.extra.NOW_PLAYING_TEXT");
                // Example: empty text shows no_track; any text while the player is stopped shows a
                // blank label, unless the label currently reads no_track, in which case the text
                // replaces it.
                if (trackTitle == null || trackTitle.length() == 0) {
                    // show no track
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    // don't show now playing text while stopped unless the label shows "no track"
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.selvario.kou.faouzia.broadcast.ERROR".equals(action)) {
                // show error in track label
                String errorString = intent.getStringExtra("com.selvario.kou.faouzia.extra.ERROR_MESSAGE");
                // Errors replace the title label; a missing message leaves it untouched.
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onClick(View v) {
        // Null views are ignored; dispatch is by view id.
        if (v != null) {
            Intent intent;

            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this activity's playlist to the service, replacing whatever it
                    // held, and asks it to play the playlist's current index, or index 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    // send play intent (play action will create new player if needed)
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // send pause intent
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // stop player
                    intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE, each with a toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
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
                }
            }
        }
    }

    // convenience method for updating shuffle image and setting playlist and service shuffle mode values
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // update local playlist
        Playlist playlist = this.playlist;
        // Switching on reshuffles the local list; switching to SEQUENTIAL only records the mode
        // and does not reorder anything here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update playlist in service
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle unless the service playlist is identical to the local one
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    // The service's list is reshuffled only when its order differs from the local
                    // list's, so a list that already has the local order is not shuffled a second
                    // time.
                    servicePlaylist.shuffle();
                }

            }
        }

        // update shuffle indicator button
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // display optional toast message
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // convenience method for showing toast, reusing the same toast instance
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // create toast if not already created
            if (toast == null) {
                // One toast object is reused; setText plus show replaces the text of a toast
                // already on screen.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    // convenience method for updating shuffle icon image and color
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                // SHUFFLE only recolours and keeps the drawable the button already has; the other
                // modes reset the shuffle icon and use the inactive colour.
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // convenience method for updating playlist, audio service and shared pref repeat mode.
    // displays toast if value supplied in toastText variable
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        // The service gets the mode through its setter while the local playlist field is set
        // directly; the preference written below makes later getRepeatMode calls agree.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // set indicator image
        updateRepeatIcon(repeatMode);

        // save user setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // display toast if supplied
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // convenience method to update repeat image and color
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
            // active colour; OFF and anything else use the plain icon in the inactive colour.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // convenience method for showing permission rational dialog
    private void showPermissionRationale(String rationale,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument; the
        // cancel listener covers back presses and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private String getTypeLabel(int ringtoneType) {
        int labelId;

        // Only the three RingtoneManager types setTrackAsSound receives are accepted; any other
        // value throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    // sets the current time label
    private void setCurrentTimeText(String timeString) {
        // The view is looked up once and kept; without such a view the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    // convenience method to stop blinking time label and show it
    private void stopBlinking() {
        // Leaves the label visible so stopping during an invisible blink phase does not hide the
        // time.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // sets the total time label
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    // updates playlist and sends a play request for the track to the player service
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The local index is set before the item lookup, so it changes even when no play
            // request follows.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;

        // get PlaylistAdapter from recycler view
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, so nothing plays before an adapter exists or for a
            // row it does not have.
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {

            // update state
            audioService.setPlaylist(playlist);
            // The service receives this playlist with resume cleared, then a play intent with the
            // row index.
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            // send play intent (play action will create new player if needed)
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // make sure next refresh will set new track title
            trackTitleView = null;

            // bind to service if not bound
            if (!serviceBound) {
                // With trackTitleView just nulled, the next refresh rewrites the title; without a
                // connection the same play intent is used to bind, and the refresh then happens in
                // onServiceConnected.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // refresh play/pause button and track title
                refreshPlaybackUi();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service only counts when it plays this playlist; exactly one of Play and Pause
        // is left visible.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        // update play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // update pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // send save intent to playlist manager
    private void savePlaylist() {
        Intent intent = new Intent("com.example.audioplayer.Audio617415.PlaylistManager.action.SAVE", null, this, Audio617415_PlaylistManager.class);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio617415_playlist.json");
        // The playlist travels through the manager's static setter because the intent carries only
        // the file name; the PLAYLIST_SAVED answer needs no action.
        Audio617415_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // asks the playlist manager to load the saved playlist if it is not older than the given age
    private void loadPlaylist(long expirationDuration) {
        // The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.example.audioplayer.Audio617415.PlaylistManager.action.LOAD", null, this, Audio617415_PlaylistManager.class);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio617415_playlist.json");
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationDuration);
        startService(intent);
    }

    private void setCurrentTrackLabel(String trackTitle) {
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTrackTitle(String title) {
        // statusText changes together with the label so comparisons against no_track see what is
        // shown.
        statusText = title;

        // set track label
        setCurrentTrackLabel(title);
    }

    private void refreshPlaybackUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are live only while the service plays this activity's playlist; every other
            // case shows the idle state in the else branch.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // get the duration for the seekbar
                    seekBar.setMax(audioService.getDuration());

                    // set current track label
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is rewritten only when the label was not yet looked up, no
                        // status exists, or it reads no_track, so a label set from a broadcast,
                        // such as an error message, is kept while the view is cached.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeString;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    // show current time label
                    setCurrentTimeText(timeString);

                    // show total time label
                    int duration = audioService.getDuration();
                    // A duration of -1 means none is known and shows as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // continue updating seek bar if player is playing
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second position loop only while playing.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // seek in service when the user drags the seekbar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The listener is replaced on every refresh; only user drags act, seeking
                        // only while the service still plays this playlist at that moment, while
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // update service playback position
                                audioService.seekTo(progress);
                            }

                            // update current time view while tracking
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // update play/pause button to appropriate image
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // disable seekbar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // update play/pause button states
                updatePlayPauseButtons(false);

                // show zero for time labels
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // clear track label
                setTrackTitle(getString(R.string.no_track));

                // stop time blinking
                stopBlinking();

                // refresh playlist rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopRefreshAnimation() {
        // Collapsing the refresh item's action view ends the animation; the deferral flag is
        // cleared so a later menu creation does not start it again.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updateRefreshItem() {
        // With the refresh item present its action view is expanded at once; otherwise only the
        // flag is set and onCreateOptionsMenu starts the animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            startProgressWhenReady = false;
        } else {
            // menu item hasn't been created yet so set flag to update it when it is
            startProgressWhenReady = true;
        }
    }

    // true if the audio service is using this activity's playlist
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:  // track info
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo so a recreated
                                // activity does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3:
                // Progress dialog shown while track info is fetched; preparing it starts the
                // fetch.
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog so the next
                        // request builds a fresh one; with no task running the cancel changes
                        // nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // set up track info dialog
        if (id == 2) {
            // Runs on every showing, so each section reflects the current fields: a section
            // appears only with non-empty text, otherwise its heading, divider line and text are
            // hidden, and an empty title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is restored through post so it runs after the dialog's
                        // layout; it is only restored when a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {  // get info
            // set up and start task to get track info
            if (pendingTrack != null) {
                // Preparing the progress dialog starts the fetch that suits the item: stream
                // status for live streams, asset metadata for bundled files and uri metadata
                // otherwise, each reporting to a listener built with this activity and the item.
                final AudioItem item = pendingTrack;

                // Live streams fetch server status through Downloader, except for a url that
                // already failed, which shows just the item name with empty metadata.
                if (item.source.isLiveStream()) {
                    // stream: fetch the server status unless this url already failed
                    if (differsFromLastBadUrl(item.uri)) {
                        pendingTrack = item;
                        Downloader downloader = new Downloader(new Audio617415StreamInfoListener(this, item));
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                    } else {
                        // just show dialog with item name since we know this is a bad url
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // common listener to show the track info dialog and clear state
                    TrackInfoListener listener = new Audio617415TrackInfoListener(this, item);

                    pendingTrack = item;
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            // the asset may be inside the playlist's audio folder
                            String assetPath = item.uri;
                            // Assets are opened relative to the playlist's folder when it has one:
                            // folder audio and uri a.mp3 give audio/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and posts the
                            // failure runnable to the main-thread handler.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Audio617415OpenFailedRunnable(this, item));
                            }
                        }
                    } else {
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing pending, for example a restored progress dialog, the dialog is
                // dismissed with an "unable to get track info" toast.
                if (handler != null) {
                    handler.post(new Audio617415NoTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check shuffle mode menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Runs before each showing of the menu, checking the submenu entries that match the stored
        // shuffle and repeat modes; OFF stays selected if the mode matches no case.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // check repeat mode menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // cancel a running track info task
        if (trackInfoTask != null) {
            // The running fetch is cancelled, and the pending item and service reference are
            // dropped before the base class tears down.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The scroll position is saved on every pause so refreshPlaylistAdapter can scroll back
        // after recreation or a new playlist.
        super.onPause();

        // save playlist position
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status re-runs the
        // expansion, a SAVED status reloads the file with a maximum age of 86400000 milliseconds,
        // and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // get status of playlist
            PlaylistStatus status = Audio617415_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // load ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // checks cached files and updates cache states of the playlist's items
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reaches all state through it.
         */
        Audio617415 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing happens without a playlist or a bound cache service, and the result is then
            // false.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // With the player service bound, the pass reconciles cache entries and also marks
                // the current item; without it only the downloaded flags and DOWNLOADED states are
                // reconciled.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), and isSameTrack
                    // against it decides which rows count as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so a cancel from onStop or a
                    // newer sync ends it at the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Flag and file must agree: a downloaded entry whose file is gone,
                                // or with caching disabled, loses the flag; an entry in DOWNLOADED
                                // state without the flag gains it when the file exists and caching
                                // is on, or is reset to NONE. Example: flag true but file deleted
                                // gives setItemDownloaded false and changed true.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only with auto-download on; a
                                // PLAYING or STREAMING entry that is not the service's current
                                // item of this playlist is set to STOPPED.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // mark the item the service is playing or has paused
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The service's current item is then marked STREAMING or PLAYING
                                // while playing and PAUSED while paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A consistent downloaded entry is skipped through continue, as is
                                // any entry neither flagged nor in DOWNLOADED state, so changed
                                // only becomes true when a flag or state was actually corrected.
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag tells onPostExecute whether the rows need redrawing.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for a sync that was not cancelled and changed something, and
            // only while the list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
