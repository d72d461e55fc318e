/*
 * Hands out increasing ints, one per call, from a single static counter.
 */
package com.rennono.BatSounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call. The start follows the clock, so codes
 * of an earlier process, whose PendingIntents the system may still hold, are not handed out again.
 */
final class RequestCodes {
	/**
	 * incrementAndGet gives concurrent callers distinct codes. The first code is one past the
	 * current time in seconds.
	 */
	private static final AtomicInteger lastCode = new AtomicInteger((int)(System.currentTimeMillis() / 1000L));

	private RequestCodes() { }

	static int next() {
		return lastCode.incrementAndGet();
	}
}
