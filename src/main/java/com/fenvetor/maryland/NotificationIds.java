/*
 * Hands out increasing ints from one process-wide atomic counter; the first call returns 1, and
 * numbering restarts with the process.
 */
package com.fenvetor.maryland;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique ints for notification ids and PendingIntent request codes. */
public final class NotificationIds {

    private static final AtomicInteger last = new AtomicInteger();

    private NotificationIds() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
