/*
 * Posts one push notification as an XML body to the endpoint URI carried by the message, then
 * turns the HTTP answer into a retry decision. sendAndVerify chooses the notification class
 * headers from the message's concrete subtype and runs the POST on the caller's HttpClient. It
 * then reads the status code and three status headers. Delivered or suppressed messages are
 * counted on the mediator, and a 404 reports the URI to it as an expired subscription. The
 * response entity is drained in a finally block so the client's connection is released on every
 * path.
 */
package com.ralsalor.integration.notification.mpns;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.integration.notification.MediatorType;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class MPNSSender {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(MPNSSender.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * Receives sent-count increments and expired-subscription reports; it is fixed at construction
	 * and shared by every call.
	 */
	private final MPNSMediator mediator;

	public MPNSSender(MPNSMediator mediator) {
		this.mediator = mediator;
	}

	public void destroy() {
	}

	/**
	 * Accepts every message; the argument is not inspected.
	 */
	public boolean isClear(MPNSMessage message) {
		return true;
	}

	/**
	 * Sends a single message. Returns 0 if it should be tried again, or -1 if it should not.
	 */
	public int sendAndVerify(HttpClient httpClient, MPNSMessage message) {
		// The target comes from the message itself, so each call can reach a different device
		// endpoint.
		HttpPost post = new HttpPost(message.uri());
		byte[] msgBytes = message.toMessage();

		post.setHeader("Content-Type", "text/xml");
		// Tile gets class 1 with target token, raw gets class 3 and no target header, and toast
		// gets class 2 with target toast; any other subtype throws here, before any network call
		// is made.
		if (message instanceof MPNSTileMessage) {
			post.setHeader("X-WindowsPhone-Target", "token");
			post.setHeader("X-NotificationClass", "1");
		}
		else if (message instanceof MPNSRawMessage) {
			post.setHeader("X-NotificationClass", "3");
		}
		else if (message instanceof MPNSToastMessage) {
			post.setHeader("X-WindowsPhone-Target", "toast");
			post.setHeader("X-NotificationClass", "2");
		}
		else {
			throw new RuntimeException("Unsupported MPNS message type");
		}

		HttpEntity entity = new ByteArrayEntity(msgBytes);
		post.setEntity(entity);

		// Declared outside the try so the finally block can reach it; it stays null when execute
		// throws, and the finally block then skips draining.
		HttpResponse response = null;
		try {
			response = httpClient.execute(post);

			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			// A missing header gives null, and "Received".equals(null) is false, so a 200 without
			// this header falls to the unrecognized branch and is dropped.
			String notificationStatus = headerValue(response, "X-NotificationStatus");
			String deviceConnectionStatus = headerValue(response, "X-DeviceConnectionStatus");
			String subscriptionStatus = headerValue(response, "X-SubscriptionStatus");
			if (logger.isDebugEnabled()) {
				logger.debug(
						"sendAndVerify",
						"uri: '" + message.uri() + "',status: '" + status.toString() + "', notificationStatus: '" + notificationStatus
								+ "', deviceConnectionStatus: '" + deviceConnectionStatus + "', subscriptionStatus: " + subscriptionStatus);
			}

			switch (statusCode) {
			case HttpStatus.SC_OK:
				// For example, 200 with Received is counted and returns -1, so it is not sent
				// again; 200 with QueueFull returns 0 so the caller may retry later.
				if ("Received".equals(notificationStatus)) {
					mediator.incrementMessageSentCount(message.applicationId(), MediatorType.Microsoft.name(), message.eventSourceId());
					return -1;
				}
				else if ("QueueFull".equals(notificationStatus)) {
					return 0;
				}
				else if ("Suppressed".equals(notificationStatus)) {
					mediator.incrementMessageSentCount(message.applicationId(), MediatorType.Microsoft.name(), message.eventSourceId());
					return -1;
				}
				else {
					logger.error("sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedResponse");
					return -1;
				}
			// 400, 401 and 405 are logged with the reason phrase and dropped without retry.
			case HttpStatus.SC_BAD_REQUEST:
				logger.error("sendAndVerify", "logger.errorSendingMPNSPush", status.getReasonPhrase());
				return -1;
			case HttpStatus.SC_UNAUTHORIZED:
				logger.error("sendAndVerify", "logger.errorSendingMPNSPush", status.getReasonPhrase());
				return -1;
			// A 404 is not logged; the mediator is told the subscription at this URI has expired.
			case HttpStatus.SC_NOT_FOUND:
				mediator.expiredSubscription(message.uri());
				return -1;
			case HttpStatus.SC_METHOD_NOT_ALLOWED:
				logger.error("sendAndVerify", "logger.errorSendingMPNSPush", status.getReasonPhrase());
				return -1;
			case HttpStatus.SC_NOT_ACCEPTABLE:
				logger.warn("sendAndVerify", "logger.errorSendingMPNSPushLimit");
				return -1;
			case HttpStatus.SC_PRECONDITION_FAILED:
				if (logger.isDebugEnabled()) {
					logger.debug("sendAndVerify", "Device is in inactive state, push message rejected for push endpoint " + message.uri());
				}
				return -1;
			// Apart from QueueFull, 503 is the only answer that asks for a retry.
			case HttpStatus.SC_SERVICE_UNAVAILABLE:
				return 0;
			default:
				logger.error("sendAndVerify", "logger.errorSendingMPNSPushUnrecognizedResponse");
				return -1;
			}
		}
		catch (ClientProtocolException e) {
			logger.error(e, "sendAndVerify", "logger.errorSendingMPNSPush", e.getLocalizedMessage());
			return -1;
		}
		catch (IOException e) {
			logger.error(e, "sendAndVerify", "logger.errorSendingMPNSPush", e.getLocalizedMessage());
			return -1;
		}
		finally {
			if (response != null) {
				HttpEntity responseEntity = response.getEntity();
				// Consume and discard the remainder of this entity, so the connection is released.
				try {
					responseEntity.consumeContent();
				}
				catch (IOException e) {
					logger.error(e, "sendAndVerify", "logger.errorSendingMPNSPush", e.getLocalizedMessage());
				}
			}
		}
	}

	// An error answer may leave out a status header; its value is then null.
	private static String headerValue(HttpResponse response, String name) {
		Header header = response.getFirstHeader(name);
		return header == null ? null : header.getValue();
	}

}
