/*
 * Shared vocabulary between the native caller and the Java purchase layer. The event codes select
 * which action IAP_noobf.iapEvent or iapGetter performs. The callback, product-type, transaction
 * and purchasing-state codes fix the numbers both sides exchange. The static instance holds the
 * active IAPObject provider and sm_transactionState holds one process-wide transaction value;
 * IAP_noobf installs and clears the instance around a native session. The few static helpers here
 * either answer without a provider or route a call to the current instance.
 */
package com.nordanix.android.tools.amazoniap;

import java.util.Hashtable;

public class IAP
{
	/**
	 * Codes 1..22 arrive as the first argument of IAP_noobf.iapEvent, which compares them one by
	 * one, so each value must stay distinct.
	 */
	public static final int		IAP_EVENT_IS_IAP_SUPPORTED				= 1;
	public static final int		IAP_EVENT_BUY_PRODUCT					= 2;
	public static final int		IAP_EVENT_RESTORE_UNCLAIMED_ITEMS		= 3;
	public static final int		IAP_EVENT_INIT							= 4;
	public static final int		IAP_EVENT_GET_TRANSACTION_STATE			= 5;
	public static final int		IAP_EVENT_TICK							= 6;
	public static final int		IAP_EVENT_GET_PRODUCT_TYPE 				= 7;
	public static final int		IAP_EVENT_IS_PRODUCT_VALID				= 8;
	public static final int		IAP_EVENT_DOES_IAP_HAVE_BUTTON			= 9;
	public static final int		IAP_EVENT_SET_BUTTON_CENTER_XY			= 10;
	public static final int		IAP_EVENT_SET_BUTTON_VISIBLE			= 11;
	public static final int		IAP_EVENT_IS_IAP_CONNECTED				= 12;
	public static final int		IAP_EVENT_QUERY_SINGLE_PRODUCT				= 13;
	public static final int		IAP_EVENT_IS_ITEM_SUPPORTED					= 14;
	public static final int		IAP_EVENT_HAS_REMOTE_INVENTORY_LOADED		= 15;
	public static final int		IAP_EVENT_IS_GOOGLE_SERVICE_AVAILABLE		= 16;
	public static final int		IAP_EVENT_FORCE_ASYNCHRONOUS_PURCHASE_AWARD	= 17;
	public static final int		IAP_EVENT_REQUEST_PRODUCT_DATA				= 18;
	public static final int		IAP_EVENT_INIT_PUBLIC_KEY					= 19;
	public static final int		IAP_EVENT_IS_SUBSCRIPTION_DIALOG_OPEN		= 22;

	/**
	 * Subscription queries also go through iapEvent. eventToString has no names for them, so their
	 * logs show "UNKNOWN (n)".
	 */
	public static final int		IAP_EVENT_OPEN_SUBSCRIPTION_DIALOG			= 996;
	public static final int		IAP_EVENT_IS_SUBSCRIPTION_ACTIVE			= 997;
	public static final int		IAP_EVENT_IS_SUBSCRIPTION_DETERMINED		= 998;
	public static final int		IAP_EVENT_IS_SUBSCRIPTION_SUPPORTED			= 999;

	/**
	 * iapEvent handles these three lifecycle codes before it creates any provider and returns 1
	 * for each.
	 */
	public static final int		IAP_EVENT_REGISTER_ITEM					= 1000;
	public static final int		IAP_EVENT_ON_NATIVE_INSTANTIATED		= 1001;
	public static final int		IAP_EVENT_DESTROY						= 1002;
	/**
	 * Attribute codes for iapGetter. 105 is answered by getCurrencySymbol; the others go to
	 * IAPObject.getAttribute as itemAttribute.
	 */
	public static final int		IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID	= 101;
	public static final int		IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME		= 102;
	public static final int		IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION	= 103;
	public static final int		IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE		= 104;
	public static final int		IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL		= 105;
	
	/**
	 * A numbering separate from the event codes: values 1..9 also match event codes, so a value is
	 * only meaningful with its context.
	 */
	public static final int		IAP_CALLBACK_TRANSACTION_CANCELLED					= 1;
	public static final int		IAP_CALLBACK_TRANSACTION_COMPLETED					= 2;
	public static final int		IAP_CALLBACK_PRODUCT_DATA_RECEIVED					= 3;
	public static final int		IAP_CALLBACK_TRANSACTION_FAILED						= 4;
	public static final int		IAP_CALLBACK_ADD_ITEM_ASYNCHRONOUSLY				= 5;
	public static final int		IAP_CALLBACK_REMOVE_ITEM_ASYNCHRONOUSLY				= 6;
	public static final int		IAP_CALLBACK_ITEM_NOT_AVAILABLE_IN_REGION			= 7;
	public static final int		IAP_CALLBACK_TRANSACTION_TIMEOUT					= 8;
	public static final int		IAP_CALLBACK_TRANSACTION_NOTIFY_USER_ASYNCHRONOUS_ITEMS_AWARDED		= 9;
	
	/**
	 * getProductType results; iapEvent returns them to the native caller unchanged.
	 */
	public static final int		ANDROID_PRODUCT_TYPE_CONSUMABLE				= 1;
	public static final int		ANDROID_PRODUCT_TYPE_NON_CONSUMABLE			= 2;
	
	/**
	 * IAP_EVENT_GET_TRANSACTION_STATE returns the stored state unchanged, so the caller sees -1
	 * until something sets another value.
	 */
	public static final int TRANSACTION_NONE = -1;
	public static final int TRANSACTION_COMPLETE = 0;

	
    public static final int IAP_PROVIDER_NONE   = 0;
    public static final int IAP_PROVIDER_GOOGLE = 1;
    public static final int IAP_PROVIDER_PAYPAL = 2;
    public static final int IAP_PROVIDER_AMAZON = 3;
    public static final int IAP_PROVIDER_BOKU   = 4;
    public static final int IAP_PROVIDER_BANGO  = 5;

    public static final int IAP_PROVIDER_VODAFONE  = 6;
    public static final int IAP_PROVIDER_VERIZON   = 7;

    public static final int IAP_PROVIDER_COUNT = 5;

    /**
     * Static, so every caller and provider shares one value through setTransactionState and
     * getTransactionState.
     */
    public static int sm_transactionState = TRANSACTION_NONE;
    
    /**
     * IAP_noobf.initIfNeeded fills this and onNativeShutdown sets it back to null;
     * nativeIsItemSupported and the iapEvent dispatch read it.
     */
    public static IAPObject instance = null;
	
    /**
     * Per-item data handed to onInventoryReceived in a table keyed by string; both fields start
     * null.
     */
    public static class Inventory
    {
        public String m_priceUS = null;
        public String m_name = null;
    }
    
	/**
	 * Contract for a purchase provider. IAP_noobf turns each native event code into one of these
	 * calls on IAP.instance.
	 */
	public static interface IAPObject
    {
    	public static final int IAP_ASYNCHRONOUS_ITEM_TO_GAME_TIMER = 60000;
    	/**
    	 * All three DO_NOT_RETRY constants share one value, so a comparison with any of them
    	 * matches the others.
    	 */
    	public static final int IAP_ASYNCHRONOUS_ITEM_TO_GAME_DO_NOT_RETRY = 0x00FACADE;
    	
    	public static final int IAP_CONNECT_RETRY_TIMER = 10000;
    	public static final int IAP_CONNECT_DO_NOT_RETRY = 0x00FACADE;
    	
    	public static final int IAP_SERVER_COMMUNICATION_TIMEOUT = 60000;
    	public static final int IAP_SERVER_COMMUNICATION_DO_NOT_RETRY = 0x00FACADE;
    	
    	/**
    	 * Purchase outcomes numbered 0..4, with 0 meaning no purchase state yet.
    	 */
    	public static final int PURCHASING_STATE_NONE				  = 0;
    	public static final int PURCHASING_STATE_PURCHASE_SUCCEEDED   = 1;
    	public static final int PURCHASING_STATE_PURCHASE_FAILED      = 2;
    	public static final int PURCHASING_STATE_PURCHASE_USER_CANCELLED = 3;
    	public static final int PURCHASING_STATE_NOT_IN_REGION = 4;
    	
	    /**
	     * Reached from IAP_EVENT_INIT after iapEvent has stored the callback object name.
	     */
	    public abstract void				init();
	    public abstract boolean 			isIAPSupported();
	   
	    /**
	     * iapGetter passes each incoming product id through this before asking getAttribute.
	     */
	    public abstract String				getRealProductId(String productId);
	    public abstract int					getIAPId();
	    
	    public abstract void				setButtonVisible(int visible);
	    public abstract void 				setButtonCenterXY(int buttonCenterXY);
	    
	    public abstract void 				buyProduct(String productId);
	    public abstract void				restoreUnclaimedItems();
	    /**
	     * deltaTime is the data1 argument of IAP_EVENT_TICK, passed through unchanged.
	     */
	    public abstract void				tick(int deltaTime);
	    
	    public abstract boolean				isSubscriptionSupported();
	    public abstract boolean				isSubscriptionDetermined();
	    public abstract boolean				isSubscriptionActive();
	    public abstract void				openSubscriptionDialog();
	    public abstract boolean				isSubscriptionDialogOpen();
	    
	    public abstract boolean 			isIAPConnected();
	    public abstract boolean				isGoogleServiceConnected();
	    public abstract boolean				hasInventoryLoaded();
        public abstract void               querySingleProduct(String productId);
        public abstract boolean            forceAsynchronousPurchaseAward();
	    
	    public abstract void				onInventoryFailure();
	    public abstract void 				onInventoryReceived(Hashtable<String, Inventory> dailyTables);
	    
	    /**
	     * Receives one of the codes 101..104 from iapGetter; the returned string is sent back as a
	     * char array, so it must not be null.
	     */
	    public abstract String				getAttribute(int itemAttribute, String realProductId);
	    
	    public abstract String				getCurrencySymbol();
	    
	    public abstract void				printDebugInfoToConsole();
	    
	    public abstract boolean				isProductValid(String productId);
	    public abstract int					getProductType(String productId);
	    /**
	     * Reached through IAP.isItemSupported, which filters out a null id first.
	     */
	    public abstract boolean 			isItemAvailable(String productId);
	    
	    /**
	     * onNativeShutdown calls this just before it drops both instance references.
	     */
	    public abstract void				onIAPDestroy();
		
		void onAppStart();
		void onAppStop();
    }
	
	public static void setTransactionState(int state)
	{
	    sm_transactionState = state;
	}
	
	public static int getTransactionState()
	{
		return sm_transactionState;
	}
	
	/**
	 * Only the codes listed here get names; every other code, including 15..19, 22 and 996..1002,
	 * prints as "UNKNOWN (n)".
	 */
	public static String eventToString(int deviceEvent) {
		switch(deviceEvent) {
		case IAP.IAP_EVENT_IS_IAP_SUPPORTED:	return "IAP_EVENT_IS_IAP_SUPPORTED";
		case IAP.IAP_EVENT_BUY_PRODUCT:			return "IAP_EVENT_BUY_PRODUCT";
		case IAP.IAP_EVENT_RESTORE_UNCLAIMED_ITEMS:	return "IAP_EVENT_RESTORE_UNCLAIMED_ITEMS";
		case IAP.IAP_EVENT_INIT:				return "IAP_EVENT_INIT";
		case IAP.IAP_EVENT_GET_TRANSACTION_STATE:return "IAP_EVENT_GET_TRANSACTION_STATE";
		case IAP.IAP_EVENT_TICK:				return "IAP_EVENT_TICK";
		case IAP.IAP_EVENT_GET_PRODUCT_TYPE:	return "IAP_EVENT_GET_PRODUCT_TYPE";
		case IAP.IAP_EVENT_IS_PRODUCT_VALID:	return "IAP_EVENT_IS_PRODUCT_VALID";
		case IAP.IAP_EVENT_DOES_IAP_HAVE_BUTTON: return "IAP_EVENT_DOES_IAP_HAVE_BUTTON";
		case IAP.IAP_EVENT_SET_BUTTON_CENTER_XY: return "IAP_EVENT_SET_BUTTON_CENTER_XY";
		case IAP.IAP_EVENT_SET_BUTTON_VISIBLE: return "IAP_EVENT_SET_BUTTON_VISIBLE";
		case IAP.IAP_EVENT_IS_IAP_CONNECTED:	return "IAP_EVENT_IS_IAP_CONNECTED";
		case IAP.IAP_EVENT_QUERY_SINGLE_PRODUCT:	return "IAP_EVENT_QUERY_SINGLE_PRODUCT";
		case IAP.IAP_EVENT_IS_ITEM_SUPPORTED:	return "IAP_EVENT_IS_ITEM_SUPPORTED";
		
		case IAP.IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID:		return "IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID";
		case IAP.IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME:			return "IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME";
		case IAP.IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION:	return "IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION";
		case IAP.IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE:			return "IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE";
		case IAP.IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL:		return "IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL";
		
		default:								return "UNKNOWN (" + deviceEvent + ")";
		}		
	}
	
	/**
	 * Ignores both arguments and always returns "$"; iapGetter uses the provider's own
	 * getCurrencySymbol instead.
	 */
	public static final String getCurrencySymbol(String productId, String realProductId)
	{
	    return "$";
	}
	
	/**
	 * Always false, so IAP_EVENT_DOES_IAP_HAVE_BUTTON always answers 0.
	 */
	public static boolean doesIAPHaveButton()
	{
	    return false;
	}

    /**
     * A null id returns false without touching iap; any other id needs a non-null iap.
     */
    public static boolean isItemSupported(IAPObject iap, String realProductId)
    {
    	if(realProductId == null) {
    		return false;
    	}
    	
        return iap.isItemAvailable(realProductId);
    }
    
    /**
     * Uses whatever provider is current; iapEvent reaches this only after checking that
     * IAP.instance is not null.
     */
    public static boolean nativeIsItemSupported(String realProductId)
    {
    	return isItemSupported(instance, realProductId);
    }
}
