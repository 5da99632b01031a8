/*
 * Process-wide counter starting at 1000; incrementAndGet makes the first id 1001 and gives
 * concurrent callers distinct values.
 */
package com.ixlerel.dev500880.app1287455;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes and notification ids that are unique within the process.
 */
public final class NotificationIds {

    private static final AtomicInteger sNextId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int nextId() {
        return sNextId.incrementAndGet();
    }
}
