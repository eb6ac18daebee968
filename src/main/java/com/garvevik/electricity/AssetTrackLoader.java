/*
 * Reads a track's metadata in the background from an asset file descriptor via the inherited
 * readTitle; a RuntimeException from the retriever yields ShoutcastMetadata.empty(), and the
 * retriever and descriptor are released on every path.
 */
package com.garvevik.electricity;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's song title from its metadata. The descriptor is closed when done.
 */
class AssetTrackLoader extends TrackInfoLoader<AssetFileDescriptor> {
	AssetTrackLoader(ShoutcastLoader.TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected ShoutcastMetadata doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length matter because an asset's descriptor can point into a larger
			// packed file.
			retriever.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			return readTitle(retriever);
		} catch (RuntimeException e) {
			return ShoutcastMetadata.empty();
		} finally {
			release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
