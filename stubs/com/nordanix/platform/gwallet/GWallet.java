package com.nordanix.platform.gwallet;

import android.util.Log;

import com.amazon.inapp.purchasing.Receipt;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's wallet service, which is not in these sources: it keeps each
 * subscription it is given and logs it.
 */
public class GWallet
{
	private static GWallet sInstance;

	private final List<String> m_subscriptions = new ArrayList<String>();

	public static synchronized GWallet getInstance()
	{
		if (sInstance == null)
			sInstance = new GWallet();
		return sInstance;
	}

	public synchronized void doSubscribe(String userId, Receipt receipt)
	{
		String subscription = userId + ":" + receipt.getSku() + ":" + receipt.getPurchaseToken();
		m_subscriptions.add(subscription);
		Log.i("GWallet", "subscribed " + subscription);
	}
}
