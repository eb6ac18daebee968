package com.garvevik.electricity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast stream's 7.html: "current listeners,status,peak listeners,max listeners,
 * unique listeners,bitrate,song title" inside its body. Any failure gives ShoutcastMetadata.empty().
 */
class ShoutcastLoader extends TrackInfoLoader<String> {
	/** Receives the loaded track info on the main thread. */
	interface TrackInfoCallback {
		void onTrackInfoReady(ShoutcastMetadata trackInfo);
	}

	private static final int TIMEOUT_MILLIS = 5000;

	ShoutcastLoader(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uris[0] + "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast servers answer 7.html only to browsers; others get the stream itself
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			try {
				return parse(readAll(in));
			} finally {
				in.close();
			}
		} catch (IOException | RuntimeException e) {
			return ShoutcastMetadata.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toString("UTF-8");
	}

	/** The figures inside the page's body; the title is all after the 6th comma. */
	private static ShoutcastMetadata parse(String html) {
		String lower = html.toLowerCase();
		int start = lower.indexOf("<body>");
		if (start < 0) {
			return ShoutcastMetadata.empty();
		}
		start += "<body>".length();
		int end = lower.indexOf("</body>", start);
		String[] fields = html.substring(start, end < 0 ? html.length() : end).split(",", 7);
		if (fields.length < 6) {
			return ShoutcastMetadata.empty();
		}
		try {
			ShoutcastMetadata metadata = new ShoutcastMetadata(fields.length > 6 ? fields[6].trim() : "");
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			return metadata;
		} catch (NumberFormatException e) {
			return ShoutcastMetadata.empty();
		}
	}
}
