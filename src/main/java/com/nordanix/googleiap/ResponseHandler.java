/*
 * Keeps one static PurchaseObserver and forwards each billing answer to the matching observer
 * method; register replaces any earlier observer. Every forward first fetches the observer through
 * observer(), which logs the dropped answer when none is set.
 */
package com.nordanix.googleiap;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.iap.Debug;
import com.nordanix.android.iap.GluGoogleIAP.RequestPurchase;
import com.nordanix.android.iap.GluGoogleIAP.RestoreTransactions;

/**
 * Hands what the billing service answers on to the one registered PurchaseObserver; with none
 * registered the answer is only logged.
 */
public class ResponseHandler
{
	/**
	 * Read and written only inside synchronized static methods, so every thread sees the latest
	 * register or unregister.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer)
	{
		sPurchaseObserver = observer;
	}

	/** Drops whichever observer is registered. */
	public static synchronized void unregister(PurchaseObserver observer)
	{
		sPurchaseObserver = null;
	}

	/**
	 * The class lock is held only for this read, and the public methods call the observer without
	 * it, so a slow callback does not block register or other answers.
	 */
	private static synchronized PurchaseObserver observer(String what)
	{
		if (sPurchaseObserver == null)
			Debug.log("No purchase observer for " + what);
		return sPurchaseObserver;
	}

	public static void checkBillingSupportedResponse(boolean supported)
	{
		PurchaseObserver observer = observer("billing supported");
		if (observer != null)
			observer.onBillingSupported(supported);
	}

	public static void checkSubscriptionSupportedResponse(boolean supported)
	{
		PurchaseObserver observer = observer("subscription supported");
		if (observer != null)
			observer.onSubscriptionSupported(supported);
	}

	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent)
	{
		PurchaseObserver observer = observer("buy page");
		if (observer != null)
			observer.startBuyPageActivity(pendingIntent, intent);
	}

	/**
	 * orderId is used only in the log text for when no observer is set.
	 */
	public static void purchaseResponse(Context context, Consts.PurchaseState purchaseState, String productId, String orderId, long purchaseTime, String developerPayload)
	{
		PurchaseObserver observer = observer("purchase " + orderId);
		// Quantity is always 1. Unlike the other answers, this one goes through
		// postPurchaseStateChange, so it may run later on the observer's handler thread.
		if (observer != null)
			observer.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
	}

	public static void responseCodeReceived(Context context, RequestPurchase request, Consts.ResponseCode responseCode)
	{
		PurchaseObserver observer = observer("purchase request");
		if (observer != null)
			observer.onRequestPurchaseResponse(request, responseCode);
	}

	/**
	 * Which overload runs depends on the declared type of request.
	 */
	public static void responseCodeReceived(Context context, RestoreTransactions request, Consts.ResponseCode responseCode)
	{
		PurchaseObserver observer = observer("restore transactions");
		if (observer != null)
			observer.onRestoreTransactionsResponse(request, responseCode);
	}
}
