package com.garvevik.electricity;

/**
 * The playback service that the soundboard binds ("com.garvevik.electricity.soundboard.action.START").
 * It is an AudioService with its own action prefix.
 */
public class SoundboardService extends AudioService {
	@Override
	protected String getActionPrefix() {
		return "com.garvevik.electricity.soundboard.action.";
	}
}
