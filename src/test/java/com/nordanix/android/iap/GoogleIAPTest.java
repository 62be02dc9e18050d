/*
 * Runs the Google billing path end to end. A store class installed on the host receives each
 * service request, while the game side is IAPJava.iapEvent: event 4 names the callback object,
 * event 19 sets the store key, event 2 buys and event 6 advances time. Results are read from
 * messages to IAPCallbacks, from the purchase log giapa.dat and from the requests the store
 * recorded. In some tests the purchase data is signed with keys made in the test, so Security's
 * checks run on it.
 */
package com.nordanix.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.MarketBillingService;
import com.nordanix.googleiap.Security;
import com.nordanix.host.HostTestCase;
import com.nordanix.host.Phone;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class GoogleIAPTest extends HostTestCase
{
	private static final String BUY = "IAPCallbacks.Callback_BuyProductComplete(";
	/**
	 * The transaction of a completed "gold" buy, with every field except the product empty.
	 */
	private static final String TRANSACTION = "<UnityIAP_Key=Transaction><UnityIAP_Key=TransactionState></UnityIAP_Key>"
			+ "<UnityIAP_Key=ProductIdentifier>gold</UnityIAP_Key><UnityIAP_Key=TransactionIdentifier></UnityIAP_Key>"
			+ "<UnityIAP_Key=ErrorDescription></UnityIAP_Key><UnityIAP_Key=ReceiptDescription></UnityIAP_Key>"
			+ "<UnityIAP_Key=Date></UnityIAP_Key></UnityIAP_Key>";
	private static final String COMPLETE = BUY + "<UnityIAP_Key=BuyProductState>BP_COMPLETE</UnityIAP_Key>" + TRANSACTION + ")";

	/** The store's stand-in, keeping each request it gets. */
	public static class RecordingStore extends MarketBillingService
	{
		/**
		 * The store fills this list while the test polls count, so it is synchronized, and count
		 * still locks it while iterating, as Collections.synchronizedList requires.
		 */
		final List<Bundle> requests = Collections.synchronizedList(new ArrayList<Bundle>());

		@Override
		protected Bundle handle(Bundle request)
		{
			requests.add(request);
			return super.handle(request);
		}

		int count(String method)
		{
			int count = 0;
			synchronized (requests)
			{
				for (Bundle request : requests)
					count += method.equals(request.getString("BILLING_REQUEST")) ? 1 : 0;
			}
			return count;
		}
	}

	/** Made paid here, among the tests alone: a purchase is bought and notified. */
	public static class PaidStore extends RecordingStore
	{
		@Override
		protected void purchase(String packageName, long requestId, String productId)
		{
			try
			{
				// One order whose notification and order ids are built from the request id, in
				// state 0, the ordinal of PURCHASED.
				mOrders.add(new JSONObject().put("notificationId", "n" + requestId).put("orderId", "o" + requestId)
						.put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			// Code 0 is RESULT_OK. The notify broadcast then goes through BillingReceiver, which
			// asks GluGoogleIAP for the purchase information.
			sendResponseCode(packageName, requestId, 0);
			sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName).putExtra("notification_id", "n" + requestId));
		}
	}

	/** Never answers a purchase. */
	public static class SilentStore extends RecordingStore
	{
		@Override
		protected void purchase(String packageName, long requestId, String productId)
		{
		}
	}

	/** Answers the support check with RESULT_BILLING_UNAVAILABLE. */
	public static class UnavailableStore extends RecordingStore
	{
		@Override
		protected Bundle handle(Bundle request)
		{
			Bundle response = super.handle(request);
			if ("CHECK_BILLING_SUPPORTED".equals(request.getString("BILLING_REQUEST")))
				response.putInt("RESPONSE_CODE", 3);
			return response;
		}
	}

	private RecordingStore store;

	private static byte[] bytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private void start(Class<? extends RecordingStore> storeType) throws Exception
	{
		store = Phone.installStore(storeType);
		IAPJava.iapEvent(4, 0, bytes("IAPCallbacks"));
		// Sets the installed store's key, so the store's own signed data verifies.
		IAPJava.iapEvent(19, 0, bytes(MarketBillingService.publicKeyBase64()));
		tick(16);
	}

	private static void tick(int ms) throws Exception
	{
		// Running before and after event 6 delivers both work queued earlier and work that the
		// tick posts.
		Phone.run();
		IAPJava.iapEvent(6, ms, null);
		Phone.run();
	}

	private static String tickUntil(String prefix) throws Exception
	{
		// Up to 200 rounds of a 16 ms tick and a 25 ms sleep, about five seconds, for replies that
		// come from other threads.
		for (int i = 0; i < 200; i++)
		{
			tick(16);
			for (String message : messages())
			{
				if (message.startsWith(prefix))
					return message;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("no message " + prefix + " in " + messages());
	}

	private void awaitRequest(String method) throws Exception
	{
		for (int i = 0; i < 200 && store.count(method) == 0; i++)
			Thread.sleep(25);
		// Exactly one request of that kind is expected, not merely at least one.
		assertEquals(1, store.count(method));
	}

	private File purchaseLog()
	{
		// Written once a purchase verifies; several tests check whether it exists.
		return new File(GluUtil.getSecureSaveDirectory() + "giapa.dat");
	}

	@Test
	public void supportIsAnsweredByTheCheck() throws Exception
	{
		start(RecordingStore.class);
		// one check for items, one for subscriptions
		assertEquals(2, store.count("CHECK_BILLING_SUPPORTED"));
		assertEquals(1, IAPJava.iapEvent(1, 0, null));
		assertEquals(1, IAPJava.iapEvent(21, 0, null));
		assertEquals(1, IAPJava.iapEvent(16, 0, null));
		assertEquals(1, IAPJava.iapEvent(12, 0, null));
		assertEquals(1, IAPJava.iapEvent(15, 0, null));
	}

	@Test
	public void productDataIsPassedThrough() throws Exception
	{
		start(RecordingStore.class);
		IAPJava.iapEvent(18, 0, bytes("<UnityIAP_Key=Product>gold</UnityIAP_Key>"));
		// Event 18 hands the product data back unchanged, with no tick needed.
		assertEquals(Collections.singletonList("IAPCallbacks.Callback_RequestProductDataComplete(<UnityIAP_Key=Product>gold</UnityIAP_Key>)"), messages());
	}

	@Test
	public void billingUnavailableAfterTheCheck() throws Exception
	{
		start(UnavailableStore.class);
		// Once the check has failed, event 1 answers 0 and a buy fails rather than being
		// cancelled.
		assertEquals(0, IAPJava.iapEvent(1, 0, null));
		IAPJava.iapEvent(2, 0, bytes("Gold"));
		assertEquals(BUY + "<UnityIAP_Key=BuyProductState>BP_FAILED</UnityIAP_Key>)", tickUntil(BUY));
	}

	@Test
	public void unpaidPurchaseIsCancelled() throws Exception
	{
		start(RecordingStore.class);
		IAPJava.iapEvent(2, 0, bytes("Gold"));
		// With RecordingStore the buy ends BP_CANCELLED and no purchase log is written.
		assertEquals(BUY + "<UnityIAP_Key=BuyProductState>BP_CANCELLED</UnityIAP_Key>)", tickUntil(BUY));
		assertFalse(purchaseLog().exists());
	}

	@Test
	public void paidPurchaseCompletesAndIsLogged() throws Exception
	{
		start(PaidStore.class);
		IAPJava.iapEvent(2, 0, bytes("Gold"));
		// "Gold" arrives lowercased as "gold", the log holds UTF-16LE text, and the notification
		// is confirmed once.
		assertEquals(COMPLETE, tickUntil(BUY));
		assertTrue(new String(Files.readAllBytes(purchaseLog().toPath()), StandardCharsets.UTF_16LE).contains("gold"));
		assertEquals(1, store.count("CONFIRM_NOTIFICATIONS"));
	}

	@Test
	public void unansweredPurchaseFailsAfterSixtySeconds() throws Exception
	{
		start(SilentStore.class);
		IAPJava.iapEvent(2, 0, bytes("Gold"));
		awaitRequest("REQUEST_PURCHASE");
		// 59000 ms after the request is too early. 1000 ms more reach 60000, and the failure is
		// sent during event 6 itself, with no Phone.run.
		IAPJava.iapEvent(6, 59000, null);
		Phone.run();
		assertEquals(Collections.emptyList(), messages());
		IAPJava.iapEvent(6, 1000, null);
		assertEquals(Collections.singletonList(BUY + "<UnityIAP_Key=BuyProductState>BP_FAILED</UnityIAP_Key>)"), messages());
	}

	/** Broadcasts purchase data of one bought "gold", as the store would. */
	private void sendPurchase(long nonce, PrivateKey signingKey) throws Exception
	{
		// The signature covers the UTF-8 bytes of this exact string, so this same string must be
		// broadcast.
		String signedData = new JSONObject().put("nonce", nonce).put("orders", new org.json.JSONArray().put(new JSONObject()
				.put("orderId", "o1").put("productId", "gold").put("purchaseTime", 1000L + nonce % 1000).put("purchaseState", 0))).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(signingKey);
		signer.update(bytes(signedData));
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(activity.getPackageName())
				.putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
		Phone.run();
	}

	private static KeyPair newKeys() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** Starts with a store key of the test's own, so that the test can sign purchase data. */
	private KeyPair startWithOwnKey() throws Exception
	{
		start(RecordingStore.class);
		KeyPair keys = newKeys();
		// Event 19 again, now with the test's X.509 public key, replacing the key set by start.
		IAPJava.iapEvent(19, 0, bytes(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)));
		return keys;
	}

	@Test
	public void onlyVerifiedPurchaseDataIsLogged() throws Exception
	{
		KeyPair keys = startWithOwnKey();
		// Neither the wrong key nor the never-issued nonce 42 gets logged. The third purchase,
		// signed correctly over a fresh nonce, writes the log, and no buy message follows because
		// none was requested.
		sendPurchase(Security.generateNonce(), newKeys().getPrivate());
		sendPurchase(42, keys.getPrivate());
		assertFalse(purchaseLog().exists());
		sendPurchase(Security.generateNonce(), keys.getPrivate());
		assertTrue(purchaseLog().exists());
		assertEquals(Collections.emptyList(), messages());
	}

	@Test
	public void forcedAwardGivesTheLoggedItem() throws Exception
	{
		KeyPair keys = startWithOwnKey();
		sendPurchase(Security.generateNonce(), keys.getPrivate());
		// Event 17 awards the logged item once as BP_COMPLETE; a second call sends nothing.
		IAPJava.iapEvent(17, 0, null);
		assertEquals(Collections.singletonList(COMPLETE), messages());
		IAPJava.iapEvent(17, 0, null);
		assertEquals(1, messages().size());
	}

	@Test
	public void tamperedPurchaseLogIsDiscarded() throws Exception
	{
		KeyPair keys = startWithOwnKey();
		sendPurchase(Security.generateNonce(), keys.getPrivate());
		RandomAccessFile log = new RandomAccessFile(purchaseLog(), "rw");
		// One byte at offset 8 is changed. After event 4 restarts, event 17 awards nothing and the
		// log file is gone.
		log.seek(8);
		log.write('s');
		log.close();
		IAPJava.iapEvent(4, 0, bytes("IAPCallbacks"));
		IAPJava.iapEvent(17, 0, null);
		assertEquals(Collections.emptyList(), messages());
		assertFalse(purchaseLog().exists());
	}

	@Test
	public void transactionsAreRestoredOnce() throws Exception
	{
		start(RecordingStore.class);
		tick(16);
		// One RESTORE_TRANSACTIONS has gone out and db_initialized is stored in the activity
		// preferences; a restart with event 4 does not restore again.
		assertEquals(1, store.count("RESTORE_TRANSACTIONS"));
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("db_initialized", false));
		IAPJava.iapEvent(4, 0, bytes("IAPCallbacks"));
		tick(16);
		tick(16);
		assertEquals(1, store.count("RESTORE_TRANSACTIONS"));
	}

	@Test
	public void monthlyProductGoesAsSubscription() throws Exception
	{
		start(RecordingStore.class);
		IAPJava.iapEvent(2, 0, bytes("Gold_Monthly"));
		awaitRequest("REQUEST_PURCHASE");
		Bundle request = store.requests.get(store.requests.size() - 1);
		// "Gold_Monthly" is sent as item id "gold_monthly" with API version 2 and item type
		// "subs".
		assertEquals("gold_monthly", request.getString("ITEM_ID"));
		assertEquals(2, request.getInt("API_VERSION"));
		assertEquals("subs", request.getString("ITEM_TYPE"));
		// Waits for the buy reply so that the purchase ends within the test.
		tickUntil(BUY);
	}
}
