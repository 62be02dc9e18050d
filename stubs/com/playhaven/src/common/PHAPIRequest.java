package com.playhaven.src.common;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the PlayHaven SDK's API request: send() GETs baseURL() on a background thread and
 * answers the delegate on the main thread with the JSON body, or with the failure.
 */
public class PHAPIRequest
{
	public interface PHAPIRequestDelegate
	{
		void requestSucceeded(PHAPIRequest request, JSONObject responseData);

		void requestFailed(PHAPIRequest request, Exception e);
	}

	private final PHAPIRequestDelegate mDelegate;

	public PHAPIRequest(PHAPIRequestDelegate delegate)
	{
		mDelegate = delegate;
	}

	public String baseURL()
	{
		return PHConstants.phFormatUrl("/");
	}

	public void send()
	{
		final String url = baseURL();
		new Thread()
		{
			@Override
			public void run()
			{
				JSONObject body = null;
				Exception failure = null;
				try
				{
					// This stub sends a bare GET with no query parameters or signature, unlike
					// PlayHaven's SDK, whose requests carry the app's token and a signature.
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					try
					{
						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
							throw new Exception("HTTP " + connection.getResponseCode() + " from " + url);
						InputStream in = connection.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						for (int n; (n = in.read(buffer)) != -1;)
							out.write(buffer, 0, n);
						body = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
					}
					finally
					{
						connection.disconnect();
					}
				}
				catch (Exception e)
				{
					failure = e;
				}
				answer(body, failure);
			}
		}.start();
	}

	private void answer(final JSONObject body, final Exception failure)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (failure == null)
					mDelegate.requestSucceeded(PHAPIRequest.this, body);
				else
					mDelegate.requestFailed(PHAPIRequest.this, failure);
			}
		});
	}
}
