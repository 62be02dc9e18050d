/*
 * Bridges a Unity game and the in-app purchase layer. iapEvent takes a numeric event code and an
 * optional byte payload from the game, answers queries with 1/0 or an int, and forwards commands
 * to the IAP singleton. iapCallbackEvent and iapCallbackEventS receive purchase outcomes;
 * BuyProductComplete turns them into tagged strings sent with UnitySendMessage. Those messages go
 * to the object named by m_callbackObjectName, which an IAP_EVENT_INIT must set before any outcome
 * can reach Unity.
 */
package com.nordanix.android.iap;

import android.app.Activity;

import com.nordanix.googleiap.Security;
import com.unity3d.player.UnityPlayer;

public class IAPJava {

	public static final int ANDROID_OS_1_0 = 1;
	public static final int ANDROID_OS_1_1 = 2;
	public static final int ANDROID_OS_1_5 = 3;
	public static final int ANDROID_OS_1_6 = 4;
	public static final int ANDROID_OS_2_0 = 5;
	public static final int ANDROID_OS_2_0_1 = 6;
	public static final int ANDROID_OS_2_1 = 7;
	public static final int ANDROID_OS_2_2 = 8;
	public static final int ANDROID_OS_2_3 = 9;
	public static final int ANDROID_OS_2_3_3 = 10;
	public static final int ANDROID_OS_3_0 = 11;
	public static final int ANDROID_OS_3_1 = 12;
	
	/**
	 * Must be set before any event that iapEvent logs, because the log line calls toString on it.
	 * The four exempt events and the callback methods never touch it.
	 */
	public static Activity m_activity;
	/**
	 * Taken from the INIT payload. Every UnitySendMessage in this class targets this name.
	 */
	public static String m_callbackObjectName;
	
	enum SyncTransactionsState
	{
		ST_COMPLETE,
		ST_FAILED		
	};
	
	enum BuyProductState
	{
		BP_COMPLETE,
		BP_CANCELLED,
		BP_FAILED		
	};
	
	enum RequestProductDataState
	{
		RPD_COMPLETE,
		RPD_TIMEDOUT,
		RPD_FAILED		
	};
	
	/**
	 * Builds one Product record in the UnityIAP_Key tag format with only ProductIdentifier filled.
	 * A null productID returns the input unchanged. Unlike its neighbours, this is an instance
	 * method.
	 */
	String AppendProduct(String xmlString, String productID)
	{
		if (productID == null)
		{
			return xmlString;
		}
		
		String result = xmlString;
		result 	+= "<UnityIAP_Key=Product>";
		result 	+= "<UnityIAP_Key=Description></UnityIAP_Key>";
		result 	+= "<UnityIAP_Key=Title></UnityIAP_Key>";
		result 	+= "<UnityIAP_Key=ProductIdentifier>" + productID + "</UnityIAP_Key>";
		result 	+= "<UnityIAP_Key=Price></UnityIAP_Key>";
		result 	+= "<UnityIAP_Key=CurrencySymbol></UnityIAP_Key>";
		result 	+= "<UnityIAP_Key=LocaleIdentifier></UnityIAP_Key>";
		result  += "</UnityIAP_Key>";

		return result;
	}
	
	/**
	 * Same pattern as AppendProduct, with an empty TransactionState element. A null productID adds
	 * no Transaction block, so cancel and fail messages carry only the state tag.
	 */
	static String AppendTransaction(String xmlString, String productID)
	{
		if (productID == null)
		{
			return xmlString;
		}
		
		String result = xmlString;
		result 	+= "<UnityIAP_Key=Transaction>";
		result 	+= "<UnityIAP_Key=TransactionState>";
		result  += "</UnityIAP_Key>";
		result 	+= "<UnityIAP_Key=ProductIdentifier>" + productID + "</UnityIAP_Key>";
		result 	+= "<UnityIAP_Key=TransactionIdentifier></UnityIAP_Key>";
		result 	+= "<UnityIAP_Key=ErrorDescription></UnityIAP_Key>";
		result 	+= "<UnityIAP_Key=ReceiptDescription></UnityIAP_Key>";
		result 	+= "<UnityIAP_Key=Date></UnityIAP_Key>";
		result  += "</UnityIAP_Key>";

		return result;
	}
	
	/**
	 * For example, BP_COMPLETE with "gem_pack" sends
	 * "<UnityIAP_Key=BuyProductState>BP_COMPLETE</UnityIAP_Key>" followed by a Transaction block
	 * whose ProductIdentifier is gem_pack, to Callback_BuyProductComplete.
	 */
	static void BuyProductComplete(BuyProductState tBuyProductState, String productID)
	{
		String result = "";

		result += "<UnityIAP_Key=BuyProductState>";
		switch(tBuyProductState)
		{
			case BP_COMPLETE:
				result += "BP_COMPLETE"; break;
			case BP_CANCELLED:
				result += "BP_CANCELLED"; break;
			case BP_FAILED:
				result += "BP_FAILED"; break;
			default:
				result += "BP_UNKNOWN"; break;
		}
		result += "</UnityIAP_Key>";
		// AppendTransaction already returns the given string with the transaction appended
		result = AppendTransaction(result, productID);

		UnityPlayer.UnitySendMessage(m_callbackObjectName, "Callback_BuyProductComplete", result);
	}
	
	/**
	 * Maps callback codes to purchase outcomes. Completed and asynchronous-add give BP_COMPLETE
	 * with the decoded id. Cancelled gives BP_CANCELLED, and failed and timeout give BP_FAILED,
	 * all without an id. Every other code only logs. The return value is 1 in all cases.
	 */
	static public int iapCallbackEvent(int type, int param, byte[] data)
 	{
		String sData = "";
		if (data != null)
		{
			// String.trim drops characters up to U+0020, which includes the terminating 0 byte
			// that iapCallbackEventS appends.
			sData = new String(data).trim();
		}
				
		switch (type)
		{
			case IAP.IAP_CALLBACK_TRANSACTION_COMPLETED:
				Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_COMPLETED, " + param + ", " + sData );
				BuyProductComplete(BuyProductState.BP_COMPLETE, sData);
				break;

			case IAP.IAP_CALLBACK_TRANSACTION_CANCELLED:
				Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_CANCELLED, " + param + ", " + sData );
				BuyProductComplete(BuyProductState.BP_CANCELLED, null);
				break;

			case IAP.IAP_CALLBACK_TRANSACTION_FAILED:
				Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_FAILED, " + param + ", " + sData );
				BuyProductComplete(BuyProductState.BP_FAILED, null);
				break;

			case IAP.IAP_CALLBACK_PRODUCT_DATA_RECEIVED:
				Debug.log("Entering IAPJava.iapCallbackEvent(PRODUCT_DATA_RECEIVED, " + param + ", " + sData );
				break;

			case IAP.IAP_CALLBACK_ADD_ITEM_ASYNCHRONOUSLY:
				Debug.log("Entering IAPJava.iapCallbackEvent(ADD_ITEM_ASYNCHRONOUSLY, " + param + ", " + sData );
				BuyProductComplete(BuyProductState.BP_COMPLETE, sData);
				break;

			case IAP.IAP_CALLBACK_REMOVE_ITEM_ASYNCHRONOUSLY:
				Debug.log("Entering IAPJava.iapCallbackEvent(REMOVE_ITEM_ASYNCHRONOUSLY, " + param + ", " + sData );
				break;

			case IAP.IAP_CALLBACK_ITEM_NOT_AVAILABLE_IN_REGION:
				Debug.log("Entering IAPJava.iapCallbackEvent(ITEM_NOT_AVAILABLE_IN_REGION, " + param + ", " + sData );
				break;
				
			case IAP.IAP_CALLBACK_TRANSACTION_TIMEOUT:
				Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_TIMEOUT, " + param + ", " + sData );
				BuyProductComplete(BuyProductState.BP_FAILED, null);
				break;

			case IAP.IAP_CALLBACK_TRANSACTION_NOTIFY_USER_ASYNCHRONOUS_ITEMS_AWARDED:
				Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_CANCELLED, " + param + ", " + sData );
				break;
		}
		return 1;
 	}
	
	/**
	 * Adapts a String payload to the byte form. Each char keeps only its low 8 bits, and a 0 byte
	 * is added at the end; "abc" becomes 97,98,99,0, four bytes. The default-charset decode that
	 * follows means only ASCII ids pass through unchanged.
	 */
	static public int iapCallbackEventS(int type, int param, String sData)
	{
		Debug.log( "iapCallbackEvent - " + type + ", param - " + sData );
		
		if (sData != null)
		{
			char[] dataChars = sData.toCharArray();
			byte[] dataBytes = new byte[dataChars.length+1];
			
			for (int i = 0; i < dataChars.length; ++i)
			{
				dataBytes[i] = (byte)dataChars[i];
			}
			dataBytes[dataChars.length] = 0;
			
			return iapCallbackEvent(type, param, dataBytes);
		}
		else
		{
			return iapCallbackEvent(type, param, null);
		}
	}
	

	/**
	 * Order matters here. Support queries and product-data relaying are handled before the
	 * instance check, so they work before init. With no instance, only INIT does anything, and
	 * every other event returns 0. Command cases fall through to return 0, while query cases
	 * return their own value.
	 */
	static public int iapEvent(int eventType, int param, byte[] data)
	{
		String sData = null;
		int result = 0;

		if (data != null)
		{
			sData = new String(data).trim();
		}

		// These four events skip the log line, so m_activity is not dereferenced for them.
		if( eventType != IAP.IAP_EVENT_TICK && eventType != IAP.IAP_EVENT_FORCE_ASYNCHRONOUS_PURCHASE_AWARD && eventType != IAP.IAP_EVENT_IS_IAP_SUPPORTED && eventType != IAP.IAP_EVENT_IS_SUBS_SUPPORTED)
		{
			Debug.log("Entering IAPJava.iapEvent(" + IAP.eventToString(eventType) + ", " + param + ", " + sData + ") m_activity - " + m_activity.toString());
		}
		
		if (eventType == IAP.IAP_EVENT_IS_IAP_SUPPORTED)
		{
			if (IAP.isIAPSupported())
			{
				result = 1;
			}
			return result;
		}
		
		if (eventType == IAP.IAP_EVENT_IS_SUBS_SUPPORTED)
		{
			if (IAP.isSubscriptionSupported())
			{
				result = 1;
			}
			return result;
		}
		
		if (eventType == IAP.IAP_EVENT_REQUEST_PRODUCT_DATA)
		{
			// The payload is forwarded unchanged as the message body, without needing an IAP
			// instance.
			UnityPlayer.UnitySendMessage(m_callbackObjectName, "Callback_RequestProductDataComplete", sData);

			return result;
		}
		
		// Before init, INIT is the only event that acts; it stores the callback name first, so
		// later callbacks can reach Unity.
		if (IAP.instance == null)
		{
			if (eventType == IAP.IAP_EVENT_INIT)
			{
				m_callbackObjectName = sData;
				IAP.createIAPInstance();
				IAP.instance.init();
			}

			return result;
		}
     
		switch (eventType)
		{
 			// INIT with an instance already present repeats the pre-init steps and replaces the
 			// callback name.
 			case IAP.IAP_EVENT_INIT:
 				m_callbackObjectName = sData;
 				IAP.createIAPInstance();
				IAP.instance.init();
				break;
				
			case IAP.IAP_EVENT_BUY_PRODUCT:
		 		IAP.instance.buyProduct(sData);
				break;
				
			case IAP.IAP_EVENT_RESTORE_UNCLAIMED_ITEMS:
		 		IAP.instance.restoreUnclaimedItems();
				break;

			case IAP.IAP_EVENT_GET_TRANSACTION_STATE:
				// Returns the layer's value directly instead of going through result.
				return IAP.getTransactionState();
				
			case IAP.IAP_EVENT_TICK:
				IAP.instance.tick(param);
				break;
				
			case IAP.IAP_EVENT_GET_PRODUCT_TYPE:
				return IAP.instance.getProductType(sData);
				
			case IAP.IAP_EVENT_IS_PRODUCT_VALID:
				return (IAP.instance.isProductValid(sData)) ? 1 : 0;
				
			case IAP.IAP_EVENT_DOES_IAP_HAVE_BUTTON:
				return (IAP.doesIAPHaveButton()) ? 1 : 0;
				
			case IAP.IAP_EVENT_SET_BUTTON_CENTER_XY:
				IAP.instance.setButtonCenterXY(param);
				break;
			
			case IAP.IAP_EVENT_SET_BUTTON_VISIBLE:
				IAP.instance.setButtonVisible(param);
				break;
				
			case IAP.IAP_EVENT_IS_IAP_CONNECTED:
				return (IAP.instance.isIAPConnected()) ? 1 : 0;
			
			case IAP.IAP_EVENT_QUERY_SINGLE_PRODUCT:
				IAP.instance.querySingleProduct(sData);
				break;
				
			case IAP.IAP_EVENT_IS_ITEM_SUPPORTED:
				return (IAP.nativeIsItemSupported(sData)) ? 1 : 0;

			case IAP.IAP_EVENT_HAS_REMOTE_INVENTORY_LOADED:
				return (IAP.hasInventoryLoaded()) ? 1 : 0;
			
			case IAP.IAP_EVENT_IS_GOOGLE_SERVICE_AVAILABLE:
				return (IAP.isGoogleServiceConnected()) ? 1 : 0;
				
			case IAP.IAP_EVENT_FORCE_ASYNCHRONOUS_PURCHASE_AWARD:
				IAP.instance.forceAsynchronousPurchaseAward();
				break;

            case IAP.IAP_EVENT_INIT_PUBLIC_KEY:
            	// Overwrites Security's static key field with the payload. This event sits past
            	// the instance check, so it is ignored unless it is sent after INIT.
            	Security.BASE64_ENCODED_PUBLIC_KEY = sData;
                break;
			case IAP.IAP_EVENT_INIT_SINGLE_PRODUCT:
				IAP.initSingleProduct(sData);
				break;
		}
		
		return result;
	}
}
