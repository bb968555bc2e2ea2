/*
 * Hands out request codes 1, 2, 3 and so on from one atomic counter, each unique across threads
 * within one process run.
 */
package com.selvario.kou.faouzia;

import java.util.concurrent.atomic.AtomicInteger;

/** Gives each PendingIntent its own request code. */
public final class PendingIdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    private PendingIdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
