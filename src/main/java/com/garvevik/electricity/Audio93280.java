package com.garvevik.electricity;

import android.Manifest;
import android.app.AlertDialog;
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter, which updateAdapter builds with this activity passed in each of
 * those roles.
 */
public class Audio93280 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	// types
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The task reads the playlist, both services and the recycler view through this reference;
		 * doInBackground dereferences it at once, so it must be set before the task runs.
		 */
		Audio93280 activity;

		/**
		 * Reconciles the cache service's per-uri records with the files on storage and, when the
		 * playback service is bound, with what that service is playing. It returns true when it
		 * changed any record, so onPostExecute knows whether the list must be redrawn. With the
		 * service bound it also restarts queued downloads and clears stale playing states; without
		 * it, only the downloaded flag and DOWNLOADED state are checked against the files.
		 */
		@Override
		protected Boolean doInBackground(final Void... params) {
			// result
			boolean isAnythingUpdated = false;

			// Both the playlist and the cache service are needed; if either is missing, nothing is
			// touched and the task reports false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// check for external storage availability
				String state = Environment.getExternalStorageState();

				// storage is readable
				boolean cacheExists = Environment.MEDIA_MOUNTED.equals(state)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

				// see if queued downloads may start
				boolean canDownload = ConnectivityChecker.isConnected();

				// get current track
				AudioItem currentItem;
                // Choosing the branch once up front means the service's playlist and current item
                // are read a single time for the whole sweep.
                if (activity.audioService != null) {
                    // see if this is the active playlist
                    boolean isPlaylistActive = activity.playlist.matches(activity.audioService.getPlaylist());

                    // take the service's current item if it plays this playlist
                    if (isPlaylistActive) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is active, isCurrentTrack below is only ever read
                        // together with isPlaylistActive, so whatever item is compared here can
                        // never mark a track as current.
                        currentItem = AudioItem.empty();
                    }

                    // now loop through playlist
                    int numItems = activity.playlist.size();
                    isAnythingUpdated = false;
                    // isCancelled is checked before each item so that cancel(true) from onStop
                    // ends the sweep part way through a long playlist instead of after it.
                    for (int i = 0; i < numItems; i++) {
                        // stop when cancelled
                        if (isCancelled()) {
                            break;
                        }

                        // get item
                        AudioItem item = activity.playlist.getItem(i);

                        // Null entries are skipped and leave the result unchanged.
                        if (item != null) {
                            // save item uri
                            String itemUri = item.uri;

                            // see if this item is the service's current track
                            boolean isCurrentTrack = false;
                            // A track is current when both uris, after normalizeUri, are equal
                            // ignoring case; a null uri on either side leaves it false, so such an
                            // item is never treated as playing.
                            if (currentItem != null) {
                                if (item.uri != null && currentItem.uri != null) {
                                    String normalizedItemUri = AudioItem.normalizeUri(item.uri);
                                    String normalizedCurrentUri = AudioItem.normalizeUri(currentItem.uri);
                                    isCurrentTrack = normalizedItemUri.equalsIgnoreCase(normalizedCurrentUri);
                                }
                            }

                            // look up item in table
                            if (activity.audioCacheService.isKnown(itemUri)) {
                                // get details
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // A record that says downloaded but whose file is gone gets its
                                // flag cleared, so the row stops offering a local copy.
                                if (cacheItem.downloaded) {
                                    // make sure the file exists
                                    boolean localFileExists = false;
                                    // The file is looked for only when storage is readable and the
                                    // record names a non-empty file; otherwise localFileExists
                                    // stays false, so unmounted storage clears the flag just as a
                                    // deleted file would.
                                    if (cacheExists
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        // look for file
                                        localFileExists = new File(
                                                activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    // check flag
                                    if (!localFileExists) {
                                        // clear the flag
                                        activity.audioCacheService.setFlag(itemUri, false);

                                        // track change
                                        isAnythingUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    // make sure it exists
                                    boolean localFileExists = false;
                                    // A DOWNLOADED state without the flag is repaired in one of
                                    // two ways: the flag is set when the file exists, or the state
                                    // falls back to NONE when it doesn't. Either way the record
                                    // changed, so both paths count as an update.
                                    if (cacheExists
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        // look for file
                                        localFileExists = new File(
                                                activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    // check flag
                                    if (localFileExists) {
                                        // set the flag
                                        activity.audioCacheService.setFlag(itemUri, true);
                                    } else {
                                        // clear download state
                                        activity.audioCacheService.setState(itemUri, CacheItem.ItemState.NONE);
                                    }

                                    // track change
                                    isAnythingUpdated = true;
                                }

                                // now reset stale states
                                CacheItem.ItemState itemState = cacheItem.state;

                                // Queued items restart only while ConnectivityChecker reports a
                                // connection; live streams and items that aren't downloadable stay
                                // queued. Starting a download does not set isAnythingUpdated, so
                                // this alone does not redraw the list.
                                if (canDownload && itemState == CacheItem.ItemState.QUEUED) {
                                    // make sure not a live stream
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (itemState == CacheItem.ItemState.PLAYING || itemState == CacheItem.ItemState.STREAMING) {
                                    // see if really should be playing
                                    if (!isPlaylistActive || !isCurrentTrack) {
                                        // clear state
                                        activity.audioCacheService.setState(itemUri, CacheItem.ItemState.STOPPED);

                                        // track change
                                        isAnythingUpdated = true;
                                    }
                                }
                            }

                            // mirror the service's state on its current track
                            if (isPlaylistActive && isCurrentTrack) {
                                // get status
                                CacheItem.ItemState itemState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        itemState = CacheItem.ItemState.STREAMING;
                                    } else {
                                        itemState = CacheItem.ItemState.PLAYING;
                                    }

                                    // set state
                                    activity.audioCacheService.setState(itemUri, itemState);

                                    // track change
                                    isAnythingUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    // set paused state
                                    activity.audioCacheService.setState(itemUri, CacheItem.ItemState.PAUSED);

                                    // track change
                                    isAnythingUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // loop through using existing cached info
                    int numItems = activity.playlist.size();
                    isAnythingUpdated = false;
                    for (int i = 0; i < numItems; i++) {
                        // stop when cancelled
                        if (isCancelled()) {
                            break;
                        }

                        // get item
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            // save item uri
                            String itemUri = item.uri;

                            // look up item in table
                            if (activity.audioCacheService.isKnown(itemUri)) {
                                // get details
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // Same check as in the bound branch, but an intact download skips
                                // straight to the next item with continue, so only a cleared flag
                                // counts as a change.
                                if (cacheItem.downloaded) {
                                    // make sure the file exists
                                    boolean localFileExists = false;
                                    if (cacheExists
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        // look for file
                                        localFileExists = new File(
                                                activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    // check flag
                                    if (!localFileExists) {
                                        // clear the flag
                                        activity.audioCacheService.setFlag(itemUri, false);
                                    } else {
                                        continue;
                                    }

                                    // track change
                                    isAnythingUpdated = true;
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    // make sure it exists
                                    boolean localFileExists = false;
                                    if (cacheExists
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        // look for file
                                        localFileExists = new File(
                                                activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    // check flag
                                    if (localFileExists) {
                                        // set the flag
                                        activity.audioCacheService.setFlag(itemUri, true);
                                    } else {
                                        // clear download state
                                        activity.audioCacheService.setState(itemUri, CacheItem.ItemState.NONE);
                                    }

                                    // track change
                                    isAnythingUpdated = true;
                                }
                            }
                        }
                    }
                }
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// false means nothing needed redrawing; it is also the result when the task stopped
			// early on cancellation before changing anything.
			return isAnythingUpdated;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the UI thread; the whole list is rebound only when the sweep changed a record,
		 * since notifyDataSetChanged redraws every visible row.
		 */
		@Override
		protected void onPostExecute(final Boolean result) {
			if (!isCancelled()) {
				// get update status
				Boolean isAnythingUpdated = result;

				// refresh the list if anything changed
				if (isAnythingUpdated && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// get action
			String action = intent.getAction();

			if ("com.garvevik.electricity.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.garvevik.electricity.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the playlist manager's outcomes. LOADED and EXPANDED both swap in the manager's
	 * current playlist, keep the repeat and shuffle modes, pass the list to the service and rebind
	 * the adapter. LOADED also saves the list, while EXPANDED and an ERROR_EXPANDING error stop
	 * the refresh spinner. NOT_LOADED falls back to building the playlist from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// get action
			String action = intent.getAction();

			// see what's going on
			if ("com.garvevik.electricity.Audio93280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// see if the service uses our playlist
				boolean isPlaying = false;
				// Worked out before the field is replaced, because afterwards playlist points at
				// the new object. A service with no playlist at all also counts as ours, so it
				// adopts the new list below.
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
						isPlaying = true;
					}
				}

				// keep the current repeat and shuffle settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// get the loaded playlist
				Playlist newPlaylist = Audio93280_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// use it
					playlist = newPlaylist;

					// set modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// hand it to the service
					syncServicePlaylist(playlist);

					// update list
					updateAdapter();

					// save the playlist in the background
					savePlaylist();

					// When the service was found playing our list, it gets the new object directly
					// so that later index changes are seen by both sides.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.garvevik.electricity.Audio93280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// copy resources
				refreshPlaylistFromResources();
			} else if ("com.garvevik.electricity.Audio93280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// see if the service uses our playlist
				boolean isPlaying = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
						isPlaying = true;
					}
				}

				// keep the current repeat and shuffle settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// get the expanded playlist
				Playlist newPlaylist = Audio93280_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// use it
					playlist = newPlaylist;

					// set modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// hand it to the service
					syncServicePlaylist(playlist);

					// update list
					updateAdapter();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// stop the refresh indicator
				hideRefreshAction();
			} else if ("com.garvevik.electricity.Audio93280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garvevik.electricity.Audio93280.PlaylistManager.broadcast.ERROR".equals(action)) {
				// get status
				String statusString = intent.getStringExtra("com.garvevik.electricity.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// convert to enum
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					// Only a failed expansion needs handling here: it is the one error that leaves
					// the refresh spinner running.
					switch (status) {
						case ERROR_EXPANDING:
							// stop the refresh indicator
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Every playback broadcast is dropped unless the service is playing this activity's playlist.
	 * That keeps another playlist's events from redrawing rows or moving the seek bar here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// get action
			String action = intent.getAction();

			// ignore broadcasts for other playlists
			if (!isPlayingPlaylist()) {
				return;
			}

			// see what's going on
			if ("com.garvevik.electricity.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.garvevik.electricity.extra.STATE");
				intent.getIntExtra("com.garvevik.electricity.extra.PLAYER_TYPE", 0);

				// update recycler
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garvevik.electricity.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra reads as 0, which resets both the bar and the time
				// label to the start.
				if (seekBar != null) {
					// update the seek bar
					int position = intent.getIntExtra("com.garvevik.electricity.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					// set time
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.garvevik.electricity.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.garvevik.electricity.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.garvevik.electricity.broadcast.ERROR".equals(action)) {
				// get error message
				String errorMessage = intent.getStringExtra("com.garvevik.electricity.extra.ERROR_MESSAGE");
				// setStatusText also stores the text in statusText, which onSaveInstanceState
				// keeps so the error survives a recreation.
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// constants
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Shown while a track-info loader runs; onPrepareDialog starts the loader, and showTrackInfo
	 * or a failure removes the dialog again.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it, and it is
	 * kept apart from the storage codes 1 to 3, which arrive through onRequestPermissionsResult
	 * instead.
	 */
	private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * The types that requestStoragePermission switches on. They are also the request codes that
	 * onRequestPermissionsResult switches on.
	 */
	private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_FOR_ALARM = 3;
	/**
	 * Context menu group ids. The group picks the action in onContextItemSelected, and the item id
	 * carries the track position, which onCreateItemContextMenu sets for the ringtone,
	 * notification, alarm and share entries it adds.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_PROPERTIES = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_NOW = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_TOGGLE_PLAY = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CLEAR_STATUS = 18;
	private static final int MENU_GROUP_DELETE = 19;
	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back, so the track-info
	 * dialog, status text and refresh state survive recreation.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Key in the activity's private preferences for the first fully visible row;
	 * saveScrollPosition writes it and restoreScrollPosition reads it.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	/**
	 * Launch extra naming a track index to play; onCreate copies it into autoPlayTrack, using -1
	 * when it is absent.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	// members
	private static boolean enabledFlag = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * A permission request waiting for a dialog or a system callback: the type code and the track
	 * to apply it to. -1 in both means none is pending, and every path that finishes or abandons a
	 * request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last text shown in the title view; it is saved and restored so an error message outlives
	 * recreation.
	 */
	private String statusText;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * Set by audioConnection once bound, and null before that and after onDestroy. Nearly every
	 * use checks for null first, so actions taken before the bind simply do nothing.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection. The download and delete menu actions fall back to sending intents to
	 * AudioCacheService while this is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Toast toast = null;
	/**
	 * Cancelled and dropped in onStop so a sweep does not outlive the bindings it reads from.
	 */
	private CacheSyncTask cacheTask;
	private int defaultPrimaryColor = 0xDFFFFFFF;
	private int defaultSecondaryColor = 0xDFFFFFFF;
	private int toolbarSwatchColor;
	private StatusHolder statusHolder;

	/**
	 * serviceStarting is set when bindService is called and is not cleared when the connection
	 * arrives. onStart skips binding while either flag is set, and onStop unbinds when either is
	 * set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Position of this class in R.array.activity_000_classes, found in onCreate; the share actions
	 * use it to fetch the activity title as fallback text.
	 */
	int activityIndex = -1;
	/**
	 * Replaced by playlist manager broadcasts, and by the service's own instance when the two
	 * match at connect time.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Auto-start requests waiting for both a playlist and the service. Whichever runs first with
	 * both present consumes them: onServiceConnected or updateAdapter. autoPlayTrack names a
	 * track, takes precedence, and is -1 when unset.
	 */
	private boolean autoStartPending;
	private int autoPlayTrack = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which the framework calls when the activity
	 * is being recreated for a configuration change. onDestroy and onUserLeaveHint then leave
	 * playback running, and onPause clears the flag.
	 */
	private boolean retainingInstance;
	private SeekBar seekBar;
	/**
	 * Decide which long-press entries appear and whether selecting them does anything; the
	 * ringtone entry also needs telephony.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = false;
	private TextView titleView;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean shareActionVisible = false;
	/**
	 * Keeps the refresh item in the options menu; it is set when the playlist can be expanded and
	 * saved across recreation.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh spinner made before the menu existed;
	 * onCreateOptionsMenu applies it.
	 */
	private boolean progressWhenReady;
	private boolean playlistExpandable;
	private TextView currentTimeView;
	/**
	 * Flipped by blinker on each run, so the time label alternates between visible and invisible.
	 */
	private boolean labelVisible = false;
	/**
	 * Built on the thread that creates the activity, which is the main thread, so the runnables
	 * posted to it touch views safely.
	 */
	private final Handler handler = new Handler();
	/**
	 * True while the track-info dialog should be up. It is cleared by that dialog's OK and cancel,
	 * and after recreation it makes onCreate ask for a fresh playlist load.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Text for the track-info dialog, filled by showTrackInfo, applied to the views by
	 * onPrepareDialog and saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up; onSaveInstanceState keeps
	 * it so the fetch can restart after recreation.
	 */
	AudioItem pendingTrackItem;
	int trackInfoScrollY;
	/**
	 * Running info loader, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoLoader trackInfoLoader;
	/**
	 * Compared with an item's uri by hasNewBadHtml and carried through instance state; volatile
	 * makes a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Display rotation seen in onCreate; onPause compares it with the current one to tell a
	 * rotation from leaving the screen.
	 */
	private int lastRotation = -1;

	// service connection
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// get service instance from wrapper
			ServiceBinder binder = (ServiceBinder) service;
			// The binder wraps a reference to the service instance, so the activity calls
			// AudioService methods directly instead of through IPC.
			audioService = (AudioService) binder.serviceReference.get();

			// flag
			serviceBound = true;

			// see if we have a playlist
			if (playlist != null && audioService != null) {
				// get playlist from service
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service is given our playlist with auto-advance off. A service already
				// holding a matching list is kept as the source of truth: the activity and the
				// adapter switch to the service's object so both see the same current index.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// give the service our playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoAdvance(false);
				} else {
					// make sure to use the right one
					if (playlist.matches(servicePlaylist)) {
						// use this one
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoAdvance(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// do pending stuff
				if (autoPlayTrack >= 0) {
					// auto play
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService still points at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};

	// caching service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// get service instance from wrapper
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();

			// flag
			cacheBound = true;

			// switch the cache service to the shared cache file
			AudioCacheService cacheService = audioCacheService;
			String cacheFileName = "audio_cache.dat";
			if (cacheFileName.length() > 0) {
				// see if already open
				if (cacheService.cacheIndex == null) {
					// not open yet
					cacheService.openCache("audio_cache.dat", false);
				} else if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
					// see if another cache is open
					if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0) {
						// save index to current
						AudioCacheService.registerCacheIndex(cacheService.currentFilename, cacheService.cacheIndex);

						// persist it
						cacheService.saveCache(cacheService.currentFilename);

						// open new cache
						cacheService.openCache("audio_cache.dat", false);
					} else {
						cacheService.openCache("audio_cache.dat", true);
					}
				}
			}

			// merge the activity's old cache file
			String oldPrefCache = "Audio93280_cache.dat";
			if (oldPrefCache.length() > 0) {
				if (!AudioCacheService.isNotFound(cacheService, oldPrefCache)) {
					// only if it isn't the open cache
					if (!oldPrefCache.equals(cacheService.currentFilename)) {
						// create intent
						Intent svc = new Intent(cacheService, AudioCacheLoader.class);
						svc.putExtra("com.garvevik.electricity.extra.FILENAME", oldPrefCache);
						svc.putExtra("com.garvevik.electricity.extra.MERGE_AND_DELETE", true);

						// start loading
						cacheService.startService(svc);
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The holder belongs to the cache binding and is dropped along with it.
			statusHolder = null;
		}
	};

	/**
	 * Each run shows the label if labelVisible was true and hides it otherwise, then flips the
	 * flag. Starting from false, the runs go hide, show, hide, and so on.
	 */
	private RepeatingRunner blinker = new RepeatingRunner(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (labelVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				labelVisible = !labelVisible;
			}
		}
	});
	/**
	 * Polls the service position into the seek bar and time label, and posts itself again every
	 * 1000 ms while the service plays; once playback stops, the polling stops with it. A position
	 * of -1 resets the label to 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// update the seek bar
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);

						// set time
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);

						// set time
						setCurrentTime("0:00");
					}

					// re-post
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text from a track's tags. Title "Hum" with artist "A", no album and year
	 * "1999" gives "Hum (A, 1999)", and a remote item then has " " and its uri appended. With no
	 * title the uri is used alone, and the result is always passed through R.string.listening_to.
	 */
	private String getListeningToText(AudioItem item) {
		String msg = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				if (showArtist || showAlbum || showYear) {
					title += " (";
					if (showArtist) {
						title += artist;
						if (showAlbum) {
							title += ", " + album;
						}
						if (showYear) {
							title += ", " + year;
						}
					} else if (showAlbum) {
						title += album;
						if (showYear) {
							title += ", " + year;
						}
					} else if (showYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				msg = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					msg = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, msg);
	}

	/**
	 * type REQUEST_STORAGE_FOR_RINGTONE, _NOTIFICATION or _ALARM selects ringtone, notification or
	 * alarm. The pending fields let the permission callbacks finish the request later. If
	 * permission is already granted, the request runs now and the fields are cleared.
	 */
	private void requestStoragePermission(int type, int index) {
		// save state
		pendingRequestCode = type;
		pendingTrackIndex = index;

		// check state
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			// A type other than the three storage codes does nothing here, but the pending fields
			// are still reset below.
			switch (type) {
				case REQUEST_STORAGE_FOR_RINGTONE:
					setRingtoneOrSound(index,
							RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_STORAGE_FOR_NOTIFICATION:
					setRingtoneOrSound(index,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_STORAGE_FOR_ALARM:
					setRingtoneOrSound(index,
							RingtoneManager.TYPE_ALARM);
					break;
			}

			// reset
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else {
			// With a rationale due, the dialog's OK button makes the request using
			// pendingRequestCode, so the result reaches onRequestPermissionsResult under the same
			// code, where pendingTrackIndex picks the track.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// ask the user for permission first; button click will call us back
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// request permission
										ActivityCompat.requestPermissions(Audio93280.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// clear
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// clear
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// request and wait for permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
	}

	/**
	 * maxAgeMillis 0 forces a fresh load, while DateUtils.DAY_IN_MILLIS accepts a saved playlist up
	 * to a day old. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// create intent
		Intent svcIntent = new Intent(
				"com.garvevik.electricity.Audio93280.PlaylistManager.action.LOAD",
				null,
				this,
				Audio93280_PlaylistManager.class);
		svcIntent.putExtra("com.garvevik.electricity.PlaylistManager.extra.FILENAME",
				"Audio93280_playlist.json");
		svcIntent.putExtra("com.garvevik.electricity.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(svcIntent);
	}

	/**
	 * May be called from a loader callback, so all dialog work is posted to handler to run on the
	 * UI thread. When handler is set, the info dialog opens with the item's title and description
	 * and, where metadata exists, the stream's listener and bitrate figures.
	 */
	private void showTrackInfo(final AudioItem item,
							   final ShoutcastMetadata trackInfo) {
		// reset for next time
		trackInfoLoader = null;
		pendingTrackItem = null;

		// report to user on ui thread
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// dismiss progress
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// fill in the info
					String status;
					// With no metadata, or the empty metadata object, only the item's title and
					// description are shown and the stream section stays hidden.
					if (trackInfo != null && trackInfo != ShoutcastMetadata.empty()) {
						String crlf = System.getProperty("line.separator");
						// The song title goes below the item title after two line separators, for
						// example "Radio X", blank line, "Some Song".
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero status reads as online; the listener counts and bitrate follow
						// on separate lines.
						status = getString(trackInfo.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						status += crlf;
						status += getString(
								R.string.metadata_current_listeners,
								trackInfo.currentListeners,
								trackInfo.uniqueListeners);
						status += crlf;
						status += getString(
								R.string.metadata_peak_listeners,
								trackInfo.peakListeners);
						status += crlf;
						status += getString(
								R.string.metadata_max_listeners,
								trackInfo.maxListeners);
						status += crlf;
						status += getString(
								R.string.metadata_bitrate,
								trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						status = "";
					}
					trackInfoShoutcast = status;
					// Blanked so onPrepareDialog hides the artist, album and year rows, which this
					// path never fills.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	// push any changes into service and show "toast"
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// set it
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// in playlist if any
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// save
		SharedPreferences preferences = getSharedPreferences(
				"com.garvevik.electricity.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// save it
				editor.putString("REPEAT_MODE", repeatMode.name());

				// but save it now
				editor.commit();
			}
		}

		// show
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// create toast
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				// show toast
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * The same listener serves OK and Cancel; it tells them apart by the which argument.
	 * Dismissing by back or outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener l,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, l)
				.setNegativeButton(android.R.string.cancel, l)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A null uri gives false; while lastBadHtml is null, any non-null uri counts as new.
	 */
	private boolean hasNewBadHtml(String uri) {
		// differs from the last stored html
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Looks the label up on first use and keeps it; a layout without that view makes this a no-op.
	 */
	private void setCurrentTime(String s) {
		// update time
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * OK opens the system screen that grants write-settings access to this package. The pending
	 * fields survive that round trip, and onActivityResult uses them to continue with the storage
	 * permission once access is granted.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		// save state
		pendingRequestCode = type;
		pendingTrackIndex = index;

		// ask the user for permission first; button click will call us back
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// open the system settings screen
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.garvevik.electricity"));
								startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// clear
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// clear
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// hand a new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();

				// compare the service's playlist with ours
				Playlist current = playlist;
				// If the service already holds our very object, the lists are the same. Otherwise
				// they are compared field by field, and any difference means the service's current
				// track must be found again in the new list.
				boolean isSame;
				if (current != servicePlaylist) {
					isSame = current instanceof Playlist
							&& ObjectUtils.equal(servicePlaylist.name, current.name)
							&& ObjectUtils.equal(servicePlaylist.id, current.id)
							&& ObjectUtils.equal(servicePlaylist.title, current.title)
							&& ObjectUtils.equal(servicePlaylist.audioFolder, current.audioFolder)
							&& ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
							&& ObjectUtils.equal(servicePlaylist.sortMode, current.sortMode)
							&& ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
							&& ObjectUtils.equal(servicePlaylist.sourceUri, current.sourceUri)
							&& ObjectUtils.equal(servicePlaylist.items, current.items)
							&& ObjectUtils.equal(servicePlaylist.ownerClass, current.ownerClass);
				} else {
					isSame = true;
				}

				// A service playing some other playlist is left untouched: this early return is
				// the one path that skips setPlaylist.
				if (!isSame) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// find the service's current track in the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
							!AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						currentIndex = -1;
						if (currentItem != null) {
							// look for the same item
							if (newPlaylist.items != null) {
								for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										currentIndex = i;
										break;
									}
								}
							}

							// fall back to the uri
							if (currentIndex == -1) {
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											currentIndex = i;
											break;
										}
									}
								}
							}
						}
					}

					// Only a valid index is applied, so -1 leaves the new playlist's own current
					// index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The service's play index is carried over whenever the service has a playlist,
				// even when the lists were equal.
				newPlaylist.playIndex = audioService.getPlayIndex();
			}

			// update the service
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Stores the text for saving and shows it, finding the title view on first use.
	 */
	private void setStatusText(String text) {
		// set it
		statusText = text;

		// update it
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * The row's index is always recorded in the playlist. Playback starts only when the adapter
	 * has an item there and the service is bound; the service gets the current playlist with
	 * auto-advance off and a play intent carrying TRACK_INDEX.
	 */
	private void playTrack(int i) {
		// update index
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}

		// find item info
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(i) : null;
		if (item != null && audioService != null) {
			// update service playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoAdvance(false);

			// start playing
			Intent svcInt = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			svcInt.putExtra("com.garvevik.electricity.extra.TRACK_INDEX", i);
			startService(svcInt);

			// Dropped so the next setStatusText looks the view up again.
			titleView = null;
			// If the service connection has not arrived yet, binding here makes onServiceConnected
			// run; serviceStarting stops onStart from binding a second time.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(svcInt, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The checks run in order, and each failure ends in its own toast: writable external storage,
	 * then a playlist, a valid index, not a live stream, and telephony for the ringtone type only.
	 * When all pass, SetRingtoneService gets the item, the audio folder and the sound type.
	 */
	private void setRingtoneOrSound(int i,
									int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// get track
				AudioItem item = playlist.isValidIndex(i) ? playlist.getItem(i) : null;
				if (item != null) {
					// verify not a live stream (can't download those)
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// unable to set ringtone
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// create intent to set the ringtone
						Intent ringtoneIntent = new Intent(Audio93280.this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.garvevik.electricity.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.garvevik.electricity.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						ringtoneIntent.putExtra("com.garvevik.electricity.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					// can't find item
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				// no playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// unable to set no external storage
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every caller in this class passes one of the three RingtoneManager types; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		// get resource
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
				throw new IllegalArgumentException("Invalid type: "
						+ String.valueOf(ringtoneType));
		}

		// got it
		return getString(resId);
	}

	/**
	 * Returns "soundboard_event".
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays and save it
	 * afterwards, and shows the refresh spinner meanwhile.
	 */
	private void refreshPlaylistFromResources() {
		// move resources into playlist manager and show status
		Intent svcIntent = new Intent(
				"com.garvevik.electricity.Audio93280.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio93280_PlaylistManager.class);

		// set playlist's initial properties
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio93280/playlist_0";
		builder.orderMode = Playlist.OrderMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();

		// set in manager too
		Playlist playlist = builder.build();
		Audio93280_PlaylistManager.setCurrentPlaylist(playlist);

		// add resource data
		svcIntent.putExtra("com.garvevik.electricity.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio93280_track_files);
		svcIntent.putExtra("com.garvevik.electricity.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio93280_track_titles);
		svcIntent.putExtra("com.garvevik.electricity.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio93280_track_descriptions);
		svcIntent.putExtra("com.garvevik.electricity.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio93280_track_types);
		svcIntent.putExtra("com.garvevik.electricity.PlaylistManager.extra.FILENAME",
				"Audio93280_playlist.json");
		svcIntent.putExtra("com.garvevik.electricity.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// start service
		startService(svcIntent);

		// show refresh indicator
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, or gives the existing one the current playlist, then
	 * scrolls back to the saved row. Pending auto-start requests are kept until both a playlist
	 * and the service exist.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		// set adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist));
		} else {
			// just change playlist
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// restore state
		restoreScrollPosition();

		// start playlist
		if (playlist != null && audioService != null) {
			// The requested track starts only when the service is stopped, or is paused on a
			// different list. A service paused on this same list keeps its place; the request is
			// dropped either way.
			if (autoPlayTrack >= 0) {
				// see if we need to change tracks
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoStartPending) {
				// see if we need to change tracks
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& !sameList)) {
					playTrack(0);
				}
			} else {
				// we don't need to auto-start
				return;
			}

			// turn off auto start
			autoStartPending = false;
		}
	}

	/**
	 * The stored preference wins. The playlist, then the service, then OFF are used only when
	 * loadRepeatMode returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// try pref
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				// get from playlist
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				// get from service
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		// got it
		return repeatMode;
	}

	/**
	 * Returns SEQUENTIAL, the value the variable starts with.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				// get from playlist
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				// get from service
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		// got it
		return shuffleMode;
	}

	/**
	 * Falls back to OFF when nothing is stored. Playlist.RepeatMode.valueOf throws
	 * IllegalArgumentException if the stored string names no constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		// load repeat mode from preferences
		SharedPreferences preferences = getSharedPreferences("com.garvevik.electricity.SoundBoardActivity", MODE_PRIVATE);
		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * A missing entry reads as 0, which scrolls to the top.
	 */
	private void restoreScrollPosition() {
		// load scroll position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);

			// set state
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The first fully visible row is stored; -1, from an empty list or no fully visible row, is
	 * stored as 0. commit writes it before onPause returns.
	 */
	private void saveScrollPosition() {
		// get index
		if (layoutManager != null) {
			// get first visible
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			// store it
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only with both sides present and the service's playlist matching ours; playback
	 * controls and broadcasts use this to decide whether the service is acting on this screen.
	 */
	private boolean isPlayingPlaylist() {
		// see if the service plays this playlist
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Write-settings access needs a runtime grant from API 23 on; earlier versions always allow
	 * it.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on devices
	 * without a phone radio, gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Read-only media counts as unmounted here, unlike in CacheSyncTask, because setting a sound
	 * needs to write.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before the menu exists the request is only recorded, and onCreateOptionsMenu shows the
	 * spinner when it builds the refresh item.
	 */
	private void showRefreshAction() {
		// start refresh indicator, or remember to start it once the menu exists
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new ProgressBar(this));
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears the pending request, so a later menu rebuild does not bring the spinner back.
	 */
	private void hideRefreshAction() {
		// stop refresh indicator
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * The current list is handed to the manager before the SAVE request starts, so the service
	 * saves what the activity is showing.
	 */
	private void savePlaylist() {
		// create intent
		Intent svcIntent = new Intent(
				"com.garvevik.electricity.Audio93280.PlaylistManager.action.SAVE",
				null,
				this,
				Audio93280_PlaylistManager.class);
		svcIntent.putExtra("com.garvevik.electricity.PlaylistManager.extra.FILENAME",
				"Audio93280_playlist.json");
		Audio93280_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svcIntent);
	}

	/**
	 * A negative index such as -1 means no row and is ignored.
	 */
	@Override
	public void onItemClick(final int index) {
		// bail if nothing
		if (index < 0) {
			return;
		}

		// play!
		playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position, which onContextItemSelected reads back as the
	 * track index. An invalid position adds no entries, and a null item gets the generic header.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos) {
		// check playlist
		if (playlist != null) {
			// check index
			if (playlist.isValidIndex(pos)) {
				AudioItem item = playlist.getItem(pos);

				if (item != null) {
					menu.setHeaderTitle(item.title);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// add list options
				if (ringtoneMenuEnabled) {
					// A device without telephony gets no ringtone entry at all.
					if (hasTelephony()) {
						menu.add(MENU_GROUP_RINGTONE,
								pos,
								0,
								R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled) {
					menu.add(MENU_GROUP_NOTIFICATION,
							pos,
							0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(MENU_GROUP_ALARM,
							pos,
							0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(MENU_GROUP_SHARE,
							pos,
							0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio93280_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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

	/**
	 * The write-settings grant is read back with canWriteSettings, not from resultCode. When
	 * granted, the pending request continues into the storage permission step; otherwise it is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					// continue the pending request
					if (pendingRequestCode != -1
							&& pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequestCode,
								pendingTrackIndex);
					}
				} else {
					// clear pending request
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons. Play sends the playlist's current index, or 0 without a playlist. Prev
	 * and next go to the service when it plays this list, and otherwise only move the playlist's
	 * index and redraw the rows. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
	 * a toast each time.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// play
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;

					// start playing
					Intent svcInt = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					svcInt.putExtra("com.garvevik.electricity.extra.TRACK_INDEX", trackIndex);
					svcInt.putExtra("com.garvevik.electricity.extra.PLAYER_TYPE", 1);
					startService(svcInt);

                    getEventName();
                    getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// pause/resume
				if (audioService != null) {
					Intent svcInt = new Intent(audioService.getTogglePauseAction(),
							null,
							this,
							audioService.getClass());
					startService(svcInt);
				}
			} else if (id == R.id.stop) {
				// stop
				if (audioService != null) {
					Intent svcInt = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(svcInt);
				}
			} else if (id == R.id.prev) {
				// When the service isn't playing this list, the index moves locally so the next
				// play starts from the new row.
				if (isPlayingPlaylist()) {
					Intent svcInt = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(svcInt);
				} else if (playlist != null) {
					// move back one index
					playlist.movePrevious();

					// update list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent svcInt = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(svcInt);
				} else if (playlist != null) {
					// move forward one index
					playlist.moveNext(Playlist.AdvanceReason.MANUAL);

					// update list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// flip the shuffle mode; it isn't applied or saved
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String message;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// cycle through the repeat modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String message;
				// Each step saves the new mode, pushes it to the service and playlist, and shows
				// the message through setRepeatMode.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, message);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, message);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, message);
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the track index, and -1 goes to the superclass. Setting a sound first
	 * obtains write-settings access through the system screen, then the storage permission, then
	 * calls setRingtoneOrSound. Any group handled here returns true, even when its menu flag made
	 * it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			int trackIndex = id;
			int groupId = item.getGroupId();
			switch (groupId) {
				case MENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled) {
						// When write access is already there, this skips the settings screen and
						// goes straight to the storage permission.
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_STORAGE_FOR_RINGTONE, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_STORAGE_FOR_RINGTONE, trackIndex);
						}
					}
					break;
				case MENU_GROUP_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_STORAGE_FOR_NOTIFICATION, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_STORAGE_FOR_NOTIFICATION, trackIndex);
						}
					}
					break;
				case MENU_GROUP_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_STORAGE_FOR_ALARM, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_STORAGE_FOR_ALARM, trackIndex);
						}
					}
					break;
				case MENU_GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent shareIntent = null;

						// get item to share
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(trackIndex);
							if (shareItem != null) {
								// create string
								String msg = getListeningToText(shareItem);
								// Fallback text built from the activity's title, used only when
								// the item's text comes out empty.
								if (msg.length() == 0) {
									// fall back to the activity name
									String appName = ActivityTitles.get(Audio93280.this, activityIndex);
									msg = getString(R.string.listening_to, appName);
								}

								// create intent
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// start the activity
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case MENU_GROUP_PROPERTIES:
					// show track info
					if (playlist != null) {
						AudioItem propertiesItem = playlist.getItem(trackIndex);
						if (propertiesItem != null) {
							// The progress dialog's onPrepareDialog reads pendingTrackItem to
							// choose and start the loader.
							pendingTrackItem = propertiesItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Two request codes from RequestCodeGenerator keep the play and load
							// PendingIntents distinct from each other and from earlier ones built
							// with equal intents.
							int requestCode = RequestCodeGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

							// intent that plays the track once downloaded
							Intent playIntent = new Intent("com.garvevik.electricity.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.garvevik.electricity.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.garvevik.electricity.extra.PLAYER_TYPE", 1);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.garvevik.electricity.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.garvevik.electricity.extra.PLAYLIST_MANAGER_PREFIX",
									Audio93280_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.garvevik.electricity.extra.TITLE", title);
							}
							// The play intent carries a PendingIntent that loads the saved
							// playlist file. The play intent is wrapped as the autoplay
							// PendingIntent handed to the download.
							Intent loadIntent = Audio93280_PlaylistManager.createLoadIntent(this,
									"Audio93280_playlist.json");
							playIntent.putExtra("com.garvevik.electricity.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// With the cache service bound, the download starts directly with
								// the autoplay PendingIntent; otherwise the same request goes to
								// AudioCacheService as an intent.
								if (audioCacheService != null) {
									audioCacheService.downloadWithOptions(audioItem.uri, false, true, autoplayIntent);
								} else {
									Intent dlIntent = new Intent(
											"com.garvevik.electricity.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									dlIntent.putExtra("com.garvevik.electricity.extra.FROM_URI", audioItem.uri);
									dlIntent.putExtra("com.garvevik.electricity.extra.AUTOPLAY", true);
									dlIntent.putExtra("com.garvevik.electricity.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(dlIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case MENU_GROUP_PLAY_NOW:
				case MENU_GROUP_PLAY:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null && audioItem.isDownloadable()) {
							// live streams can't be downloaded
							if (!audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri);
								} else {
									// create service intent to start download
									Intent dlIntent = new Intent(
											"com.garvevik.electricity.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									dlIntent.putExtra("com.garvevik.electricity.extra.FROM_URI", audioItem.uri);
									dlIntent.putExtra("com.garvevik.electricity.extra.AUTOPLAY", false);
									startService(dlIntent);
								}
							}
						}
					}
					break;
				case MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null
							&& audioCacheService != null) {
						AudioItem cancelItem = playlist.getItem(trackIndex);
						if (cancelItem != null) {
							AudioCacheService cacheService = audioCacheService;
							String uri = cancelItem.uri;
							// Only queued or running downloads are cancelled. The FileDownloader
							// request carries the uri, the time and the open cache's file name.
							if (cacheService.cacheIndex != null && uri != null && uri.length() > 0) {
								// cancel only queued or running downloads
								CacheItem.ItemState state = cacheService.cacheIndex.getState(uri);
								if (state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING) {
									Intent cancelIntent = new Intent(
											"com.garvevik.electricity.FileDownloader.action.CANCEL",
											null,
											cacheService.getApplicationContext(),
											FileDownloader.class);
									cancelIntent.putExtra("com.garvevik.electricity.extra.FROM_URI", uri);
									cancelIntent.putExtra("com.garvevik.electricity.extra.TIMESTAMP",
											System.currentTimeMillis());
									cancelIntent.putExtra("com.garvevik.electricity.extra.AUDIO_CACHE_FILENAME",
											cacheService.currentFilename);
									cacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;
				case MENU_GROUP_DELETE:
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(trackIndex);
						if (deleteItem != null) {
							// send delete
							if (audioCacheService != null) {
								audioCacheService.delete(deleteItem.uri);
							} else {
								Intent deleteIntent = new Intent(
										"com.garvevik.electricity.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.garvevik.electricity.extra.FROM_URI", deleteItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				case MENU_GROUP_TOGGLE_PLAY: {
					if (audioService != null && playlist != null) {
						// only for the current track of the active playlist
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 1;
							audioService.setAutoAdvance(false);

							// toggle pause
							Intent svcInt = new Intent(audioService.getTogglePauseAction(),
									null,
									this,
									audioService.getClass());
							startService(svcInt);
						}
					}
					break;
				}
				case MENU_GROUP_STOP: {
					if (audioService != null && playlist != null) {
						// only for the current track of the active playlist
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 1;
							audioService.setAutoAdvance(false);

							// stop
							Intent svcInt = new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(svcInt);
						}
					}
					break;
				}
				case MENU_GROUP_CLEAR_STATUS:
					boolean isChanged = false;

					// For the service's current track the service state is reset as well. For
					// other rows only the cache record is set to 0 through setValue. With no cache
					// service and a row that isn't current, nothing changes and the list is not
					// redrawn.
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							// update service
							audioService.playerType = 1;
							audioService.setAutoAdvance(false);
							audioService.resetState();

							// clear cache service
							if (audioCacheService != null) {
								audioCacheService.setValue(playlist.getItemUri(trackIndex), 0);
							}

							// track change
							isChanged = true;
						} else if (audioCacheService != null) {
							// clear cache service only
							audioCacheService.setValue(playlist.getItemUri(trackIndex), 0);

							// track change
							isChanged = true;
						}

						// refresh the list if anything changed
						if (isChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list first, because updateAdapter and the receivers use recyclerView and
	 * layoutManager. It then finds this activity's index, restores saved state, reads launch
	 * extras and chooses one of three ways to get a playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// set toolbar title
		setToolbarTitle(R.string.Audio93280_activity_title);

		// set up list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// get activity index
		if (activityIndex == -1) {
			// get all activity classes
			String[] allActivityClasses = getResources().getStringArray(R.array.activity_000_classes);
			String thisClass = getClass().getName();
			String packageName = getPackageName() + ".";
			// For example, with package "com.garvevik.electricity" and an entry "Audio93280" at
			// position 4, activityIndex becomes 4; with no matching entry it stays -1.
			for (int i = 0, n = allActivityClasses.length; i < n; i++) {
				// Entries are relative to the package. For example, "com.garvevik.electricity" +
				// "." + "Audio93280" equals this class's name.
				if (thisClass.equals(packageName + allActivityClasses[i])) {
					// got it
					activityIndex = i;
					break;
				}
			}
		}

		// restore state
		boolean freshManifest = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				// A track-info fetch cut off by recreation makes the playlist load ignore saved
				// copies, as does a track-info dialog left open.
				freshManifest = true;
			}

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		// extract params
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// reset auto-start
		autoStartPending = false;

		// create playlist
		if (!Audio93280_PlaylistManager.hasPlaylist(this)) {
			// check playlist expandable state
			playlistExpandable = Playlist.isExpandable(this);
			// An expandable playlist is loaded through the manager, so playlist stays null and the
			// list stays empty until PLAYLIST_LOADED or PLAYLIST_NOT_LOADED arrives. A plain one
			// is built here from the resource arrays and shown at once.
			if (playlistExpandable) {
				// show the refresh action
				refreshNeeded = true;

				// load it
				loadPlaylist(showingTrackInfo || freshManifest
						? 0   // update now
						: DateUtils.DAY_IN_MILLIS); // accept a playlist up to a day old
			} else {
				// initialize with builder
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio93280/playlist_0";
				builder.trackSource = Playlist.Builder.TrackSource.RESOURCES;
				Resources res = getResources();
				builder.addTracks(res.getStringArray(R.array.Audio93280_track_files),
						res.getStringArray(R.array.Audio93280_track_titles),
						res.getStringArray(R.array.Audio93280_track_descriptions),
						res.getStringArray(R.array.Audio93280_track_types));
				builder.orderMode = Playlist.OrderMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();

				// start up
				updateAdapter();
			}
		} else {
			// set playlist expandable when not restoring
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				refreshNeeded = playlistExpandable;
			}

			// show the playlist that the manager holds until its broadcast replaces it
			playlist = Audio93280_PlaylistManager.getCurrentPlaylist();
			updateAdapter();

			// see if the manager is still working
			if (Audio93280_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// set volume control to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// show ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showAd(this, adLayout);

		// get orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Called once per id while managed dialogs are kept; removeDialog discards the dialog so the
	 * next showDialog builds it again. The info dialog's inflated view is kept in trackInfoView
	 * for onPrepareDialog to fill.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				// initialize progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);

				// save this
				dialog = progressDialog;

				// configure it
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the loader and removes the dialog so its next showing starts a
				// new fetch. The removal happens only while a loader is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// see if we have a current loader going
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);

							// reset
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				// initialize view
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);

				// create dialog
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is removed unless shareActionVisible. The refresh item stays only while
	 * refreshNeeded, and it starts spinning if a request was waiting. Otherwise refreshMenuItem is
	 * cleared, so show and hide then only set the flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// get menu inflater
		MenuInflater inflater = getMenuInflater();

		// inflate
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// share action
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

		// refresh action
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// show ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showAd(this, adLayout);
	}

	/**
	 * Playback is stopped unless the activity is being recreated. Any running info loader is
	 * cancelled, and the service reference is dropped; the unbind itself already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (audioService != null
				&& !retainingInstance) {
			if (audioService.isPlaying()) {
				// stop playback
				Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		}

		// cancel the loader if active
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;

		// cleanup
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle item selection
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		String message;
		switch (item.getItemId()) {
			case R.id.refresh:
				// move resources into playlist manager and show status
				saveScrollPosition();
				refreshPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String msg = "";

				// get current item to share
				if (audioService != null && audioService.hasCurrentTrack()) {
					// get item info
					String name = audioService.getNowPlayingText();
					if (name != null
							&& name.length() > 0
							&& !name.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, name);
					}

					// add the uri for remote items
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null
							&& currentItem.isRemote()) {
						if (msg.length() > 0) {
							msg += " ";
						}

						msg += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// share playlist's current item
					AudioItem currentItem = playlist.getCurrentItem();
					msg = getListeningToText(currentItem);
				}

				// if still blank, construct from activity name
				if (msg.length() == 0) {
					String appName = ActivityTitles.get(Audio93280.this, activityIndex);
					msg = getString(R.string.listening_to, appName);
				}

				// create intent
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent svcInt = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(svcInt);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				// Each repeat option acts only while a playlist exists, and passes a null message
				// so no toast appears.
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					message = null;
					setRepeatMode(repeatMode, message);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = null;
					setRepeatMode(repeatMode, message);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = null;
					setRepeatMode(repeatMode, message);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off: {
				// shuffle modes are not applied
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			default:
				break;
		}

		// Items left unhandled, including the shuffle options, fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Leaving the screen stops playback, except when the rotation differs from the one seen in
	 * onCreate, which is taken as recreation. For example, lastRotation 0 and a new rotation of 1
	 * keep playback running. The scroll position is saved each time.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// stop playback unless we are only rotating
		if (audioService != null
				&& audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				// make sure we weren't rotated
				int newRotation = display.getRotation();
				if (lastRotation == newRotation) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
		}

		// save last position
		saveScrollPosition();

		// reset
		retainingInstance = false;
	}

	/**
	 * Runs before every showing of a managed dialog. For the info dialog it fills five sections,
	 * each with a heading, line and text shown only when its text is non-empty. For the progress
	 * dialog it chooses and starts the loader for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					// set title
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						// show header, line, and text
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
						// hide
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
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						// show header, line, and text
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
						// hide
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
					if (trackInfoYear != null
							&& trackInfoYear.length() > 0) {
						// show header, line, and text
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
						// hide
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
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						// show header, line, and text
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
						// hide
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
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						// show header, line, and text
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// restore the scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the dialog has laid out its
								// text; scrolling earlier would be limited to the content height
								// before layout.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						// hide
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
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			if (pendingTrackItem != null) {
				// A live stream is queried through ShoutcastLoader only when hasNewBadHtml reports
				// its uri as new; otherwise the dialog opens with empty metadata.
				if (pendingTrackItem.type.isLiveStream()) {
					// only query the stream if its html changed
					if (hasNewBadHtml(pendingTrackItem.uri)) {
						final AudioItem item = pendingTrackItem;

						ShoutcastLoader.TrackInfoCallback callback = new ShoutcastLoader.TrackInfoCallback() {
							@Override
							public void onTrackInfoReady(final ShoutcastMetadata trackInfo) {
								showTrackInfo(item, trackInfo);
							}
						};
						pendingTrackItem = item;
						trackInfoLoader = new ShoutcastLoader(callback);
						((ShoutcastLoader) trackInfoLoader).execute(item.uri);
					} else {
						// show view with no info
						showTrackInfo(pendingTrackItem, ShoutcastMetadata.empty());
					}
				} else {
					// keep a reference for the callback
					final AudioItem item = pendingTrackItem;

					ShoutcastLoader.TrackInfoCallback callback = new ShoutcastLoader.TrackInfoCallback() {
						@Override
						public void onTrackInfoReady(final ShoutcastMetadata trackInfo) {
							showTrackInfo(item, trackInfo);
						}
					};
					if (item.isAsset()) {
						pendingTrackItem = item;
						trackInfoLoader = new AssetTrackLoader(callback);
						try {
							// build the asset path
							String fileName = item.uri;
							String audioFolder = playlist.audioFolder;
							if (audioFolder != null && !"".equals(audioFolder)) {
								// The asset path gets the playlist's folder as a prefix: folder
								// "sounds" and uri "a.mp3" open "sounds/a.mp3".
								fileName = audioFolder + "/" + fileName;
							}
							((AssetTrackLoader) trackInfoLoader).execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();

							// clean up for the next time
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						pendingTrackItem = item;
						trackInfoLoader = new FileTrackLoader(callback);
						((FileTrackLoader) trackInfoLoader).execute(item.uri);
					}
				}
			} else {
				// nothing to load
				if (handler != null) {
					// With nothing to load, the removal is posted so it runs after the current
					// showDialog call has finished.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entry for the current repeat mode; any value outside the three cases maps
	 * to Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// find repeat menu
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			// get sub menu
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// check the entry of the current repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int entryId;
				switch (repeatMode) {
					default:
					case OFF:
						entryId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						entryId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						entryId = R.id.repeat_mode_all;
						break;
				}

				item = subMenu.findItem(entryId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the storage types passed by requestStoragePermission. The pending
	 * fields are reset after every result, including codes handed to the superclass, so a stale
	 * track index is never reused.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STORAGE_FOR_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_STORAGE_FOR_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_STORAGE_FOR_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// use default handling for other requests
				super.onRequestPermissionsResult(requestCode,
						permissions,
						grantResults);
				break;
		}

		// clear pending request
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to the screen an expandable playlist is refreshed. An EXPANDED status re-expands
	 * from resources, while SAVED reloads the saved list if it is at most a day old; any other
	 * status leaves the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// see if the playlist needs updating
		if (playlistExpandable) {
			AdHelper.reset();

			// check it
			PlaylistStatus status = Audio93280_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called during recreation for a configuration change; the flag keeps onDestroy from stopping
	 * playback.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// remember that we are being recreated
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// see if we're retrieving track info
		if (pendingTrackItem != null) {
			// Saved only while a fetch is pending; onCreate then forces a fresh playlist load, and
			// the progress dialog restarts the fetch when it is shown again.
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}

		// save state
		savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// save scroll position
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the playback service unless it is bound or a bind is in flight, binds the cache
	 * service, and registers the three local receivers. The null checks keep each receiver from
	 * being registered twice before onStop clears it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// get prefs
		playerType = PodcastPreferences.getPlaybackMode(this);

		// link up to service
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent(
					"com.garvevik.electricity.soundboard.action.START",
					null,
					this,
					SoundboardService.class);
			intent.putExtra("com.garvevik.electricity.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheConnection switches the service to the shared cache file as soon as the bind
		// completes.
		if (!cacheBound) {
			bindService(new Intent("com.garvevik.electricity.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register receivers
		if (audioServiceReceiver == null) {
			// create filter
			IntentFilter filter = new IntentFilter("com.garvevik.electricity.broadcast.STATE_CHANGED");
			filter.addAction("com.garvevik.electricity.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvevik.electricity.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvevik.electricity.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvevik.electricity.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// create listener
			audioServiceReceiver = new AudioServiceReceiver();

			// register receiver
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			// create filter
			IntentFilter filter = new IntentFilter("com.garvevik.electricity.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvevik.electricity.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// create listener
			setRingtoneReceiver = new SetRingtoneReceiver();

			// register receiver
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// create filter
			IntentFilter filter = new IntentFilter("com.garvevik.electricity.Audio93280.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvevik.electricity.Audio93280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvevik.electricity.Audio93280.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvevik.electricity.Audio93280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvevik.electricity.Audio93280.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// create listener
			playlistManagerReceiver = new PlaylistManagerReceiver();

			// register receiver
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is still loading or expanding it. It then cancels the
	 * cache sweep, unbinds both services, unregisters the receivers and drops the view references,
	 * since onStart sets all of these up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// save the playlist unless the manager is busy
		if (playlistExpandable) {
			if (!Audio93280_PlaylistManager.isLoadingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// cancel cache sync
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbind service, also a binding whose connection has not arrived yet
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// unregister receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// drop links
		titleView = null;
		seekBar = null;
		// This clears the pending spinner request too, but not refreshNeeded, so the refresh item
		// stays in the menu.
		hideRefreshAction();
	}

	/**
	 * -1 means no swatch colour is available, and the previous value is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int primarySwatch, int secondarySwatch) {
		if (primarySwatch != -1) {
			toolbarSwatchColor = primarySwatch;
		}
	}

	/**
	 * The user chose to leave, for example with the home key, so playback stops unless the
	 * activity is only being recreated.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null
				&& !retainingInstance) {
			if (audioService.isPlaying()) {
				Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		}
	}

	@Override
	protected void setContentView() {
		// set content view
		setContentView(R.layout.audio_main);
	}

}
