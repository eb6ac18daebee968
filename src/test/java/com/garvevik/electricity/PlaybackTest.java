/*
 * Drives the soundboard with SoundboardService bound through AppHarness.launch. setUp registers
 * every entry of the track array on ShadowMediaPlayer as a 1000 ms track: entries starting with
 * "http" are keyed by url and the rest by asset descriptor, which makes idling the main looper for
 * 1000 ms end a track. Helpers tap rows, click views or select context items, and each is followed
 * by settle so the services it starts run. Assertions read the service's state and whether a row
 * is activated; the rows in order are Spark, Hum, Zap, Crackle and Power Radio.
 */
package com.garvevik.electricity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback through the soundboard with SoundboardService bound: taps, buttons, repeat, share,
 * leaving, and the download-and-play PLAY intent. Tracks last 1 s on the shadowed MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private ActivityController<Audio93280> controller;
	private Audio93280 activity;
	private SoundboardService service;
	/**
	 * The most recently created MediaPlayer, set by the create listener, which lets tests inspect
	 * its shadow or tell a new player from an old one.
	 */
	private MediaPlayer lastPlayer;
	/** The live stream's uri, from the track arrays */
	private String stream;

	@Before
	public void setUp() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// asset fds are told apart by their offset in the resource apk
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String file : app.getResources().getStringArray(R.array.Audio93280_track_files)) {
			if (file.startsWith("http")) {
				// The entry starting with "http" is the live stream; if there were several, the
				// last one would win.
				stream = file;
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(1000, 0));
			} else {
				AssetFileDescriptor fd = app.getAssets().openFd("audio/" + file);
				// The key needs the descriptor, offset and length to match the data source the
				// service sets from the asset, or the shadow would find no info.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(),
						fd.getStartOffset(), fd.getLength()), new MediaInfo(1000, 0));
			}
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);

		controller = AppHarness.launch();
		activity = controller.get();
		service = AppHarness.service(SoundboardService.class);
	}

	private View item(int i) {
		// The rows are children of the recycler's first child, so item(i) reaches one level
		// deeper.
		ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
		return list.getChildAt(i);
	}

	private void tap(int i) {
		item(i).performClick();
		AppHarness.settle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		AppHarness.settle();
	}

	/** Lets the playing track run to its end. */
	private void endTrack() {
		// Moving the clock by the full 1000 ms duration fires the completion, and settle then runs
		// what the service starts in response.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		AppHarness.settle();
	}

	private void assertPlaying(int index, String title) {
		assertTrue(service.isPlaying());
		assertEquals(index, service.getPlayIndex());
		assertEquals(title, service.getCurrentItem().title);
		assertTrue(item(index).isActivated());
	}

	@Test
	public void tapPlaysThatTrack() {
		tap(2);

		assertPlaying(2, "Zap");
		assertFalse(service.isStreaming());
		// The shadow confirms that the player itself is playing, not only that the service reports
		// it.
		assertTrue(shadowOf(lastPlayer).isReallyPlaying());
	}

	@Test
	public void tapOnTheLiveStreamStreamsIt() {
		tap(4);

		assertPlaying(4, "Power Radio");
		assertTrue(service.isStreaming());
	}

	@Test
	public void aDownloadedRemoteTrackPlaysFromTheCache() {
		String uri = "http://tracks.example/zap.ogg";
		Playlist.Builder builder = new Playlist.Builder(activity);
		builder.id = "remote";
		builder.addTracks(new String[]{uri}, new String[]{"Zap"}, new String[]{""}, new String[]{"remote"});
		AudioCacheMap cache = new AudioCacheMap(10, null);
		// The flag marks the uri as cached, and the index is registered under the name the service
		// reads before PLAY is sent; isStreaming being false shows that the cached file was
		// played.
		cache.setFlag(uri, true);
		AudioCacheService.registerCacheIndex("audio_cache.dat", cache);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new MediaInfo(1000, 0));
		service.setPlaylist(builder.build());

		// Runs the PLAY action straight on the bound service instead of going through the list.
		AppHarness.run(new Intent(service.getPlayAction(), null, activity, SoundboardService.class));
		AppHarness.idle();
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
	}

	@Test
	public void pauseTogglesAndStopStops() {
		tap(0);
		click(R.id.pause);
		assertTrue(service.isPaused());
		click(R.id.pause);
		assertPlaying(0, "Spark");

		click(R.id.stop);
		assertTrue(service.isStopped());
		// Stopping resets the play index to -1.
		assertEquals(-1, service.getPlayIndex());
	}

	@Test
	public void nextAndPreviousWhilePlayingPlayTheNeighbours() {
		tap(1);
		click(R.id.next);
		assertPlaying(2, "Zap");
		click(R.id.prev);
		click(R.id.prev);
		assertPlaying(0, "Spark");
	}

	@Test
	public void nextAndPreviousWhileStoppedOnlyMoveTheList() {
		// Nothing is playing, so each press moves only the list's activation, from 0 to 2 and back
		// to 1.
		click(R.id.next);
		click(R.id.next);
		assertTrue(item(2).isActivated());
		click(R.id.prev);
		assertTrue(item(1).isActivated());
		assertTrue(service.isStopped());
	}

	@Test
	public void nextAndPreviousMoveTheListWhenTheServiceHoldsAnotherPlaylist() {
		Playlist.Builder other = new Playlist.Builder(activity);
		other.id = "other";
		// An empty playlist with another id; the buttons still move the list, and the service
		// keeps "other".
		service.setPlaylist(other.build());

		click(R.id.next);
		click(R.id.next);
		assertTrue(item(2).isActivated());
		click(R.id.prev);
		assertTrue(item(1).isActivated());
		assertEquals("other", service.getPlaylist().id);
	}

	@Test
	public void repeatIndicatorCyclesWithToasts() {
		// Starting from OFF, each click steps the mode OFF → ONE_TRACK → ALL_TRACKS → OFF and
		// shows its toast.
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
	}

	@Test
	public void repeatSubmenuChecksTheStoredMode() {
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// The menu is rebuilt so that its check marks are read from the stored mode, not from the
		// earlier click.
		activity.invalidateOptionsMenu();
		AppHarness.settle();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void atTheEndOfATrackRepeatOffStops() {
		tap(1);
		endTrack();
		// SoundboardService doesn't auto advance, so with repeat OFF the track's end stops
		// playback and resets the index to -1.
		assertTrue(service.isStopped());
		assertEquals(-1, service.getPlayIndex());
	}

	@Test
	public void playWithRepeatOffStopsAtTheTracksEnd() {
		// With nothing tapped, play starts at row 0.
		click(R.id.play);
		assertPlaying(0, "Spark");
		endTrack();
		assertTrue(service.isStopped());
	}

	@Test
	public void atTheEndOfATrackRepeatOneTrackPlaysItAgain() {
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		tap(1);
		MediaPlayer first = lastPlayer;
		endTrack();
		assertPlaying(1, "Hum");
		// Repeating one track creates a new player for the same row.
		assertTrue(lastPlayer != first);
	}

	@Test
	public void atTheEndOfATrackRepeatAllGoesOnAndWraps() {
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		tap(3);
		endTrack();
		// With repeat all, playback goes on from row 3 to 4, then wraps from the last row back to
		// 0.
		assertPlaying(4, "Power Radio");
		endTrack();
		assertPlaying(0, "Spark");
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		tap(1);
		shadowOf(activity).clickMenuItem(R.id.share);

		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The text is the listening_to string filled in with the playing title.
		assertEquals(activity.getString(R.string.listening_to, "Hum"),
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stopItemStopsAndGoToCurrentTrackShowsItsToast() {
		tap(1);
		shadowOf(activity).clickMenuItem(R.id.stop);
		AppHarness.settle();
		assertTrue(service.isStopped());

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		// Once stopped, there is no current track to scroll to.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextItemsPlayTogglePauseAndStopATrack() {
		// As the asserts show, these three groups play, pause and stop row 3.
		select(14, 3);
		assertPlaying(3, "Crackle");
		select(16, 3);
		assertTrue(service.isPaused());
		select(17, 3);
		assertTrue(service.isStopped());
	}

	private void select(int group, int track) {
		// The item id carries the row index.
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		AppHarness.settle();
	}

	@Test
	public void homeStopsPlayback() {
		tap(0);
		// Leaving the activity as the home key does stops playback.
		controller.userLeaving();
		AppHarness.settle();
		assertTrue(service.isStopped());
	}

	@Test
	public void rotationKeepsPlayingAndThePlayingTracksPlace() {
		tap(3);
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// The service instance outlives the recreated activity; the new list marks row 3, and next
		// going on to 4 shows that the index was kept.
		controller.recreate();
		activity = controller.get();
		AppHarness.settle();
		assertPlaying(3, "Crackle");

		click(R.id.next);
		assertPlaying(4, "Power Radio");
	}

	@Test
	public void aPlayerErrorIsShownOnTheScreen() {
		tap(0);
		// An unknown error from the player stops the service, and the title view shows the
		// failure.
		shadowOf(lastPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		AppHarness.settle();

		assertTrue(service.isStopped());
		String shown = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
		assertEquals("Unable to play Spark", shown);
	}

	@Test
	public void aSourceThatFailsToOpenIsShownOnTheScreen() {
		// Makes opening the stream's data source throw, so the failure comes before any playback.
		ShadowMediaPlayer.addException(DataSource.toDataSource(stream), new IOException("no route"));
		tap(4);

		assertTrue(service.isStopped());
		assertEquals("Unable to play Power Radio",
				((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void playIntentForAnotherPlaylistPlaysOnceItHasLoaded() {
		Application app = RuntimeEnvironment.getApplication();
		// The intent addresses AudioService, not SoundboardService; it carries the soundboard's
		// playlist id, the manager's prefix and a PendingIntent that loads the playlist file.
		Intent play = new Intent("com.garvevik.electricity.audio.action.PLAY", null, app, AudioService.class);
		play.putExtra("com.garvevik.electricity.extra.TRACK_INDEX", 2);
		play.putExtra("com.garvevik.electricity.extra.PLAYER_TYPE", 1);
		play.putExtra("com.garvevik.electricity.extra.PLAYLIST_ID", service.getPlaylist().id);
		play.putExtra("com.garvevik.electricity.extra.PLAYLIST_MANAGER_PREFIX",
				Audio93280_PlaylistManager.getActionPrefix());
		play.putExtra("com.garvevik.electricity.extra.TITLE", "Zap");
		play.putExtra("com.garvevik.electricity.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
				Audio93280_PlaylistManager.createLoadIntent(app, "Audio93280_playlist.json"),
				PendingIntent.FLAG_IMMUTABLE));
		AudioService audio = AppHarness.service(AudioService.class);

		AppHarness.run(play);
		// run alone doesn't play, because the playlist isn't loaded yet; settle then runs the
		// started services and playback begins at index 2.
		assertFalse(audio.isPlaying());
		AppHarness.settle();

		assertTrue(audio.isPlaying());
		assertEquals(2, audio.getPlayIndex());
		assertEquals("Zap", audio.getCurrentItem().title);
	}
}
