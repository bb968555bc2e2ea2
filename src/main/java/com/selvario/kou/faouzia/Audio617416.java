/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, shuffle and repeat controls,
 * and drives playback through a bound AudioService while a bound AudioCacheService keeps records
 * of downloaded copies of tracks. onStart binds both services and registers local broadcast
 * receivers, and onStop undoes all of it. The service connection callbacks either hand the
 * activity's Playlist to the player or adopt the player's matching one, so both work on one
 * object. The playlist is built directly from resource arrays, or loaded and expanded by
 * Audio617416_PlaylistManager, which passes the result through its static current-playlist slot
 * and announces it by broadcast. Shuffle and repeat choices live in a named SharedPreferences file
 * and are pushed to both playlists, and row context menus encode the action in the group id and
 * the track index in the item id.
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

public class Audio617416
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultFlag = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached for the key passed there.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches it to resume the ringtone flow.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * The three PERMISSIONS_ codes serve both as request codes for the storage permission prompt
	 * and as the selector of the sound type in requestRingtonePermission and
	 * onRequestPermissionsResult: 1 ringtone, 2 notification, 3 alarm.
	 */
	private static final int PERMISSIONS_RINGTONE = 1;
	private static final int PERMISSIONS_NOTIFICATION = 2;
	private static final int PERMISSIONS_ALARM = 3;
	/**
	 * Dialog ids and permission request codes are handled in separate switches, so sharing the
	 * value 3 with PERMISSIONS_ALARM does not mix them; DIALOG_TRACK_INFO, declared at the end, is
	 * 2.
	 */
	private static final int DIALOG_PENDING_TRACK_INFO = 3;
	/**
	 * A permission request in progress: the sound type code and the playlist index it applies to.
	 * Both are -1 when nothing is pending, and onActivityResult resumes the flow only when both
	 * are set.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Background color from the toolbar swatch, set in onToolbarSwatchReady and painted on the
	 * music controls bar.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and it is passed along when the
	 * app name is fetched for share text.
	 */
	private int accentColor = -1;
	/**
	 * Color for active icons and for the time and title text. applyToolbarColors replaces it, and
	 * tintedIconColor becomes the theme's secondary color derived from it, used for indicators
	 * whose mode is off.
	 */
	private int normalIconColor = 0xDFFFFFFF;
	private int tintedIconColor = normalIconColor;
	/**
	 * Overwritten in onStart from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called. Together they keep onStart from binding a second time while a
	 * connection is pending, and let onStop unbind even if the connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder wraps a reference to the running AudioService; the block below checks the
			// result for null before using the service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist hand-off; refreshPlayerUi does its own null and
			// same-playlist checks, so it shows the idle state when the service is playing another
			// playlist.
			refreshPlayerUi();

			if(audioService != null)
			{
				// A service paused on this playlist starts the blinking of the elapsed time, the
				// same cue the Paused broadcast gives.
				if(isPlayingPlaylist())
				{
					AudioService.PlayerState state = audioService.getState();
					if(state == AudioService.PlayerState.Paused)
					{
						if(blinkHelper != null) blinkHelper.start();
					}
				}

				if(playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if(servicePlaylist == null || servicePlaylist.size() == 0)
					{
						// the service has no playlist or an empty one, so hand it ours
						audioService.setPlaylist(playlist);
						// Position zero with auto-resume off means the next play request starts
						// the chosen track from its beginning instead of resuming a stored
						// position.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
					} else
					{
						// if our playlist is the same as the service's playlist, use the service's one
						if(playlist.isSameAs(servicePlaylist))
						{
							// From here on the activity and the service share one Playlist object,
							// so index and state changes made by the service show in the list; the
							// adapter is pointed at the same object.
							playlist = servicePlaylist;
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// A track index from the AutoPlayTrack extra takes precedence over
					// autoPlayPending. Both are reset after use, so a later reconnection does not
					// start playback again; for example AutoPlayTrack 2 plays the third row once.
					if(pendingTrackIndex >= 0)
					{
						playTrackAt(pendingTrackIndex);
						pendingTrackIndex = -1;
						autoPlayPending = false;
					} else if(autoPlayPending)
					{
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}

			// Indicators are redrawn from the stored modes once the service is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Background pass that brings each playlist entry's cache record in line with the files on
	 * disk and, when the player is bound, with the player's current track. doInBackground returns
	 * a Boolean telling whether any record changed, and onPostExecute then redraws the list.
	 * cacheConnection starts a new task on every connection after cancelling the previous one, and
	 * onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object[] playlists)
		{
			boolean changed = false;
			if(playlist != null && audioCacheService != null)
			{
				// Both settings are read once per pass, so a change made during a pass takes
				// effect on the next one.
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if(audioService != null)
				{
					// When the player is on another playlist, isCurrent is computed against an
					// empty placeholder item, and it is acted on only together with
					// playingPlaylist.
					boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for(int i = 0; i < count; i++)
					{
						// Checked per item so cancel(true) from onStop or a new connection ends
						// the loop early; records already changed stay changed, and onPostExecute
						// discards the result.
						if(isCancelled()) break;

						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// An entry flagged as downloaded keeps that flag only while
								// caching is enabled, it has a file name and the file exists. If
								// caching is off or the name is empty, exists stays false and the
								// flag is cleared.
								if (cacheItem.downloaded)
								{
									// pinned item - make sure its file exists in the cache
									boolean exists = false;
									if (cachingEnabled && audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
										exists = file.exists();
									}
									if (!exists)
									{
										audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isCacheable = false;
									if (cachingEnabled && audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
										isCacheable = file.exists();
									}
									if (isCacheable)
									{
										audioCacheService.setItemDownloaded(uri, true);
									} else
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// QUEUED entries start downloading only when auto-download is on
								// and the item is cacheable and not a live stream.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLiveStream())
									{
										audioCacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// stop items that are no longer the current track of the playing playlist
									if (!playingPlaylist || !isCurrent)
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// mark the current track of the playing playlist with the player's state
							if (playingPlaylist && isCurrent)
							{
								// Player state maps to record state as follows: playing a stream
								// gives STREAMING, playing a file gives PLAYING, paused gives
								// PAUSED. In any other player state cache stays null and the
								// record is left as it was.
								CacheItem.CacheState state = CacheItem.CacheState.NONE;
								AudioCacheService cache = null;
								if (audioService.isPlaying())
								{
									cache = audioCacheService;
									if (audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									} else
									{
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (audioService.isPaused())
								{
									cache = audioCacheService;
									state = CacheItem.CacheState.PAUSED;
								}
								if (cache != null)
								{
									cache.setItemStatus(uri, state);
									changed = true;
								}
							}
						}
					}
				} else
				{
					// the audio service isn't bound, so only check the cached files
					int count = playlist.size();
					// Same two file checks as the branch above, without the QUEUED downloads and
					// playing-state updates, which need the player.
					for(int i = 0; i < count; i++)
					{
						if(isCancelled()) break;

						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									// pinned item - make sure its file exists in the cache
									boolean exists = false;
									if (cachingEnabled && audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
										exists = file.exists();
									}
									if (!exists)
									{
										audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isCacheable = false;
									if (cachingEnabled && audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
										isCacheable = file.exists();
									}
									if (isCacheable)
									{
										audioCacheService.setItemDownloaded(uri, true);
									} else
									{
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if(playlist != null)
			{
				AudioCacheService cache = audioCacheService;
			}

			// Boxed so onPostExecute can read it back from the untyped AsyncTask result.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object output)
		{
			Boolean changed = (Boolean) output;
			// A task cancelled after its background work finished does not redraw the list.
			if(isCancelled()) return;

			if(changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {}

		Audio617416 activity;
	}

	/**
	 * Shows the progress action view on the refresh item. Before onCreateOptionsMenu has created
	 * that item, only refreshAnimating is set, and onCreateOptionsMenu calls this again once the
	 * item exists, which sets the flag back to false.
	 */
	private void startRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		refreshAnimating = refreshMenuItem == null;
	}

	/**
	 * Collapses the progress action view if the menu item exists and clears the deferred flag
	 * either way, so a later menu creation does not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Builds the share text for one track: the title with any album, artist and year in
	 * parentheses, then the URI for remote items. Example: title Intro, no album, artist Ann and
	 * an empty year give Intro (Ann); with a remote URI U the text becomes Intro (Ann) U. With no
	 * title the URI alone is used, and the result always goes through the listening_to format
	 * string, even when the track text is empty.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackString = "";
		if(item != null)
		{
			String description = item.title;
			if(description != null && description.length() > 0)
			{
				String album = item.album;
				boolean hasAlbumName = album != null && album.length() > 0;

				String artist = item.artist;
				boolean hasArtist = artist != null && artist.length() > 0;

				String shoutcast = item.year;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

				// Parts are joined with commas in the fixed order album, artist, year, and a part
				// that is null or empty is left out.
				if(hasAlbumName || hasArtist || hasShoutcast)
				{
					String info = description + " (";
					if(hasAlbumName)
					{
						info += album;
						if(hasArtist)
						{
							info += ", " + artist;
						}
						if(hasShoutcast)
						{
							info += ", " + shoutcast;
						}
					} else if(hasArtist)
					{
						info += artist;
						if(hasShoutcast)
						{
							info += ", " + shoutcast;
						}
					} else if(hasShoutcast)
					{
						info += shoutcast;
					}

					description = info + ")";
				}

				if(item.isRemote())
				{
					trackString = (description.length() > 0 ? description + " " : description) + item.uri;
				} else
				{
					trackString = description;
				}
			} else if(item.uri != null && item.uri.length() > 0)
			{
				trackString = item.uri;
			}
		}

		return getString(R.string.listening_to, trackString);
	}

	/**
	 * Callers pass the track index; it arrives as the trackIndex argument of
	 * setRingtoneFor. The pending fields carry the request across the rationale dialog and the
	 * permission callback. They return to -1 once the request is handled or declined.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
		pendingPermissionCode = requestCode;
		pendingPermissionTrack = trackIndex;

		// Without storage permission the request goes either through the rationale dialog or
		// straight to the system prompt; the answer arrives in onRequestPermissionsResult with the
		// same code.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								switch (i)
								{
									case DialogInterface.BUTTON_POSITIVE:
										{
											String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
											// The listener runs after this method has returned, so
											// it reads the code from the pending field rather than
											// the argument.
											ActivityCompat.requestPermissions(Audio617416.this, perms, pendingPermissionCode);
										}
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										{
											pendingPermissionCode = -1;
											pendingPermissionTrack = -1;
										}
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								pendingPermissionCode = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else
			{
				String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, perms, requestCode);
			}
		} else
		{
			// Permission already granted: the sound is set at once and nothing stays pending. A
			// code matching no case is simply cleared.
			switch (requestCode)
			{
				case PERMISSIONS_RINGTONE:
					{
						setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case PERMISSIONS_NOTIFICATION:
					{
						setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case PERMISSIONS_ALARM:
					{
						setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
			}
			pendingPermissionCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks Audio617416_PlaylistManager to load the saved playlist file, passing the largest
	 * acceptable age of the saved copy in milliseconds. The outcome returns as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, which expands from
	 * resources in the second case.
	 */
	private void loadPlaylist(long maxTimeAgeMsecs)
	{
		Intent intent = new Intent("com.selvario.kou.faouzia.Audio617416.PlaylistManager.action.LOAD",
				null, this, Audio617416_PlaylistManager.class);
		intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeAgeMsecs);
		startService(intent);
	}

	/**
	 * The inflated body of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the track info dialog displays; they are saved in the
	 * instance state bundle so the dialog can be rebuilt after recreation, and a null or empty
	 * field hides its section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the track whose info is being fetched and pendingTask the task fetching it;
	 * the progress dialog's cancel and onDestroy cancel the task, and pendingItem is saved across
	 * recreation.
	 */
	AudioItem pendingItem;
	InfoTask pendingTask;
	/**
	 * URI of a stream whose status page is not fetched again; onPrepareDialog skips the download
	 * when the item's URI equals it.
	 */
	volatile String lastBadUrl;

	// may be called from a worker thread
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Cleared before posting, so a progress dialog cancel arriving meanwhile finds no task to
		// cancel.
		pendingTask = null;
		pendingItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PENDING_TRACK_INFO);
					// TrackMetadata.empty() is compared by reference; it marks the case where no
					// status page was fetched, and then only the item title is shown.
					if(metadata != null && metadata != TrackMetadata.empty())
					{
						String newlineChars = System.getProperty("line.separator");

						String title;
						if(metadata.getSongTitle().length() > 0)
						{
							title = item.title + newlineChars +
									newlineChars + metadata.getSongTitle();
						} else
						{
							title = item.title;
						}
						trackInfoTitle = title;

						trackInfoShoutcast = getString(metadata.streamStatus != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) +
								newlineChars +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
								newlineChars +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								newlineChars +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								newlineChars +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog opens scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					differsFromLastBadUrl(item.uri);
				}
			});
		}
	}

	// may be called from a worker thread
	private boolean differsFromLastBadUrl(String url)
	{
		// Returns false for null or for the URI recorded in lastBadUrl. That field is volatile
		// because this may run off the UI thread.
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant it
	 * receives; cancelling with back or an outside touch goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder b =
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, onClickListener)
						.setNegativeButton(android.R.string.cancel, onClickListener)
						.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = b.create();
		dialog.show();
	}

	/**
	 * Stores the pending request before showing the dialog so onActivityResult can resume it. OK
	 * opens the system screen for modifying system settings, and its return with
	 * REQUEST_WRITE_SETTINGS re-enters requestRingtonePermission, which then asks for storage
	 * permission.
	 */
	private void requestWriteSettingsPermission(final int requestPermissionCode, final int trackIndex)
	{
		pendingPermissionCode = requestPermissionCode;
		pendingPermissionTrack = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch(i)
						{
							case DialogInterface.BUTTON_POSITIVE:
								{
									Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									// The package URI makes the settings screen open on this app's
									// own entry.
									intent.setData(Uri.parse("package:com.selvario.kou.faouzia"));
									startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								}
								break;
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingPermissionCode = -1;
									pendingPermissionTrack = -1;
								}
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionCode = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Reset to false in onCreate; when true, track 0 is played once the service and the playlist
	 * are both available.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the instance is retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null whenever the menu has no refresh item, either because needRefreshAction is false or
	 * because the menu is not created yet.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	/**
	 * True when the playlist is expandable; it decides whether the refresh item stays in the menu
	 * and is saved across recreation.
	 */
	private boolean needRefreshAction;

	private ServiceRequest serviceRequest;
	/**
	 * Cache service connection. On connect it points the service at the cache file, passes the
	 * activity's own cache file name to mergeAndDelete, and starts a CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Runs before the merge and the sync task, so both see the cache after the switch to
			// AUDIO_CACHE_FILENAME.
			audioCacheService.switchTo(AUDIO_CACHE_FILENAME);
			audioCacheService.mergeAndDelete("Audio617416_cache.dat");

			// bring the playlist's cache entries in line with the cache files and the player
			if(cacheTask != null) cacheTask.cancel(true);
			// The task reads audioCacheService, audioService and playlist from the activity while
			// it runs.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio617416.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			serviceRequest = null;
		}
	};

	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private AudioCacheService audioCacheService;
	private AudioService audioService;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle; compared with the no_track string to decide whether a
	 * title may be overwritten, and saved across recreation.
	 */
	String statusText;

	/**
	 * Handles the control bar buttons. Play hands this playlist to the service and starts it at
	 * the playlist's current index, or 0 without a playlist. Pause and stop forward to the
	 * service. Previous and next go to the service only when it is playing this playlist;
	 * otherwise they move the list's selection locally and redraw.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null) return;

		AudioService service = audioService;

		switch (view.getId())
		{
			case R.id.play:
				{
					if(service != null)
					{
						service.setPlaylist(playlist);
						service.resumePosition = 0;

						Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
						intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case R.id.pause:
				{
					if(service != null)
					{
						startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
					}
				}
				break;
			case R.id.stop:
				{
					if(service != null)
					{
						startService(new Intent(service.getStopAction(), null, this, service.getClass()));
					}
				}
				break;
			case R.id.prev:
				{
					// isPlayingPlaylist is true only with a non-null audioService, and service is
					// a copy of that field taken above, so it is non-null in this branch.
					if(isPlayingPlaylist())
					{
						startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
					} else
					{
						if(playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						} else
						{
							Toast.makeText(Audio617416.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case R.id.next:
				{
					if(isPlayingPlaylist())
					{
						startService(new Intent(service.getNextAction(), null, this, service.getClass()));
					} else
					{
						if(playlist != null)
						{
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						} else
						{
							Toast.makeText(Audio617416.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case R.id.indicator_shuffle:
				{
					// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
					// switches to SEQUENTIAL.
					Playlist.ShuffleMode currentMode = getShuffleMode();
					if(currentMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				break;
			case R.id.indicator_repeat:
				{
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
					// new mode.
					Playlist.RepeatMode currentMode = getRepeatMode();
					switch (currentMode)
					{
						case OFF:
							{
								setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							}
							break;
						case ONE_TRACK:
							{
								setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							}
							break;
						case ALL_TRACKS:
							{
								setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							}
							break;
					}
				}
				break;
		}
	}
	/**
	 * AUDIO_CACHE_FILENAME is the file the cache service switches to on connect; PLAYLIST_FILENAME
	 * names this screen's saved playlist in the load, save and expand requests.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String PLAYLIST_FILENAME = "Audio617416_playlist.json";

	/**
	 * Lookups of the play and pause buttons, filled lazily by onCreate and updatePlayPauseButtons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True while the track info dialog is up; cleared by its OK button or by cancel, and saved so
	 * recreation keeps it.
	 */
	boolean showingTrackInfo;
	/**
	 * Reads the stored mode, SEQUENTIAL by default. valueOf never returns null, so the fallbacks
	 * to the playlist's or the service's mode apply only when prefs is null; a stored name that is
	 * not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));

		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			} else
			{
				AudioService service = audioService;
				if(service != null)
				{
					mode = service.getShuffleMode();
				} else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));

		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.repeatMode;
			} else
			{
				AudioService service = audioService;
				if(service != null)
				{
					mode = service.getRepeatMode();
				} else
				{
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Named preferences file for the shuffle and repeat modes, under PLAYLIST_MODE and
	 * REPEAT_MODE. The list position and player state go to the activity's own getPreferences file
	 * instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.example.player.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, redraws the indicator, stores
	 * it with a synchronous commit so the next getRepeatMode reads the new value, and toasts the
	 * message when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		AudioService service = audioService;
		if(service != null) service.setRepeatMode(mode);
		if(this.playlist != null) this.playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(null != message && message.length() > 0) showToast(message);
	}

	/**
	 * Applies a shuffle mode to the local and the service's playlist and persists it. Choosing
	 * SHUFFLE reshuffles the local playlist every time, even when it was already shuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist playlist1 = playlist;
		if(playlist1 != null)
		{
			playlist1.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist1.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		AudioService service = audioService;
		if(service != null)
		{
			servicePlaylist = service.getPlaylist();
		}
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is reshuffled only when there is no local playlist or
				// hasSameOrder reports an order different from the local one.
				if(playlist1 == null || !servicePlaylist.hasSameOrder(playlist1))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(null != message && message.length() > 0) showToast(message);
	}

	/**
	 * One Toast instance is reused, so a new message updates its text and shows it instead of
	 * queuing another toast behind the first.
	 */
	private void showToast(String msg)
	{
		if(msg != null && msg.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * customColor -1 selects the toolbar theme's text color, or keeps the current normalIconColor
	 * if the theme attribute is absent. tintedIconColor is then derived as the theme's secondary
	 * color, and each control gets one of the two: play, pause, previous, next and the time and
	 * title texts get the normal color, shuffle and repeat get the tinted one until
	 * updateShuffleIndicator or updateRepeatIndicator recolors an active mode.
	 */
	private void applyToolbarColors(int customColor)
	{
		int newColor;
		if(customColor == -1)
		{
			int themeToolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeToolbarId != 0)
			{
				newColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeToolbarId));
			} else
			{
				newColor = normalIconColor;
			}
		} else
		{
			newColor = customColor;
		}

		normalIconColor = newColor;

		// Without a toolbar theme the tinted color equals the normal color, so active and inactive
		// indicators look alike.
		tintedIconColor = normalIconColor;
		int themeToolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeToolbarId != 0)
		{
			tintedIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeToolbarId),
					normalIconColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setColorFilter(normalIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setColorFilter(normalIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null)
		{
			trackTitleView.setTextColor(normalIconColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null)
		{
			currentTimeView.setTextColor(normalIconColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setColorFilter(normalIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setColorFilter(normalIconColor,
					PorterDuff.Mode.SRC_IN);
		}

		// tint the shuffle indicator
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(tintedIconColor,
					PorterDuff.Mode.SRC_IN);
		}

		// tint the repeat indicator
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(tintedIconColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if(totalTimeView != null)
		{
			totalTimeView.setTextColor(normalIconColor);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the tinted color; SHUFFLE only switches to the normal
	 * color and keeps the drawable already set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					{
						shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
						shuffleIndicator.setColorFilter(tintedIconColor, PorterDuff.Mode.SRC_IN);
					}
					break;
				case SHUFFLE:
					{
						shuffleIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					}
					break;
				default:
					{
						shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
						shuffleIndicator.setColorFilter(tintedIconColor, PorterDuff.Mode.SRC_IN);
					}
					break;
			}
		}
	}

	/**
	 * OFF shows the repeat icon tinted; ONE_TRACK swaps to the repeat-one icon and ALL_TRACKS to
	 * the plain repeat icon, both ending in the normal color so the active mode stands out.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			switch (mode)
			{
				case OFF:
					{
						repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						repeatIndicator.setColorFilter(tintedIconColor, PorterDuff.Mode.SRC_IN);
					}
					break;
				case ONE_TRACK:
					{
						repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
						repeatIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					}
					break;
				case ALL_TRACKS:
					{
						repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
								R.attr.colorPrimary));
						repeatIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
					}
					break;
				default:
					{
						repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
						repeatIndicator.setColorFilter(tintedIconColor, PorterDuff.Mode.SRC_IN);
					}
					break;
			}
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * worker callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate, -1 before that.
	 */
	private int lastRotation = -1;

	/**
	 * Track to auto-play from the AutoPlayTrack intent extra, -1 for none. It is consumed by
	 * onServiceConnected or refreshPlaylistAdapter, whichever runs first with both playlist and
	 * service present.
	 */
	private int pendingTrackIndex = -1;
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio617416_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Only the write-settings return is handled here. With the permission now granted and a
	 * request pending, the flow resumes with the storage permission step; if it is still missing,
	 * the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if(pendingPermissionCode != -1 && pendingPermissionTrack != -1)
				{
					requestRingtonePermission(pendingPermissionCode, pendingPermissionTrack);
				}
			} else
			{
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Setup order matters: the music controls stub is inflated before the buttons are looked up,
	 * the RecyclerView and its layout manager exist before refreshPlaylistAdapter runs, and saved
	 * state is restored before the playlist decision because showingTrackInfo and pendingItem
	 * influence it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio617416_activity_title);

		// install the music controls...
		ViewStub musicControlsStub =
				(ViewStub) findViewById(R.id.music_controls);
		if(musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's root with the id it has in its own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			if(musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		RecyclerView rv = recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView that adapter changes do not change its own size, letting it skip
		// a layout pass for them.
		rv.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		rv.setLayoutManager(layoutManager);

		if(accentColor == -1)
		{
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean fetchingTrackInfo;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
			lastBadUrl = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_URL);
			// A track whose info was still being fetched when the activity went away; its presence
			// counts as fetching track info below.
			pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_FETCHING_TRACK_INFO);
			fetchingTrackInfo = pendingItem != null;

			trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
			if(statusText != null) setTrackTitle(statusText);

			refreshAnimating = savedInstanceState.getBoolean(BUNDLE_KEY_REFRESH_ANIMATING);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
		} else
		{
			fetchingTrackInfo = false;
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, the playlist source is decided now; while it is loading or
		// expanding, its broadcast delivers the playlist later and only the refresh state is set
		// up here.
		if(!Audio617416_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio617416_track_types, R.array.Audio617416_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;

				// reload from scratch while track info is shown or being fetched, otherwise accept a day-old copy
				boolean needExpansion = showingTrackInfo || fetchingTrackInfo;
				long maxTimeAge = needExpansion ? 0L : 86400000L;
				loadPlaylist(maxTimeAge);
			} else
			{
				// Non-expandable playlists are built synchronously from the four resource arrays
				// under a fixed asset path, with the stored modes and the class name as id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio617416/playlist_1062943_841869_617416";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio617416_track_files,
						R.array.Audio617416_track_titles,
						R.array.Audio617416_track_descriptions,
						R.array.Audio617416_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();

				refreshPlaylistAdapter();
			}
		} else
		{
			// On a fresh start the flag is computed here; after recreation it was already restored
			// from the bundle.
			if(savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio617416_track_types, R.array.Audio617416_track_files);
			}

			// The menu may not exist yet, in which case startRefreshAnimation only records that
			// the animation is wanted.
			if(Audio617416_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) lastRotation = display.getRotation();

		// -1 selects the theme colors; onToolbarSwatchReady may call this again with colors from
		// the swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two managed dialogs. The track info dialog keeps its inflated view in
	 * trackInfoView, and both its OK button and cancel clear showingTrackInfo. The indeterminate
	 * progress dialog shown while fetching can be cancelled, which stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

					dialog = new android.support.v7.app.AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dlgInterface,
										int i)
								{
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								public void onCancel(DialogInterface dlgInterface)
								{
									showingTrackInfo = false;
								}
							})
							.create();
				}
				break;
			case DIALOG_PENDING_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							// Acts only while a fetch is running; removeDialog discards the
							// managed dialog so the next request builds a fresh one.
							if(pendingTask != null)
							{
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(DIALOG_PENDING_TRACK_INFO);
							}
						}
					});

					dialog = progressDialog;
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share entry is pinned to the toolbar with its icon when sharing is enabled and removed
	 * otherwise. The refresh entry is kept only when needRefreshAction is set, and a refresh
	 * animation requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if(share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshAnimating) startRefreshAnimation();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base class's menu hook with the same inflater and false as its last
		// argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	protected void onDestroy()
	{
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		// release the reference on destroy
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles toolbar items. Refresh stores the list position, then asks the manager to expand the
	 * playlist again. Share uses the service's now-playing text and remote URI when the service is
	 * prepared, otherwise the local current track, and falls back to the app name. The shuffle
	 * items leave handled false, so the base class also sees them after the mode changes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
			case R.id.refresh:
				{
					savePlaybackState();
					expandPlaylist();
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
			case R.id.stop:
				{
					AudioService service = audioService;
					if(service != null)
					{
						startService(new Intent(service.getStopAction(), null, this, service.getClass()));
					}
					handled = true;
				}
				break;
			case R.id.share:
				{
					String shoutcastPlayingMessage = "";
					AudioService service = audioService;
					if(service != null && service.isPrepared())
					{
						String trackTitle = service.getNowPlayingText();
						if(trackTitle != null && trackTitle.length() > 0 &&
								!trackTitle.equals(getString(R.string.no_track)))
						{
							shoutcastPlayingMessage = getString(R.string.listening_to, trackTitle);
						}
						AudioItem currentItem = service.getCurrentItem();
						if(currentItem != null && currentItem.isRemote())
						{
							if(shoutcastPlayingMessage.length() > 0)
							{
								shoutcastPlayingMessage += " ";
							}
							shoutcastPlayingMessage += currentItem.uri;
						}
					} else
					{
						Playlist playlist1 = playlist;
						if(playlist1 != null && playlist1.getCurrentIndex() != -1)
						{
							shoutcastPlayingMessage = describeTrack(playlist1.getCurrentItem());
						}
					}

					if(shoutcastPlayingMessage.length() == 0)
					{
						shoutcastPlayingMessage = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shoutcastPlayingMessage);
					startActivity(shareIntent);

					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				}
				break;
			case R.id.shuffle_mode_on:
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				}
				break;
			case R.id.repeat_mode_off:
				{
					// Repeat entries act only with a playlist present; without one they fall
					// through to the base class.
					if(playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						handled = true;
					}
				}
				break;
			case R.id.repeat_mode_all:
				{
					if(playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						handled = true;
					}
				}
				break;
			case R.id.repeat_mode_single:
				{
					Playlist playlist1 = playlist;
					if(playlist1 != null)
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
						handled = true;
					}
				}
				break;
		}

		if(!handled)
		{
			return super.onOptionsItemSelected(item) ? true : false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stored on every pause, so the list position and current track are written whenever the
		// activity leaves the foreground.
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Fills a managed dialog each time it is shown. For track info it writes the title, falling
	 * back to track_has_no_title, and for artist, album, year, stream status and description shows
	 * heading, divider line and text together when the value is non-empty and hides all three
	 * otherwise. For the progress dialog it starts the fetch suited to the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		View titleHl;
		View titleLine;
		View titleView;

		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case DIALOG_TRACK_INFO:
				{
					// Nothing is filled unless the dialog is meant to be showing and its view was
					// inflated by onCreateDialog.
					if(!showingTrackInfo || trackInfoView == null) return;

					titleView = trackInfoView.findViewById(R.id.title_text);
					if(titleView != null && titleView instanceof TextView)
					{
						String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title);
						((TextView) titleView).setText(titleText);
					}

					titleHl = trackInfoView.findViewById(R.id.artist_heading);
					titleLine = trackInfoView.findViewById(R.id.artist_line);
					titleView = trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist == null || trackInfoArtist.length() <= 0)
					{
						if(titleHl != null) titleHl.setVisibility(View.GONE);
						if(titleLine != null) titleLine.setVisibility(View.GONE);
						if(titleView != null) titleView.setVisibility(View.GONE);
					} else
					{
						if(titleHl != null) titleHl.setVisibility(View.VISIBLE);
						if(titleLine != null) titleLine.setVisibility(View.VISIBLE);
						if(titleView != null)
						{
							((TextView) titleView).setText(trackInfoArtist);
							titleView.setVisibility(View.VISIBLE);
						}
					}

					titleHl = trackInfoView.findViewById(R.id.album_heading);
					titleLine = trackInfoView.findViewById(R.id.album_line);
					titleView = trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
					{
						if(titleHl != null) titleHl.setVisibility(View.GONE);
						if(titleLine != null) titleLine.setVisibility(View.GONE);
						if(titleView != null) titleView.setVisibility(View.GONE);
					} else
					{
						if(titleHl != null) titleHl.setVisibility(View.VISIBLE);
						if(titleLine != null) titleLine.setVisibility(View.VISIBLE);
						if(titleView != null)
						{
							((TextView) titleView).setText(trackInfoAlbum);
							titleView.setVisibility(View.VISIBLE);
						}
					}

					titleHl = trackInfoView.findViewById(R.id.year_heading);
					titleLine = trackInfoView.findViewById(R.id.year_line);
					titleView = trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear == null || trackInfoYear.length() <= 0)
					{
						if(titleHl != null) titleHl.setVisibility(View.GONE);
						if(titleLine != null) titleLine.setVisibility(View.GONE);
						if(titleView != null) titleView.setVisibility(View.GONE);
					} else
					{
						if(titleHl != null) titleHl.setVisibility(View.VISIBLE);
						if(titleLine != null) titleLine.setVisibility(View.VISIBLE);
						if(titleView != null)
						{
							((TextView) titleView).setText(trackInfoYear);
							titleView.setVisibility(View.VISIBLE);
						}
					}

					titleHl = trackInfoView.findViewById(R.id.shoutcast_heading);
					titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
					titleView = trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
					{
						if(titleHl != null) titleHl.setVisibility(View.GONE);
						if(titleLine != null) titleLine.setVisibility(View.GONE);
						if(titleView != null) titleView.setVisibility(View.GONE);
					} else
					{
						if(titleHl != null) titleHl.setVisibility(View.VISIBLE);
						if(titleLine != null) titleLine.setVisibility(View.VISIBLE);
						if(titleView != null)
						{
							((TextView) titleView).setText(trackInfoShoutcast);
							titleView.setVisibility(View.VISIBLE);
						}
					}

					titleHl = trackInfoView.findViewById(R.id.description_heading);
					titleLine = trackInfoView.findViewById(R.id.description_line);
					titleView = trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription == null || trackInfoDescription.length() <= 0)
					{
						if(titleHl != null) titleHl.setVisibility(View.GONE);
						if(titleLine != null) titleLine.setVisibility(View.GONE);
						if(titleView != null) titleView.setVisibility(View.GONE);
					} else
					{
						if(titleHl != null) titleHl.setVisibility(View.VISIBLE);
						if(titleLine != null) titleLine.setVisibility(View.VISIBLE);
						if(titleView != null)
						{
							((TextView) titleView).setText(trackInfoDescription);
							titleView.setVisibility(View.VISIBLE);

							// restore the previous scroll position once laid out
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								// Posted so the scroll happens after the new text has been laid
								// out.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;

			case DIALOG_PENDING_TRACK_INFO:
				{
					final AudioItem itemRef = pendingItem;
					if(itemRef == null)
					{
						// With no pending item the dialog is removed and unable_to_get_track_info shown. This is posted
						// because the dialog is still being prepared at this point.
						if(handler != null)
						{
							handler.post(new Audio617416NoTrackInfoRunnable(this));
						}
						return;
					}

					if(itemRef.source.isLiveStream())
					{
						// streams get their info from the stream's status page
						if(!differsFromLastBadUrl(itemRef.uri))
						{
							showTrackInfo(itemRef, TrackMetadata.empty());
						} else
						{
							pendingItem = itemRef;
							// pendingTask is set before execute so the progress dialog's cancel
							// can stop the download.
							Downloader downloader = new Downloader(new Audio617416StreamInfoListener(this, itemRef));
							pendingTask = downloader;
							downloader.execute(new String[]{itemRef.uri});
						}
					} else
					{
						// files get their info from their tags
						pendingItem = itemRef;
						Audio617416TrackInfoListener callback = new Audio617416TrackInfoListener(this, itemRef);

						if(itemRef.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							pendingTask = assetTask;
							try
							{
								String file = itemRef.uri;
								// Asset paths are relative to the playlist folder when it has one;
								// folder music with URI a.mp3 opens music/a.mp3.
								String subDir = playlist != null ? playlist.folder : null;
								if(subDir != null && !"".equals(subDir))
								{
									file = subDir + "/" + file;
								}
								AssetFileDescriptor afd = getAssets().openFd(file);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch(IOException e)
							{
								// After a failed open nothing is pending any more, and a runnable
								// is posted to report the failure for this item.
								e.printStackTrace();

								pendingTask = null;
								pendingItem = null;

								if(handler != null)
								{
									handler.post(new Audio617416OpenFailedRunnable(this, itemRef));
								}
							}
						} else
						{
							// Any other file has its tags read from its URI.
							MetadataTask metadataTask = new MetadataTask(callback);
							pendingTask = metadataTask;
							metadataTask.execute(new String[]{itemRef.uri});
						}
					}
				}
				break;
		}
	}

	// slots the track info helpers call: the task is done, the dialog shows new data from the top,
	// the item is no longer pending
	void clearTrackInfoTask()
	{
		pendingTask = null;
	}

	void updateTrackInfoDisplay()
	{
		trackInfoScrollY = 0;
	}

	void clearTrackInfoItem()
	{
		pendingItem = null;
	}

	/**
	 * Checks the submenu entries matching the stored modes; any repeat mode other than ONE_TRACK
	 * and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// check shuffle item
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int modeMenuId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(modeMenuId);
				if(menuItem != null) menuItem.setChecked(true);
			}
		}

		// check repeat mode item
		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int modeMenuId = R.id.repeat_mode_off;
				switch(mode)
				{
					case ONE_TRACK:
						modeMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeMenuId = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(modeMenuId);
				if(menuItem != null) menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code names the sound type, while the track index comes from
	 * pendingPermissionTrack, set when the request began. A denial sets nothing, and the pending
	 * pair is cleared after every result, including results passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSIONS_RINGTONE:
				{
					boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
					if(isGranted)
					{
						setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case PERMISSIONS_NOTIFICATION:
				{
					boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
					if(isGranted)
					{
						setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case PERMISSIONS_ALARM:
				{
					boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
					if(isGranted)
					{
						setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				{
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
		}

		pendingPermissionCode = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * On return to an expandable playlist, the manager's status picks the refresh: EXPANDED
	 * expands again from resources, SAVED reloads the saved copy if it is at most a day old
	 * (86400000 ms), and any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio617416_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The timer's runnable flips the elapsed-time view between visible and invisible on each tick
	 * while paused; stopStatusBlink ends it and leaves the view visible.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and elapsed time from the service, then reposts itself one second later
	 * while the service is playing. The loop ends when playback stops, audioService is null or
	 * onStop clears seekBar; a position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			AudioService service = audioService;
			if(service == null) return;

			if(seekBar != null)
			{
				int seekPosition = service.getPosition();

				// update the seek bar...
				if(seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					String msg = TimeFormatter.format(seekPosition);
					setCurrentTime(msg);
				} else
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}

				if(service.isPlaying())
				{
					// update again in one second
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the instance is carried over a configuration change; onPause clears it.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate restores: the item whose info was being fetched, lastBadUrl, the track
	 * info dialog contents and scroll position, the refresh flags and the status text. The scroll
	 * position is written only while the dialog is showing; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if(pendingItem != null)
		{
			savedInstanceState.putParcelable(BUNDLE_KEY_FETCHING_TRACK_INFO, pendingItem);
		}

		savedInstanceState.putString(BUNDLE_KEY_LAST_BAD_URL, lastBadUrl);

		savedInstanceState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(BUNDLE_KEY_REFRESH_ANIMATING, refreshAnimating);
		savedInstanceState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Feature switches for the row context menu; each gates both adding its entry and acting on it
	 * in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Whether the playlist comes from the playlist manager; set in onCreate or restored, it
	 * decides the saving in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Binds the audio service once per start, binds the cache service, and registers the four
	 * local receivers, each only if not already registered. refreshPlayerUi then shows the idle
	 * state until onServiceConnected redraws with the service.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.selvario.kou.faouzia.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound)
		{
			// bindService reports whether binding started, so a failed bind leaves cacheBound
			// false and onStop does not try to unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.selvario.kou.faouzia.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selvario.kou.faouzia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selvario.kou.faouzia.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selvario.kou.faouzia.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selvario.kou.faouzia.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if(audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selvario.kou.faouzia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selvario.kou.faouzia.Audio617416.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selvario.kou.faouzia.Audio617416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selvario.kou.faouzia.Audio617416.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selvario.kou.faouzia.Audio617416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selvario.kou.faouzia.Audio617416.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		if(cacheReceiver == null)
		{
			IntentFilter filter = AudioCacheService.getBroadcastFilter();
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		refreshPlayerUi();
	}

	/**
	 * Reverses onStart. An expandable playlist is saved first unless the manager is already saving
	 * or expanding. Dropping trackTitleView makes refreshPlayerUi rewrite the title later, and
	 * clearing seekBar ends the progress loop.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable)
		{
			if(!Audio617416_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound || bindRequested)
		{
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if(cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	transient private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * bgColor -1 means the swatch gave no background, leaving the controls bar as it is; textColor
	 * goes to applyToolbarColors, where -1 again selects the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		if(bgColor != -1)
		{
			toolbarColor = bgColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible and the layout
	 * manager returns -1, plus the local playlist's player state and current index, in the
	 * activity's own preferences. refreshPlaylistAdapter scrolls back to listIndex.
	 */
	private void savePlaybackState()
	{
		LinearLayoutManager layoutManager = this.layoutManager;
		if(layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			int listIndex = firstVisiblePosition == -1 ? 0 : firstVisiblePosition;

			SharedPreferences p = getPreferences(MODE_PRIVATE);
			if(p != null)
			{
				SharedPreferences.Editor editor = p.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);

					Playlist playlist1 = playlist;
					if(playlist1 != null)
					{
						editor.putString("playerState", playlist1.playerState.name());
						editor.putInt("currentTrack", playlist1.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Shows exactly one of play and pause; pause appears only when the service is playing and the
	 * playlist it plays is this one.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isCurrentAudioPlaying = isPlaying && isPlayingPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(isCurrentAudioPlaying)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(isCurrentAudioPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A playlist carrying the
	 * path, expand mode, modes and id is placed in the manager's current-playlist slot first, and
	 * the intent carries the array resource ids, the file name and a request to save after
	 * expanding. Completion arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, both
	 * of which stop the refresh animation.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.selvario.kou.faouzia.Audio617416.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio617416_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio617416/playlist_1062943_841869_617416";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio617416_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617416_track_files);
		intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617416_track_titles);
		intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617416_track_descriptions);
		intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617416_track_types);
		intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The playlist travels through the manager's static slot rather than the intent, so it is set
	 * before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.selvario.kou.faouzia.Audio617416.PlaylistManager.action.SAVE",
				null, this, Audio617416_PlaylistManager.class);
		intent.putExtra("com.selvario.kou.faouzia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio617416_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// carries the service's current track and state over to a newly loaded playlist
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist is not equal to the current one but is the same
				// playlist as the new one, the new playlist's index moves to the service's track.
				// The service's own index is kept if it still points at the service's current
				// item; otherwise the item is searched by identity, then by URI. Example: index 4
				// pointing at another track and the item found at 2 by URI set index 2; -1 leaves
				// the index untouched.
				if(!servicePlaylist.isEqualTo(playlist))
				{
					// A service on some other playlist is left alone and is not given the new
					// playlist.
					if(!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if(trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if(currentTrack != null)
						{
							trackIndex = newPlaylist.indexOf(currentTrack);
							if(trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else
						{
							trackIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied whenever the service has a playlist, whether or not
				// the index was moved.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if("com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if("com.selvario.kou.faouzia.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reacts to the manager's broadcasts. A loaded or expanded playlist replaces the local one
	 * with the stored modes applied, is synced with the service, and is handed to the service when
	 * the service had no playlist or the same one. NOT_LOADED falls back to expanding from
	 * resources, and an expanding error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.selvario.kou.faouzia.Audio617416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the local playlist is replaced, by comparing the service's
				// playlist with the old one; it can be true only when audioService was non-null,
				// which covers the setPlaylist call further down.
				boolean isServicePlaylistSame = false;
				AudioService service = audioService;
				if(service != null)
				{
					Playlist servicePlaylist = service.getPlaylist();
					isServicePlaylistSame = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio617416_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is saved back with the current modes; in the expanded case
					// the manager was already asked to save through the SAVE_AFTER_EXPANDING
					// extra.
					savePlaylist();

					if(isServicePlaylistSame)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlayerUi();

					if(audioService != null)
					{
						if(isPlayingPlaylist())
						{
							AudioService.PlayerState state = audioService.getState();
							if(state == AudioService.PlayerState.Paused)
							{
								if(blinkHelper != null) blinkHelper.start();
							}
						}
					}
				}
			} else if("com.selvario.kou.faouzia.Audio617416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			} else if("com.selvario.kou.faouzia.Audio617416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isServicePlaylistSame = false;
				AudioService service = audioService;
				if(service != null)
				{
					Playlist servicePlaylist = service.getPlaylist();
					isServicePlaylistSame = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio617416_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(isServicePlaylistSame)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if("com.selvario.kou.faouzia.Audio617416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if("com.selvario.kou.faouzia.Audio617416.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.selvario.kou.faouzia.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							{
								stopRefreshAnimation();
							}
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use or points it at the current playlist, scrolls to the stored
	 * list position, then starts a pending auto-play if playlist and service both exist. A pending
	 * index plays only when the service is stopped, or paused on a different playlist, and is
	 * consumed either way. Example: with the service paused on this playlist, AutoPlayTrack 3 is
	 * dropped and the paused track stays.
	 */
	private void refreshPlaylistAdapter()
	{
		RecyclerView listView = recyclerView;
		if(listView == null) return;

		if(listView.getAdapter() == null)
		{
			listView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio617416));
		} else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
			if(adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if(p != null)
		{
			int listIndex = p.getInt("listIndex", 0);
			LinearLayoutManager layoutManager = this.layoutManager;
			if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		// start a pending auto-play once both the playlist and the service are available
		if(playlist != null && audioService != null)
		{
			if(pendingTrackIndex >= 0)
			{
				boolean isServicePlaylistSame = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() ||
						audioService.isPaused() && !isServicePlaylistSame)
				{
					playTrackAt(pendingTrackIndex);
				}
				pendingTrackIndex = -1;
			} else if(autoPlayPending)
			{
				boolean isServicePlaylistSame = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() ||
						audioService.isPaused() && !isServicePlaylistSame)
				{
					playTrackAt(0);
				}
			} else return;
			autoPlayPending = false;
		}
	}

	/**
	 * Plays a row. The index is set on the local playlist first; if the adapter is missing or has
	 * no item there, nothing is sent to the service. Otherwise the service gets this playlist, the
	 * PLAY action starts with the index, the cached title view is dropped so the new title is
	 * written, and a binding is requested with the same intent if none exists.
	 */
	private void playTrackAt(int trackIndex)
	{
		if(playlist != null) playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = listAdapter != null ?
				listAdapter.getItem(trackIndex) : null;
		if(item == null) return;

		AudioService service = audioService;
		if(service != null)
		{
			service.setPlaylist(playlist);
			service.resumePosition = 0;
			service.setAutoResume(false);

			Intent intent = new Intent(service.getPlayAction(),
					null,
					this,
					service.getClass());
			intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX",
					trackIndex);
			startService(intent);

			trackTitleView = null;

			if(!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Redraws the controls bar from the service. When the service plays this playlist it enables
	 * the seek bar, sets its range to the duration once prepared, writes the title if none is
	 * shown, fills elapsed and total time, restarts the progress loop while playing and installs a
	 * fresh seek listener. Otherwise everything returns to the idle no_track state.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar == null) return;

		if(audioService != null && isPlayingPlaylist())
		{
			seekBar.setEnabled(true);
			if(audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is written only when there is no cached view, no text yet or the
				// no_track placeholder, so text set by a broadcast is kept.
				if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				String timeText;
				if(seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					timeText = TimeFormatter.format(seekPosition);
				} else
				{
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTime(timeText);

				int duration = audioService.getDuration();
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				if(audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else
			{
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only on this playlist's track; the time label
					// follows the thumb in both cases.
					if(fromUser && audioService != null)
					{
						if(isPlayingPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopStatusBlink();

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds a row's context menu. The group id carries the action and the item id the row
	 * position, which onContextItemSelected reads back. Codes: 6 info, 1 ringtone (only with a
	 * phone), 2 notification, 3 alarm, 4 share, 11 download and play, 12 download, 13 cancel
	 * download, 14 play, 16 pause, 17 stop, 18 restart, 19 delete download.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);

			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if(ringtoneEnabled && hasCellularPhone())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

		// The playback and cache entries are offered only where onContextItemSelected acts on them.
		if(item != null)
		{
			// current holds only for the service's current track of this playlist while not
			// stopped, and implies a non-null audioService; each later use of audioService sits
			// behind current or is skipped by !current short-circuiting. Example: the current
			// track paused gives Play, Stop and Restart; playing gives Pause, Stop and Restart.
			boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();
			CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
			boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
			boolean cached = cacheItem.downloaded;
			// Download entries appear only for a cacheable, non-live item with no cached copy and
			// no download queued or running.
			if(item.isCacheable() && !item.source.isLiveStream() && !cached && !downloading)
			{
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
			if(downloading)
			{
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			if(!current || audioService.isPaused())
			{
				menu.add(14, position, 0, R.string.audio_context_menu_play);
			}
			if(current && audioService.isPlaying())
			{
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
			}
			if(current)
			{
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_restart);
			}
			if(cached)
			{
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	/**
	 * Evaluates to audio_event.
	 */
	private static String getEventName()
	{
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for messages; any other value throws
	 * IllegalArgumentException, and the callers here pass only the three supported types.
	 */
	private String getTypeLabel(int ringtoneType)
	{
		String typeLabel;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeLabel;
	}

	private void setCurrentTime(String timeString)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found, so a later refresh still knows
	 * which title was meant to show.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	@Override
	public void onItemClick(int position)
	{
		if(position < 0) return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private void setTotalTime(String timeString)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Handles player broadcasts, all ignored unless the service is playing this playlist. State
	 * changes update buttons, seek bar, blink and title and then redraw the list; position,
	 * now-playing text and error messages each update their own view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if(!isPlayingPlaylist())
			{
				// the broadcast is about another playlist, so ignore it
				return;
			}

			if("com.selvario.kou.faouzia.broadcast.STATE_CHANGED".equals(action))
			{
				// The state arrives by its enum name; valueOf throws for a name that is not a
				// PlayerState constant.
				String stateName = intent.getStringExtra("com.selvario.kou.faouzia.extra.STATE");
				intent.getIntExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);

				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch(state)
				{
					case Stopped:
						{
							if(seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							updatePlayPauseButtons(false);

							stopStatusBlink();

							// On stop the title is cleared, except when it is the no_track
							// placeholder, which stays.
							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
					case Preparing:
						{
							if(audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							stopStatusBlink();
							if(seekBar != null) seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
						break;
					case Playing:
						{
							refreshPlayerUi();
							updatePlayPauseButtons(true);
							stopStatusBlink();
						}
						break;
					case Paused:
						{
							updatePlayPauseButtons(false);
							if(blinkHelper != null) blinkHelper.start();
						}
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if("com.selvario.kou.faouzia.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// show the new position in the seek bar
					int seekPosition = intent.getIntExtra("com.selvario.kou.faouzia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timerText = TimeFormatter.format(seekPosition);
					setCurrentTime(timerText);
				}
			} else if("com.selvario.kou.faouzia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newNowPlayingText = intent.getStringExtra("com.selvario.kou.faouzia.extra.NOW_PLAYING_TEXT");
				if(newNowPlayingText == null || newNowPlayingText.length() == 0)
					newNowPlayingText = getString(R.string.no_track);
				else
				{
					AudioService service = audioService;
					// While the service is stopped a non-empty text blanks the title instead,
					// unless no title or the no_track placeholder is showing, in which case the
					// text is shown.
					if(service != null && service.getState() == AudioService.PlayerState.Stopped)
					{
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							newNowPlayingText = "";
						}
					}
				}
				setTrackTitle(newNowPlayingText);
			} else if("com.selvario.kou.faouzia.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if("com.selvario.kou.faouzia.broadcast.ERROR".equals(action))
			{
				String errorMessage =
						intent.getStringExtra("com.selvario.kou.faouzia.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * From API 23 modifying system settings needs an explicit user grant; on earlier versions it
	 * counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean result;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		} else
		{
			result = true;
		}

		return result;
	}

	private boolean hasCellularPhone()
	{
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no
		// cellular radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for the ringtone type a phone; each failure shows a toast. On success SetRingtoneService
	 * receives the item, the playlist folder and the type, and its results come back as broadcasts
	 * to SetRingtoneReceiver.
	 */
	private void setRingtoneFor(int trackIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item;

			Playlist playlist1 = playlist;
			if(playlist1 != null)
			{
				if(playlist1.isValidIndex(trackIndex))
				{
					item = playlist1.getItem(trackIndex);
				} else
				{
					item = null;
				}
				if(item != null)
				{
					if(item.source.isLiveStream())
					{
						// can't set live feeds as ringtones
						String typeLabel = getTypeLabel(type);
						String message = getString(R.string.unable_to_set_live_stream, typeLabel);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else
					{
						if(!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.selvario.kou.faouzia.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else
		{
			String typeLabel = getTypeLabel(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Acts only when the time view is known; forcing it visible covers a blink stopped during its
	 * hidden phase.
	 */
	private void stopStatusBlink()
	{
		if(blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Playlist identity as isSameAs defines it; true implies a non-null audioService, which
	 * callers here rely on.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// the item id holds the track index
		int trackIndex = item.getItemId();

		if(trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch(item.getGroupId())
		{
			case 11:
				{
					if(playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream())
						{
							// Download and play: the PLAY intent for the track is wrapped in an
							// immutable PendingIntent handed to the cache service with the
							// download. It carries the playlist id, the manager action prefix, the
							// title and a nested PendingIntent that loads the saved playlist file.
							// Each PendingIntent gets its own request code from
							// PendingIdGenerator, since PendingIntents that differ only in extras
							// would otherwise match.
							final int intentId = PendingIdGenerator.next();

							Playlist playlistObj = this.playlist;
							String title = selectedItem.title;

							Intent intent = new Intent("com.selvario.kou.faouzia.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.selvario.kou.faouzia.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.selvario.kou.faouzia.extra.PLAYER_TYPE", 0);
							if(playlistObj != null) intent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_ID", playlistObj.id);
							intent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_MANAGER_PREFIX", Audio617416_PlaylistManager.getActionPrefix());
							if(title != null && !title.isEmpty())
							{
								intent.putExtra("com.selvario.kou.faouzia.extra.TITLE", title);
							}

							Intent loadIntent = Audio617416_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							intent.putExtra("com.selvario.kou.faouzia.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, intentId, intent, PendingIntent.FLAG_IMMUTABLE);

							if(autoPlayIntent != null)
							{
								// Without a bound cache service the same request goes out as a
								// DOWNLOAD action intent, which starts that service.
								if(audioCacheService != null)
								{
									audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
								} else
								{
									Intent downloadIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.example.player.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else
							{
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:
				{
					if(playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream())
						{
							if(audioCacheService != null)
							{
								audioCacheService.downloadFile(selectedItem.uri);
							} else
							{
								Intent downloadIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.example.player.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case 13:
				{
					if(playlist != null && audioCacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if(selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
				}
				break;
			case 19:
				{
					if(playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if(selectedItem != null)
						{
							if(audioCacheService != null)
							{
								audioCacheService.deleteFromCache(selectedItem.uri);
							} else
							{
								Intent deleteIntent = new Intent("com.example.player.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.example.player.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							}
						}
					}
				}
				break;
			case 17:
				{
					boolean stop = false;
					if(audioService != null && playlist != null)
					{
						// only stop the track if it is the one now playing
						Playlist servicePlaylist = audioService.getPlaylist();
						// Stop and pause act only on the row that is the service's current track
						// of this playlist; chosen on another row they do nothing.
						stop = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(trackIndex);
					}

					if(stop)
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 16:
				{
					boolean pause = false;
					if(audioService != null && playlist != null)
					{
						// only pause the track if it is the one now playing
						Playlist servicePlaylist = audioService.getPlaylist();
						pause = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(trackIndex);
					}

					if(pause)
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				{
					if(audioService != null && playlist != null)
					{
						boolean changed = false;
						// Restart seeks the current track to zero and resets its download
						// progress; for any other row only the progress is reset, and only when
						// the cache service is bound.
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if(audioCacheService != null)
							{
								audioCacheService.setDownloadProgress(playlist.urlAt(trackIndex), 0);
							}
							changed = true;
						} else if(audioCacheService != null)
						{
							audioCacheService.setDownloadProgress(playlist.urlAt(trackIndex), 0);
							changed = true;
						}

						if(changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case 14:
			case 15:
				{
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case 2:
				{
					// The three sound entries run a two-step permission flow: the system
					// write-settings grant through requestWriteSettingsPermission when it is
					// missing, then storage permission in requestRingtonePermission, which ends in
					// setRingtoneFor.
					if(notificationEnabled)
					{
						if(canWriteSettings())
						{
							requestRingtonePermission(PERMISSIONS_NOTIFICATION, trackIndex);
						} else
						{
							requestWriteSettingsPermission(PERMISSIONS_NOTIFICATION, trackIndex);
						}
					}
				}
				break;
			case 3:
				{
					if(alarmEnabled)
					{
						if(canWriteSettings())
						{
							requestRingtonePermission(PERMISSIONS_ALARM, trackIndex);
						} else
						{
							requestWriteSettingsPermission(PERMISSIONS_ALARM, trackIndex);
						}
					}
				}
				break;
			case 1:
				{
					if(ringtoneEnabled)
					{
						if(canWriteSettings())
						{
							requestRingtonePermission(PERMISSIONS_RINGTONE, trackIndex);
						} else
						{
							requestWriteSettingsPermission(PERMISSIONS_RINGTONE, trackIndex);
						}
					}
				}
				break;
			case 4:
				{
					if(shareEnabled)
					{
						Intent shareIntent = null;

						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if(audioItem != null)
							{
								String text = describeTrack(audioItem);
								if(text.length() == 0)
								{
									String appName = AppInfo.getAppName(this, accentColor);
									text = getString(R.string.listening_to, appName);
								}

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else
							{
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else
						{
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if(shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
				}
				break;
			case 6:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null)
						{
							audioItem.source.isLiveStream();
							// onPrepareDialog reads pendingItem to start the fetch, so it is set
							// before showDialog; without it the dialog reports that no info can be
							// fetched.
							pendingItem = audioItem;
							showDialog(DIALOG_PENDING_TRACK_INFO);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Instance state keys written by onSaveInstanceState and read by onCreate; changing a value
	 * makes state saved under the old key unreadable after recreation.
	 */
	final static String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	final static String BUNDLE_KEY_FETCHING_TRACK_INFO = "GettingTrackInfo";
	final static String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	final static String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	final static String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	final static String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	final static String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	final static String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	final static String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	final static String BUNDLE_KEY_LAST_BAD_URL = "LastBad7Html";
	final static String BUNDLE_KEY_REFRESH_ANIMATING = "StartProgressWhenActionReady";
	final static String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	final static String BUNDLE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	final static String BUNDLE_KEY_STATUS_TEXT = "StatusText";
	/**
	 * Managed dialog id for the track info dialog, distinct from DIALOG_PENDING_TRACK_INFO, which
	 * is 3.
	 */
	final static int DIALOG_TRACK_INFO = 2;
}
