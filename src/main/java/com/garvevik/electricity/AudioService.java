package com.garvevik.electricity;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets, files, and remote tracks (streamed,
 * or from the audio cache once downloaded). Started with the PLAY, TOGGLE_PAUSE, STOP, PREVIOUS
 * and NEXT actions of its prefix, bound for its state, and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	// types
	enum State {
		STOPPED,
		PREPARING,
		PLAYING,
		PAUSED
	}

	// broadcasts
	static final String BROADCAST_STATE_CHANGED = "com.garvevik.electricity.broadcast.STATE_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.garvevik.electricity.broadcast.TRACK_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.garvevik.electricity.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.garvevik.electricity.broadcast.POSITION_CHANGED";
	static final String BROADCAST_ERROR = "com.garvevik.electricity.broadcast.ERROR";

	// extras
	static final String EXTRA_STATE = "com.garvevik.electricity.extra.STATE";
	static final String EXTRA_PLAYER_TYPE = "com.garvevik.electricity.extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_POSITION = "com.garvevik.electricity.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.garvevik.electricity.extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = "com.garvevik.electricity.extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = "com.garvevik.electricity.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.garvevik.electricity.extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = "com.garvevik.electricity.extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.garvevik.electricity.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * The audio cache whose downloaded files are played instead of streaming.
	 */
	static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Running instances, so that a playlist expansion reaches the one that plays it.
	 */
	private static final List<AudioService> liveServices = new CopyOnWriteArrayList<>();

	// members
	public int playerType;
	private Playlist playlist;
	/**
	 * With repeat OFF: true goes on to the next track when one ends, false stops at its end.
	 * The repeat modes ONE_TRACK and ALL_TRACKS apply either way.
	 */
	private boolean autoAdvance = true;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	private State state = State.STOPPED;
	private AudioItem currentItem;
	private int playIndex = -1;
	private boolean streaming;
	private LocalBroadcastManager broadcaster;
	/**
	 * Waits for the playlist manager's PLAYLIST_LOADED after a download-and-play PLAY.
	 */
	private BroadcastReceiver loadReceiver;

	/**
	 * Gives every item a description, taken from its title when missing.
	 */
	public static void setDescriptions(Playlist playlist) {
		if (playlist != null && playlist.items != null) {
			for (AudioItem item : playlist.items) {
				if (item != null && item.description == null) {
					item.description = item.title != null ? item.title : "";
				}
			}
		}
	}

	/**
	 * Called with the playlist as it was before an expansion replaces it. A service playing that
	 * playlist points its current index at the playing track, so the expanded list can find it.
	 */
	public static void onPlaylistExpanded(Playlist oldPlaylist) {
		for (AudioService service : liveServices) {
			Playlist servicePlaylist = service.playlist;
			if (servicePlaylist != null && servicePlaylist.matches(oldPlaylist)
					&& servicePlaylist.isValidIndex(service.playIndex)) {
				servicePlaylist.setCurrentIndex(service.playIndex);
				servicePlaylist.playIndex = service.playIndex;
			}
		}
	}

	/**
	 * Prefix of this service's actions.
	 */
	protected String getActionPrefix() {
		return "com.garvevik.electricity.audio.action.";
	}

	public String getPlayAction() {
		return getActionPrefix() + "PLAY";
	}

	public String getTogglePauseAction() {
		return getActionPrefix() + "TOGGLE_PAUSE";
	}

	public String getStopAction() {
		return getActionPrefix() + "STOP";
	}

	public String getPreviousAction() {
		return getActionPrefix() + "PREVIOUS";
	}

	public String getNextAction() {
		return getActionPrefix() + "NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * While a track plays or is paused, the handed list's playIndex becomes its current index.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null && !isStopped() && playlist.isValidIndex(playlist.playIndex)) {
			playlist.setCurrentIndex(playlist.playIndex);
		}
	}

	public void setAutoAdvance(boolean autoAdvance) {
		this.autoAdvance = autoAdvance;
	}

	/**
	 * The track loaded in the player; kept after a stop, cleared by resetState.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	/**
	 * True from a play request until a pause or stop, preparation included.
	 */
	public boolean isPlaying() {
		return state == State.PLAYING || state == State.PREPARING;
	}

	/**
	 * True when the current track comes over the network rather than from a local file.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	public boolean isPaused() {
		return state == State.PAUSED;
	}

	public boolean isStopped() {
		return state == State.STOPPED;
	}

	/**
	 * Milliseconds into the track, -1 when nothing is playing or paused.
	 */
	public int getPosition() {
		if (player != null && (state == State.PLAYING || state == State.PAUSED)) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	/**
	 * Index of the track playing or paused, -1 when stopped.
	 */
	public int getPlayIndex() {
		return playIndex;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * Shuffle isn't applied; this reports the playlist's setting.
	 */
	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null && playlist.shuffleMode != null
				? playlist.shuffleMode
				: Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getNowPlayingText() {
		if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
			return currentItem.title;
		}
		return getString(R.string.no_track);
	}

	/**
	 * Stops playback and forgets the current track.
	 */
	public void resetState() {
		releasePlayer();
		currentItem = null;
		streaming = false;
		setPlayIndex(-1);
		setState(State.STOPPED);
		broadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		liveServices.add(this);
	}

	@Override
	public void onDestroy() {
		liveServices.remove(this);
		unregisterLoadReceiver();
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
				playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			}
			if (action.equals(getPlayAction())) {
				int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
						playlist != null ? playlist.getCurrentIndex() : 0);
				String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
				if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
					play(index);
				} else {
					// another playlist: load it first
					playWhenLoaded(intent, playlistId, index);
				}
			} else if (action.equals(getTogglePauseAction())) {
				togglePause();
			} else if (action.equals(getStopAction())) {
				stop();
			} else if (action.equals(getPreviousAction())) {
				if (playlist != null && playlist.movePrevious()) {
					changeTrack();
				}
			} else if (action.equals(getNextAction())) {
				if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
					changeTrack();
				}
			}
		}
		return START_NOT_STICKY;
	}

	// MediaPlayer callbacks

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp == player && state == State.PREPARING) {
			mp.start();
			setState(State.PLAYING);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// the track ended: repeat modes first, then autoAdvance for OFF
		boolean advance = autoAdvance || getRepeatMode() != Playlist.RepeatMode.OFF;
		if (playlist != null && advance) {
			if (playlist.isValidIndex(playIndex)) {
				playlist.setCurrentIndex(playIndex);
			}
			if (playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED)) {
				play(playlist.getCurrentIndex());
				return;
			}
		}
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			stop();
			broadcastError(getString(R.string.error_unable_to_play, getNowPlayingText()));
		}
		return true;
	}

	// playback

	/**
	 * Plays track index of the playlist from its start.
	 */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		releasePlayer();

		currentItem = item;
		setPlayIndex(index);
		streaming = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			setDataSource(player, item);
		} catch (IOException e) {
			releasePlayer();
			setPlayIndex(-1);
			setState(State.STOPPED);
			broadcastTrackChanged();
			broadcastError(getString(R.string.error_unable_to_play, getNowPlayingText()));
			return;
		}
		setState(State.PREPARING);
		broadcastTrackChanged();
		player.prepareAsync();
	}

	/**
	 * An asset from the playlist's audio folder, a file by its path, a remote track from the
	 * cache when downloaded there, else streamed by its uri.
	 */
	private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
		if (item.type == AudioItem.Type.ASSET) {
			String fileName = item.uri;
			if (playlist.audioFolder != null && playlist.audioFolder.length() > 0) {
				fileName = playlist.audioFolder + "/" + fileName;
			}
			AssetFileDescriptor fd = getAssets().openFd(fileName);
			try {
				mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} finally {
				fd.close();
			}
		} else if (item.type == AudioItem.Type.FILE) {
			mp.setDataSource(item.uri);
		} else {
			AudioCacheMap cache = AudioCacheService.getCacheIndex(CACHE_FILENAME);
			if (item.type == AudioItem.Type.REMOTE && cache != null && cache.isCached(item.uri)) {
				mp.setDataSource(cache.getFilePath(item.uri));
			} else {
				mp.setDataSource(item.uri);
				streaming = true;
			}
		}
	}

	private void togglePause() {
		if (state == State.PLAYING) {
			player.pause();
			setState(State.PAUSED);
		} else if (state == State.PAUSED) {
			player.start();
			setState(State.PLAYING);
		}
	}

	/**
	 * Stops playback; the current track stays for the now-playing text.
	 */
	private void stop() {
		releasePlayer();
		setPlayIndex(-1);
		setState(State.STOPPED);
	}

	/**
	 * After previous/next moved the playlist's index: play it if a track was playing or paused.
	 * Stopped, only the index moves; STATE_CHANGED (still STOPPED) makes the screen redraw its list.
	 */
	private void changeTrack() {
		if (state != State.STOPPED) {
			play(playlist.getCurrentIndex());
		} else {
			broadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
			broadcastState();
		}
	}

	/**
	 * Sends the playlist manager's load intent and plays index once it broadcasts PLAYLIST_LOADED
	 * for playlistId.
	 */
	private void playWhenLoaded(Intent intent, final String playlistId, final int index) {
		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		final String title = intent.getStringExtra(EXTRA_TITLE);
		if (prefix == null || loadIntent == null) {
			return;
		}
		unregisterLoadReceiver();
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent broadcast) {
				Playlist loaded = Audio93280_PlaylistManager.getCurrentPlaylist();
				if (loaded != null && playlistId.equals(loaded.id)) {
					unregisterLoadReceiver();
					setPlaylist(loaded);
					play(findTrack(index, title));
				}
			}
		};
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.registerReceiver(loadReceiver, filter);
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			unregisterLoadReceiver();
			broadcastError(e.toString());
		}
	}

	/**
	 * index, unless the track there has another title than the one asked for and a track with
	 * that title is found.
	 */
	private int findTrack(int index, String title) {
		AudioItem item = playlist.getItem(index);
		if (title != null && (item == null || !title.equals(item.title))) {
			for (int i = 0, n = playlist.size(); i < n; i++) {
				if (title.equals(playlist.getItem(i).title)) {
					return i;
				}
			}
		}
		return index;
	}

	private void unregisterLoadReceiver() {
		if (loadReceiver != null) {
			broadcaster.unregisterReceiver(loadReceiver);
			loadReceiver = null;
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setPlayIndex(int index) {
		playIndex = index;
		if (playlist != null) {
			playlist.playIndex = index;
		}
	}

	// broadcasts

	private void setState(State newState) {
		if (state != newState) {
			state = newState;
			broadcastState();

			Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0));
			broadcast(intent);
		}
	}

	private void broadcastState() {
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcastTrackChanged() {
		broadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		broadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
	}

	private void broadcastError(String message) {
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void broadcast(Intent intent) {
		if (broadcaster != null) {
			broadcaster.sendBroadcast(intent);
		}
	}
}
