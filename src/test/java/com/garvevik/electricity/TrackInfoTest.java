/*
 * Starts a loopback HTTP server that serves a Shoutcast-style status page. Each test saves a
 * two-track playlist, an asset and the server's stream URI, before launching the soundboard, then
 * selects group 6 for one track and reads the text views of the latest dialog. The asset's title
 * comes from metadata registered with the retriever shadow. AsyncTask work runs inline in
 * execute(), while its results still pass through the main looper. The checks cover the combined
 * title text, the listener figures, the description, and the hidden figures view once the server
 * has been stopped.
 */
package com.garvevik.electricity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Track properties (group 6 of the context handler): the info dialog that the loaders fill.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Expected multi-line texts are joined with the platform line separator.
	 */
	private static final String NL = System.getProperty("line.separator");

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String streamUri;

	@Before
	public void setUp() throws Exception {
		// a Shoutcast stream on loopback; its title holds commas
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The page is served under streamUri plus "/7.html". Compared with the expected text, 12
		// becomes the listeners, 40 the peak, 100 the maximum, 9 the unique listeners and 128 the
		// bitrate, and everything after the sixth comma, commas included, becomes the song title.
		server.createContext("/live/7.html", exchange -> {
			byte[] page = "<html><body>12,1,40,100,9,128,Volts, Amps, Ohms</body></html>"
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		// Binding to port 0 lets the system choose a free port, and the URI is built from the port
		// actually bound.
		streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		// the loaders run inside execute(); their results still arrive through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void liveStreamShowsSongTitleAndListenerFigures() throws Exception {
		Dialog dialog = showProperties(1);

		// The title text joins the track's title, a blank line and the song title from the stream.
		assertEquals("Power Radio" + NL + NL + "Volts, Amps, Ohms", text(dialog, R.id.title_text));
		assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40"
				+ NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void assetShowsTitleWithItsSongTitleAndDescription() throws Exception {
		// an asset's descriptor is known by its offset in the apk
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// With the transform above, the data source key depends on the asset's offset, so the
		// metadata registered here matches what the retriever sees when it opens this same asset.
		AssetFileDescriptor asset = app.getAssets().openFd("audio/spark.ogg");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
				asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "First Spark");

		Dialog dialog = showProperties(0);

		assertEquals("Spark" + NL + NL + "First Spark", text(dialog, R.id.title_text));
		assertEquals("A single spark.", text(dialog, R.id.description_text));
	}

	@Test
	public void unreachableStreamShowsTitleWithoutFigures() throws Exception {
		// The server is stopped before the dialog opens, so the status request fails; the title
		// then holds only the track title, and the figures view is GONE.
		server.stop(0);

		Dialog dialog = showProperties(1);

		assertEquals("Power Radio", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/** Opens the soundboard on a saved playlist (an asset, the stream) and asks for a track's info. */
	private Dialog showProperties(int index) throws Exception {
		// The playlist is saved before the launch, so that the soundboard shows these two tracks:
		// index 0 is the asset and index 1 is the stream.
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = "Audio93280/playlist_0";
		builder.ownerClass = Audio93280.class.getName();
		builder.addTracks(new String[] {"spark.ogg", streamUri}, new String[] {"Spark", "Power Radio"},
				new String[] {"A single spark.", "Live radio."}, new String[] {"asset", "stream"});
		new Playlist.Storage(builder.build()).save(app, "Audio93280_playlist.json");
		Audio93280 activity = AppHarness.launch().get();

		// The item id is the track index, and group 6 selects properties in the context handler.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		// Loader results arrive through the main looper, so the looper must be idled before the
		// dialog's texts are complete.
		AppHarness.idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Every text read also asserts that its view is visible, so a hidden view fails the test
		// instead of returning stale text.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}
}
