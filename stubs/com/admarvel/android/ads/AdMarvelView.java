package com.admarvel.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Map;

/**
 * Stand-in for the AdMarvel ad view; no ad service is reached. A request tells the listener it
 * started and then, on the UI thread, shows a placeholder ad (the word "Ad", white on dark blue),
 * or reports a failure when the device has no network connection. The placeholder keeps its own
 * readable colours whatever the colour setters are given.
 */
public class AdMarvelView extends TextView
{
	public interface AdMarvelViewListener
	{
		void onReceiveAd(AdMarvelView adView);

		void onFailedToReceiveAd(AdMarvelView adView, int errorCode, Utils.ErrorReason errorReason);

		void onClickAd(AdMarvelView adView, String url);

		void onClose();

		void onExpand();

		void onRequestAd(AdMarvelView adView);
	}

	private AdMarvelViewListener mListener;

	public AdMarvelView(Context context)
	{
		super(context);
		setGravity(Gravity.CENTER);
	}

	public void setAdMarvelBackgroundColor(int color)
	{
	}

	public void setTextBackgroundColor(int color)
	{
	}

	public void setTextBorderColor(int color)
	{
	}

	public void setTextFontColor(int color)
	{
	}

	public void setListener(AdMarvelViewListener listener)
	{
		mListener = listener;
	}

	public void requestNewAd(Map<String, String> targetParams, String partnerId, final String siteId)
	{
		Log.i("AdMarvelView", "ad request for partner " + partnerId + ", site " + siteId + ", " + targetParams);
		final AdMarvelViewListener listener = mListener;
		if (listener != null)
			listener.onRequestAd(this);

		ConnectivityManager connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
		final boolean connected = network != null && network.isConnected();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (connected)
				{
					setText("Ad");
					setTextColor(Color.WHITE);
					setBackgroundColor(0xFF1A237E);
				}
				if (listener == null)
					return;
				if (connected)
					listener.onReceiveAd(AdMarvelView.this);
				else
					listener.onFailedToReceiveAd(AdMarvelView.this, Utils.ErrorReason.NETWORK_CONNECTIVITY_ISSUE.ordinal(), Utils.ErrorReason.NETWORK_CONNECTIVITY_ISSUE);
			}
		});
	}
}
