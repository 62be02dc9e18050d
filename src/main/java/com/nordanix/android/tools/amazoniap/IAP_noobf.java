/*
 * Entry bridge for the native game code. iapEvent takes an event code, an int and an optional byte
 * payload. It handles the register, destroy and instantiated events first. For any other code it
 * makes sure an Amazon provider exists and then dispatches the code to IAP.instance. iapGetter
 * returns product attributes or the currency symbol as char arrays. Both rely on shared static
 * state: m_activity, IAP.instance, GluAmazonIAP.instance and the Unity callback object name held
 * in GluJNI.
 */
package com.nordanix.android.tools.amazoniap;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class IAP_noobf {
	/**
	 * Must be set before the first non-lifecycle event, since initIfNeeded passes it to
	 * GluJNI.initApp on every such event.
	 */
	public static Activity m_activity;
	
	
	/**
	 * Query events return 1/0 for booleans or the raw int value; command events and unmatched
	 * codes return 0.
	 */
	public static int iapEvent(int iapEvent, int data1, byte[] bytes) {
		String data = null;
		if(bytes != null) {
			// trim drops leading and trailing characters up to space, including NUL padding, so
			// "gem_pack\0\0" arrives as "gem_pack".
			data = new String(bytes).trim();
		}

		// Registration runs before initIfNeeded, so items can be queued before any provider
		// exists; the id is stored against the placeholder "dummy".
		if(iapEvent == IAP.IAP_EVENT_REGISTER_ITEM) {
			Debug.log("Queueing item for registration: " + data);

			ModuleSettings.IAP_PROVIDER_MASKS.put(data, "dummy");

			return 1;
		} else if(iapEvent == IAP.IAP_EVENT_DESTROY) {
			onNativeShutdown();
			return 1;
		} else if(iapEvent == IAP.IAP_EVENT_ON_NATIVE_INSTANTIATED) {
			return 1;
		}

		initIfNeeded();


		// Skip logging for events that are polled frequently
		if(iapEvent != IAP.IAP_EVENT_TICK
				&& iapEvent != IAP.IAP_EVENT_FORCE_ASYNCHRONOUS_PURCHASE_AWARD
				&& iapEvent != IAP.IAP_EVENT_IS_IAP_SUPPORTED
				&& iapEvent != IAP.IAP_EVENT_IS_IAP_CONNECTED
				&& iapEvent != IAP.IAP_EVENT_IS_GOOGLE_SERVICE_AVAILABLE)
		{
			Debug.log("Entering callback GluJNI.iapEvent("
					+IAP.eventToString(iapEvent)
					+", " + data1
					+", " + (bytes == null ? "null" : "not null")
					+")");
		}


		if(iapEvent == IAP.IAP_EVENT_IS_IAP_SUPPORTED) {
			return IAP.instance.isIAPSupported() ? 1 : 0;
		}

		// Every branch below calls through IAP.instance, which stays null if GluAmazonIAP.instance
		// was null when copied.
		if(IAP.instance == null) {
			return 0;
		}

		if(iapEvent == IAP.IAP_EVENT_BUY_PRODUCT) {
			IAP.instance.buyProduct(data);
		} else if(iapEvent == IAP.IAP_EVENT_RESTORE_UNCLAIMED_ITEMS) {
			IAP.instance.restoreUnclaimedItems();
		}  else if(iapEvent == IAP.IAP_EVENT_INIT) {
			// Stored before init; the IAP_EVENT_REQUEST_PRODUCT_DATA branch later addresses its
			// Unity message to this name.
			GluJNI.sm_callbackObjectName = data;
			IAP.instance.init();
		} else if(iapEvent == IAP.IAP_EVENT_GET_TRANSACTION_STATE) {
			return IAP.getTransactionState();
		} else if(iapEvent == IAP.IAP_EVENT_TICK) {
			IAP.instance.tick(data1);
		} else if(iapEvent == IAP.IAP_EVENT_GET_PRODUCT_TYPE) {
			return IAP.instance.getProductType(data);
		} else if(iapEvent == IAP.IAP_EVENT_IS_PRODUCT_VALID) {
			return IAP.instance.isProductValid(data) ? 1 : 0;
		} else if(iapEvent == IAP.IAP_EVENT_DOES_IAP_HAVE_BUTTON) {
			return IAP.doesIAPHaveButton() ? 1 : 0;
		} else if(iapEvent == IAP.IAP_EVENT_SET_BUTTON_CENTER_XY) {
			IAP.instance.setButtonCenterXY(data1);
		} else if(iapEvent == IAP.IAP_EVENT_SET_BUTTON_VISIBLE) {
			IAP.instance.setButtonVisible(data1);
		} else if(iapEvent == IAP.IAP_EVENT_IS_IAP_CONNECTED) {
			return IAP.instance.isIAPConnected() ? 1 : 0;
		} else if(iapEvent == IAP.IAP_EVENT_QUERY_SINGLE_PRODUCT) {
			IAP.instance.querySingleProduct(data);
		} else if(iapEvent == IAP.IAP_EVENT_IS_ITEM_SUPPORTED) {
			return IAP.nativeIsItemSupported(data) ? 1 : 0;
		} else if(iapEvent == IAP.IAP_EVENT_HAS_REMOTE_INVENTORY_LOADED) {
			return IAP.instance.hasInventoryLoaded() ? 1 : 0;
		} else if(iapEvent == IAP.IAP_EVENT_IS_GOOGLE_SERVICE_AVAILABLE) {
			return IAP.instance.isGoogleServiceConnected() ? 1 : 0;
		} else if(iapEvent == IAP.IAP_EVENT_FORCE_ASYNCHRONOUS_PURCHASE_AWARD) {
			// The boolean result is discarded, so this event returns 0.
			IAP.instance.forceAsynchronousPurchaseAward();
		} else if(iapEvent == IAP.IAP_EVENT_IS_SUBSCRIPTION_SUPPORTED) {
			return IAP.instance.isSubscriptionSupported() ? 1 : 0;
		} else if(iapEvent == IAP.IAP_EVENT_IS_SUBSCRIPTION_DETERMINED) {
			return IAP.instance.isSubscriptionDetermined() ? 1 : 0;
		} else if(iapEvent == IAP.IAP_EVENT_IS_SUBSCRIPTION_ACTIVE) {
			return IAP.instance.isSubscriptionActive() ? 1 : 0;
		} else if(iapEvent == IAP.IAP_EVENT_OPEN_SUBSCRIPTION_DIALOG) {
			IAP.instance.openSubscriptionDialog();
		} else if(iapEvent == IAP.IAP_EVENT_IS_SUBSCRIPTION_DIALOG_OPEN) {
			return IAP.instance.isSubscriptionDialogOpen() ? 1 : 0;
		} else if(iapEvent == IAP.IAP_EVENT_REQUEST_PRODUCT_DATA) {
			// Echoes the request payload straight back to Unity without consulting the provider.
			UnityPlayer.UnitySendMessage(GluJNI.sm_callbackObjectName, "Callback_RequestProductDataComplete", data);
		}

		return 0;
	}


	/**
	 * Returns "@" when no provider exists. Unlike iapEvent, it does not trim the bytes, and it
	 * needs them non-null for every code except 105.
	 */
	public static char[] iapGetter(int getEvent, byte[] bytes) {
		String s = "@";
		
		if(IAP.instance == null) {
			Debug.log("Warning: Called iapGetter() when IAP null");
			return s.toCharArray();
		}

		if(getEvent == IAP.IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL) {
			s = IAP.instance.getCurrencySymbol();
		} else {
			String productId = new String(bytes);
			String realProductId = IAP.instance.getRealProductId(productId);
			s = IAP.instance.getAttribute(getEvent, realProductId);
		}

		return s.toCharArray();
	}

	/**
	 * Runs on every dispatched event. It constructs GluAmazonIAP only while IAP.instance is null,
	 * sets IS_UNITY before that construction, and then copies GluAmazonIAP.instance into
	 * IAP.instance each time.
	 */
	private static void initIfNeeded() {
		GluJNI.initApp(m_activity);
		GluAmazonIAP.IS_UNITY = true;

		if(IAP.instance == null) {
			new GluAmazonIAP();
		}

		IAP.instance = GluAmazonIAP.instance;
	}


	/**
	 * Clears both references, so the next non-lifecycle event makes initIfNeeded build a fresh
	 * GluAmazonIAP.
	 */
	private static void onNativeShutdown() {
		if(IAP.instance != null) {
			IAP.instance.onIAPDestroy();
		}

		IAP.instance = null;
		GluAmazonIAP.instance = null;		
	}
}
