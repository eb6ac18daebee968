/*
 * Exercises the audio cache under Robolectric. setUp clears the app's statics, starts an HTTP
 * server on a free local port and registers a local receiver that records the last segment of each
 * cache broadcast in arrival order. Tests send actions straight to the shared AudioCacheService
 * through onStartCommand, and AppHarness.settle runs whatever it starts. Each test then checks the
 * broadcast sequence, the item's state and value, and the files on disk. Only the cancel test runs
 * FileDownloader by hand, so that its download is still in progress when the cancel arrives.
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
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache: AudioCacheService run as Android runs it, downloading from an HTTP
 * server on 127.0.0.1 that the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * X prefixes extra names and CACHE prefixes action and broadcast names, so a DOWNLOAD action is
   * CACHE + "action.DOWNLOAD" with the uri in X + "FROM_URI".
   */
  private static final String X = "com.garvevik.electricity.extra.";
  private static final String CACHE = "com.garvevik.electricity.AudioCache.";
  /**
   * The body of every answer that isn't slow, so a finished download's file length and item value
   * must both equal 20000.
   */
  private static final byte[] AUDIO = new byte[20000];

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds names such as "DOWNLOADED" rather than whole actions, so a whole sequence can be
   * compared with one list.
   */
  private final List<String> received = new ArrayList<>();
  /**
   * Released after the server's first write, which tells the cancel test that bytes are already
   * flowing before it cancels.
   */
  private final CountDownLatch slowStarted = new CountDownLatch(1);
  private HttpServer server;
  private String base;

  @Before
  public void setUp() throws Exception {
    AppHarness.reset();
    // Port 0 lets the system choose a free port, and base is built from the port it actually got.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      boolean html = path.endsWith(".html");
      exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/ogg");
      boolean slow = path.startsWith("/slow");
      // A length of 0 makes HttpServer send a chunked body of unknown length, so a slow answer is
      // read until the stream ends; other answers declare all 20000 bytes.
      exchange.sendResponseHeaders(200, slow ? 0 : AUDIO.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // a slow answer trickles on until the client goes away
        for (int i = 0; i < (slow ? 500 : 1); i++) {
          // A slow answer makes 500 writes of 1000 bytes, 20 ms apart, which is about 10 s in all;
          // any other answer makes one write of the whole array.
          out.write(AUDIO, 0, slow ? 1000 : AUDIO.length);
          out.flush();
          // Only the first countDown matters, because later calls on a latch that is already at
          // zero do nothing.
          slowStarted.countDown();
          Thread.sleep(slow ? 20 : 0);
        }
      } catch (Exception e) {
        // the client went away
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The greedy pattern strips everything up to the last dot, so "…broadcast.ERROR" is stored
        // as "ERROR".
        received.add(intent.getAction().replaceAll(".*\\.", ""));
      }
    };
    IntentFilter filter = new IntentFilter();
    for (String name : Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"))
      filter.addAction(CACHE + "broadcast." + name);
    filter.addAction("com.garvevik.electricity.FileDownloader.broadcast.CANCELLED");
    // IntentFilter matches only when every category of the intent is also in the filter, so
    // broadcasts that carry CATEGORY_DEFAULT need it listed here.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  @After
  public void tearDown() {
    // A delay of 0 closes the server at once, without waiting for a slow exchange to finish.
    server.stop(0);
  }

  /**
   * Uses the one instance AppHarness keeps, so later calls and assertions see the same cache.
   */
  private AudioCacheService start(String action, String uri) {
    AudioCacheService service = AppHarness.service(AudioCacheService.class);
    service.onStartCommand(new Intent(CACHE + "action." + action).putExtra(X + "FROM_URI", uri), 0, 1);
    AppHarness.settle();
    return service;
  }

  // Idles the main looper until the broadcast arrives (work on other threads posts it there).
  private void await(String name) throws InterruptedException {
    // Gives up after 500 rounds of 10 ms, about 5 s, and the failure message lists every broadcast
    // that did arrive.
    for (int i = 0; i < 500 && !received.contains(name); i++) {
      Thread.sleep(10);
      AppHarness.idle();
    }
    assertTrue(name + " in " + received, received.contains(name));
  }

  // The soundboard showing a saved playlist whose one track is remote.
  private Audio93280 launchWithRemoteTrack(String uri) throws Exception {
    Playlist.Builder builder = new Playlist.Builder(app);
    builder.id = "Audio93280/playlist_0";
    builder.addTracks(new String[] {uri}, new String[] {"Remote"}, null, new String[] {"remote"});
    // The file is saved before launch because launch clears the current playlist.
    new Playlist.Storage(builder.build()).save(app, "Audio93280_playlist.json");
    return AppHarness.launch().get();
  }

  private static RoboMenuItem contextItem(int group) {
    // Only the group id is set, and it selects the action; id 0 points at the playlist's first and
    // only track.
    RoboMenuItem item = new RoboMenuItem(0);
    item.setGroupId(group);
    return item;
  }

  @Test
  public void downloadStoresTheFileAndAgainAnswersAlreadyInCacheWithoutANotification() throws Exception {
    AppHarness.launch(); // loads the index from audio_cache.dat, which is not there yet
    // Cleared so that any broadcast sent while launching is not counted.
    received.clear();
    String uri = base + "a.ogg";
    AudioCacheService service = start("DOWNLOAD", uri);

    assertTrue(service.isCached(uri));
    assertEquals(AUDIO.length, new File(service.getFilePath(uri)).length());
    // A finished download leaves no ".part" file beside its result.
    assertFalse(new File(service.getFilePath(uri) + ".part").exists());
    assertEquals(Arrays.asList("DOWNLOADED"), received);

    start("DOWNLOAD", uri);
    assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE"), received);
    // The repeat request, answered from the cache, leaves no foreground notification.
    assertNull(shadowOf(service).getLastForegroundNotification());

    // a later download still saves the index by itself and takes its notification away
    String next = base + "a2.ogg";
    start("DOWNLOAD", next);
    // Reading audio_cache.dat from a fresh AudioCacheMap shows the index was written without any
    // SAVE_CACHE action.
    assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(next));
    assertNull(shadowOf(service).getLastForegroundNotification());
  }

  @Test
  public void downloadAndPlaySendsTheAutoplayIntentAndTheTrackPlays() throws Exception {
    String uri = base + "b.ogg";
    Audio93280 activity = launchWithRemoteTrack(uri);
    String path = AudioCacheService.getCacheIndex("audio_cache.dat").getFilePath(uri);
    // The info is keyed by the cache path before the file exists; MediaInfo(5000, 0) is a 5000 ms
    // track that is ready without delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));

    activity.onContextItemSelected(contextItem(11));
    AppHarness.settle();

    assertTrue(new File(path).exists());
    assertTrue(AppHarness.service(AudioService.class).isPlaying());
  }

  @Test
  public void cancelStopsARunningDownloadAndLeavesNoPartialFile() throws Exception {
    String uri = base + "slow.ogg";
    AudioCacheService service = AppHarness.service(AudioCacheService.class);
    service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(X + "FROM_URI", uri), 0, 1);
    // The DOWNLOAD is not settled here; the FileDownloader intent it started is taken and run by
    // hand, so the 10 s answer is still streaming when the cancel arrives.
    Intent download = shadowOf(app).getNextStartedService();
    FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
    downloader.onStartCommand(download, 0, 1);
    assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

    // The cancel is a second start, id 2, on the same downloader instance.
    downloader.onStartCommand(new Intent("com.garvevik.electricity.FileDownloader.action.CANCEL")
                                  .putExtra(X + "FROM_URI", uri), 0, 2);
    await("CANCELLED");

    assertEquals(CacheItem.ItemState.CANCELLED, service.getItem(uri).state);
    assertFalse(new File(service.getFilePath(uri)).exists());
    assertFalse(new File(service.getFilePath(uri) + ".part").exists());
  }

  @Test
  public void anHtmlAnswerEndsAsAnError() {
    String uri = base + "page.html";
    AudioCacheService service = start("DOWNLOAD", uri);

    // The text/html answer leaves the item in ERROR with no file, and ERROR is the only broadcast.
    assertEquals(CacheItem.ItemState.ERROR, service.getItem(uri).state);
    assertFalse(service.isCached(uri));
    assertFalse(new File(service.getFilePath(uri)).exists());
    assertEquals(Arrays.asList("ERROR"), received);
  }

  @Test
  public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
    String uri = base + "c.ogg";
    start("DOWNLOAD", uri);
    AudioCacheService service = start("DELETE", uri);
    // Awaited, because the DELETED broadcast can arrive after settle returns.
    await("DELETED");

    assertFalse(new File(service.getFilePath(uri)).exists());
    assertFalse(service.isCached(uri));
  }

  @Test
  public void savedIndexLoadsBackInANewServiceAndTheOldFileIsMergedAndDeleted() throws Exception {
    String uri = base + "d.ogg";
    String oldUri = base + "old.ogg";
    AudioCacheService first = start("DOWNLOAD", uri);
    first.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(X + "FILENAME", "audio_cache.dat"), 0, 2);
    AppHarness.settle();
    // An index of capacity 8 with no deletion listener, written under the old name
    // Audio93280_cache.dat, holding one STOPPED entry.
    AudioCacheMap old = new AudioCacheMap(8, null);
    old.setState(oldUri, CacheItem.ItemState.STOPPED);
    old.save(app, "Audio93280_cache.dat");
    first.onDestroy();

    // launch resets the service map and the static registry, so the service it creates has to load
    // both index files from disk.
    AppHarness.launch();
    AudioCacheService service = AppHarness.service(AudioCacheService.class);

    assertTrue(service != first);
    assertTrue(service.isCached(uri));
    assertEquals(AUDIO.length, service.getItem(uri).value);
    assertEquals(CacheItem.ItemState.STOPPED, service.getItem(oldUri).state);
    File oldFile = app.getFileStreamPath("Audio93280_cache.dat");
    // The old file is polled for up to 5 s instead of being checked at once.
    for (int i = 0; i < 500 && oldFile.exists(); i++)
      Thread.sleep(10);
    assertFalse(oldFile.exists());
  }

  @Test
  public void loadCacheOpensAnotherSavedIndexAndLoadsItAgainWhenAsked() throws Exception {
    String uri = base + "other.ogg";
    AudioCacheMap other = new AudioCacheMap(8, null);
    other.setState(uri, CacheItem.ItemState.STOPPED);
    other.save(app, "other_cache.dat");
    AppHarness.launch();
    AudioCacheService service = AppHarness.service(AudioCacheService.class);
    Intent load = new Intent(CACHE + "action.LOAD_CACHE").putExtra(X + "FILENAME", "other_cache.dat");

    service.onStartCommand(load, 0, 1);
    AppHarness.settle();
    assertTrue(service.isKnown(uri));

    // A second LOAD_CACHE for the same file starts AudioCacheLoader again instead of using what is
    // already loaded; the next started service shows this without settling.
    service.onStartCommand(load, 0, 2);
    assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void clearStatusSetsTheValueToZero() throws Exception {
    String uri = base + "e.ogg";
    Audio93280 activity = launchWithRemoteTrack(uri);
    activity.onContextItemSelected(contextItem(12));
    AppHarness.settle();
    AudioCacheService service = AppHarness.service(AudioCacheService.class);
    // After the first context item, the value is the 20000 downloaded bytes.
    assertEquals(AUDIO.length, service.getItem(uri).value);

    activity.onContextItemSelected(contextItem(18));

    // Nothing is settled here, so the second item resets the value to 0 at once.
    assertEquals(0, service.getItem(uri).value);
  }

  @Test
  public void theMapEvictsItsOldestEntryBeyondCapacity() throws Exception {
    List<String> deleted = new ArrayList<>();
    // The listener gets the evicted uri, its path and a flag; for u1, whose file existed, the flag
    // is true.
    AudioCacheMap map = new AudioCacheMap(2, (uri, path, gone) -> deleted.add(uri + " " + gone));
    File first = new File(map.getFilePath("u1"));
    // A real file for u1 lets the test see that eviction deletes it.
    first.getParentFile().mkdirs();
    assertTrue(first.createNewFile());

    for (String uri : Arrays.asList("u1", "u2", "u3"))
      map.setState(uri, CacheItem.ItemState.READY);

    assertFalse(map.isKnown("u1"));
    assertTrue(map.isKnown("u2") && map.isKnown("u3"));
    assertFalse(first.exists());
    assertEquals(Arrays.asList("u1 true"), deleted);
  }
}
