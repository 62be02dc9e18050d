package com.nordanix.googleiap;

import android.util.Base64;

import com.nordanix.android.iap.Debug;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the purchase data that the billing service broadcasts: its signature must verify against
 * the store's public key, and its nonce must be one that this app issued. With no key set, no
 * purchase verifies.
 */
public class Security
{
	/** The store's public key, in base64; set by the game (IAPJava event 19). */
	public static String BASE64_ENCODED_PUBLIC_KEY = null;

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	public static class VerifiedPurchase
	{
		public Consts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;
	}

	public static synchronized long generateNonce()
	{
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	public static synchronized void removeNonce(long nonce)
	{
		sKnownNonces.remove(nonce);
	}

	/**
	 * Returns the orders in signedData, or null when the signature does not verify or the nonce is
	 * unknown. A known nonce is used up.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature)
	{
		if (signedData == null || signature == null || !verify(BASE64_ENCODED_PUBLIC_KEY, signedData, signature))
		{
			Debug.log("purchase signature does not verify");
			return null;
		}

		try
		{
			JSONObject json = new JSONObject(signedData);
			long nonce = json.getLong("nonce");
			synchronized (Security.class)
			{
				if (!sKnownNonces.remove(nonce))
				{
					Debug.log("unknown nonce: " + nonce);
					return null;
				}
			}

			ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
			JSONArray orders = json.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++)
			{
				JSONObject order = orders.getJSONObject(i);
				VerifiedPurchase purchase = new VerifiedPurchase();
				purchase.purchaseState = Consts.PurchaseState.valueOf(order.getInt("purchaseState"));
				purchase.productId = order.getString("productId");
				purchase.purchaseTime = order.getLong("purchaseTime");
				purchase.orderId = order.optString("orderId", "");
				purchase.notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
				purchase.developerPayload = order.has("developerPayload") ? order.getString("developerPayload") : null;
				purchases.add(purchase);
			}
			return purchases;
		}
		catch (Exception e)
		{
			Debug.log("bad purchase data", e);
			return null;
		}
	}

	private static boolean verify(String base64PublicKey, String signedData, String signature)
	{
		if (base64PublicKey == null || base64PublicKey.length() == 0)
			return false;
		try
		{
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			Debug.log("signature check failed", e);
			return false;
		}
	}
}
