/*
 * Tests drive the playlist manager service in two ways: directly, by calling onStartCommand and
 * onHandleIntent on a service built by Robolectric, and indirectly, by launching the soundboard
 * activity and reading the titles it shows. Most tests seed state first, such as a playlist saved
 * under FILE, an aged file timestamp or a status string in shared preferences. They then check the
 * status read back through loadStatus, the status extra of the manager's local error broadcast,
 * and the saved file. The nested subclass delivers a cancel while an expansion is reading its
 * resource arrays.
 */
package com.garvevik.electricity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager run as Android runs an IntentService, alone and through the soundboard.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Tests that launch the activity expect it to read and write this same file, so a playlist
	 * saved here is the one the soundboard finds.
	 */
	private static final String FILE = "Audio93280_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void freshSavedPlaylistIsShown() throws Exception {
		// The file is written just before launch, so its modified time is now; the two saved
		// titles must then be shown instead of the titles from the track arrays.
		save(playlist("Saved spark", "Saved hum"));

		Audio93280 activity = AppHarness.launch().get();

		assertEquals(Arrays.asList("Saved spark", "Saved hum"), AppHarness.shownTitles(activity));
	}

	@Test
	public void stalePlaylistIsExpandedShownAndSaved() throws Exception {
		save(playlist("Old spark"));
		File file = new File(app.getFilesDir(), FILE);
		// Moving the timestamp back two days (2 * 86400000 ms = 172800000 ms) is what makes the
		// saved list stale, so the launch must show the array titles rather than "Old spark".
		file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);

		Audio93280 activity = AppHarness.launch().get();

		List<String> arrayTitles = arrayTitles();
		assertEquals(arrayTitles, AppHarness.shownTitles(activity));
		// SAVED, together with the reloaded file now holding the array titles, shows that the
		// expansion was also written back over the stale file.
		assertEquals(PlaylistStatus.SAVED, Audio93280_PlaylistManager.loadStatus(app));
		Playlist saved = load();
		assertEquals(arrayTitles.get(0), saved.getItem(0).title);
		assertEquals(arrayTitles.size(), saved.size());
	}

	@Test
	public void cancelEndsARunningExpansion() {
		Playlist simple = playlist();
		// Set before the run so the test can check afterwards that the cancelled expansion left
		// this exact instance as the current playlist.
		Audio93280_PlaylistManager.setCurrentPlaylist(simple);
		// The subclass ensures that CANCEL arrives while the expansion is reading the track types
		// array, not before or after it.
		Audio93280_PlaylistManager manager = Robolectric.buildService(CancelledMidway.class).create().get();
		List<Intent> broadcasts = listen();

		Intent expand = intent(Audio93280_PlaylistManager.ACTION_EXPAND)
				.putExtra(Audio93280_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio93280_track_files)
				.putExtra(Audio93280_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio93280_track_titles)
				.putExtra(Audio93280_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio93280_track_descriptions)
				.putExtra(Audio93280_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio93280_track_types)
				.putExtra(Audio93280_PlaylistManager.EXTRA_FILENAME, FILE)
				.putExtra(Audio93280_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		// Calling onHandleIntent directly runs the expansion on the test thread, so the cancel
		// injected from getStringArray happens inside this call.
		manager.onHandleIntent(expand);
		// Needed before reading broadcasts, because LocalBroadcastManager.sendBroadcast delivers
		// through the main looper rather than at once.
		AppHarness.idle();

		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio93280_PlaylistManager.loadStatus(app));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(),
				broadcasts.get(0).getStringExtra(Audio93280_PlaylistManager.EXTRA_STATUS));
		assertEquals(simple, Audio93280_PlaylistManager.getCurrentPlaylist());
		// The intent asked to save after expanding, yet no file may exist once the run is
		// cancelled.
		assertFalse(new File(app.getFilesDir(), FILE).exists());
	}

	@Test
	public void cancelBeforeAnExpansionStartsEndsItCancelled() {
		Audio93280_PlaylistManager.setCurrentPlaylist(playlist());
		Audio93280_PlaylistManager manager = Robolectric.buildService(Audio93280_PlaylistManager.class).create().get();
		List<Intent> broadcasts = listen();

		// The cancel is recorded first, with startId 1, and only then is the expand handled, so
		// this expansion must end CANCELLED_EXPANDING after sending exactly one broadcast; the
		// expand intent carries no resource extras.
		manager.onStartCommand(intent(Audio93280_PlaylistManager.ACTION_CANCEL), 0, 1);
		manager.onHandleIntent(intent(Audio93280_PlaylistManager.ACTION_EXPAND));
		AppHarness.idle();

		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio93280_PlaylistManager.loadStatus(app));
		assertEquals(1, broadcasts.size());
	}

	/** The manager, given CANCEL on the main thread while its expansion reads the track arrays. */
	public static class CancelledMidway extends Audio93280_PlaylistManager {
		/**
		 * Every getStringArray call passes through this wrapper. Only the track types id first
		 * calls onStartCommand with CANCEL and startId 2, and the real array is still returned
		 * afterwards, so the expansion continues to read normally.
		 */
		@Override
		public Resources getResources() {
			Resources base = super.getResources();
			return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					if (id == R.array.Audio93280_track_types) {
						onStartCommand(new Intent(ACTION_CANCEL), 0, 2);
					}
					return base.getStringArray(id);
				}
			};
		}
	}

	@Test
	public void loadWithoutFilenameEndsInErrorLoading() {
		Audio93280_PlaylistManager manager = Robolectric.buildService(Audio93280_PlaylistManager.class).create().get();
		List<Intent> broadcasts = listen();

		// An ACTION_LOAD intent without EXTRA_FILENAME must end in ERROR_LOADING, both as the
		// stored status and as the status extra of the first broadcast.
		manager.onHandleIntent(intent(Audio93280_PlaylistManager.ACTION_LOAD));
		AppHarness.idle();

		assertEquals(PlaylistStatus.ERROR_LOADING, Audio93280_PlaylistManager.loadStatus(app));
		assertEquals(PlaylistStatus.ERROR_LOADING.name(),
				broadcasts.get(0).getStringExtra(Audio93280_PlaylistManager.EXTRA_STATUS));
	}

	@Test
	public void secondLaunchInTheSameProcessShowsTheList() {
		ActivityController<Audio93280> first = AppHarness.launch();
		// The first activity is taken through to destroy and the harness is settled before the
		// second activity is built in the same process, which must still show the array titles.
		first.pause().stop().destroy();
		AppHarness.settle();

		Audio93280 second = Robolectric.buildActivity(Audio93280.class).setup().get();
		AppHarness.settle();

		assertEquals(arrayTitles(), AppHarness.shownTitles(second));
	}

	@Test
	public void rotationShowsTheListAgain() {
		ActivityController<Audio93280> controller = AppHarness.launch();
		// recreate() rebuilds the activity the way a configuration change such as a rotation does.
		controller.recreate();
		AppHarness.settle();

		assertEquals(arrayTitles(), AppHarness.shownTitles(controller.get()));
	}

	@Test
	public void rotationWhileTheManagerIsBusyShowsTheListItHolds() {
		ActivityController<Audio93280> controller = AppHarness.launch();
		// as while a refresh runs: the manager holds the list and its broadcast is still to come
		app.getSharedPreferences("com.garvevik.electricity.Audio93280.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();

		// The EXPANDING status was written with commit() before this call, so the new activity
		// reads it when it starts.
		controller.recreate();
		AppHarness.idle();

		assertEquals(arrayTitles(), AppHarness.shownTitles(controller.get()));
	}

	@Test
	public void refreshReExpandsWithItsIndicatorUntilDone() {
		Audio93280 activity = AppHarness.launch().get();
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

		// The item's action view must become a ProgressBar at once, and once settling ends it must
		// be null again, with the status SAVED.
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		AppHarness.settle();

		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio93280_PlaylistManager.loadStatus(app));
	}

	@Test
	public void stopSavesThePlaylistAndRestartLoadsItAgain() {
		ActivityController<Audio93280> controller = AppHarness.launch();
		// The file from the launch is deleted, so if it exists after stop, the save can only have
		// come from stopping.
		new File(app.getFilesDir(), FILE).delete();

		controller.pause().stop();
		AppHarness.settle();
		assertTrue(new File(app.getFilesDir(), FILE).exists());

		controller.restart().start().resume();
		// peekNextStartedService checks, without taking it off the queue, that resuming started
		// the manager with ACTION_LOAD; after settling, the reloaded titles must equal the arrays.
		assertEquals(Audio93280_PlaylistManager.ACTION_LOAD, shadowOf(app).peekNextStartedService().getAction());
		AppHarness.settle();
		assertEquals(arrayTitles(), AppHarness.shownTitles(controller.get()));
	}

	@Test
	public void storageRoundTripsAPlaylist() throws Exception {
		Playlist saved = playlist("Spark", "Live");
		// Non-default values on the playlist and on its second item make the round trip cover
		// these fields as well, not only the defaults.
		saved.title = "Title";
		saved.info = "info";
		saved.sourceUri = "res://arrays";
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.items.get(1).type = AudioItem.Type.LIVE_STREAM;
		saved.items.get(1).artist = "Artist";
		saved.items.get(1).year = "2001";
		save(saved);

		// The storage loads into itself first and the Playlist is built from it, so the storage's
		// state and lastModified can be checked apart from the playlist.
		Playlist.Storage storage = new Playlist.Storage();
		storage.load(app, FILE);
		Playlist loaded = new Playlist(storage, app);

		assertEquals(Playlist.Storage.State.FINISHED, storage.state);
		assertEquals(new File(app.getFilesDir(), FILE).lastModified(), storage.lastModified);
		// Putting all the fields into two lists lets one failure message show every field of both
		// playlists side by side.
		assertEquals(Arrays.asList(saved.id, saved.name, saved.title, saved.info, saved.audioFolder,
						saved.sourceUri, saved.ownerClass, saved.repeatMode, saved.shuffleMode, saved.sortMode, saved.items),
				Arrays.asList(loaded.id, loaded.name, loaded.title, loaded.info, loaded.audioFolder,
						loaded.sourceUri, loaded.ownerClass, loaded.repeatMode, loaded.shuffleMode, loaded.sortMode, loaded.items));
		AudioItem live = loaded.getItem(1);
		assertTrue(live.type.isLiveStream() && "Artist".equals(live.artist) && "2001".equals(live.year));
	}

	/**
	 * Uses the soundboard's id and owner class, gives each title as its own description, passes
	 * null track types, and names the files by position: titles "Saved spark" and "Saved hum" give
	 * track0.ogg and track1.ogg, while no titles gives zero-length arrays.
	 */
	private Playlist playlist(String... titles) {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = "Audio93280/playlist_0";
		builder.ownerClass = Audio93280.class.getName();
		String[] files = new String[titles.length];
		for (int i = 0; i < titles.length; i++) {
			files[i] = "track" + i + ".ogg";
		}
		builder.addTracks(files, titles, titles, null);
		return builder.build();
	}

	private void save(Playlist playlist) throws Exception {
		new Playlist.Storage(playlist).save(app, FILE);
	}

	private Playlist load() throws Exception {
		Playlist.Storage storage = new Playlist.Storage();
		storage.load(app, FILE);
		return new Playlist(storage, app);
	}

	/**
	 * The titles from the resource array, which the tests expect whenever the list has been
	 * expanded from the arrays.
	 */
	private List<String> arrayTitles() {
		return Arrays.asList(app.getResources().getStringArray(R.array.Audio93280_track_titles));
	}

	private Intent intent(String action) {
		return new Intent(action, null, app, Audio93280_PlaylistManager.class);
	}

	/**
	 * The receiver adds every matching intent to the returned list. Adding CATEGORY_DEFAULT to the
	 * filter lets intents that carry that category match, since an intent only matches when each
	 * of its categories is in the filter.
	 */
	private List<Intent> listen() {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter(Audio93280_PlaylistManager.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}
}
