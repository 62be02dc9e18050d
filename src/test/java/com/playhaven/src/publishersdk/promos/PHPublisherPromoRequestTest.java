/*
 * Checks that a promo request reaches its delegate by both routes: a local HTTP server's JSON
 * reply arrives as requestSucceeded data, and a refused connection arrives as requestFailed's
 * exception. Each test aims the API base property at localhost before send() polls for the
 * callback.
 */
package com.playhaven.src.publishersdk.promos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordanix.host.HostTestCase;
import com.nordanix.host.Phone;
import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.common.PHConstants;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class PHPublisherPromoRequestTest extends HostTestCase implements PHAPIRequest.PHAPIRequestDelegate
{
	private Object answer;

	public void requestSucceeded(PHAPIRequest request, JSONObject responseData)
	{
		answer = responseData;
	}

	public void requestFailed(PHAPIRequest request, Exception e)
	{
		answer = e;
	}

	private Object send() throws Exception
	{
		new PHPublisherPromoRequest(this).send();
		// Gives up after 200 rounds of 25 ms, about 5 s, calling Phone.run() between sleeps, and
		// then returns null, so a request that never answers fails the test.
		for (int i = 0; i < 200 && answer == null; i++)
		{
			Thread.sleep(25);
			Phone.run();
		}
		return answer;
	}

	@After
	public void forgetApi()
	{
		System.clearProperty(PHConstants.API_BASE_PROPERTY);
	}

	@Test
	public void promosAreFetchedFromThePublisherPath() throws Exception
	{
		// Port 0 lets the OS pick a free port, which is read back below to build the base URL.
		HttpServer api = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		api.createContext("/v3/publisher/promos/", exchange -> {
			byte[] body = "{\"response\": {\"promos\": [\"spring\"]}}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		api.start();
		try
		{
			System.setProperty(PHConstants.API_BASE_PROPERTY, "http://localhost:" + api.getAddress().getPort());
			assertEquals("spring", ((JSONObject) send()).getJSONObject("response").getJSONArray("promos").getString(0));
		}
		finally
		{
			api.stop(0);
		}
	}

	@Test
	public void refusedConnectionReachesTheFailure() throws Exception
	{
		int port;
		// Binds a socket and closes it at once to get a port that now has no listener, so the
		// request's connection is refused.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		System.setProperty(PHConstants.API_BASE_PROPERTY, "http://localhost:" + port);
		assertTrue(send() instanceof Exception);
	}
}
