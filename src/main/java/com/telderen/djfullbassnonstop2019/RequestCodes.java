package com.telderen.djfullbassnonstop2019;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, so PendingIntents stay apart.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(100);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
