package com.garvevik.electricity;

/**
 * How remote tracks are played: streamed, or downloaded first.
 */
public enum PlaybackMode {
	STREAM,
	DOWNLOAD
}
