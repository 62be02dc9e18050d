package com.nordanix.googleiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.nordanix.android.iap.Debug;
import com.nordanix.android.iap.GluGoogleIAP.RequestPurchase;
import com.nordanix.android.iap.GluGoogleIAP.RestoreTransactions;

/**
 * Receives what the billing service answers, through ResponseHandler. Purchase state changes are
 * posted to the handler's thread, or handed on at once when the handler is null.
 */
public abstract class PurchaseObserver
{
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler)
	{
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onSubscriptionSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, Consts.ResponseCode responseCode);

	/** Opens the store's buy page from the PendingIntent that the purchase request returned. */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent)
	{
		try
		{
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			Debug.log("error starting buy page", e);
		}
	}

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String productId, final int quantity, final long purchaseTime, final String developerPayload)
	{
		Runnable change = new Runnable()
		{
			public void run()
			{
				onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
			}
		};
		if (mHandler == null)
			change.run();
		else
			mHandler.post(change);
	}
}
