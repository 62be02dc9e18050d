/*
 * Connects the game's in-app purchase layer to the Android Market billing service through the
 * IMarketBillingService binder, and hands bought or refunded items to native code through IAPJava
 * callbacks. Each billing call is a BillingRequest subclass: it is sent at once if the binder is
 * set, or queued while the service binds, and tick later drains that queue. Billing broadcasts
 * arrive through onStart and handleCommand, are verified, and pass through ResponseHandler to the
 * purchase observer, which updates the shared purchase state. Purchases and refunds are written to
 * two integrity-checked log files before native code is told of them. All state is static and
 * shared by tick, the purchase thread and the service callbacks, and ITEM_MANAGEMENT_LOCK is held
 * where purchase outcomes are set or acted on; the constructor that takes an IAP must run before
 * init, and init before tick.
 */
package com.nordanix.android.iap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.nordanix.googleiap.Consts;
import com.nordanix.googleiap.PurchaseObserver;
import com.nordanix.googleiap.ResponseHandler;
import com.nordanix.googleiap.Security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

public class GluGoogleIAP extends Service implements ServiceConnection, IAP.IAPObject
{
	/**
	 * SharedPreferences key set once a RESTORE_TRANSACTIONS call has answered RESULT_OK;
	 * managedCallRestoreTransactions skips the restore while it is true.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	private static final String DEFAULT_LANGUAGE = "en";

	/**
	 * Returned by getAttribute for every index and item, because no product attributes are fetched
	 * from this billing service.
	 */
	private static final String GOOGLE_IAP_FAILED_STRING = "~";

	/**
	 * Set in onServiceConnected and cleared on disconnect or on a remote crash; runIfConnected
	 * sends immediately only while it is non-null.
	 */
	private static IMarketBillingService m_billingService;
	/**
	 * Requests waiting for the binder. runRequest appends at the tail, and runPendingRequests
	 * removes the head only after a successful send, so requests go out in the order they were
	 * made.
	 */
	private static LinkedList<BillingRequest> m_pendingRequests;
	/**
	 * Sent requests keyed by the id the service returned, so that a later RESPONSE_CODE broadcast
	 * can find its request in checkResponseCode.
	 */
	private static HashMap<Long, BillingRequest> m_sentRequests;
	private static Handler m_handler;
	private static GluPurchaseObserver m_purchaseObserver;
	/**
	 * Set by either support callback; tick starts the one-time restore only after this and
	 * m_billingSupported are both true.
	 */
	private static boolean m_billingVerified;
	private static boolean m_billingSupported;
	private static boolean m_subscriptionSupported;
	private static int m_initRetryTimer;
	/**
	 * Countdown for the purchase in progress. The DO_NOT_RETRY value means no purchase is running,
	 * which is exactly what transactionInProgress tests.
	 */
	private static int m_purchaseTimeoutTimer;
	/**
	 * Countdown to the next attempt at handing logged purchases to native code; tick re-arms it
	 * after every attempt.
	 */
	private static int m_asynchronousItemGiveTimer;
	/**
	 * Countdown to the next attempt at taking refunded items away; tick stops it once the refund
	 * log is empty.
	 */
	private static int m_asynchronousItemRemoveTimer;
	private static GIAPSaveFile m_purchasedItemLog;
	private static GIAPSaveFile m_refundedItemLog;
	/**
	 * Outcome of the current purchase. It is written by the observer callbacks, checkResponseCode
	 * and the purchase thread, and read and reset to NONE by tick.
	 */
	private static int m_purchasingState;
	/**
	 * Lowercased id of the product being bought; it is cleared whenever tick ends the purchase.
	 */
	private static String m_savedProductId;
	/**
	 * Non-null while the delayed purchase thread is alive; buyProduct refuses to start a second
	 * purchase during that time.
	 */
	private static Thread m_buyProductThread;
	/**
	 * True once restore was sent, or once the preferences show it already succeeded; tick stops
	 * calling managedCallRestoreTransactions after that.
	 */
	private static boolean m_restoredTransactions;
	private static boolean m_restoreTransactionsInProgress;
	private static boolean m_initialized;
	public static GluGoogleIAP instance = null;
	private static boolean m_purchasePending = false;

	/**
	 * Guards purchase outcome changes and item hand-out between the service callbacks and tick.
	 */
	private static final Object ITEM_MANAGEMENT_LOCK = new Object();

	/**
	 * Constructor Android uses when it creates the service itself. It leaves the static state
	 * alone, so an instance made by the system does not reset a purchase already running.
	 */
	public GluGoogleIAP()
	{
		Debug.log("ggiap instantiated by system. (don't initialize anything)");
	}
	
	/**
	 * Resets the shared state and registers this object as both IAP.instance and instance. It then
	 * attaches the activity as base context, so that bindService, unbindService and stopSelf work
	 * on an object the system never started.
	 */
	public GluGoogleIAP(IAP iap) 
	{
		initStatics();

		Debug.log("ggiap instantiated intentionally");
		IAP.instance = this;
		instance = this;
		
		attachBaseContext(IAPJava.m_activity);
		
	}

	// --------------------------------------------------------------------
	// Nested classes
	// --------------------------------------------------------------------

	private void initStatics()
	{
		// Puts the shared state back to its starting values. Billing and subscriptions count as
		// supported until a check answers otherwise, and the give timer is armed. The item logs
		// are recreated unloaded, so each one reads its file on first use.
		Debug.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\ninitializing statics\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		m_billingService = null;
		m_pendingRequests = new LinkedList<BillingRequest>();
		m_sentRequests = new HashMap<Long, BillingRequest>();
		m_handler = null;
		m_purchaseObserver = null;
		m_billingVerified = false;
		m_billingSupported = true;
		m_subscriptionSupported = true;
		m_initRetryTimer = IAP_CONNECT_DO_NOT_RETRY;
		m_purchaseTimeoutTimer = IAP_SERVER_COMMUNICATION_DO_NOT_RETRY;
		m_asynchronousItemGiveTimer = IAP_ASYNCHRONOUS_ITEM_TO_GAME_TIMER; // one minute
		m_asynchronousItemRemoveTimer = IAP_ASYNCHRONOUS_ITEM_TO_GAME_DO_NOT_RETRY;
		m_purchasingState = PURCHASING_STATE_NONE;
		m_restoredTransactions = false;
		m_restoreTransactionsInProgress = false;
		m_savedProductId = null;
		m_initialized = false;
		m_buyProductThread = null;
		// Purchase log; it is read back on the next run so items not yet handed to native code
		// survive a restart.
		m_purchasedItemLog = new GIAPSaveFile("giapa.dat");
		m_refundedItemLog = new GIAPSaveFile("giapr.dat");
	}

	/**
	 * This is the parent class for all requests to the MarketBillingService.
	 * Each derived class must return the request id sent to Android Market from
	 * the run method.
	 * 
	 * @see CheckBillingSupported
	 */
	public static abstract class BillingRequest
	{
		/**
		 * Start id from the service's onStart, which runPendingRequests passes to stopSelf.
		 * Requests the app makes itself use -1, so they never count toward stopping the service.
		 */
		private final int m_startId;
		/**
		 * Request id the service returned, set by runIfConnected.
		 */
		protected long m_requestId;

		public BillingRequest(int startId)
		{
			m_startId = startId;
		}

		public int getStartId()
		{
			return m_startId;
		}

		protected void logResponseCode(String method, Bundle response)
		{
			// The service reports RESPONSE_CODE as an ordinal, which Consts.ResponseCode.valueOf
			// maps back to the enum.
			int responseCodeIndex = response.getInt("RESPONSE_CODE");
			Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(responseCodeIndex);
			Debug.log(method + " received " + responseCode.toString());
		}

		/**
		 * Run the request, starting the connection if necessary.
		 * 
		 * @return true if the request was sent or queued up to be sent
		 */
		public boolean runRequest()
		{
			// The request is sent now if the binder is set. Otherwise a bind is started and the
			// request is queued; binding finishes later in onServiceConnected, and the next tick
			// sends it. False means the bind could not be started, and then nothing is queued.
			if (runIfConnected())
			{
				return true;
			}
			else if (instance.bindToMarketBillingService())
			{
				/*
				 * The service needs to be connected first; the request stays
				 * queued until it can be run.
				 */
				Debug.log("Adding pending request...");
				m_pendingRequests.add(this);
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * Run the request if we're connected to the Android Market service.
		 * 
		 * @return true if the request was sent
		 */
		public boolean runIfConnected()
		{
			Debug.log(getClass().getSimpleName());
			if (m_billingService != null)
			{
				try
				{
					m_requestId = run();
					Debug.log("request id: " + m_requestId);
					// Only ids of zero or more are stored for checkResponseCode. True is still
					// returned for any id, because the call itself reached the service.
					if (m_requestId >= 0)
						m_sentRequests.put(m_requestId, this);
					return true;
				}
				catch (RemoteException e)
				{
					// A crash clears the binder and returns false, so runRequest falls back to
					// binding again and queueing the request.
					onRemoteException(e);
				}
			}
			return false;
		}

		protected Bundle makeRequestBundle(String method, int version)
		{
			// Keys that every billing call carries: the method name, the API version and the
			// package name.
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			Debug.log("makeRequestBundle.method - "+method);
			
			request.putInt("API_VERSION", version);
			request.putString("PACKAGE_NAME", IAPJava.m_activity.getPackageName());
			Debug.log("makeRequestBundle.package - "+IAPJava.m_activity.getPackageName());
			return request;
		}

		/**
		 * Called when the remote Android Market service has crashed. We'll make
		 * a note of that in the log and drop the service reference.
		 * Subclasses which care about this event can override this method.
		 * 
		 * @param e
		 *            a RemoteException
		 */
		protected void onRemoteException(RemoteException e)
		{
			Debug.log("remote billing service crashed", e);
			// With the binder gone, every later runIfConnected returns false until
			// onServiceConnected sets it again.
			m_billingService = null;
		}

		/**
		 * Called when the response code for this request has been received.
		 * Subclasses can override this method to do additional processing.
		 * 
		 * @param responseCode
		 *            the response code received for this request.
		 */
		protected void responseCodeReceived(Consts.ResponseCode responseCode)
		{
		}

		/**
		 * Run this request. Derived classes must implement this method.
		 * 
		 * @throws RemoteException
		 *             if the remote IMarketBillingService crashes.
		 * @return the request ID for this request.
		 */
		protected abstract long run() throws RemoteException;
	}

	public static class CheckBillingSupported extends BillingRequest
	{
		public CheckBillingSupported()
		{
			super(-1);
			Debug.log("~~ CheckBillingSupported");
		}

		@Override
		protected long run() throws RemoteException
		{
			Debug.log("Running CheckBillingSupported");
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED", 1);
			// The answer comes back synchronously in the response bundle, and billing counts as
			// supported only when the code equals the RESULT_OK ordinal.
			Bundle response = m_billingService.sendBillingRequest(request);

			int responseCode = response.getInt("RESPONSE_CODE");
			Debug.log("CheckBillingSupported response code: " + Consts.ResponseCode.valueOf(responseCode)+"  packageID="+IAPJava.m_activity.getPackageName());
			boolean billingSupported = (responseCode == Consts.ResponseCode.RESULT_OK.ordinal());

			ResponseHandler.checkBillingSupportedResponse(billingSupported);

			// The answer is delivered through ResponseHandler, so we always
			// return an invalid request ID here.
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	public static class CheckSubscriptionSupported extends BillingRequest
	{
		public CheckSubscriptionSupported()
		{
			super(-1);
			Debug.log("~~ CheckSubscriptionSupported");
		}

		@Override
		protected long run() throws RemoteException
		{
			Debug.log("Running CheckSubscriptionSupported");
			// The same support check at API version 2 with item type "subs", which asks whether
			// subscription billing is available.
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED", 2);
			request.putString("ITEM_TYPE", "subs");
			Bundle response = m_billingService.sendBillingRequest(request);

			int responseCode = response.getInt("RESPONSE_CODE");
			Debug.log("CheckSubscriptionSupported response code: " + Consts.ResponseCode.valueOf(responseCode)+"  packageID="+IAPJava.m_activity.getPackageName());
			boolean billingSupported = (responseCode == Consts.ResponseCode.RESULT_OK.ordinal());

			ResponseHandler.checkSubscriptionSupportedResponse(billingSupported);

			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}
	
	public static class ConfirmNotifications extends BillingRequest
	{
		/**
		 * Notification ids from a purchase broadcast. Sending them tells the service that these
		 * notifications were handled.
		 */
		final String[] m_notifyIds;

		public ConfirmNotifications(int startId, String[] notifyIds)
		{
			super(startId);
			m_notifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException
		{
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS", 1);
			request.putStringArray("NOTIFY_IDS", m_notifyIds);
			Bundle response = m_billingService.sendBillingRequest(request);
			logResponseCode("confirmNotifications", response);
			// Returns the service's request id, or the invalid id when REQUEST_ID is missing from
			// the response.
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/**
	 * Integrity-checked log of purchased or refunded items that still have to
	 * be handed to (or taken from) the native code.
	 */
	private static class GIAPSaveFile
	{
		/**
		 * File name under GluUtil.getSecureSaveDirectory().
		 */
		private String m_filename = null;
		/**
		 * Items in arrival order. Consumed items stay in the list and in the file, so addItem can
		 * still reject a repeat of the same longId.
		 */
		private Vector<GIAPSingleItem> m_items = new Vector<GIAPSingleItem>();
		/**
		 * Set before reading, so the file is read at most once per instance even when the read
		 * fails.
		 */
		private boolean m_loaded = false;
		/**
		 * True after a failed save. isValid reports it, so purchase notifications are not
		 * confirmed while the log may not be on disk.
		 */
		private boolean m_exceptionOnSave = false;

		public GIAPSaveFile(String filename)
		{
			m_filename = filename;
		}

		private void deleteFile()
		{
			Debug.log("Deleting no longer needed " + m_filename);
			new File(GluUtil.getSecureSaveDirectory() + m_filename).delete();
		}

		private GIAPSingleItem getSpecificUnclaimedItem(String productId)
		{
			// Returns the first unconsumed item with this exact product id, or null if there is
			// none.
			for (int i = 0; i < m_items.size(); i++)
			{
				if (m_items.elementAt(i).productId.equals(productId) && !m_items.elementAt(i).consumed)
					return m_items.elementAt(i);
			}
			Debug.log("No remaining of specific requested item. Crashing now.");
			return null;
		}

		private GIAPSingleItem getTopItem()
		{
			// Returns the first unconsumed item in list order, so items are handed out oldest
			// first.
			for (int i = 0; i < m_items.size(); i++)
			{
				if (!m_items.elementAt(i).consumed)
					return m_items.elementAt(i);
			}
			Debug.log("No top item. Crashing now.");
			return null;
		}

		private void loadFile()
		{
			if (m_loaded)
				return;

			m_loaded = true;
			Debug.log("Loading " + m_filename);
			try
			{
				File file = new File(GluUtil.getSecureSaveDirectory() + m_filename);
				if (file.exists())
				{
					// Each record holds a string product id, a long id, a consumed flag and the
					// 32-byte reserved block. Records are read until the stream has no bytes left.
					FileInputStream stream = GluUtil.getFISCrc32(file);
					boolean anyRead = false;
					while (stream.available() > 0)
					{
						GIAPSingleItem item = new GIAPSingleItem();
						item.productId = GluUtil.readString(stream);
						item.longId = GluUtil.readLong(stream);
						item.consumed = GluUtil.readBoolean(stream);
						GluUtil.readByteArray(stream, item.reserved);
						m_items.add(item);
						Debug.log("Loading " + item.productId + " " + item.longId + " " + item.consumed);
						anyRead = true;
					}
					stream.close();

					// a tampered file is thrown away completely
					if (anyRead && !GluUtil.verifySecureFile(file))
					{
						Debug.log("File " + m_filename + " integrity failed.");
						file.delete();
						m_items.removeAllElements();
					}
				}
			}
			catch (Exception e)
			{
				// Items read before the exception stay in memory.
				Debug.log("Exception loading file " + m_filename + ". Come on, you can be cleaner than that.", e);
			}
		}

		private void removeTopItem()
		{
			// The top item is marked consumed rather than removed, and the whole log is saved
			// again.
			getTopItem().consumed = true;
			saveFile();
		}

		private void saveFile()
		{
			Debug.log("Saving " + m_filename);
			try
			{
				File file = new File(GluUtil.getSecureSaveDirectory() + m_filename);
				// Records go to a temporary file first, and GluUtil.saveSecureFile is then handed
				// the real file.
				File tmpFile = GluUtil.getTmpSecureFile();
				FileOutputStream stream = new FileOutputStream(tmpFile, false);
				// Same record layout that loadFile reads back.
				for (int i = 0; i < m_items.size(); i++)
				{
					GluUtil.writeString(stream, m_items.elementAt(i).productId);
					GluUtil.writeLong(stream, m_items.elementAt(i).longId);
					GluUtil.writeBoolean(stream, m_items.elementAt(i).consumed);
					GluUtil.writeByteArray(stream, m_items.elementAt(i).reserved);
					Debug.log("Saving " + m_items.elementAt(i).productId + " " + m_items.elementAt(i).longId + " "
							+ m_items.elementAt(i).consumed);
				}
				stream.close();
				GluUtil.saveSecureFile(file);
				m_exceptionOnSave = false;
			}
			catch (Exception e)
			{
				Debug.log("Exception saving file " + m_filename + ". Come on, you can be cleaner than that.", e);
				m_exceptionOnSave = true;
			}
		}

		public void addItem(String productId, long longId)
		{
			// The file is loaded first, so the duplicate check also sees items from earlier runs.
			// Duplicates are matched on longId alone, which is the purchase time passed by
			// storeItemToAdd or storeItemToRemove, so a repeated notification for one purchase is
			// stored once.
			loadFile();
			// ignore items that were already logged
			for (int i = 0; i < m_items.size(); i++)
			{
				if (m_items.elementAt(i).longId == longId)
					return;
			}
			GIAPSingleItem item = new GIAPSingleItem();
			item.productId = productId;
			item.longId = longId;
			item.consumed = false;
			m_items.add(item);
			saveFile();
		}

		public int getHistoricalCount()
		{
			// Counts consumed and unconsumed entries alike, without loading the file first.
			return m_items.size();
		}

		public boolean hasUnhandledItems()
		{
			// Loads the file on first use, so this is also how init and tick bring saved entries
			// into memory.
			loadFile();
			boolean unhandled = false;
			for (int i = 0; i < m_items.size(); i++)
			{
				if (!m_items.elementAt(i).consumed)
					unhandled = true;
			}
			return unhandled;
		}

		public boolean immediatelyGiveSpecificItem(String productId)
		{
			// Called from giveUserCurrentItem after a matching purchase. The observer stores the
			// item in the same locked block that sets the success state, so the log already holds
			// it when tick gets here.
			if (!hasUnhandledItems())
			{
				Debug.log("No items unhandled...bad call...");
				return false;
			}

			GIAPSingleItem item = getSpecificUnclaimedItem(productId);
			Debug.log("immediatelyGiveSpecificItem " + productId);
			// Native code gets the TRANSACTION_COMPLETED callback for the item before it is marked
			// consumed and saved.
			IAPJava.iapCallbackEventS(IAP.IAP_CALLBACK_TRANSACTION_COMPLETED, 0, item.productId);
			item.consumed = true;
			saveFile();
			return true;
		}

		public boolean isValid()
		{
			return !m_exceptionOnSave;
		}

		public boolean tryGivingOneItem(boolean forced)
		{
			if (!hasUnhandledItems())
			{
				Debug.log("No items to give...yeah wtf? o.o");
				return false;
			}
			// Offers the oldest unconsumed item to native code, passing forced through as 1 or 0.
			// Only when native code accepts it is the item marked consumed, so a refused item
			// stays first in line for the next attempt.
			if (instance.asynchronousGiveUserItem(getTopItem().productId, forced))
			{
				removeTopItem();
				return true;
			}
			return false;
		}

		public boolean tryRefundingOneItem()
		{
			if (!hasUnhandledItems())
			{
				Debug.log("No items to remove...fix your code.");
				return false;
			}
			// Same pattern as tryGivingOneItem, using the remove callback and without forcing.
			if (instance.asynchronousRemoveUserItem(getTopItem().productId))
			{
				removeTopItem();
				return true;
			}
			return false;
		}

		private class GIAPSingleItem
		{
			private String productId = null;
			private boolean consumed = false;
			private long longId = 0;
			/**
			 * Written and read with every record and zero-filled in the constructor; no code here
			 * reads its contents.
			 */
			private byte[] reserved = new byte[32];

			public GIAPSingleItem()
			{
				for (int i = 0; i < reserved.length; i++)
					reserved[i] = 0;
			}
		}
	}

	public static class GetPurchaseInformation extends BillingRequest
	{
		/**
		 * Nonce for this run. It is handed back to Security.removeNonce if the remote call
		 * crashes.
		 */
		long m_cryptographicNonce;
		final String[] m_notifyIds;

		public GetPurchaseInformation(int startId, String[] notifyIds)
		{
			super(startId);
			m_notifyIds = notifyIds;
		}

		@Override
		protected void onRemoteException(RemoteException e)
		{
			super.onRemoteException(e);
			Security.removeNonce(m_cryptographicNonce);
		}

		@Override
		protected long run() throws RemoteException
		{
			// A fresh nonce is made on every run, so a request sent later from the queue gets its
			// own nonce.
			m_cryptographicNonce = Security.generateNonce();
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION", 1);
			request.putLong("NONCE", m_cryptographicNonce);
			request.putStringArray("NOTIFY_IDS", m_notifyIds);
			Bundle response = m_billingService.sendBillingRequest(request);
			logResponseCode("getPurchaseInformation", response);
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	private static class GluPurchaseObserver extends PurchaseObserver
	{

		public GluPurchaseObserver(Handler handler)
		{
			// Registered with ResponseHandler by init, and again by onAppStart; onAppStop
			// unregisters it.
			super(IAPJava.m_activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported)
		{
			Debug.log("supported: " + supported);
			// Either support answer marks billing as verified, which lets tick start the restore.
			m_billingSupported = supported;
			m_billingVerified = true;
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload)
		{
			synchronized (ITEM_MANAGEMENT_LOCK)
			{
				if (purchaseState == Consts.PurchaseState.PURCHASED)
				{
					// m_savedProductId is lowercased, so a purchase matches only if the service
					// reports the lowercase id: buyProduct("Gems_100") saves "gems_100", and a
					// PURCHASED event for "gems_100" then sets SUCCEEDED for tick to hand out.
					if (instance.transactionInProgress() && productId.equals(m_savedProductId))
					{
						m_purchasingState = PURCHASING_STATE_PURCHASE_SUCCEEDED;
					}
					else
					// this would be when a lag spike occurs from sending
					// purchase request, and lasts more than 60 seconds
					{
						IAP.displayAsyncSuccessMessage();
					}

					// Every PURCHASED event is logged, matched or not. Unmatched ones are later
					// handed out by tick's give timer or by forceAsynchronousPurchaseAward.
					instance.storeItemToAdd(productId, purchaseTime);
				}
				else if (purchaseState == Consts.PurchaseState.REFUNDED)
				{
					// Refunds go to the refund log, which tick drains while the remove timer runs.
					instance.storeItemToRemove(productId, purchaseTime);
				}
				else if (purchaseState == Consts.PurchaseState.CANCELED)
				{
					Debug.log("Purchase failed to be processed.");
					if (instance.transactionInProgress())
						m_purchasingState = PURCHASING_STATE_PURCHASE_FAILED; // the transaction can now be
												// cancelled so he can buy
												// another item in the mean time
					else
						IAP.displayAsyncFailureMessage();
				}
			}
		}

		@Override
		public void onRequestPurchaseResponse(RequestPurchase request, Consts.ResponseCode responseCode)
		{
			Debug.log(request.m_productId + ": " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
				Debug.log("Purchase successfully sent to server.");
			}
			else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
			{
				Debug.log("User cancelled.");
				m_purchasingState = PURCHASING_STATE_PURCHASE_USER_CANCELLED;
			}
			else
			{
				Debug.log("Purchase failed.");
				m_purchasingState = PURCHASING_STATE_PURCHASE_FAILED;
			}
		}

		@Override
		public void onRestoreTransactionsResponse(RestoreTransactions request, Consts.ResponseCode responseCode)
		{
			Debug.log("completed RestoreTransactions request = " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
				// The flag lives in the activity's private preferences, so it persists across
				// launches and later starts skip the restore.
				SharedPreferences prefs = IAPJava.m_activity.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			}
		}

		@Override
		public void onSubscriptionSupported(boolean supported)
		{
			Debug.log("sub supported: " + supported);
			m_subscriptionSupported = supported;
			m_billingVerified = true;
		}
	}

	/***
	 * Asks Android Market to start the purchase of the given product. Products
	 * ending in "monthly" are requested as subscriptions.
	 */
	public static class RequestPurchase extends BillingRequest
	{
		public final String m_productId;
		public final String m_developerPayload;

		public RequestPurchase(String itemId)
		{
			this(itemId, null);
		}

		public RequestPurchase(String itemId, String developerPayload)
		{
			super(-1);
			m_productId = itemId;
			m_developerPayload = developerPayload;
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode)
		{
			ResponseHandler.responseCodeReceived(instance, this, responseCode);
		}

		@Override
		protected long run() throws RemoteException
		{
			int version = 1;
			// Ids ending in "monthly" use API version 2 with item type "subs"; for example,
			// "vip_monthly" goes out as a version 2 subscription and "gems_100" as version 1.
			if (m_productId.endsWith("monthly"))
				version = 2;
			Bundle request = makeRequestBundle("REQUEST_PURCHASE", version);
			request.putString("ITEM_ID", m_productId);
			Debug.log("run.m_productId - "+m_productId);
			
			if (m_productId.endsWith("monthly"))
			{
				request.putString("ITEM_TYPE", "subs");
			}
			if (m_developerPayload != null)
			{
				request.putString("DEVELOPER_PAYLOAD", m_developerPayload);
				Debug.log("run.m_developerPayload - ", m_developerPayload);
			}
			Bundle response = m_billingService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
			// Without PURCHASE_INTENT the purchase ends at once through currentItemFailed, and no
			// id is tracked.
			if (pendingIntent == null)
			{
				Debug.log("Error with requestPurchase");
				instance.currentItemFailed();
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			else
			{
				Intent intent = new Intent(); // this is given to present the ui
												// to buy with
				Debug.log("Starting RequestPurchase");
				ResponseHandler.buyPageIntentResponse(pendingIntent, intent);
				// This id is stored in m_sentRequests, so the matching RESPONSE_CODE broadcast
				// reaches checkResponseCode.
				long requestId = response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
				Debug.log("Done with RequestPurchase, requestId(this still valid?) = " + requestId);
				return requestId;
			}
		}
	}

	public static class RestoreTransactions extends BillingRequest
	{
		long m_cryptographicNonce;

		public RestoreTransactions()
		{
			super(-1);
		}

		@Override
		protected void onRemoteException(RemoteException e)
		{
			super.onRemoteException(e);
			Security.removeNonce(m_cryptographicNonce);
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode)
		{
			ResponseHandler.responseCodeReceived(instance, this, responseCode);
		}

		@Override
		protected long run() throws RemoteException
		{
			// Each restore gets its own nonce, which is dropped again if the remote call crashes.
			m_cryptographicNonce = Security.generateNonce();
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS", 1);
			request.putLong("NONCE", m_cryptographicNonce);
			Bundle response = m_billingService.sendBillingRequest(request);
			logResponseCode("restoreTransactions", response);
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	@Override
	public String getCurrencySymbol()
	{
		// Always asks IAP for the symbol of English in the US.
		return IAP.getCurrencySymbol(DEFAULT_LANGUAGE, "US");
	}

	@Override
	public void init()
	{
		// Only the first call creates and registers the observer and arms the timers for logs that
		// still hold unclaimed items. The two support checks run on every call. A false from
		// runRequest means the bind failed; the real support answers arrive later through the
		// observer.
		Debug.log("init (google)");

		if (!m_initialized)
		{
			m_purchaseObserver = new GluPurchaseObserver(m_handler);
			ResponseHandler.register(m_purchaseObserver);

			// This call loads the purchase log from disk the first time.
			if (m_purchasedItemLog.hasUnhandledItems())
				m_asynchronousItemGiveTimer = IAP_ASYNCHRONOUS_ITEM_TO_GAME_TIMER;

			if (m_refundedItemLog.hasUnhandledItems())
				m_asynchronousItemRemoveTimer = IAP_ASYNCHRONOUS_ITEM_TO_GAME_TIMER;
		}

		if (!checkBillingSupported())
		{
			m_billingSupported = false;
			m_initRetryTimer = IAP_CONNECT_RETRY_TIMER;
		}

		if (!checkSubscriptionSupported())
		{
			m_subscriptionSupported = false;
			m_initRetryTimer = IAP_CONNECT_RETRY_TIMER;
		}

		m_initialized = true;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// Billing broadcasts start this service. They are handled only after the intentional
		// constructor has set instance and the activity exists; because the state is static, a
		// system-made instance handles them with that shared state.
		Debug.log("ggi ~~ onstart");
		if(instance != null && IAPJava.m_activity!=null){
			handleCommand(intent, startId);
		}
		else
		{
			if(IAPJava.m_activity!= null)
				Debug.log("Unauthorized GluGoogleIAP service creation blocked.");
		}
	}

	@Override
	public final int getIAPId()
	{
		return IAP.IAP_PROVIDER_GOOGLE;
	}

	@Override
	public boolean isSubscriptionSupported()
	{
		// Always false below API level 4; otherwise the latest subscription support answer.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT)
			return false;

		return m_subscriptionSupported;
	}

	// hope this isnt really used in sane usages of the api =D
	@Override
	public boolean isProductValid(String productId)
	{
		// Accepts every product id.
		productId = getRealProductId(productId);

		// keeping a record of where this comes up, just incase something pops
		// up somewhere I wasn't expecting
		Debug.log("or is this getting called? still hope not...");

		return true;
	}

	@Override
	public boolean isGoogleServiceConnected()
	{
		// Reports the billing support flag, not whether the binder is connected.
		return m_billingSupported;
	}

	@Override
	public boolean isIAPConnected()
	{
		return true;
	}

	@Override
	public final boolean hasInventoryLoaded()
	{
		return true;
	}

	@Override
	public boolean isIAPSupported()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT)
		{
			return false;
		}

		return m_billingSupported;
	}

	@Override
	public final boolean isItemAvailable(String productId)
	{
		return true;
	}

	@Override
	public void querySingleProduct(String productId)
	{
		// Starts a purchase right away; buyProduct does its own lowercasing.
		getRealProductId(productId);

		buyProduct(productId);
	}

	@Override
	public void setButtonCenterXY(int x)
	{
		// do nothing
	}

	@Override
	public void setButtonVisible(int visible)
	{
		// do nothing
	}

	@Override
	public final void onInventoryReceived(Hashtable<String, IAP.Inventory> inventory)
	{
		// do nothing
	}

	@Override
	public final void onInventoryFailure()
	{
		// do nothing
	}

	@Override
	public void restoreUnclaimedItems()
	{
		return;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Debug.log("GluGoogleIAP - on service connected");
		// Requests queued before this point are sent on the next tick, not here.
		m_billingService = IMarketBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		Debug.log("on service disconnected");
		m_billingService = null;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns null, so nothing can bind to this service.
		Debug.log("on service bind");
		return null;
	}

	/***
	 * Starts a purchase. Items already bought but not yet handed over are
	 * awarded asynchronously instead.
	 */
	@Override
	public void buyProduct(String productId)
	{
		// Checks run in this order: a purchase thread already running, billing unsupported, then
		// logged items still to hand out. Only when all three pass does a new purchase start.
		String realProductId = getRealProductId(productId);

		IAP.initSingleProduct(productId);

		if (m_buyProductThread != null)
		{
			// try and make sure a real purchase isn't already in progress
			Debug.log("Attempted to buy product while purchase in progress.");
			return;
		}

		if (!m_billingSupported)
		{
			// The failure is reported with the id exactly as the caller passed it, not lowercased.
			IAPJava.iapCallbackEventS(IAP.IAP_CALLBACK_TRANSACTION_FAILED, 0, productId);
			return;
		}

		/***
		 * Check here for whether or not there are items that need to be
		 * handed over immediately. If there are, give them now instead of
		 * starting a purchase.
		 */
		if (forceAsynchronousPurchaseAward())
			return;

		// Arming the timer makes transactionInProgress true from here until tick ends the
		// purchase.
		m_savedProductId = realProductId;
		m_purchaseTimeoutTimer = IAP_SERVER_COMMUNICATION_TIMEOUT;
		m_purchasingState = PURCHASING_STATE_NONE;

		// the purchase request is sent from a separate thread after a short delay
		m_buyProductThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					Debug.log("Sleep for 1000 ms interrupted...somehow.", e);
				}

				// Reads m_savedProductId when the thread runs, after the delay, rather than
				// capturing it when the thread was created.
				doBuyProduct(m_savedProductId);
				// Cleared as soon as the request is sent or queued, not when the purchase ends;
				// the timer and m_purchasingState track completion.
				m_buyProductThread = null;
			}
		};

		m_buyProductThread.start();
	}


	@Override
	public String getRealProductId(String superUnifiedProductIdName)
	{
		// Lowercases using the default locale; for example, "Gems_100" becomes "gems_100".
		return superUnifiedProductIdName.toLowerCase();
	}

	@Override
	public int getProductType(String productId)
	{
		productId = getRealProductId(productId);

		// looks like this isn't used anymore either?
		// keeping track for now
		Debug.log("this getting called? hope not...");

		// Every product is reported as consumable.
		return IAP.ANDROID_PRODUCT_TYPE_CONSUMABLE;
	}

	@Override
	public String getAttribute(int index, String itemId)
	{
		return GOOGLE_IAP_FAILED_STRING;
	}

	@Override
	public void onAppStart()
	{
		// Re-registering is possible only after init has created the observer.
		if(m_initialized)
			ResponseHandler.register(m_purchaseObserver);
	}

	@Override
	public void onAppStop()
	{
		if(m_initialized)
			ResponseHandler.unregister(m_purchaseObserver);
	}

	@Override
	public void onIAPDestroy()
	{
		ResponseHandler.unregister(null);

		// Unbinding when not bound is tolerated by unbind.
		unbind();
	}

	// ---------------------------------------------------------------------------

	private void runPendingRequests()
	{
		// Sends queued requests from the head. At the first one that cannot be sent, it binds
		// again and returns, leaving that request and the rest queued. It also tracks the highest
		// start id among sent requests for stopSelf.
		int maxStartId = -1;
		BillingRequest request;
		Debug.log("runPendingRequests()");
		while ((request = m_pendingRequests.peek()) != null)
		{
			if (request.runIfConnected() == true)
			{
				// Only remove the request if the connection to Android Market
				// was valid.

				m_pendingRequests.remove();
				int currentStartId = request.getStartId();
				if (maxStartId < currentStartId)
				{
					maxStartId = currentStartId;
				}
			}
			else
			{
				Debug.log("short circuited out");
				// Bind again to try sending remaining requests.
				bindToMarketBillingService();
				// Returning here skips stopSelf, so the service is not asked to stop while
				// requests are still waiting.
				return;
			}
		}

		if (maxStartId >= 0)
		{
			Debug.log("stopping service, startId: " + maxStartId);
			// Service.stopSelf(int) stops the service only if maxStartId is its most recent start
			// id.
			stopSelf(maxStartId);
		}
		Debug.log("end runPendingRequests()");
	}

	private void cancelCurrentItem()
	{
		// Each end-of-purchase path sends its callback with the saved id, then clears the id and
		// stops the timer so that transactionInProgress is false, and resets the state.
		IAPJava.iapCallbackEventS(IAP.IAP_CALLBACK_TRANSACTION_CANCELLED, 0, m_savedProductId);
		m_savedProductId = null;
		m_purchaseTimeoutTimer = IAP_SERVER_COMMUNICATION_DO_NOT_RETRY;
		m_purchasingState = PURCHASING_STATE_NONE;
	}
	
	private void currentItemFailed()
	{
		IAPJava.iapCallbackEventS(IAP.IAP_CALLBACK_TRANSACTION_FAILED, 0, m_savedProductId);
		m_savedProductId = null;
		m_purchaseTimeoutTimer = IAP_SERVER_COMMUNICATION_DO_NOT_RETRY;
		m_purchasingState = PURCHASING_STATE_NONE;
	}

	private void currentItemTimeout()
	{
		IAPJava.iapCallbackEventS(IAP.IAP_CALLBACK_TRANSACTION_TIMEOUT, 0, m_savedProductId);
		m_savedProductId = null;
		m_purchaseTimeoutTimer = IAP_SERVER_COMMUNICATION_DO_NOT_RETRY;
		m_purchasingState = PURCHASING_STATE_NONE;
	}

	private void doBuyProduct(String realProductId)
	{
		Debug.log("Requesting purchase for " + realProductId);
		
		m_purchasePending = true;

		// False only when binding fails. The FAILED state then makes the next tick report the
		// failure.
		if (!requestPurchase(realProductId))
		{
			// purchase failed without ever even going to google's page
			Debug.log("Request purchase failed for some reason. (probably bad connection)");
			m_purchasingState = PURCHASING_STATE_PURCHASE_FAILED;
		}
		
	}

	private void giveUserCurrentItem()
	{
		// Hands the matching logged item to native code as a completed transaction, then ends the
		// purchase.
		m_purchasedItemLog.immediatelyGiveSpecificItem(m_savedProductId);
		m_savedProductId = null;
		m_purchaseTimeoutTimer = IAP_SERVER_COMMUNICATION_DO_NOT_RETRY;
		m_purchasingState = PURCHASING_STATE_NONE;
	}

	private void handleCommand(Intent intent, int startId)
	{
		// Intents are routed by action: the two app-defined actions send confirmation or
		// information requests, and the two billing actions carry signed purchase data or a
		// request's response code.
		if (intent == null)
		{
			if(IAPJava.m_activity!=null)
				Debug.log("Why the hell are we getting null intents here? GAH...");

			return;
		}
		String action = intent.getAction();
		Debug.log("handleCommand() action: " + action);
		if ("com.nordanix.googleiap.CONFIRM_NOTIFICATION".equals(action))
		{
			String[] notifyIds = intent.getStringArrayExtra("notification_id");
			confirmNotifications(startId, notifyIds);
		}
		else if ("com.nordanix.googleiap.GET_PURCHASE_INFORMATION".equals(action))
		{
			// A single notification id is wrapped in an array for GET_PURCHASE_INFORMATION.
			String notifyId = intent.getStringExtra("notification_id");
			getPurchaseInformation(startId, notifyId);
		}
		else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
		{
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			purchaseStateChanged(startId, signedData, signature);
		}
		else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
		{
			long requestId = intent.getLongExtra("request_id", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			// A missing response_code counts as RESULT_ERROR.
			int responseCodeIndex = intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal());
			Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(responseCodeIndex);
			checkResponseCode(requestId, responseCode);
		}
	}

	private void purchaseStateChanged(int startId, String signedData, String signature)
	{
		Debug.log("purchaseStateChanged(" + startId + ", " + signedData + ", " + signature + ")");
		// A null result ends processing, so nothing is passed on or confirmed.
		ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
		if (purchases == null)
			return;

		Debug.log("purchaseStateChanged.purchases___");
		ArrayList<String> notifyList = new ArrayList<String>();
		for (Security.VerifiedPurchase purchase : purchases)
		{
			Debug.log("purchaseStateChanged.purchases " + purchase.productId);
			if (purchase.notificationId != null)
				notifyList.add(purchase.notificationId);
			// Every purchase is passed on to ResponseHandler before any confirmation is sent.
			ResponseHandler.purchaseResponse(this, purchase.purchaseState, purchase.productId, purchase.orderId,
					purchase.purchaseTime, purchase.developerPayload);
		}

		if (!notifyList.isEmpty())
		{
			String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
			Debug.log("notifying purchases, count=" + notifyIds.length);
			for (int i = 0; i < notifyIds.length; i++)
				Debug.log(i + "=" + notifyIds[i]);

			// only confirm once the items are safely stored
			if (m_purchasedItemLog.isValid())
				confirmNotifications(startId, notifyIds);
		}
	}

	private void checkResponseCode(long requestId, Consts.ResponseCode responseCode)
	{
		Debug.log("received response for request " + requestId + ": " + responseCode);
		// Ids that were never stored, or were already answered, are ignored. For a
		// RequestPurchase, a response other than OK sets the cancelled or failed state, and tick
		// then ends the purchase.
		BillingRequest request = m_sentRequests.get(requestId);
		if (request != null)
		{
			synchronized (ITEM_MANAGEMENT_LOCK)
			{
				if (request instanceof RequestPurchase && responseCode != Consts.ResponseCode.RESULT_OK)
				{
					if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
					{
						m_purchasingState = PURCHASING_STATE_PURCHASE_USER_CANCELLED;
					}
					else
						m_purchasingState = PURCHASING_STATE_PURCHASE_FAILED;
				}
			}

			request.responseCodeReceived(responseCode);
			// Removed after handling, so each request id is answered once.
			m_sentRequests.remove(requestId);
		}
	}

	private void storeItemToAdd(String productId, long purchaseTime)
	{
		// The purchase time serves as the duplicate-check id in the log.
		m_purchasedItemLog.addItem(productId, purchaseTime);
	}

	private void storeItemToRemove(String productId, long purchaseTime)
	{
		m_refundedItemLog.addItem(productId, purchaseTime);
	}

	private void managedCallRestoreTransactions()
	{
		// If the preferences show a restore already succeeded, the request is not sent and the
		// restore is marked done. Otherwise m_restoredTransactions takes runRequest's
		// send-or-queue result.
		if (!m_restoreTransactionsInProgress)
		{
			Debug.log("managedCallRestoreTransactions() [FIXME: this is not complete]");
			m_restoreTransactionsInProgress = true;

			SharedPreferences prefs = IAPJava.m_activity.getPreferences(Context.MODE_PRIVATE);
			prefs.getBoolean(DB_INITIALIZED, false);

			boolean dbInitialized = prefs.getBoolean(DB_INITIALIZED, false);
			if (!dbInitialized)
			{
				m_restoredTransactions = restoreTransactions();
			}
			else
			{
				m_restoredTransactions = true;
				m_restoreTransactionsInProgress = false;
			}
		}
	}

	/***
	 * This is the watchdog loop. All it's responsible for so far, is that
	 * awarding of any in-app items that weren't able to be awarded at the start
	 * of the app. Also now we're running pending requests.
	 * 
	 * @param dt
	 */
	@Override
	public void tick(int dt)
	{
		// now we'll run any pending requests we had
		if(m_pendingRequests.peek() == null)
		{
			// The restore starts only once the queue is empty and billing support has been
			// confirmed.
			if (!m_restoredTransactions && m_billingSupported && m_billingVerified)
			{
				managedCallRestoreTransactions();
			}
		}
		else
		{
			runPendingRequests();
		}
		

		synchronized (ITEM_MANAGEMENT_LOCK)
		{
			// The *_DO_NOT_RETRY value (0xFACADE) is the "timer stopped" value for every timer here;
			// a timer other than that is counting down in milliseconds by the dt passed to each tick.
			if (m_purchaseTimeoutTimer != IAP_SERVER_COMMUNICATION_DO_NOT_RETRY)
			{
				// The timer counts down by dt each tick. An outcome state takes precedence over
				// the timeout: with the timer at 5 and dt 16 it becomes -11, and the purchase
				// times out that tick only if the state is still NONE.
				m_purchaseTimeoutTimer -= dt;

				if (m_purchasingState == PURCHASING_STATE_PURCHASE_SUCCEEDED) // successfully completed purchase
				{
					m_purchasePending = false;
					// get purchased item from log
					giveUserCurrentItem();
				}
				else if (m_purchasingState == PURCHASING_STATE_PURCHASE_FAILED) // fail
				{
					currentItemFailed();
				}
				else if (m_purchasingState == PURCHASING_STATE_PURCHASE_USER_CANCELLED) // user cancelled
				{
					cancelCurrentItem();
				}
				else if (m_purchaseTimeoutTimer <= 0)
				{
					currentItemTimeout();
				}
			}

			if (m_asynchronousItemGiveTimer != IAP_ASYNCHRONOUS_ITEM_TO_GAME_DO_NOT_RETRY)
			{
				// Each time this reaches zero, all unconsumed purchases are offered to native code
				// without forcing, and the timer is re-armed no matter what, so the attempts
				// repeat periodically.
				m_asynchronousItemGiveTimer -= dt;

				if (m_asynchronousItemGiveTimer <= 0)
				{
					boolean anySuccess = false;

					// Stops at the first refusal; the remaining items wait for the next period.
					while (m_purchasedItemLog.hasUnhandledItems() && m_purchasedItemLog.tryGivingOneItem(false))
						anySuccess = true;

					m_asynchronousItemGiveTimer = IAP_ASYNCHRONOUS_ITEM_TO_GAME_TIMER; // one minute, just for
															// now.

					if (anySuccess)
						IAPJava.iapCallbackEvent(IAP.IAP_CALLBACK_TRANSACTION_NOTIFY_USER_ASYNCHRONOUS_ITEMS_AWARDED, 0, null);
				}
			}

			/*
			 * here's a tricky idea...?
			 * 
			 * we might want handle this differently depending on the platform.
			 * SDK version 7++ might be better handled by blocking this thread
			 * indefinitely, while keeping old platforms here. This could still
			 * be folded into this method if we weigh the risk of anomalous
			 * failures crashing the app. May wish to keep the other version
			 * here.
			 * 
			 * Might make more sense to handle that in GIAPSaveFile.
			 */

			if (m_asynchronousItemRemoveTimer != IAP_ASYNCHRONOUS_ITEM_TO_GAME_DO_NOT_RETRY)
			{
				m_asynchronousItemRemoveTimer -= dt;

				// Refunds are taken back one at a time until the log is empty or native code
				// refuses one.
				if (m_asynchronousItemRemoveTimer <= 0)
				{
					while (m_refundedItemLog.hasUnhandledItems())
					{
						if (!m_refundedItemLog.tryRefundingOneItem())
						{
							// native code refused the removal; retry later
							m_asynchronousItemRemoveTimer = IAP_ASYNCHRONOUS_ITEM_TO_GAME_TIMER; // one minute
							break;
						}
					}

					// Still zero or less means no refusal re-armed the timer, so every refund went
					// through and the timer is stopped.
					if (m_asynchronousItemRemoveTimer <= 0)
						m_asynchronousItemRemoveTimer = IAP_ASYNCHRONOUS_ITEM_TO_GAME_DO_NOT_RETRY;
				}
			}
		}
	}

	/**
	 * Returns whether bindService accepted the request; the connection itself arrives later in
	 * onServiceConnected. A SecurityException counts as failure.
	 */
	private boolean bindToMarketBillingService()
	{
		try
		{
			// if the library give us a null activity, something is wrong, or
			// there is some other issue
			if (IAPJava.m_activity == null)
			{
				Debug.log("bindToMarketBillingService() before activity instantiated.");
				return false;
			}

			Debug.log("binding to Market billing service");
			Intent marketServiceIntent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
			// Android 5 and later refuse to bind an implicit intent.
			marketServiceIntent.setPackage("com.android.vending");

			if (marketServiceIntent == null)
			{
				Debug.log("Could not create market billing service intent...");
				return false;
			}

			// BIND_AUTO_CREATE starts the billing service if it is not already running.
			boolean success = bindService(marketServiceIntent, this, Context.BIND_AUTO_CREATE);
			if (success)
				return true;
			else
				Debug.log("Could not bind to service.");
		}
		catch (SecurityException e)
		{
			Debug.log("Security exception: " + e);
		}

		return false;
	}

	public void unbind()
	{
		try
		{
			unbindService(this);
		}
		catch (IllegalArgumentException e)
		{
			// there's a distinct chance that we're not even bound
		}
	}

	private boolean checkBillingSupported()
	{
		// Each wrapper creates a new request object and returns runRequest's send-or-queue result.
		return new CheckBillingSupported().runRequest();
	}

	private boolean checkSubscriptionSupported()
	{
		return new CheckSubscriptionSupported().runRequest();
	}
	
	private boolean confirmNotifications(int startId, String[] notifyIds)
	{
		return new ConfirmNotifications(startId, notifyIds).runRequest();
	}

	private boolean getPurchaseInformation(int startId, String notifyId)
	{
		String[] notifyIds = new String[] { notifyId };
		return new GetPurchaseInformation(startId, notifyIds).runRequest();
	}

	private boolean requestPurchase(String productId)
	{
		return new RequestPurchase(productId).runRequest();
	}

	private boolean requestPurchase(String productId, String developerPayload)
	{
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	private boolean restoreTransactions()
	{
		return new RestoreTransactions().runRequest();
	}

	private boolean transactionInProgress()
	{
		// True from buyProduct arming the timer until one of the end-of-purchase paths stops it.
		return m_purchaseTimeoutTimer != IAP_SERVER_COMMUNICATION_DO_NOT_RETRY;
	}

	private boolean asynchronousGiveUserItem(String productId, boolean forced)
	{
		// A nonzero return from native code means the item was accepted.
		return IAPJava.iapCallbackEventS(IAP.IAP_CALLBACK_ADD_ITEM_ASYNCHRONOUSLY, forced ? 1 : 0, productId) != 0;
	}

	private boolean asynchronousRemoveUserItem(String productId)
	{
		return IAPJava.iapCallbackEventS(IAP.IAP_CALLBACK_REMOVE_ITEM_ASYNCHRONOUSLY, 0, productId) != 0;
	}

	@Override
	public final boolean forceAsynchronousPurchaseAward()
	{
		// Hands every unconsumed logged purchase to native code with forced set. Native code must
		// accept each one, because a refused item would stay on top and the loop would never end,
		// so a refusal throws. Returns true, after sending the awarded notice, when at least one
		// item was handed out.
		boolean changes = false;

		while (true)
		{
			if (!m_purchasedItemLog.hasUnhandledItems())
				break;

			changes = true;

			if (!m_purchasedItemLog.tryGivingOneItem(true))
				throw new RuntimeException("this MUST succeed. fix your native code.");
		}

		if (changes)
		{
			IAPJava.iapCallbackEvent(IAP.IAP_CALLBACK_TRANSACTION_NOTIFY_USER_ASYNCHRONOUS_ITEMS_AWARDED, 0, null);

			return true;
		}

		return false;
	}

}
