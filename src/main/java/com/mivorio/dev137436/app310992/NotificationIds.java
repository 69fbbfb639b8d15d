/*
 * Hands out increasing ints from one atomic counter starting at 1000. getAndIncrement gives each
 * caller, on any thread, a different value.
 */
package com.mivorio.dev137436.app310992;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh ids for notifications and PendingIntent request codes, so they never collide.
 */
public final class NotificationIds {
	private static final AtomicInteger NEXT = new AtomicInteger(1000);

	private NotificationIds() {}

	public static int next() {
		return NEXT.getAndIncrement();
	}
}
