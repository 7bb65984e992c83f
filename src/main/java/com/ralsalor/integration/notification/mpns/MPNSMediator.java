package com.ralsalor.integration.notification.mpns;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Takes what MPNSSender learns from the push service: the messages delivered, counted per
 * application, mediator type and event source, and the channel uris that are gone.
 * Thread-safe: senders may report from several threads.
 */
public class MPNSMediator {

	private final ConcurrentHashMap<List<String>, AtomicLong> sentCounts = new ConcurrentHashMap<List<String>, AtomicLong>();
	private final Set<String> expiredUris = ConcurrentHashMap.<String> newKeySet();

	/** Counts one message delivered for the application, mediator type and event source. */
	public void incrementMessageSentCount(String applicationId, String mediatorType, String eventSourceId) {
		List<String> key = Arrays.asList(applicationId, mediatorType, eventSourceId);
		sentCounts.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
	}

	/** Records that the channel at the uri no longer exists. */
	public void expiredSubscription(String uri) {
		expiredUris.add(uri);
	}

	public long getMessageSentCount(String applicationId, String mediatorType, String eventSourceId) {
		AtomicLong count = sentCounts.get(Arrays.asList(applicationId, mediatorType, eventSourceId));
		return count == null ? 0 : count.get();
	}

	public boolean isSubscriptionExpired(String uri) {
		return expiredUris.contains(uri);
	}

}
