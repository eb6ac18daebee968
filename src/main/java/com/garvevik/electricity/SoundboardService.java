package com.garvevik.electricity;

/**
 * The playback service that the soundboard binds ("com.garvevik.electricity.soundboard.action.START").
 * It is an AudioService with its own action prefix, and it stops at a track's end with repeat OFF.
 */
public class SoundboardService extends AudioService {
	public SoundboardService() {
		setAutoAdvance(false);
	}

	@Override
	protected String getActionPrefix() {
		return "com.garvevik.electricity.soundboard.action.";
	}
}
