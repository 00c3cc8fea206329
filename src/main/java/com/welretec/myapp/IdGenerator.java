package com.welretec.myapp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new int on each call, e.g. for PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
