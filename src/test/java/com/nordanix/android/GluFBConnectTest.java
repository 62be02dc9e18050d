/*
 * Drives the Facebook bridge only through GluFBConnect.facebookEvent and checks the text it sends
 * to GluGServe.Callback_Facebook or writes to the Facebook log. Before each test, a client file
 * supplies the user and friends, and event 7 passes an app id. login() logs in and then clears the
 * log, so each test indexes only the messages that follow.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordanix.host.HostTestCase;
import com.nordanix.host.Phone;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GluFBConnectTest extends HostTestCase
{
	private static final String FB = "GluGServe.Callback_Facebook(";

	@Before
	public void testClient() throws Exception
	{
		// The friends are listed out of name order so that the sort shows.
		writeFile(external("facebook.testclient.json"), "{\"me\": {\"id\": \"100\", \"name\": \"Ann\"}, \"me/friends\": {\"data\": ["
				+ "{\"id\": \"3\", \"name\": \"carl\"}, {\"id\": \"1\", \"name\": \"Bob\"}, {\"id\": \"2\", \"name\": \"alice\"}]}}");
		new GluFBConnect();
		event(7, "app-id");
	}

	private static void event(int evID, String param)
	{
		GluFBConnect.facebookEvent(evID, 0, null, param == null ? null : param.toCharArray());
	}

	private static void login() throws Exception
	{
		event(1, null);
		awaitMessage(FB + "4|");
		// Clearing here drops the login messages, so in later tests index 0 of messages() is the
		// first reply after login.
		ShadowLog.clear();
	}

	private static List<String> published()
	{
		return logs("Facebook");
	}

	@Test
	public void loginGivesUserInfoAndLogoutEndsTheSession() throws Exception
	{
		event(1, null);
		awaitMessage(FB + "4|");
		// Message 6 carries the user id as its arg, 8 carries the name as a string after an empty
		// text field, and 4 with arg 1 ends the login.
		assertEquals(Arrays.asList(FB + "6|0|100)", FB + "8|0||Ann)", FB + "4|1|)"), messages());
		// Event 23 answers 1 while logged in and 0 after event 2, whose logout reports 12 with arg
		// 1.
		assertEquals(1, GluFBConnect.facebookEvent(23, 0, null, null));
		event(2, null);
		assertEquals(FB + "12|1|)", messages().get(3));
		assertEquals(0, GluFBConnect.facebookEvent(23, 0, null, null));
	}

	@Test
	public void friendsComeSortedByNameAndAreLookedUp() throws Exception
	{
		login();
		event(6, null);
		// Count 3, then id and name pairs in the order alice, Bob, carl, which ignores case; plain
		// string order would put Bob first.
		assertEquals(FB + "9|3||2|alice|1|Bob|3|carl)", awaitMessage(FB + "9|"));
		event(20, "1");
		event(20, "9");
		assertEquals(Arrays.asList(FB + "10|0|Bob)", FB + "10|0|)"), messages().subList(1, 3));
	}

	@Test
	public void friendPicturesAreSavedByTheirBytes() throws Exception
	{
		final byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2 };
		final byte[] png = { (byte) 0x89, 'P', 'N', 'G', 3, 4 };
		HttpServer graph = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		graph.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			// Through a proxy the request line holds the absolute URL, so it is matched whole:
			// friend 5 only with type=square, friend 6 at any path, and anything else gets 404.
			byte[] body = uri.equals("http://graph.facebook.com/5/picture?type=square") ? jpeg : uri.startsWith("http://graph.facebook.com/6/") ? png : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				if (body != null)
					out.write(body);
			}
		});
		graph.start();
		// Sends HttpURLConnection requests for http URLs to the local server.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", Integer.toString(graph.getAddress().getPort()));
		try
		{
			File dir = new File(GluGServeUtil.getFacebookSaveDirectory());
			event(21, "square");
			event(8, "5");
			awaitMessage(FB + "11|");
			assertTrue(new File(dir, "5.jpg").exists());
			// The file is named by id plus the extension chosen from the bytes, without the
			// picture type.
			assertFalse(new File(dir, "5_square.jpg").exists());
			ShadowLog.clear();
			event(8, "6");
			awaitMessage(FB + "11|");
			assertTrue(new File(dir, "6.png").exists());
			event(9, null);
			assertFalse(new File(dir, "6.png").exists());
		}
		finally
		{
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			graph.stop(0);
		}
	}

	@Test
	public void queuedFeedsArePostedWhenComplete() throws Exception
	{
		// Whatever this post before login produces is cleared by login(), so the assertions see
		// only the post made afterwards.
		event(13, null);
		login();
		event(10, "Prompt");
		event(11, "Header");
		event(12, "Body");
		event(24, "Caption");
		event(13, null);
		assertEquals(FB + "5|1|)", awaitMessage(FB + "5|"));
		for (String part : Arrays.asList("user_message_prompt=Prompt", "name=Header", "description=Body", "caption=Caption"))
			assertTrue(part, published().get(0).contains(part));
		ShadowLog.clear();
		// With target 2 set but no text from event 14, event 19 posts nothing; once the text is
		// given, the post carries target_id=2.
		event(15, "2");
		event(19, null);
		Phone.run();
		assertEquals(0, published().size());
		event(14, "Come play");
		event(19, null);
		assertEquals(FB + "5|1|)", awaitMessage(FB + "5|"));
		assertTrue(published().get(0).contains("target_id=2"));
	}

	@Test
	public void feedAndInviteOpenTheDialog() throws Exception
	{
		login();
		event(4, "Hello");
		event(5, "Join me");
		// Only the feed published: an invite text without "~id" opens nothing, while "Join me~2"
		// carries uid=2.
		assertEquals(1, published().size());
		assertTrue(published().get(0).contains("message=Hello"));
		event(5, "Join me~2");
		assertTrue(published().get(1).contains("uid=2"));
	}
}
