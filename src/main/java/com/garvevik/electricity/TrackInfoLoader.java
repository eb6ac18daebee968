package com.garvevik.electricity;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the track info loaders: reads the info in the background and hands it to the
 * callback on the main thread. A cancelled loader calls nothing.
 */
abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, ShoutcastMetadata> {
	private final ShoutcastLoader.TrackInfoCallback callback;

	TrackInfoLoader(ShoutcastLoader.TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata result) {
		if (callback != null) {
			callback.onTrackInfoReady(result);
		}
	}

	/** The song title of a retriever whose data source is set, empty() when it has none. */
	static ShoutcastMetadata readTitle(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		return title != null && title.length() > 0
				? new ShoutcastMetadata(title)
				: ShoutcastMetadata.empty();
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing left to free
		}
	}
}
