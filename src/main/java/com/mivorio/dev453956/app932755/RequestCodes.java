/*
 * Hands out PendingIntent request codes from one process-wide atomic counter, so concurrent
 * callers never get the same code.
 */
package com.mivorio.dev453956.app932755;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code; the clock seed keeps a restarted
 * process from reusing the codes of PendingIntents the system still holds.
 */
public class RequestCodes {

    /**
     * Seconds rather than milliseconds keep the seed in int range. The first code handed out is
     * the seed plus one.
     */
    private static final AtomicInteger lastCode = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int nextCode() {
        return lastCode.incrementAndGet();
    }
}
