package com.garvevik.electricity;

/**
 * Track info handed to the track info callback: a Shoutcast stream's figures from its 7.html,
 * or just the song title that a file's metadata gives. empty() stands for "nothing found".
 */
class ShoutcastMetadata {
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("");

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private final String songTitle;

	ShoutcastMetadata(String songTitle) {
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The song title, "" when none. */
	String getSongTitle() {
		return songTitle;
	}

	/** The one shared instance for no info; callers compare with it. */
	static ShoutcastMetadata empty() {
		return EMPTY;
	}
}
