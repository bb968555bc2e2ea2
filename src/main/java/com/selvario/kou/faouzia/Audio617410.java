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
 * Row taps and row context menus come back from PlaylistAdapter through the two listener
 * interfaces, and every control button shares onClick, which switches on the view id.
 */
public class Audio617410
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set only by cacheServiceConnection and kept after a disconnect. It is null before the first
     * bind, and in that case the cache menu actions send intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Filled in by audioServiceConnection and cleared in onDestroy. Most methods treat null as
     * having no player and skip their service calls.
     */
    private AudioService audioService;
    /**
     * The cache reconciliation currently running, if any. startCacheSync cancels it before
     * starting another, and onStop cancels it and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance, and PlaylistManagerReceiver with a list the manager broadcast. Comparisons with
     * the service's list go through isSameAs.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Read again from the player-type preference in every onStart.
     */
    private PlayerType playerType;
    /**
     * A request to start track 0 once both the list and the service are ready. onCreate sets it
     * false, and onServiceConnected or updateList clears it after acting on it.
     */
    private boolean playFirstTrack;
    private PendingRequest pendingRequest;
    private SeekBar seekBar;
    private SetRingtoneReceiver setRingtoneReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * True when the refresh spinner should start once the options menu exists. It is kept across
     * recreation under the key StartProgressWhenActionReady.
     */
    private boolean refreshActive;
    private boolean blinkOn;
    /**
     * Blinks the current-time label while this screen's list is paused; the runnable it drives is
     * defined in the constructor.
     */
    private BlinkTimer blinkController;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * places compare it with the no_track string to decide whether a real title is showing.
     */
    private String statusText;
    private ServiceConnection audioServiceConnection;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection;
    /**
     * This flag and the fields below it up to trackInfoItem hold the track-info dialog. The flag
     * is true while dialog 2 is up, the strings are the dialog's content, and trackInfoItem is the
     * item whose metadata is still being fetched. onSaveInstanceState saves them all and onCreate
     * restores them.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Together with pendingTrackIndex, this holds the kind (1 ringtone, 2 notification, 3 alarm)
     * and the row index of a sound request that waits for a permission answer. Both go back to -1
     * however the request ends.
     */
    private int permissionRequestCode;
    private int pendingTrackIndex;
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast;
    private int textColor;
    private int iconTintColor;
    /**
     * serviceBound means onServiceConnected has run, and serviceBindRequested means bindService
     * was called. onStart binds only when both are false, and onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean retainingInstance;
    private boolean serviceBindRequested;
    private boolean showRingtone;
    private boolean showNotificationSound;
    private boolean showAlarmSound;
    private boolean showShare;
    private boolean showShareAction;
    /**
     * Whether the options menu keeps its refresh item. It is set for lists that the playlist
     * manager expands.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item. It is null before the menu is built and when needRefreshAction is
     * false.
     */
    private MenuItem refreshItem;
    private final Handler handler;
    private int displayRotation;
    private int toolbarColor;
    /**
     * Row index from the AutoPlayTrack intent extra. It is used by onServiceConnected or
     * updateList, whichever first finds both the list and the service ready.
     */
    private int autoPlayTrack;
    private Runnable positionUpdater;
    /**
     * The metadata fetch behind the track-info progress dialog. It is cancelled when that dialog
     * is cancelled or the activity is destroyed.
     */
    InfoTask loadTask;
    /**
     * Stream urls are compared with this before their metadata is fetched, and it is saved and
     * restored with the instance state. Being volatile, every read sees the latest write from any
     * thread.
     */
    volatile String lastBadUrl;
    /**
     * Content view of track-info dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. onPrepareDialog applies it again after layout.
     */
    int trackInfoScrollY;
    /**
     * One checker shared by all instances. It is created in the static initializer and used by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Looked up once in onCreate and passed to AppInfo when share text falls back to the app name.
     */
    int accentColor;

    public Audio617410() {
        // Sentinel -1 values below mean "not set yet". accentColor is read in onCreate only while it
        // is -1. permissionRequestCode and pendingTrackIndex must both differ from -1 for
        // onActivityResult to resume a sound request. autoPlayTrack -1 means no track was asked to
        // autoplay.
        this.accentColor = -1;
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // textColor and iconTintColor start at this fixed colour value. applyThemeColors replaces
        // textColor only when the toolbar theme resolves or a colour is passed in, and then
        // derives iconTintColor from it.
        this.textColor = -536870913;
        this.iconTintColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.showRingtone = true;
        this.showNotificationSound = true;
        this.showAlarmSound = true;
        this.showShare = true;
        this.showShareAction = true;
        this.blinkOn = false;
        // The Handler is tied to the thread that builds the activity, the main thread, so
        // runnables posted through it run where views may be touched.
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Runs when the audio service binding completes. The binding is started from onStart, or
        // from playTrackAt when it binds again.
        this.audioServiceConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries a reference to the service, and the null checks that follow
                // cover a reference that yields null.
                Audio617410.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
                Audio617410.this.serviceBound = true;
                Audio617410.this.refreshPlaybackState();
                // A paused player on this screen's list is shown by blinking the elapsed time.
                if (Audio617410.this.audioService != null && Audio617410.this.isCurrentPlaying() && Audio617410.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    Audio617410.this.startBlink();
                }
                // Reconciles the two lists. If the service holds a non-empty list that isSameAs
                // this one, the screen adopts the service's instance, with its current index and
                // state, and hands it to the adapter. If the service has no list or an empty one,
                // it receives this screen's list. A different non-empty list in the service is
                // left alone.
                if (Audio617410.this.playlist != null && Audio617410.this.audioService != null) {
                    Playlist playlist2 = Audio617410.this.audioService.getPlaylist();
                    if (playlist2 != null && playlist2.size() != 0) {
                        if (Audio617410.this.playlist.isSameAs(playlist2)) {
                            Audio617410.this.playlist = playlist2;
                            // Both branches zero the service's resumePosition and turn its
                            // auto-resume off before any play request below.
                            Audio617410.this.audioService.resumePosition = 0;
                            Audio617410.this.audioService.setAutoResume(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio617410.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist2);
                            }
                        }
                    } else {
                        Audio617410.this.audioService.setPlaylist(Audio617410.this.playlist);
                        Audio617410.this.audioService.resumePosition = 0;
                        Audio617410.this.audioService.setAutoResume(false);
                    }
                    // An explicit autoplay index wins over playFirstTrack, and both requests are
                    // used up here. Unlike the same step in updateList, this one does not check
                    // whether the service is already playing something.
                    if (Audio617410.this.autoPlayTrack >= 0) {
                        Audio617410.this.playTrackAt(Audio617410.this.autoPlayTrack);
                        Audio617410.this.autoPlayTrack = -1;
                        Audio617410.this.playFirstTrack = false;
                    } else if (Audio617410.this.playFirstTrack) {
                        Audio617410.this.playTrackAt(0);
                        Audio617410.this.playFirstTrack = false;
                    }
                }
                // The indicators are redrawn from saved preferences even when no list is loaded
                // yet.
                Audio617410.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio617410.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio617410.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
                Audio617410.this.cacheBound = true;
                // switchTo and mergeAndDelete both run before startCacheSync, so the
                // reconciliation sees the cache store as it is after both calls.
                Audio617410.this.audioCacheService.switchTo("audio_cache.dat");
                Audio617410.this.audioCacheService.mergeAndDelete("Audio617410_cache.dat");
                Audio617410.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio617410.this.cacheBound = false;
                Audio617410.this.pendingRequest = null;
            }
        };
        // Each tick makes the label visible when blinkOn is true and invisible otherwise, then
        // flips the flag. Since blinkOn starts false, the first tick hides the time; stopBlink
        // makes it visible again.
        this.blinkController = new BlinkTimer(new Runnable(){

            @Override
            public final void run() {
                if (Audio617410.this.currentTimeView != null) {
                    TextView textView = Audio617410.this.currentTimeView;
                    textView.setVisibility(Audio617410.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                    Audio617410.this.blinkOn = !Audio617410.this.blinkOn;
                }
            }
        });
        this.positionUpdater = new Runnable(){

            @Override
            public final void run() {
                // Shows the service position. -1 means there is no position: the bar then gets -1,
                // which ProgressBar clamps to its minimum, and the label shows 0:00.
                if (Audio617410.this.audioService != null && Audio617410.this.seekBar != null) {
                    int n = Audio617410.this.audioService.getPosition();
                    if (n != -1) {
                        Audio617410.this.seekBar.setProgress(n);
                        Audio617410.this.setCurrentTime(TimeFormatter.format(n));
                    } else {
                        Audio617410.this.seekBar.setProgress(n);
                        Audio617410.this.setCurrentTime("0:00");
                    }
                    // The runnable posts itself again on the seek bar each second while the
                    // service plays, and the chain ends at the first check that finds it not
                    // playing. A later Playing state starts the chain again through
                    // refreshPlaybackState.
                    if (Audio617410.this.audioService.isPlaying()) {
                        Audio617410.this.seekBar.postDelayed(Audio617410.this.positionUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. Non-empty artist, album and year go in brackets in that
     * order, joined by commas: title Intro, artist Ann, no album and year 1999 gives "Intro (Ann,
     * 1999)", and album Live alone gives "Intro (Live)". Remote items get a space and their uri
     * appended. An item without a title uses its uri alone, and a null item, or one with neither
     * title nor uri, gives an empty text. The result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Takes the request kind (1 ringtone, 2 notification, 3 alarm; the same numbers as the
     * context-menu groups) and the track index. Both are stored before any asynchronous step so
     * the permission callbacks can finish the job.
     */
    private void setSoundWithPermission(int requestKind, int trackIndex) {
        this.permissionRequestCode = requestKind;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission, the request is handed to the permission flow and this method
        // returns with both pending fields still set. The kind itself is the permission request
        // code, so onRequestPermissionsResult maps 1, 2 and 3 back to a sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the explanation dialog comes first, and the
            // permission request follows only its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        // The request code is read back
                        // from the field. -1 is the positive button and requests the permission.
                        // The negative button, any other value and cancel all clear the pending
                        // request.
                        switch (n) {
                            default: {
                                Audio617410.this.permissionRequestCode = -1;
                                Audio617410.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio617410.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio617410.this.permissionRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: 
                        }
                        Audio617410.this.permissionRequestCode = -1;
                        Audio617410.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio617410.this.permissionRequestCode = -1;
                        Audio617410.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestKind);
            return;
        }
        // With the permission already held, the kind maps to a RingtoneManager type; kinds outside
        // 1 to 3 do nothing.
        switch (requestKind) {
            default: {
                break;
            }
            case 3: {
                this.setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            case 2: {
                this.setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 1: {
                this.setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        }
        // The pending request ends here whether or not setSound succeeded.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * maxAgeMillis is the maximum age handed to the manager. Callers pass 86400000 (24 × 60 ×
     * 60 × 1000, one day) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles; a not-loaded answer leads to expandPlaylist.
        Intent intent = new Intent("com.example.audioapp.Audio617410.PlaylistManager.action.LOAD", null, this, Audio617410_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio617410_playlist.json");
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream.
     */
    private void setStreamTrackInfo(AudioItem audioItem, TrackMetadata loadResult) {
        String info;
        // The result is compared by reference with TrackMetadata.empty(). The empty result that
        // onPrepareDialog passes for the last bad url therefore takes the else branch, and the
        // dialog shows only the item title and description. With metadata, the song title is
        // appended after a blank line, and the statistics become five lines: status, current and
        // unique listeners, peak, maximum and bitrate.
        if (loadResult != null && loadResult != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = loadResult.getSongTitle().length() > 0 ? audioItem.title + separator + separator + loadResult.getSongTitle() : audioItem.title;
            info = new StringBuilder()
                    .append(this.getString(loadResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            info = "";
        }
        // Artist, album and year are blanked, so onPrepareDialog hides those sections for streams.
        this.trackInfoShoutcast = info;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called when a metadata fetch finishes. loadTask and trackInfoItem are cleared at once, so a
     * save from this point on no longer marks a fetch as pending.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata loadResult) {
        this.loadTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // The dialog swap is posted through the handler, so it runs on the main thread
            // whichever thread reports the result. The progress dialog 3 is removed, which makes
            // the next request build a fresh one, and dialog 2 opens scrolled to the top.
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio617410.this.removeDialog(3);
                    Audio617410.this.setStreamTrackInfo(audioItem, loadResult);
                    Audio617410.this.trackInfoScrollY = 0;
                    Audio617410.this.showingTrackInfo = true;
                    Audio617410.this.showDialog(2);
                    Audio617410.this.differsFromLastBadUrl(audioItem.uri);
                }
            });
        }
    }

    // Steps of showTrackInfo that the tag helpers (TrackInfoListener, OpenFailedRunnable) take one by one.
    void clearTrackInfoTask() {
        this.loadTask = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        this.trackInfoItem = null;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into the label used in error toasts, and throws
     * IllegalArgumentException for any other value. setSound is the only caller, and its callers
     * pass only the three types handled here.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: 
        }
        return this.getString(R.string.ringtone);
    }

    /**
     * Shuffle off shows the shuffle icon in iconTintColor. Shuffle on keeps the icon already shown
     * and tints it with textColor. Any other mode resets both the icon and the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconTintColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.textColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, and shuffles each of them
     * when the mode is SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no screen list, or when
            // hasSameOrder reports that its order differs from the screen's list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // The mode is stored by name under PLAYLIST_MODE. commit writes synchronously, so the next
        // getSavedShuffleMode reads the new value.
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options-menu path passes null and shows no toast; the indicator button passes a
        // message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconTintColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in textColor. Any other mode resets the icon and the
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconTintColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.textColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.textColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter and the screen's list gets it directly.
     * REPEAT_MODE stores it by name for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the button value. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFilePresent(String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(this.audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Used when the app may not change system settings. Both pending fields are set first, because
     * the answer comes back through onActivityResult with request code 50.
     */
    private void showWriteSettingsDialog(int requestKind, int trackIndex) {
        this.permissionRequestCode = requestKind;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int n) {
                switch (n) {
                    default: {
                        Audio617410.this.permissionRequestCode = -1;
                        Audio617410.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen for this package's write-settings permission.
                        // onActivityResult resumes the request if the permission is granted there.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selvario.kou.faouzia"));
                        Audio617410.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: 
                }
                Audio617410.this.permissionRequestCode = -1;
                Audio617410.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio617410.this.permissionRequestCode = -1;
                Audio617410.this.pendingTrackIndex = -1;
            }
        });
    }

    /*
     * Hands the freshly loaded playlist to the audio service, keeping the
     * service's current track selected when both lists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            // A service without a list simply receives the new one below.
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // Playlist.prepare() is called before the lists are compared.
                Playlist.prepare();
                // Both callers assign the new list to the playlist field before calling, so this
                // compares the service's list with the new one. When they differ but isSameAs
                // still holds, the service's current track is located in the new list. When they
                // are not even the same list, the method returns and the service is left
                // untouched.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index carries over when its item is the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by uri; an item found at position 5 gives index 5. With no
                    // current item the index is -1.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects leaves the new list's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state before it replaces the
                // service's list.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, under listIndex in
     * this activity's own preferences, where updateList reads it back. The list's player state and
     * current index are stored with it.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == -1) {
                n = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", n);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list isSameAs this screen's list; it does not check whether anything
     * is playing. Most controls use it to choose between commanding the service and only moving
     * the selection on screen.
     */
    private boolean isCurrentPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23, and older versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE hides the
     * ringtone menu item and blocks ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the refresh item exists, the spinner starts now and refreshActive becomes false.
     * Without the item, refreshActive becomes true, and onCreateOptionsMenu starts the spinner
     * once the item exists.
     */
    private void startRefreshAnimation() {
        boolean bl = this.refreshItem == null;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
        this.refreshActive = bl;
    }

    /**
     * The seek bar is looked up again when onStop has dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshActive = false;
    }

    /**
     * One Toast is reused, so a new message replaces the text of the toast on screen instead of
     * queueing another one.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE. The scroll position goes instead to getPreferences,
     * which belongs to this activity alone.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.selvario.kou.faouzia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name and defaults to OFF when none is stored. The playlist, then the
     * service, then OFF are consulted only when the preferences are unavailable.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Playlist.RepeatMode repeatMode = sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Playlist.ShuffleMode shuffleMode = sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * False for a null url. With no bad url recorded, every non-null url counts as different.
     */
    private boolean differsFromLastBadUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * n is a text colour, or -1. For -1 the colour comes from the toolbar theme, and if that theme
     * does not resolve, the previous textColor stays. iconTintColor is the theme's secondary
     * colour for textColor, or textColor itself when the theme does not resolve.
     */
    private void applyThemeColors(int n) {
        if (n == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                n = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                this.textColor = n;
            }
        } else {
            this.textColor = n;
        }
        this.iconTintColor = this.textColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.iconTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), this.textColor);
        }
        // The transport buttons, title and times take textColor. Shuffle and repeat take
        // iconTintColor here, and updateShuffleIndicator and updateRepeatIndicator may tint them
        // again according to the mode.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.textColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.textColor);
        }
    }

    /**
     * Takes the track index and the sound type (1, 2 or 4). The real work happens in
     * SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void setSound(int trackIndex, int soundType) {
        // The checks run in this order: mounted external storage, a loaded list, an item at the
        // index, not a live stream, and telephony for ringtones. Each failure shows a long toast,
        // naming the sound type where the message needs it.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the list's folder and the type go to SetRingtoneService.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Redraws the controls from the service. The seek bar is looked up every time, and if it is
     * missing nothing else is updated, not even the title.
     */
    private void refreshPlaybackState() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // While the service plays this screen's list, the bar is enabled, and once the service
            // is prepared its max becomes the duration and the position and both times are shown.
            // A duration of -1 shows 0:00.
            if (this.audioService != null && this.isCurrentPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached yet, no text has
                    // been set, or no_track is showing.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int n = this.audioService.getPosition();
                    if (n != -1) {
                        this.seekBar.setProgress(n);
                        this.setCurrentTime(TimeFormatter.format(n));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    n = this.audioService.getDuration();
                    String totalTime = "0:00";
                    if (n != -1) {
                        totalTime = TimeFormatter.format(n);
                    }
                    this.setTotalTime(totalTime);
                    // Starts the once-a-second position updater while the service plays.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.positionUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A drag seeks the service only while this list is still the service's, but the
                // time label follows the drag either way. Progress changes made by code are
                // ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int n, boolean bl) {
                        if (bl && Audio617410.this.audioService != null) {
                            if (Audio617410.this.isCurrentPlaying()) {
                                Audio617410.this.audioService.seekTo(n);
                            }
                            Audio617410.this.setCurrentTime(TimeFormatter.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Otherwise the controls are reset to an idle no_track state and the rows are
                // redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only while playing
        // this screen's own list.
        boolean showPause = isPlaying && this.isCurrentPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so checks against no_track still work
     * before the layout is found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * This setter and the two next to it look their views up on first use and do nothing when the
     * layout lacks them.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void startBlink() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * The label is forced visible, because the blink may stop on its hidden phase.
     */
    private void stopBlink() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles the cache entries of this list in the background; onStop cancels it.
     */
    private void startCacheSync() {
        // Only one reconciliation runs at a time, and activity is set before execute so
        // doInBackground can read it.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getSavedShuffleMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }

    /**
     * Selects row n in the screen's list even when no service is bound. Playback starts only when
     * the adapter has an item at n and the service is known.
     */
    private void playTrackAt(int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(n) : null) != null && this.audioService != null) {
            // The service receives this screen's list, then a play intent with the row index.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Dropping the cached title view makes the next refreshPlaybackState rewrite the title
            // from the service.
            this.trackTitleView = null;
            // Without a live connection the service is bound again with flag 1, BIND_AUTO_CREATE,
            // and onServiceConnected performs the refresh. With one, the controls are refreshed
            // now.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, 1);
                return;
            }
            this.refreshPlaybackState();
        }
    }

    /**
     * Shows the current list. The adapter is created once with this screen's row layout and later
     * only given the new list; then the scroll position saved by savePosition is restored.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio617410));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int n = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(n);
            }
        }
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // Autoplay starts only if the service is stopped or is paused on another list, so it
        // never interrupts current playback. The request is cleared either way.
        if (this.autoPlayTrack >= 0) {
            boolean bl = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !bl) {
                this.playTrackAt(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            // playFirstTrack is cleared only when this point is reached, so while the list or the
            // service is missing it waits for a later call.
            if (!this.playFirstTrack) return;
            boolean bl = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !bl) {
                this.playTrackAt(0);
            }
        }
        this.playFirstTrack = false;
    }

    /**
     * The list travels through the manager's static current-playlist slot, so that slot must be
     * filled before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.audioapp.Audio617410.PlaylistManager.action.SAVE", null, this, Audio617410_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio617410_playlist.json");
        Audio617410_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Rebuilds the list from resource arrays through the manager. The skeleton list carries the
     * asset path, the saved modes and this class name as id, and the four resource array ids in
     * the intent name the files, titles, descriptions and types. The manager saves after expanding
     * and answers with PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.audioapp.Audio617410.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio617410_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio617410/playlist_1062943_841869_617410";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getSavedShuffleMode();
        builder.repeatMode = this.getSavedRepeatMode();
        builder.id = this.getClass().getName();
        Audio617410_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617410_track_files);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617410_track_titles);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617410_track_descriptions);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617410_track_types);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio617410_playlist.json");
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    @Override
    public final void onItemClick(int n) {
        // Negative positions are ignored; any other row is played through playTrackAt.
        if (n < 0) {
            return;
        }
        this.playTrackAt(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each item's group id names the action and its item id carries the row index, and
     * onContextItemSelected reads both back. The track-info item appears only when the row has an
     * item, and the ringtone item only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            AudioItem audioItem = this.playlist.getItem(n);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtone && this.hasTelephony()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationSound) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmSound) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShare) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
            // Playback and cache items (groups 11 to 19), each only where onContextItemSelected
            // acts on it.
            if (audioItem != null) {
                // For example, the current track, paused and with its file cached, gets Play,
                // Stop, Restart and Delete download but no Pause. A cacheable track that is
                // neither cached nor downloading gets both download items and Play.
                boolean current = this.isCurrentPlaying() && this.playlist.isCurrentIndex(n);
                boolean playing = current && this.audioService.isPlaying();
                boolean paused = current && this.audioService.isPaused();
                CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
                boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
                boolean cached = cacheItem.downloaded;
                if (audioItem.isCacheable() && !audioItem.source.isLiveStream() && !cached && !downloading) {
                    contextMenu.add(11, n, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, n, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    contextMenu.add(13, n, 0, R.string.audio_context_menu_cancel_download);
                }
                if (!playing) {
                    contextMenu.add(14, n, 0, R.string.audio_context_menu_play);
                }
                if (playing) {
                    contextMenu.add(16, n, 0, R.string.audio_context_menu_pause);
                }
                if (playing || paused) {
                    contextMenu.add(17, n, 0, R.string.audio_context_menu_stop);
                    contextMenu.add(18, n, 0, R.string.audio_context_menu_restart);
                }
                if (cached) {
                    contextMenu.add(19, n, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // super.onCreate runs first, and the views looked up below are expected to exist after it.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio617410_activity_title);
        // The music controls are inflated from a stub, and the stub is hidden if inflation yields
        // nothing.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id. onToolbarSwatchReady looks it up as
            // R.id.music_controls, so that id must be set in the music_controls layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since this view is dereferenced directly here and
        // in several other methods.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }
        boolean trackInfoPending;
        // trackInfoPending is true when a track-info dialog was showing or its metadata was still being fetched
        // before recreation.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored title is shown at once.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the intent carries no autoplay request.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstTrack = false;
        // When the manager is idle, an expandable list is loaded through it with a maximum age of
        // one day, or 0 when a track-info dialog was open or pending. A fixed list is built from
        // the resource arrays at once and shown without a manager round trip.
        if (!Audio617410_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio617410_track_types, R.array.Audio617410_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio617410/playlist_1062943_841869_617410";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio617410_track_files, R.array.Audio617410_track_titles, R.array.Audio617410_track_descriptions, R.array.Audio617410_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getSavedShuffleMode();
                resourceBuilder.repeatMode = this.getSavedRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updateList();
            }
        } else {
            // While the manager is busy its answer arrives later by broadcast. A fresh start works
            // out again whether the list is expandable, and an expansion in progress shows the
            // spinner.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio617410_track_types, R.array.Audio617410_track_files);
            }
            if (Audio617410_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // First theming pass; onToolbarSwatchReady may recolour the controls later.
        this.applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio617410_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 comes back from the write-settings screen opened by showWriteSettingsDialog.
        // If writing is now allowed and a request is pending, it resumes through
        // setSoundWithPermission, which may still ask for storage permission; otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int n = view.getId();
        // Play hands the screen's list to the service and starts the list's current index, or 0
        // with no list. Nothing happens before the service is bound.
        if (n == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (n == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (n == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (n == R.id.prev) {
            // When the service plays this list, previous and next go to the service. Otherwise
            // only the screen's selection moves and the rows are redrawn, and without a list a
            // toast reports it.
            if (this.isCurrentPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (n == R.id.next) {
            if (this.isCurrentPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (n == R.id.indicator_shuffle) {
            // Shuffle toggles between two states, based on the saved mode rather than the list's
            // own field.
            if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (n == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
            switch (this.getSavedRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int n = menuItem.getItemId();
        // Item ids here are row indexes, so an id of -1 goes straight to the base class.
        if (n == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Track info opens progress dialog 3, and onPrepareDialog starts the fetch for
            // trackInfoItem.
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        this.trackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Sound requests need the write-settings permission first and storage permission after
            // it, and both paths keep the kind and the row index pending. Groups 2 and 3 follow
            // the same steps.
            case 1: {
                if (this.showRingtone) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, n);
                        return true;
                    }
                    this.showWriteSettingsDialog(1, n);
                }
                return true;
            }
            case 2: {
                if (this.showNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, n);
                        return true;
                    }
                    this.showWriteSettingsDialog(2, n);
                }
                return true;
            }
            case 3: {
                if (this.showAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, n);
                        return true;
                    }
                    this.showWriteSettingsDialog(3, n);
                }
                return true;
            }
            // Share builds the text from the item and falls back to the app name when that text is
            // empty.
            case 4: {
                if (this.showShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(n);
                        if (audioItem != null) {
                            String text = this.getNowPlayingText(audioItem);
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Download-and-play. The play intent carries the row, the list id, the manager prefix,
            // the title when present and a second PendingIntent that loads this list from its
            // file; it is wrapped in a PendingIntent and handed to the download as its autoplay
            // action.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because PendingIntent
                        // matching ignores extras, and one tap's extras must not be merged into an
                        // earlier pending intent.
                        int requestCode = PendingIdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.selvario.kou.faouzia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", n);
                        playIntent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_MANAGER_PREFIX", Audio617410_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.selvario.kou.faouzia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio617410_PlaylistManager.createLoadIntent(this, "Audio617410_playlist.json");
                        playIntent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is queued directly; otherwise
                        // a DOWNLOAD intent starts the service with the same autoplay intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.player.extra.AUTOPLAY", true);
                            intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(intent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Download only, through the bound service or through a DOWNLOAD intent with autoplay
            // off.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.example.player.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                return true;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the row.
            case 14: 
            case 15: {
                this.playTrackAt(n);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause, and stop below, act only on the current row of the list the service is
            // playing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Restart seeks the current row to 0. For any row, the cache service's download
            // progress for its url is reset to 0 when that service is bound, and the rows are
            // redrawn after either change.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setDownloadProgress(this.playlist.urlAt(n), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setDownloadProgress(this.playlist.urlAt(n), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the download through the bound service or through a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.example.player.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            // Dialog 3 is the indeterminate progress shown while metadata loads. Cancelling it
            // cancels the fetch and removes the dialog, so the next request builds a new one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio617410.this.loadTask != null) {
                            Audio617410.this.loadTask.cancel(true);
                            Audio617410.this.loadTask = null;
                            Audio617410.this.trackInfoItem = null;
                            Audio617410.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: 
        }
        // Dialog 2 is the track-info dialog. Its view is kept in trackInfoView for onPrepareDialog
        // and onSaveInstanceState, and closing it clears showingTrackInfo.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int n) {
                Audio617410.this.showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio617410.this.showingTrackInfo = false;
            }
        }).create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) with its icon, or removed from
        // the menu.
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshActive) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled and the service reference is dropped.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean bl;
        switch (menuItem.getItemId()) {
            // This screen always answers the go-to-current item with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bl = true;
                break;
            }
            // The scroll position is saved before the list is rebuilt.
            case R.id.refresh: {
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                bl = true;
                break;
            }
            // The repeat items change the mode only with a loaded list; otherwise they go on to
            // the base class.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            // Share prefers the service's now-playing text once the service is prepared, whichever
            // list it plays, and appends the uri for remote items. Otherwise it uses the screen's
            // current item, and last of all the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                bl = true;
                break;
            }
            // These set the mode but leave bl false, so the base class also receives the item.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                bl = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                bl = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                bl = true;
                break;
            }
            default: {
                bl = false;
                break;
            }
        }
        if (!bl) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is stored each time the screen leaves the foreground.
        this.savePosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int n, Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // Dialog 2 is filled from the track-info fields only while showingTrackInfo is set.
        // Artist, album, year, stream statistics and description each have a heading, a divider
        // and a text view, all shown when the value is non-empty and hidden otherwise.
        if (n == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) return;
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll is applied after layout by posting to the scroll view.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable(){

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio617410.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            return;
        }
        // Dialog 3 starts the fetch for trackInfoItem, or reports that there is no track when it
        // is null.
        if (n != 3) return;
        final AudioItem item = this.trackInfoItem;
        if (item != null) {
            if (item.source.isLiveStream()) {
                // A live stream's metadata is fetched unless its url equals lastBadUrl. In that
                // case the info dialog opens at once with an empty result.
                if (this.differsFromLastBadUrl(item.uri)) {
                    this.trackInfoItem = item;
                    Downloader streamMetadataTask = new Downloader(new Audio617410StreamInfoListener(this, item));
                    this.loadTask = streamMetadataTask;
                    streamMetadataTask.execute(new String[]{item.uri});
                    return;
                }
                this.showTrackInfo(item, TrackMetadata.empty());
                return;
            }
            // Other items use TrackInfoListener: asset files go through AssetMetadataTask,
            // everything else through MetadataTask on the uri.
            this.trackInfoItem = item;
            TrackInfoListener listener = new Audio617410TrackInfoListener(this, item);
            // The asset path is folder/url, or url alone when the folder is null or empty, or
            // when no list has arrived yet (a recreation before the manager's list returns).
            if (item.isAsset()) {
                AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                this.loadTask = assetMetadataTask;
                try {
                    String url = item.uri;
                    String folder = this.playlist != null ? this.playlist.folder : null;
                    String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                    assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    this.loadTask = null;
                    this.trackInfoItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Audio617410OpenFailedRunnable(this, item));
                    }
                    return;
                }
            }
            MetadataTask urlMetadataTask = new MetadataTask(listener);
            this.loadTask = urlMetadataTask;
            urlMetadataTask.execute(new String[]{item.uri});
            return;
        }
        // With no item, NoTrackInfoRunnable is posted instead.
        if (this.handler != null) {
            this.handler.post(new Audio617410NoTrackInfoRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes; for repeat,
        // the off entry is the default.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                int n = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(n);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setSoundWithPermission. A grant continues with the stored
        // row index; a denial, or an empty result as for an interrupted request, does nothing.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
        }
        // The pending request is cleared after every result, including request codes this screen
        // did not send.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Expandable lists only: status EXPANDED rebuilds the list, SAVED loads it with a one-day
        // maximum age, and any other status leaves it.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio617410_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the track-info state, the bad stream url, the refresh state and the title for
        // onCreate. trackInfoItem is stored only while a fetch is pending, and the dialog's scroll
        // only while the dialog shows.
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with a START intent unless it is already bound or binding;
        // flag 1 is BIND_AUTO_CREATE.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.selvario.kou.faouzia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        // cacheBound records whether bindService accepted the request, and cacheServiceConnection
        // sets it again once connected.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and clears the field, so each is registered once per start.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.faouzia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvario.kou.faouzia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvario.kou.faouzia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvario.kou.faouzia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvario.kou.faouzia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selvario.kou.faouzia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = AudioCacheService.getBroadcastFilter();
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audioapp.Audio617410.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.audioapp.Audio617410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.audioapp.Audio617410.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.audioapp.Audio617410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.audioapp.Audio617410.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // On a first start this runs before the service connects and shows the idle state until
        // onServiceConnected refreshes again.
        this.refreshPlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio617410_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still waiting for its connection, or left after a disconnect, is undone too.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again, and the spinner
        // stops.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int n, int n2) {
        // n is the toolbar colour, applied to the music controls background unless it is -1. n2
        // goes to applyThemeColors, where -1 means resolving from the theme.
        if (n != -1) {
            this.toolbarColor = n;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        // Created once when the class loads.
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Registered in onStart and unregistered in onStop like the others; its onReceive takes no
     * action.
     */
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For a loaded list, whether to push it to the service is decided before the field
            // changes: true when the service has no list or plays the list this screen showed. The
            // saved modes override those in the loaded list. The list is then synced, shown, saved
            // back and redrawn, and a paused player on it starts the blink.
            if ("com.example.audioapp.Audio617410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                if (Audio617410.this.audioService == null || Audio617410.this.audioService.getPlaylist() != null && !Audio617410.this.audioService.getPlaylist().isSameAs(Audio617410.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio617410.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio617410.this.getSavedShuffleMode();
                Playlist loaded = Audio617410_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio617410.this.playlist = loaded;
                    Audio617410.this.playlist.repeatMode = repeatMode;
                    Audio617410.this.playlist.shuffleMode = shuffleMode;
                    Audio617410.this.syncServicePlaylist(Audio617410.this.playlist);
                    Audio617410.this.updateList();
                    Audio617410.this.updateModeIndicators();
                    Audio617410.this.savePlaylist();
                    if (updateService) {
                        Audio617410.this.audioService.setPlaylist(Audio617410.this.playlist);
                        Audio617410.this.audioService.resumePosition = 0;
                    }
                    Audio617410.this.refreshPlaybackState();
                    if (Audio617410.this.audioService != null && Audio617410.this.isCurrentPlaying() && Audio617410.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio617410.this.startBlink();
                    }
                }
                return;
            }
            // With no stored list, the list is rebuilt from resources.
            if ("com.example.audioapp.Audio617410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio617410.this.expandPlaylist();
                return;
            }
            // An expanded list is handled like a loaded one but not saved again, and the spinner
            // stops even when no list arrived.
            if ("com.example.audioapp.Audio617410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio617410.this.audioService == null || Audio617410.this.audioService.getPlaylist() != null && !Audio617410.this.audioService.getPlaylist().isSameAs(Audio617410.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio617410.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio617410.this.getSavedShuffleMode();
                Playlist expanded = Audio617410_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio617410.this.playlist = expanded;
                    Audio617410.this.playlist.repeatMode = repeatMode;
                    Audio617410.this.playlist.shuffleMode = shuffleMode;
                    Audio617410.this.syncServicePlaylist(Audio617410.this.playlist);
                    Audio617410.this.updateList();
                    Audio617410.this.updateModeIndicators();
                    if (updateService) {
                        Audio617410.this.audioService.setPlaylist(Audio617410.this.playlist);
                        Audio617410.this.audioService.resumePosition = 0;
                    }
                }
                Audio617410.this.stopRefreshAnimation();
                return;
            }
            // A saved list needs nothing here; among errors, only ERROR_EXPANDING has an effect,
            // stopping the spinner.
            if (!"com.example.audioapp.Audio617410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.example.audioapp.Audio617410.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING: 
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio617410.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selvario.kou.faouzia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are ignored entirely.
            if (!Audio617410.this.isCurrentPlaying()) {
                return;
            }
            // Preparing shows the new title and the pause button and resets the position. Stopped
            // resets the bar and blanks a real title. Playing redraws everything, which starts the
            // position updater again. Paused shows play and blinks the time. The rows are redrawn
            // after any state.
            if ("com.selvario.kou.faouzia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selvario.kou.faouzia.extra.STATE");
                intent.getIntExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing: {
                        if (Audio617410.this.audioService != null) {
                            Audio617410.this.setTrackTitle(Audio617410.this.audioService.getNowPlayingText());
                        }
                        Audio617410.this.updatePlayPauseButtons(true);
                        Audio617410.this.stopBlink();
                        if (Audio617410.this.seekBar != null) {
                            Audio617410.this.seekBar.setProgress(0);
                        }
                        Audio617410.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio617410.this.resetSeekBar();
                        Audio617410.this.updatePlayPauseButtons(false);
                        Audio617410.this.stopBlink();
                        if (Audio617410.this.statusText != null && !Audio617410.this.statusText.equals(Audio617410.this.getString(R.string.no_track))) {
                            Audio617410.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio617410.this.refreshPlaybackState();
                        Audio617410.this.updatePlayPauseButtons(true);
                        Audio617410.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        Audio617410.this.updatePlayPauseButtons(false);
                        Audio617410.this.startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio617410.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.selvario.kou.faouzia.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar only while it is cached.
                if (Audio617410.this.seekBar != null) {
                    int n = intent.getIntExtra("com.selvario.kou.faouzia.extra.SEEK_POSITION", 0);
                    Audio617410.this.seekBar.setProgress(n);
                    Audio617410.this.setCurrentTime(TimeFormatter.format(n));
                }
                return;
            }
            if ("com.selvario.kou.faouzia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selvario.kou.faouzia.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text that arrives while the service is stopped
                // and a real title is showing blanks the title.
                if (text != null && text.length() != 0) {
                    if (Audio617410.this.audioService != null && Audio617410.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio617410.this.statusText != null && !Audio617410.this.statusText.equals(Audio617410.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio617410.this.getString(R.string.no_track);
                }
                Audio617410.this.setTrackTitle(text);
                return;
            }
            // An error message replaces the title; TRACK_CHANGED needs nothing here.
            if (!"com.selvario.kou.faouzia.broadcast.TRACK_CHANGED".equals(action) && "com.selvario.kou.faouzia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selvario.kou.faouzia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio617410.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every track in the list with the files on disk, reading the
     * activity's fields from the worker thread that runs doInBackground.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio617410 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing is reconciled without a list and a bound cache service.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With the audio service known, the pass also tracks which item it plays.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each track, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A local entry stays marked downloaded only while caching is enabled and with
                            // its file present.
                            if (cacheItem.downloaded) {
                                if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag gets the flag when the file
                                // is present and caching is on, and is set back to NONE otherwise.
                                if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued playable non-live items are handed to the
                            // downloader.
                            if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                // Otherwise a PLAYING or STREAMING record on anything but the
                                // service's current item becomes STOPPED.
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item is marked STREAMING or PLAYING while playing and PAUSED
                        // while paused, even when it has no cache record yet. For example, while
                        // the service streams row 2, row 2 becomes STREAMING, and a PLAYING record
                        // left on row 5 becomes STOPPED.
                        if (isCurrent && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled, by the
                    // same rules.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.uri;
                        if (!activity.audioCacheService.hasItem(url)) continue;
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.downloaded) {
                            if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) continue;
                            activity.audioCacheService.setItemDownloaded(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                activity.audioCacheService.setItemDownloaded(url, true);
                            } else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The rows are redrawn only when a record changed and the task was not cancelled.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
