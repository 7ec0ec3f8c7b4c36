/*
 * The counter is static and atomic, so codes differ across all callers in the process, even
 * concurrent ones.
 */
package com.mivorio.dev5592.app130677;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so no two pending intents
 * of the app replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The first call returns 1001, as the increment comes before the read.
        return lastCode.incrementAndGet();
    }
}
