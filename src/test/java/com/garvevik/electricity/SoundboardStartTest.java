package com.garvevik.electricity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start under Robolectric: opens the soundboard as the launcher does, prints the action
 * bar's title and the titles in the list, and saves a screenshot to target/soundboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundboardStartTest {

	@Test
	public void opensTheSoundboardWithEveryTrack() throws Exception {
		Audio93280 activity = AppHarness.launch().get();

		List<String> shown = AppHarness.shownTitles(activity);
		System.out.println("Title: " + activity.getActionBar().getTitle());
		for (String title : shown) {
			System.out.println("Track: " + title);
		}

		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/soundboard.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		assertEquals("Electricity Sounds", activity.getActionBar().getTitle().toString());
		assertTrue(shown.containsAll(Arrays.asList(
				activity.getResources().getStringArray(R.array.Audio93280_track_titles))));
	}

	/** Without a remote track the playlist isn't expandable and is built from the arrays at once. */
	@Test
	@Config(qualifiers = "nb")
	public void buildsAPlainPlaylistFromTheArrays() {
		Audio93280 activity = AppHarness.launch().get();

		List<String> shown = AppHarness.shownTitles(activity);
		assertEquals(Arrays.asList("Gnist", "Brumming", "Zapp", "Knitring"), shown);
		assertEquals(PlaylistStatus.UNKNOWN, Audio93280_PlaylistManager.loadStatus(activity));
		assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
	}
}
