package com.garvevik.electricity;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the song title of a track given by a file path or an http(s) address.
 */
class FileTrackLoader extends TrackInfoLoader<String> {
	FileTrackLoader(ShoutcastLoader.TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String lower = uri.toLowerCase();
			if (lower.startsWith("http://") || lower.startsWith("https://")) {
				// addresses take the headers form
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return readTitle(retriever);
		} catch (RuntimeException e) {
			return ShoutcastMetadata.empty();
		} finally {
			release(retriever);
		}
	}
}
