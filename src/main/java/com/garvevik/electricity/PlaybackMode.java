package com.garvevik.electricity;

/**
 * How remote tracks are played.
 */
public enum PlaybackMode {
	STREAM
}
