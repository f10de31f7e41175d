package com.mivorio.dev137436.app231334;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each is new in this process, so the system never hands back
 * an earlier PendingIntent in place of a new one.
 */
public final class NotificationIds {
    private static final AtomicInteger last = new AtomicInteger();

    private NotificationIds() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
