/*
 * Forwards purchase and user ID events from the Java purchasing code to a Unity game object as
 * tagged text, via UnityPlayer.UnitySendMessage. Each value is wrapped as
 * <UnityIAP_Key=Name>value</UnityIAP_Key>, and transaction messages nest several such keys inside
 * one. The receiving object is named by sm_callbackObjectName, which must be set before any event
 * is sent.
 */
package com.nordanix.android.tools.amazoniap;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

// ----------------------------------------------------------------------
// IAP class to interface with JNI.
// ----------------------------------------------------------------------
public class GluJNI
{
	/**
	 * Declared native, so a library providing it has to be loaded before it is called.
	 */
	public static native int subscriptionCallbackEvent(int eventID, int subStatusID, int receiptStatus, int expiryDays, int numPeriodsRemaining, int signatureLength, byte[] receipt, byte[] signature);

	// Unity3D callback object
	public static String sm_callbackObjectName = null;

	// Set application
	public static void initApp(Context app) { GluApplication.instance = app; }

	// ----------------------------------------------------------------------
	// User ID callback event
	// ----------------------------------------------------------------------
	public static void userIdCallbackEvent(byte[] userID_)
	{
		String callbackString = "";
		callbackString += "<UnityIAP_Key=" + "UserID" + ">";
		// Uses every byte except the last: bytes a, b, c, X give "abc". An empty array throws,
		// because the length passed becomes -1.
		callbackString += new String(userID_, 0, userID_.length - 1);
		callbackString += "</UnityIAP_Key>";

		Debug.log("About to send to C# code: " + callbackString);

		// Sent to the Callback_UnitySubscriptionUserID method on the object named by
		// sm_callbackObjectName.
		UnityPlayer.UnitySendMessage(sm_callbackObjectName, "Callback_UnitySubscriptionUserID", callbackString);
	}

	// ----------------------------------------------------------------------
	// Append transaction information
	// ----------------------------------------------------------------------
	private static String AppendTransaction(String callbackString, String transaction)
	{
		// Add transaction information
		if(transaction != null)
		{
			// With a null transaction the string is returned unchanged.
			String key = null;
			String tagPre = "<UnityIAP_Key=";
			String tagPost = ">";

			// Transaction
			key = "Transaction";
			// This Transaction key stays open until the final close at the end. For product "gems"
			// the block reads: Transaction opens, an empty TransactionState, ProductIdentifier
			// gems, four empty keys, then the closing tag.
			callbackString += tagPre + key + tagPost;
			// Transaction state
			key = "TransactionState";
			// TransactionState is left empty; the next line's closing tag ends it at once.
			callbackString += tagPre + key + tagPost;

			// End transaction
			callbackString += "</UnityIAP_Key>";

			// Product identifier
			key = "ProductIdentifier";
			callbackString += tagPre + key + tagPost + transaction + "</UnityIAP_Key>";

			// Empty transaction identifier
			key = "TransactionIdentifier";
			callbackString += tagPre + key + tagPost + "</UnityIAP_Key>";

			// Empty error description
			key = "ErrorDescription";
			callbackString += tagPre + key + tagPost + "</UnityIAP_Key>";

			// Empty receipt description
			key = "ReceiptDescription";
			callbackString += tagPre + key + tagPost + "</UnityIAP_Key>";

			// Lastly, set date as blank.
			key = "Date";
			callbackString += tagPre + key + tagPost + "</UnityIAP_Key>";

			// Finalize
			callbackString += "</UnityIAP_Key>";
		}

		return callbackString;
	}

	// ----------------------------------------------------------------------
	// IAP callback event -- UNITY3D
	// ----------------------------------------------------------------------
	public static int iapCallbackEvent(int event, int transactionState, byte[] transaction_)
	{
		// Only buy product complete, cancelled and failed events are forwarded
		if(event == IAP.IAP_CALLBACK_TRANSACTION_COMPLETED || event == IAP.IAP_CALLBACK_TRANSACTION_CANCELLED || event == IAP.IAP_CALLBACK_TRANSACTION_FAILED || event == IAP.IAP_CALLBACK_TRANSACTION_TIMEOUT)
		{
			// First, prepend buy product state header
			String callbackString = "";
			// For example, a completed "gems" purchase sends BuyProductState BP_COMPLETE followed
			// by the transaction block with ProductIdentifier gems.
			String key = "BuyProductState";
			callbackString += "<UnityIAP_Key=" + key + ">";

			// Set state
			switch(event)
			{
				case IAP.IAP_CALLBACK_TRANSACTION_COMPLETED:
					// Every branch decodes transaction_ with the platform default charset, so it
					// must not be null.
					Debug.log("Complete: " + new String(transaction_));
					callbackString += "BP_COMPLETE";
					break;
				case IAP.IAP_CALLBACK_TRANSACTION_FAILED:
				// Timeouts report BP_FAILED, the same as failures.
				case IAP.IAP_CALLBACK_TRANSACTION_TIMEOUT:
					Debug.log("Failed: " + new String(transaction_));
					callbackString += "BP_FAILED";
					break;
				case IAP.IAP_CALLBACK_TRANSACTION_CANCELLED:
					Debug.log("Cancelled: " + new String(transaction_));
					callbackString += "BP_CANCELLED";
					break;
				default:
					callbackString += "BP_UNKNOWN";
					break;
			}

			// End buy product callback
			callbackString += "</UnityIAP_Key>";

			// Append transaction information
			callbackString = AppendTransaction(callbackString, new String(transaction_));

			// Send callback, using toolkit's buy success callback
			Debug.log("IAP Callback object name: " + sm_callbackObjectName);
			// Completed, cancelled and failed events all go to Callback_BuyProductComplete; the
			// BuyProductState value tells them apart.
			UnityPlayer.UnitySendMessage(sm_callbackObjectName, "Callback_BuyProductComplete", callbackString);
		}
		else if(event == IAP.IAP_CALLBACK_PRODUCT_DATA_RECEIVED)
		{
			// Product data is not forwarded.
			Debug.log("Not returning product data...");
		}
		else
			Debug.log("Event shouldn't have been called...  event=" + event);

		// Returns 0 for every event, forwarded or not.
		return 0;
	}

	// ----------------------------------------------------------------------
	// IAP callback event with transaction -- UNITY3D
	// ----------------------------------------------------------------------
	public static int iapCallbackEventS(int event, int transactionState, String transaction)
	{
		// transaction must not be null, since toCharArray is called on it. Callers pass the stored
		// product id or a receipt SKU.
		return iapCallbackEvent(event, transactionState, GluUtil.charArrayToByteArray(transaction.toCharArray(), false));
	}
}
