package com.garvevik.electricity;

/**
 * Status shown for the cache service's connection; the activity drops it when the service
 * disconnects.
 */
class StatusHolder {
}
