package com.garvevik.electricity;

/**
 * The audio cache as its clients use it through the bound service.
 */
public interface AudioCacheApi {
}
