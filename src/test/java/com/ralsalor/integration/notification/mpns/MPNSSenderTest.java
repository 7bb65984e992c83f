/*
 * Checks MPNSSender.sendAndVerify end to end: messages built with the three known builders go over
 * a real HttpClient to an MPNSServiceStandIn channel or to a local answer server, and the test
 * then inspects what arrived, the value returned, and the mediator's sent count and
 * expired-subscription record. The return value is -1 where the test expects no retry and 0 where
 * it expects one. The answer server counts every request it gets, which shows each call makes
 * exactly one request and an unknown message type makes none.
 */
package com.ralsalor.integration.notification.mpns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.stubs.mpns.MPNSServiceStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Toast, tile and raw messages sent by MPNSSender.sendAndVerify against the MPNS
 * stand-in, and the answers the stand-in never gives from a small loopback server whose path
 * /CODE/STATUS sets the answer's status code and X-NotificationStatus (/CODE alone: no status
 * headers).
 */
public class MPNSSenderTest {

	private static final String APP = "app1";
	private static final String SOURCE = "source1";
	private static final String MICROSOFT = MediatorType.Microsoft.name();

	private MPNSServiceStandIn standIn;
	private HttpServer answers;
	private final AtomicInteger answered = new AtomicInteger();
	private CloseableHttpClient client;
	private MPNSMediator mediator;
	private MPNSSender sender;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets both servers take any free port; answersUri reads the chosen port back.
		standIn = new MPNSServiceStandIn(0);
		answers = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		answers.createContext("/", exchange -> {
			answered.incrementAndGet();
			// For /200/Suppressed the split gives an empty first part, then 200 as the status code
			// and Suppressed as the notification status; /401 gives only two parts, so no status
			// headers are set.
			String[] parts = exchange.getRequestURI().getPath().split("/");
			if (parts.length > 2) {
				exchange.getResponseHeaders().set("X-NotificationStatus", parts[2]);
				exchange.getResponseHeaders().set("X-DeviceConnectionStatus", "Connected");
				exchange.getResponseHeaders().set("X-SubscriptionStatus", "Active");
			}
			// A length of -1 sends the answer with no body.
			exchange.sendResponseHeaders(Integer.parseInt(parts[1]), -1);
			exchange.close();
		});
		answers.start();
		client = HttpClients.createDefault();
		mediator = new MPNSMediator();
		sender = new MPNSSender(mediator);
	}

	@After
	public void tearDown() throws IOException {
		client.close();
		answers.stop(0);
		standIn.stop();
	}

	@Test
	public void eachKindReachesTheChannelWithItsHeadersAndBodyAndIsCounted() {
		String uri = standIn.openChannel();
		// The ampersand and angle brackets check that toast and tile text are escaped in the XML;
		// the euro sign checks that a raw payload is sent as its UTF-8 bytes unchanged.
		MPNSToastMessage toast = address(new MPNSToastMessage.Builder().text1("Hi & <bye>").text2("two").param("/Main.xaml?a=1"), uri).build();
		MPNSTileMessage tile = address(new MPNSTileMessage.Builder().count(5).title("A & B").backContent("back"), uri).build();
		String payload = "{\"price\":\"5 \u20ac\"}";
		MPNSRawMessage raw = address(new MPNSRawMessage.Builder().payload(payload), uri).build();

		assertEquals(-1, sender.sendAndVerify(client, toast));
		assertEquals(-1, sender.sendAndVerify(client, tile));
		assertEquals(-1, sender.sendAndVerify(client, raw));

		List<MPNSServiceStandIn.Notification> received = standIn.received(uri);
		// Each kind is told apart by its class header: 2 with target toast, 1 with target token,
		// and 3 with no target; all are sent as text/xml, raw included.
		assertEquals(3, received.size());
		assertNotification(received.get(0), "2", "toast", toast.toMessage());
		assertNotification(received.get(1), "1", "token", tile.toMessage());
		assertNotification(received.get(2), "3", null, payload.getBytes(StandardCharsets.UTF_8));
		assertTrue(new String(received.get(0).body(), StandardCharsets.UTF_8).contains("<wp:Text1>Hi &amp; &lt;bye&gt;</wp:Text1>"));
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><wp:Notification xmlns:wp=\"WPNotification\"><wp:Tile>"
				+ "<wp:Count>5</wp:Count><wp:Title>A &amp; B</wp:Title><wp:BackContent>back</wp:BackContent>"
				+ "</wp:Tile></wp:Notification>", new String(received.get(1).body(), StandardCharsets.UTF_8));

		// Three deliveries for one application, mediator and source give a count of three, and an
		// open channel is not marked expired.
		assertEquals(3, mediator.getMessageSentCount(APP, MICROSOFT, SOURCE));
		assertFalse(mediator.isSubscriptionExpired(uri));
	}

	@Test
	public void closedChannelIsReportedAsExpiredSubscription() {
		String uri = standIn.openChannel();
		standIn.closeChannel(uri);

		assertEquals(-1, sender.sendAndVerify(client, address(new MPNSRawMessage.Builder().payload("x"), uri).build()));
		// The send still returns -1, but the channel's URI is now recorded as expired and nothing
		// is counted.
		assertTrue(mediator.isSubscriptionExpired(uri));
		assertEquals(0, mediator.getMessageSentCount(APP, MICROSOFT, SOURCE));
	}

	@Test
	public void otherAnswersAreCountedRetriedOrDropped() {
		// Suppressed counts as delivered and is not retried
		assertEquals(-1, sendToAnswers("/200/Suppressed"));
		assertEquals(1, mediator.getMessageSentCount(APP, MICROSOFT, SOURCE));

		// QueueFull and 503 are tried again; 400 is dropped; none of them counts
		assertEquals(0, sendToAnswers("/200/QueueFull"));
		assertEquals(0, sendToAnswers("/503/Dropped"));
		assertEquals(-1, sendToAnswers("/400/Dropped"));
		// an error answer without the status headers is dropped too
		assertEquals(-1, sendToAnswers("/401"));
		// Five sends, five requests: sendAndVerify itself does not repeat a request, even for
		// answers it marks for retry.
		assertEquals(5, answered.get());
		assertEquals(1, mediator.getMessageSentCount(APP, MICROSOFT, SOURCE));
		// A 400 Dropped answer drops the message without marking the subscription expired.
		assertFalse(mediator.isSubscriptionExpired(answersUri("/400/Dropped")));
	}

	@Test
	public void otherKindOfMessageThrowsBeforeSending() {
		OtherMessage other = address(new OtherMessage.Builder(), answersUri("/200/Received")).build();
		try {
			sender.sendAndVerify(client, other);
			fail("an unsupported message was sent");
		}
		catch (RuntimeException e) {
			assertEquals("Unsupported MPNS message type", e.getMessage());
		}
		// The type check happens before any request, so the answer server is never reached.
		assertEquals(0, answered.get());
		assertEquals(0, mediator.getMessageSentCount(APP, MICROSOFT, SOURCE));
	}

	// Sends a toast to the answers server, which answers as the path says
	private int sendToAnswers(String path) {
		return sender.sendAndVerify(client, address(new MPNSToastMessage.Builder().text1("Hi"), answersUri(path)).build());
	}

	private String answersUri(String path) {
		return "http://127.0.0.1:" + answers.getAddress().getPort() + path;
	}

	/**
	 * Generic so the caller gets back its own builder type and can call that builder's build
	 * method after setting the shared address fields.
	 */
	private static <B extends MPNSMessage.Builder> B address(B builder, String uri) {
		builder.uri(uri).applicationId(APP).eventSourceId(SOURCE);
		return builder;
	}

	private static void assertNotification(MPNSServiceStandIn.Notification notification, String notificationClass, String target, byte[] body) {
		assertEquals(notificationClass, notification.header("X-NotificationClass"));
		assertEquals(target, notification.header("X-WindowsPhone-Target"));
		assertEquals("text/xml", notification.header("Content-Type"));
		assertArrayEquals(body, notification.body());
	}

	/** A kind of message the sender does not know. */
	private static final class OtherMessage extends MPNSMessage {

		private static final long serialVersionUID = 1L;

		/**
		 * Lets the test build a message that reaches the sender with a type it has no case for.
		 */
		static final class Builder extends MPNSMessage.Builder {
			OtherMessage build() {
				return new OtherMessage(this);
			}
		}

		private OtherMessage(Builder builder) {
			super(builder);
		}

		@Override
		public byte[] toMessage() {
			return new byte[] { 1 };
		}

		@Override
		public JSONObject toJson() {
			return null;
		}
	}

}
