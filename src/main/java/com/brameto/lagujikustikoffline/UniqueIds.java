/*
 * Hands out 1, 2, 3 and so on from one counter shared by all threads; the atomic increment keeps
 * two concurrent callers from getting the same id.
 */
package com.brameto.lagujikustikoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ for every call while the app runs.
 */
final class UniqueIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    private UniqueIds() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
