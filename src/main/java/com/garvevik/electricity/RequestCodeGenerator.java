package com.garvevik.electricity;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that no two requests
 * share a PendingIntent.
 */
final class RequestCodeGenerator {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodeGenerator() {
	}

	static int next() {
		return lastCode.incrementAndGet();
	}
}
