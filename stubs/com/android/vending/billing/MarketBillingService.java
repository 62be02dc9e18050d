package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the phone store's billing service. It answers unpaid: a purchase request opens a
 * buy page and ends with RESULT_USER_CANCELED, sent after the request id has reached the game, so
 * nothing is ever bought. Purchase data lists what was bought, signed with this store's own key
 * pair, whose public key the game is given.
 */
public class MarketBillingService extends Service
{
	public static final String ACTION_BUY_PAGE = "com.android.vending.billing.BUY_PAGE";
	private static final String TAG = "MarketBillingService";
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static KeyPair sKeys;

	/** Orders bought and not yet confirmed. */
	protected final List<JSONObject> mOrders = new ArrayList<JSONObject>();
	private long mNextRequestId = 1;

	private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub()
	{
		public Bundle sendBillingRequest(Bundle request)
		{
			return handle(request);
		}
	};

	private static synchronized KeyPair keys() throws Exception
	{
		if (sKeys == null)
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			sKeys = generator.generateKeyPair();
		}
		return sKeys;
	}

	/** The key that purchase data verifies against, in base64. */
	public static String publicKeyBase64() throws Exception
	{
		return Base64.encodeToString(keys().getPublic().getEncoded(), Base64.NO_WRAP);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	protected synchronized Bundle handle(Bundle request)
	{
		String method = request.getString("BILLING_REQUEST");
		Log.i(TAG, method + " from " + request.getString("PACKAGE_NAME"));
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if ("CHECK_BILLING_SUPPORTED".equals(method))
			return response;

		long requestId = mNextRequestId++;
		response.putLong("REQUEST_ID", requestId);
		String packageName = request.getString("PACKAGE_NAME");
		if ("REQUEST_PURCHASE".equals(method))
		{
			Intent buyPage = new Intent(ACTION_BUY_PAGE).setPackage(getPackageName()).putExtra("ITEM_ID", request.getString("ITEM_ID"));
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(this, 0, buyPage, PendingIntent.FLAG_IMMUTABLE));
			answerAfterCall(packageName, requestId, request.getString("ITEM_ID"));
			return response;
		}

		sendResponseCode(packageName, requestId, RESULT_OK);
		List<String> notifyIds = request.containsKey("NOTIFY_IDS") ? Arrays.asList(request.getStringArray("NOTIFY_IDS")) : null;
		List<JSONObject> listed = new ArrayList<JSONObject>();
		for (JSONObject order : new ArrayList<JSONObject>(mOrders))
		{
			if (notifyIds == null || notifyIds.contains(order.optString("notificationId")))
				listed.add(order);
		}
		if ("CONFIRM_NOTIFICATIONS".equals(method))
			mOrders.removeAll(listed);
		else
			sendPurchaseStateChanged(packageName, request.getLong("NONCE"), listed);
		return response;
	}

	/**
	 * The buyer leaves the buy page after the game holds the request id: the answer is posted to the
	 * main thread once the calling thread has ended, or at once when the main thread itself asked, as
	 * its posts run after the call.
	 */
	private void answerAfterCall(final String packageName, final long requestId, final String productId)
	{
		final Handler main = new Handler(Looper.getMainLooper());
		final Runnable answer = new Runnable()
		{
			public void run()
			{
				synchronized (MarketBillingService.this)
				{
					purchase(packageName, requestId, productId);
				}
			}
		};
		final Thread caller = Thread.currentThread();
		if (caller == Looper.getMainLooper().getThread())
		{
			main.post(answer);
			return;
		}
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					caller.join();
					main.post(answer);
				}
				catch (InterruptedException e)
				{
					Log.e(TAG, "purchase " + requestId + " left unanswered", e);
				}
			}
		}.start();
	}

	/** Unpaid: the buyer leaves the buy page without paying. */
	protected void purchase(String packageName, long requestId, String productId)
	{
		sendResponseCode(packageName, requestId, RESULT_USER_CANCELED);
	}

	protected void sendResponseCode(String packageName, long requestId, int responseCode)
	{
		sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
				.putExtra("request_id", requestId).putExtra("response_code", responseCode));
	}

	private void sendPurchaseStateChanged(String packageName, long nonce, List<JSONObject> orders)
	{
		try
		{
			String signedData = new JSONObject().put("nonce", nonce).put("orders", new JSONArray(orders)).toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keys().getPrivate());
			signer.update(signedData.getBytes("UTF-8"));
			String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
			sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
					.putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", signature));
		}
		catch (Exception e)
		{
			Log.e(TAG, "cannot sign purchase data", e);
		}
	}
}
