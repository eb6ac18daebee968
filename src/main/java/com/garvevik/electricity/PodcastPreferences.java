package com.garvevik.electricity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored playback preferences.
 */
public final class PodcastPreferences {
	static final String PREFS_NAME = "com.garvevik.electricity.PodcastPreferences";
	static final String PLAYBACK_MODE = "PLAYBACK_MODE";

	private PodcastPreferences() {
	}

	/**
	 * The stored playback mode, STREAM when none is stored.
	 */
	public static PlaybackMode getPlaybackMode(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return PlaybackMode.valueOf(preferences.getString(PLAYBACK_MODE, PlaybackMode.STREAM.name()));
	}
}
