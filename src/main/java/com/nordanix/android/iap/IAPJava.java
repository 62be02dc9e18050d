package com.nordanix.android.iap;

import android.app.Activity;

import com.nordanix.googleiap.Security;
import com.unity3d.player.UnityPlayer;

/**
 * Bridge between the native IAP layer and Unity. Events arrive as integer codes with an optional
 * string payload. Results go back through UnitySendMessage to the Unity object named by
 * m_callbackObjectName.
 */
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
	
	public static Activity m_activity;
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
	 * Returns xmlString with one Transaction element appended. Every field except
	 * ProductIdentifier is left empty. With a null productID the input comes back unchanged, so
	 * cancelled and failed purchases carry only the state element.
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
	 * Sends the state element followed by the transaction block. For example, a completed purchase
	 * sends BP_COMPLETE inside BuyProductState, then the Transaction element for that product.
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
	 * Always returns 1, including for unknown types. Types 3, 6, 7 and 9 are only logged and send
	 * nothing to Unity.
	 */
	static public int iapCallbackEvent(int type, int param, byte[] data)
 	{
		String sData = "";
		if (data != null)
		{
			// Decodes with the platform default charset. trim() also strips the trailing 0 byte
			// added by iapCallbackEventS.
			sData = new String(data).trim();
		}
				
		switch (type)
		{
			case 2:
				Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_COMPLETED, " + param + ", " + sData );
				BuyProductComplete(BuyProductState.BP_COMPLETE, sData);
				break;

			case 1:
				Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_CANCELLED, " + param + ", " + sData );
				BuyProductComplete(BuyProductState.BP_CANCELLED, null);
				break;

			case 4:
				Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_FAILED, " + param + ", " + sData );
				BuyProductComplete(BuyProductState.BP_FAILED, null);
				break;

			case 3:
				Debug.log("Entering IAPJava.iapCallbackEvent(PRODUCT_DATA_RECEIVED, " + param + ", " + sData );
				break;

			case 5:
				Debug.log("Entering IAPJava.iapCallbackEvent(ADD_ITEM_ASYNCHRONOUSLY, " + param + ", " + sData );
				// An asynchronous award is reported to Unity exactly like a completed purchase.
				BuyProductComplete(BuyProductState.BP_COMPLETE, sData);
				break;

			case 6:
				Debug.log("Entering IAPJava.iapCallbackEvent(REMOVE_ITEM_ASYNCHRONOUSLY, " + param + ", " + sData );
				break;

			case 7:
				Debug.log("Entering IAPJava.iapCallbackEvent(ITEM_NOT_AVAILABLE_IN_REGION, " + param + ", " + sData );
				break;
				
			case 8:
				Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_TIMEOUT, " + param + ", " + sData );
				// A timeout reaches Unity as BP_FAILED with no transaction element.
				BuyProductComplete(BuyProductState.BP_FAILED, null);
				break;

			case 9:
				Debug.log("Entering IAPJava.iapCallbackEvent(TRANSACTION_CANCELLED, " + param + ", " + sData );
				break;
		}
		return 1;
 	}
	
	/**
	 * Each char is cast to a byte, keeping only its low 8 bits. A 0 byte is appended, so "abc"
	 * becomes the four bytes 'a', 'b', 'c', 0.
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
	 * Returns 0 unless a case sets or returns a value. Types 1, 21 and 18 are handled before the
	 * instance check, so they work before initialisation.
	 */
	static public int iapEvent(int eventType, int param, byte[] data)
	{
		String sData = null;
		int result = 0;

		if (data != null)
		{
			sData = new String(data).trim();
		}

		// Types 6, 17, 1 and 21 are not logged. m_activity is dereferenced here, so it must be set
		// before any other type arrives.
		if( eventType != 6 && eventType != 17 && eventType != 1 && eventType != 21)
		{
			Debug.log("Entering IAPJava.iapEvent(" + IAP.eventToString(eventType) + ", " + param + ", " + sData + ") m_activity - " + m_activity.toString());
		}
		
		if (eventType == 1)
		{
			if (IAP.isIAPSupported())
			{
				result = 1;
			}
			return result;
		}
		
		if (eventType == 21)
		{
			if (IAP.isSubscriptionSupported())
			{
				result = 1;
			}
			return result;
		}
		
		if (eventType == 18)
		{
			UnityPlayer.UnitySendMessage(m_callbackObjectName, "Callback_RequestProductDataComplete", sData);

			return result;
		}
		
		// Until an instance exists, only event 4 does anything. It stores the callback object name
		// from the payload, then creates and initialises IAP. Every other type returns 0.
		if (IAP.instance == null)
		{
			if (eventType == 4)
			{
				m_callbackObjectName = sData;
				IAP.createIAPInstance();
				IAP.instance.init();
			}

			return result;
		}
     
		switch (eventType)
		{
 			// Receiving event 4 again creates and initialises a fresh instance and replaces the
 			// callback name.
 			case 4:
 				m_callbackObjectName = sData;
 				IAP.createIAPInstance();
				IAP.instance.init();
				break;
				
			case 2:
		 		IAP.instance.buyProduct(sData);
				break;
				
			case 3:
		 		IAP.instance.restoreUnclaimedItems();
				break;

			case 5:
				return IAP.getTransactionState();
				
			case 6:
				IAP.instance.tick(param);
				break;
				
			case 7:
				return IAP.instance.getProductType(sData);
				
			case 8:
				return (IAP.instance.isProductValid(sData)) ? 1 : 0;
				
			case 9:
				return (IAP.doesIAPHaveButton()) ? 1 : 0;
				
			case 10:
				IAP.instance.setButtonCenterXY(param);
				break;
			
			case 11:
				IAP.instance.setButtonVisible(param);
				break;
				
			case 12:
				return (IAP.instance.isIAPConnected()) ? 1 : 0;
			
			case 13:
				IAP.instance.querySingleProduct(sData);
				break;
				
			case 14:
				return (IAP.nativeIsItemSupported(sData)) ? 1 : 0;

			case 15:
				return (IAP.hasInventoryLoaded()) ? 1 : 0;
			
			case 16:
				return (IAP.isGoogleServiceConnected()) ? 1 : 0;
				
			case 17:
				IAP.instance.forceAsynchronousPurchaseAward();
				break;

            case 19:
            	// Overwrites the public key held by Security with the payload.
            	Security.BASE64_ENCODED_PUBLIC_KEY = sData;
                break;
			case 20:
				IAP.initSingleProduct(sData);
				break;
		}
		
		return result;
	}
}
