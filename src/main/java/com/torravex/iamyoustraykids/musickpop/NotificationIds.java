package com.torravex.iamyoustraykids.musickpop;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Notification ids and PendingIntent request codes, a distinct one each call, never 0.
 */
final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationIds() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
