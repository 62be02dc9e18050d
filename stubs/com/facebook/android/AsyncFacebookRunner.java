package com.facebook.android;

/**
 * Part of the Facebook SDK stand-in (see Facebook): answers graph requests on a background thread.
 */
public class AsyncFacebookRunner
{
	public AsyncFacebookRunner(Facebook facebook)
	{
	}

	public void request(final String graphPath, final AsyncRequestListener listener)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				listener.onComplete(Facebook.graph(graphPath));
			}
		}.start();
	}
}
