/*
 * Adapts the Amazon in-app purchasing SDK to the IAP.IAPObject interface the game calls.
 * Construction registers an inner observer. The SDK's callbacks on that observer fill shared
 * fields: support flags, user ID, inventory, purchase state and retry timers. tick(dt) later acts
 * on those fields by counting timers down, resending inventory and purchase-updates requests, and
 * reporting failed or cancelled purchases. Purchases start in buyProduct, which remembers the
 * requested id so that each later completion, failure or cancellation sent through GluJNI carries
 * it. Many interface queries answer with fixed values.
 */
package com.nordanix.android.tools.amazoniap;

import android.os.Environment;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.GetUserIdResponse.GetUserIdRequestStatus;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Item.ItemType;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.ItemDataResponse.ItemDataRequestStatus;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.nordanix.android.tools.amazoniap.IAP.Inventory;
import com.nordanix.platform.gwallet.GWallet;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class GluAmazonIAP implements IAP.IAPObject {
    public static final boolean IGNORE_INVENTORY_CHECK = true;

    // Instance
    public static GluAmazonIAP instance = null;



    // Flags
//------------------------------------------------------------------------------
    protected static boolean IS_PG21 = false;
    protected static boolean IS_UNITY = false;



    // Availability
//------------------------------------------------------------------------------
    private boolean AVAILABILITY_KNOWN = false;
    /**
     * Set only in onSdkAvailable. Outside the sandbox it is true. In the sandbox it is true only
     * when Debug.DEBUG is on and the test client file exists. buyProduct and the purchase-updates
     * timer both require it.
     */
    private boolean SUPPORTED = false; // is optimistically "false", use it to determine if it's all okay.
    /**
     * Holds the SDK's test-mode flag. While it is true, isItSafeToPollServer also requires the
     * test client file on external storage.
     */
    private boolean SANDBOX = false;



    // Timers
//------------------------------------------------------------------------------
    private static final int
        INVENTORY_RETRY_TIMER = 10000,
        PURCHASE_UPDATES_FIRST_TRY_TIMER = 5000,
        PURCHASE_UPDATES_RETRY_TIMER = 10000


    ;



    // State
//------------------------------------------------------------------------------
    private boolean
        m_needToCheckInventory ,
        m_purchaseUpdatesTriedOnce
    ;
    /**
     * The inventory and purchase-updates timers count down by tick's dt. Each holds
     * IAP_CONNECT_DO_NOT_RETRY while stopped, is armed by storing one of the constants above, and
     * fires once it reaches zero or below. m_purchasingState is written by the observer and turned
     * into callbacks by tick.
     */
    private int
        m_timeoutTimer ,
        m_inventoryRetryTimer ,
        m_purchaseUpdatesRetryTimer ,
        m_purchasingState
    ;



    // Misc
//------------------------------------------------------------------------------
    private GluAmazonPO m_purchaseObserver = null;
    /**
     * m_userId holds the literal text "null" until a user ID response arrives. m_iosProductId is
     * the id of the purchase in flight; it is passed back in the transaction callbacks and cleared
     * once that purchase is reported.
     */
    private String m_userId, m_iosProductId;
    /**
     * Null until the first successful item-data response or onInventoryReceived. It is always
     * replaced whole, never merged.
     */
    private Hashtable <String,Inventory> m_inventory;
    private Thread m_initThread;



//------------------------------------------------------------------------------
    public GluAmazonIAP () {
        // Let our debug values default.
        m_userId = "null";
        m_inventory = null;
        m_initThread = null;
        m_iosProductId = null;

        // Init things. The DO_NOT_RETRY value marks a timer as stopped.
        m_timeoutTimer
        = m_inventoryRetryTimer
        = m_purchaseUpdatesRetryTimer
        = IAP_CONNECT_DO_NOT_RETRY
        ;
        m_purchasingState = PURCHASING_STATE_NONE;

        // Runs after the fields are set, because registering the observer lets SDK callbacks start
        // writing them.
        universalInit ();
    } // end constructor





    // Amazon purchasing observer
//------------------------------------------------------------------------------
    public class GluAmazonPO extends BasePurchasingObserver {
        //----------------------------------------------------------------------
         /** Constructor.
         */
        public GluAmazonPO () {
            // Passes GluApplication.instance, which GluJNI.initApp sets. It must already hold the
            // application context when this class is constructed.
            super(GluApplication.instance);
        } // end constructor





        //----------------------------------------------------------------------
        @Override
        public void onGetUserIdResponse (GetUserIdResponse p_resp) {
            GetUserIdRequestStatus status = p_resp.getUserIdRequestStatus();
            // Stores the ID for later subscription receipts and forwards it to the game.
            // userIdCallbackEvent drops the last byte of the array it receives.
            if (status == GetUserIdRequestStatus.SUCCESSFUL) {
                GluAmazonIAP.this.log ("Successfully got user ID: " + p_resp.getUserId() + "      json: " + p_resp.toString());
                GluAmazonIAP.this.m_userId = p_resp.getUserId();
                GluJNI.userIdCallbackEvent (GluUtil.stringToNativeByteArray (p_resp.getUserId()));
            }// end if successful
            else
            if (status == GetUserIdRequestStatus.FAILED) {
                GluAmazonIAP.this.log ("Failed to get user ID: " + p_resp.toString());
            } // end if
        } // end onGetUserIdResponse ()




        //----------------------------------------------------------------------
        @Override
        public void onItemDataResponse (ItemDataResponse p_resp) {
            ItemDataRequestStatus status = p_resp.getItemDataRequestStatus();
            if (status == ItemDataRequestStatus.SUCCESSFUL
            ||  status == ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS)
            {
                GluAmazonIAP.this.log ("Got item data from server.");
                if (status == ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS) {
                    GluAmazonIAP.this.log ("Warning: success \"with unavailable skus\" ???");
                }

                // Create a local inventory to use for caching.
                Hashtable <String,Inventory> inventory = new Hashtable <String,Inventory>();

                Map <String,Item> itemData = p_resp.getItemData();
                Item item;
                ItemType type;
                Inventory data;

                // Get the data.
                String key;
                Object[] skus = itemData.keySet().toArray();

                // Act on the data.
                if (skus != null) {
                    GluAmazonIAP.this.log ("Found " + skus.length + " items.");
                    // Convert each item into an inventory entry.
                    for (int ii = 0; ii < skus.length; ++ii) {
                        key = (String) skus[ii];
                        item = itemData.get(key);

                        if (item != null) {
                            type = item.getItemType ();
                            // Keeps only the price text and title, which getAttribute later
                            // returns for PRODUCT_PRICE and PRODUCT_NAME.
                            data = new Inventory ();
                            data.m_priceUS = item.getPrice ();
                            data.m_name = item.getTitle ();

                            // Save.
                            inventory.put (key,data);
                            GluAmazonIAP.this.log ("Added: " + data.m_name + " @ " + data.m_priceUS);
                        } // end if
                        else
                            GluAmazonIAP.this.log ("wtf?");
                    } // end for ii

                    // The game is told that product data arrived only in the IS_PG21 mode;
                    // iapCallbackEvent just logs this event.
                    if (IS_PG21)
                        GluJNI.iapCallbackEvent (IAP.IAP_CALLBACK_PRODUCT_DATA_RECEIVED, 0, null);
                } // end if
                else
                    GluAmazonIAP.this.log ("WARNING: No items!!");
                // Runs even when no items came back, leaving an empty table rather than null.
                // getAttribute then answers "0" for every attribute except REAL_PRODUCT_ID.
                GluAmazonIAP.this.m_inventory = inventory;
            } // end if
            else
            if (status == ItemDataRequestStatus.FAILED) {
                GluAmazonIAP.this.log ("Failed to get inventory. Will try again.");
                // Armed here and counted down in tick, which calls getInventoryFromServer again
                // when it expires.
                GluAmazonIAP.this.m_inventoryRetryTimer = INVENTORY_RETRY_TIMER;
            } // end if
        } // end onItemDataResponse ()




        //----------------------------------------------------------------------
        @Override
        public void onPurchaseResponse (final PurchaseResponse p_resp) {
            PurchaseRequestStatus status = p_resp.getPurchaseRequestStatus();
            if (status == PurchaseRequestStatus.SUCCESSFUL) {
                Receipt receipt = p_resp.getReceipt ();
                GluAmazonIAP.this.log ("Purchase succeeded (immediate award): " + p_resp.getRequestId());
                if (receipt != null) {
                    if (Debug.DEBUG) {
                        GluAmazonIAP.this.log ("Receipt...");
                        GluAmazonIAP.this.log ("SKU: " + receipt.getSku());
                        GluAmazonIAP.this.log ("Type: " + ((receipt.getItemType() == ItemType.CONSUMABLE) ? "CONSUMABLE" : ((receipt.getItemType() == ItemType.ENTITLED) ? "NON-CONSUMABLE" : "SUBSCRIPTION")));
                        GluAmazonIAP.this.log ("Token: " + receipt.getPurchaseToken());
                    } // end if debug

                    // Subscription receipts also pass through processSubscription. Its result is
                    // not checked on this path, unlike onPurchaseUpdatesResponse, which re-arms a
                    // retry on false.
                    if (receipt.getItemType() == ItemType.SUBSCRIPTION) {
                        GluAmazonIAP.this.processSubscription (receipt);
                    } // end if
                } // end if
                // Success is reported at once from the observer, not through tick, with the id
                // saved by buyProduct. The state and id are then reset for the next purchase.
                GluJNI.iapCallbackEventS (IAP.IAP_CALLBACK_TRANSACTION_COMPLETED, 0, GluAmazonIAP.this.m_iosProductId);
                GluAmazonIAP.this.m_purchasingState = PURCHASING_STATE_NONE;
                GluAmazonIAP.this.m_iosProductId = null;
            } // end if
            else
            if (status == PurchaseRequestStatus.FAILED
            ||  status == PurchaseRequestStatus.INVALID_SKU)
            {
                if (status == PurchaseRequestStatus.INVALID_SKU && Debug.DEBUG) {
                    GluUtil.openModalDialog("Fix it!","Amazon IAP complaining about invalid SKU. Fix it!","I'll get on it!");
                }
                GluAmazonIAP.this.log ("Purchase failed: " + p_resp.getRequestId());
                // Failure and invalid SKU are only recorded here. tick reports them to the game as
                // a cancelled transaction on its next run.
                GluAmazonIAP.this.m_purchasingState = PURCHASING_STATE_PURCHASE_FAILED;
            } // end if
            else
            if (status == PurchaseRequestStatus.ALREADY_ENTITLED) {
                GluAmazonIAP.this.log ("Already entitled??");
                // Already-entitled is handled like a failure and ends up as a cancelled
                // transaction in tick.
                GluAmazonIAP.this.m_purchasingState = PURCHASING_STATE_PURCHASE_FAILED;
            } // end if
            else {
                GluAmazonIAP.this.log ("Assuming user cancelled? No reason to make such an assumption, except to prevent the purchase from hanging.");
                // Any other status counts as a user cancel, so a purchase with an unexpected
                // status still ends instead of staying pending.
                GluAmazonIAP.this.m_purchasingState = PURCHASING_STATE_PURCHASE_USER_CANCELLED;
            } // end if
        } // end onPurchaseResponse ()




        //----------------------------------------------------------------------
        @Override
        public void onPurchaseUpdatesResponse (PurchaseUpdatesResponse p_resp) {
            PurchaseUpdatesRequestStatus status = p_resp.getPurchaseUpdatesRequestStatus ();
            if (status == PurchaseUpdatesRequestStatus.SUCCESSFUL) {
                GluAmazonIAP.this.log ("Got item receipts...");
                Set <Receipt> set = p_resp.getReceipts();
                if (set == null)
                    GluAmazonIAP.this.log ("...but the api deftly dodged out of the way...");
                else {
                    for (Receipt receipt : set) {
                        // tick sends this request from Offset.BEGINNING, so the receipts can
                        // include earlier purchases. Entitled items are then reported as completed
                        // transactions again, and consumables are only logged.
                        if (receipt.getItemType() == ItemType.SUBSCRIPTION) {
                            GluAmazonIAP.this.log ("Processing subscription: " + receipt.getSku());
                            if (!GluAmazonIAP.this.processSubscription (receipt)) {
                                GluAmazonIAP.this.log ("Will retry in 10 minutes...");
                                // One failing subscription re-arms the whole updates request, and
                                // the loop still handles the remaining receipts.
                                GluAmazonIAP.this.m_purchaseUpdatesRetryTimer = PURCHASE_UPDATES_RETRY_TIMER;
                            } // end if failed processing
                        } // end if subscription
                        else
                        if (receipt.getItemType() == ItemType.ENTITLED) {
                            GluAmazonIAP.this.log ("Processing non-consumable.");
                            GluJNI.iapCallbackEventS (IAP.IAP_CALLBACK_TRANSACTION_COMPLETED, 0, receipt.getSku());
                        } // end if non-consumable
                        else {
                            GluAmazonIAP.this.log ("Item " + receipt.getSku() + " not a subscription or non-consumable... Is " + ((receipt.getItemType() == ItemType.CONSUMABLE) ? "CONSUMABLE" : "???????"));
                        } // end if
                    } // end for
                } // end if
            } // end if
            else
            if (status == PurchaseUpdatesRequestStatus.FAILED) {
                GluAmazonIAP.this.log ("Get updates failed. Will try again in 10 seconds.");
                GluAmazonIAP.this.m_purchaseUpdatesRetryTimer = PURCHASE_UPDATES_RETRY_TIMER;
            } // end if
        } // end onPurchaseUpdatesResponse ()




        //----------------------------------------------------------------------
        @Override
        public void onSdkAvailable (boolean p_isTest) {
            // Setup.
            GluAmazonIAP.this.SANDBOX = p_isTest;
            // Sandbox on a non-debug build gives false. Sandbox with Debug.DEBUG gives true, and a
            // live store always gives true, before the file check below.
            GluAmazonIAP.this.SUPPORTED = (GluAmazonIAP.this.SANDBOX) ? Debug.DEBUG : true;

            // Warning.
            if (!GluAmazonIAP.this.SUPPORTED)
                GluAmazonIAP.this.log ("WARNING: AIAP wants to use sandbox.");

            // Even if supported, the sandbox still needs its test client file.
            if (GluAmazonIAP.this.SUPPORTED)
                GluAmazonIAP.this.SUPPORTED = GluAmazonIAP.this.isItSafeToPollServer (true);

            // Finalize.
            GluAmazonIAP.this.AVAILABILITY_KNOWN = true;
            GluAmazonIAP.this.log ("SANDBOX: " + GluAmazonIAP.this.SANDBOX );
            GluAmazonIAP.this.log ("SUPPORTED: " + GluAmazonIAP.this.SUPPORTED);

             // The user ID and inventory are requested only once support is confirmed. Otherwise
             // neither request is sent and m_inventory stays null.
             if (GluAmazonIAP.this.SUPPORTED) {
                PurchasingManager.initiateGetUserIdRequest ();
                GluAmazonIAP.this.getInventoryFromServer ();
             } // end if
        } // end onSdkAvailable ()
    } // end GluAmazonPO class




    //--------------------------------------------------------------------------
    private boolean isItSafeToPollServer (boolean p_logIfMissing) {
        boolean yes = true;

        // Is this sandbox?
        if (SANDBOX) {
            // Do we have the test client file?
            File file = new File (GluUtil.filePathNoEnder (Environment.getExternalStorageDirectory().getAbsolutePath()) + "/amazon.testclient.json");
            // Returns false only in sandbox mode when amazon.testclient.json is missing from the
            // external storage root; outside the sandbox the result is always true.
            if (!file.exists()) {
                if (p_logIfMissing)
                    log ("InAppSDK-SandboxData.json not found.");
                yes = false;
            } // end if missing
        } // end if sandbox

        return yes;
    } // end isItSafeToPollServer ()




    //--------------------------------------------------------------------------
    private void log (String p_message) { Debug.log("GluGame/AmazonIAP",p_message); }
    private void log (String p_message, Exception p_ex) { Debug.log("GluGame/AmazonIAP",p_message,p_ex); }




    //--------------------------------------------------------------------------
    private boolean processSubscription (Receipt p_receipt) {
        // Returns false only when the receipt has no subscription period. Any receipt that has one
        // is handed to the wallet and counted as a success.
        boolean success = false;

        SubscriptionPeriod period = p_receipt.getSubscriptionPeriod();
        if (period == null) {
            log ("ERROR: No subscription period!");
        } // end if
        else {
            Date start = period.getStartDate ();
            // A new calendar defaults to the current time. Its fields are read below only when the
            // matching date was non-null.
            GregorianCalendar GC_start = new GregorianCalendar ();
            if (start != null)
                GC_start.setTime (start);

            Date end = period.getEndDate ();
            GregorianCalendar GC_end = new GregorianCalendar ();
            if (end != null)
                GC_end.setTime (end);

            int
                days_start ,
                month_start ,
                year_start ,
                days_end ,
                month_end ,
                year_end
            ;
            if (start != null)
                days_start = GC_start.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from zero, so adding 1 gives 1 to 12. For example, an end date
            // in December yields month_end = 12.
            if (start != null)
                month_start = GC_start.get(Calendar.MONTH) + 1;
            if (start != null)
                year_start = GC_start.get(Calendar.YEAR);
            if (end != null)
                days_end = GC_end.get(Calendar.DAY_OF_MONTH);
            if (end != null)
                month_end = GC_end.get(Calendar.MONTH) + 1;
            if (end != null)
                year_end = GC_end.get(Calendar.YEAR);

            // Passes m_userId with the receipt. It is still the text "null" if no user ID response
            // has arrived yet.
            GWallet.getInstance().doSubscribe(m_userId,p_receipt);
            success = true;
        } // end else period available

        return success;
    } // end processSubscription ()




    //--------------------------------------------------------------------------
    public boolean isIAPSupported () { return SUPPORTED; }



    //--------------------------------------------------------------------------
    private void universalInit () {
        instance = this;
        log ("Creating abstraction.");
        // True only when no SKU masks are configured.
        m_needToCheckInventory = (ModuleSettings.IAP_PROVIDER_MASKS.size() == 0) ? true : false;

        // Create our amazon observer.
        m_purchaseObserver = new GluAmazonPO ();
        // Registration lets the SDK deliver onSdkAvailable, which sets SUPPORTED and starts the
        // user ID and inventory requests.
        PurchasingManager.registerObserver (m_purchaseObserver);
    } // end universalInit ()




    //--------------------------------------------------------------------------
    private void getInventoryFromServer () {
        // The keys of IAP_PROVIDER_MASKS are the SKUs requested. With no keys nothing is sent, so
        // the inventory never loads and an inventory retry only calls this again.
        if (ModuleSettings.IAP_PROVIDER_MASKS.size() > 0)
            PurchasingManager.initiateItemDataRequest (new HashSet <String>(ModuleSettings.IAP_PROVIDER_MASKS.keySet()));
    } // end getInventoryFromServer ()




    //--------------------------------------------------------------------------
    public void init () {
    } // end init ()




    //--------------------------------------------------------------------------
    public String getCurrencySymbol () {
        // Fixed to the en-US locale whatever the device locale is.
        return IAP.getCurrencySymbol("en","US");
    } // end getCurrencySymbol ()




    //--------------------------------------------------------------------------
    public String getRealProductId (String p_productId) {
        // Store ids and game ids are the same here, so every caller's id is used as given.
        return p_productId;
    } // end getRealProductId ()




    //--------------------------------------------------------------------------
    public boolean isProductValid (String p_productId) {
        getRealProductId (p_productId);
        return true;
    } // end isProductValid ()




    //--------------------------------------------------------------------------
    public final boolean hasInventoryLoaded () {
        return true;
    } // end hasInventoryLoaded ()




    //--------------------------------------------------------------------------
    public boolean isItemAvailable (String p_productId) {
        getRealProductId (p_productId);
        if (m_inventory == null) {
            // Answers true whether or not any inventory has loaded.
            return true;
        } // end if
        else {
            return true;
        } // end else
    } // end isItemAvailable ()




    //--------------------------------------------------------------------------
    public String getAttribute (int p_attribute, String p_productId) {
        // Answers "0" in four cases: a null inventory, an unknown product (except for
        // REAL_PRODUCT_ID), PRODUCT_DESCRIPTION, and any attribute the switch doesn't list.
        // Example: with inventory loaded but no entry for "gems", REAL_PRODUCT_ID returns "gems"
        // while PRODUCT_PRICE returns "0".
        String attribute = "0";
        p_productId = getRealProductId (p_productId);

        if (m_inventory == null) {
            attribute = "0";
        } // end if
        else {
            Inventory data = m_inventory.get (p_productId);
            // Because of the REAL_PRODUCT_ID exception, data can be null past this point only in
            // that case, so the name and price lookups never see null.
            if (data == null && p_attribute != IAP.IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID) {
                attribute = "0";
            } // end if
            else {
                switch (p_attribute) {
                    case IAP.IAP_EVENT_REQUEST_ITEM_REAL_PRODUCT_ID: // defined
                        attribute = p_productId;
                        break;
                    case IAP.IAP_EVENT_REQUEST_ITEM_PRODUCT_NAME: // name
                        attribute = data.m_name;
                        break;
                    case IAP.IAP_EVENT_REQUEST_ITEM_PRODUCT_DESCRIPTION: // entitled
                        attribute = "0";
                        break;
                    case IAP.IAP_EVENT_REQUEST_ITEM_PRODUCT_PRICE: // price
                        attribute = data.m_priceUS;
                        break;
                    case IAP.IAP_EVENT_REQUEST_ITEM_CURRENCY_SYMBOL: // currency symbol
                        attribute = getCurrencySymbol();
                        break;
                } // end switch
            } // end else defined
        } // end else inventory available

        return attribute;
    } // end getAttribute ()




    //--------------------------------------------------------------------------
    public void buyProduct (final String p_productId) {
        log ("Initiating purchase.");
        // Stored before the checks, so the failure callbacks below and the later observer or tick
        // callbacks all report the id the caller asked for.
        m_iosProductId = p_productId;
        String productId = getRealProductId (p_productId);
        // Rejections are reported synchronously, before any request reaches the SDK.
        if (!SUPPORTED) {
            log ("Not supported.");
            GluJNI.iapCallbackEventS (IAP.IAP_CALLBACK_TRANSACTION_FAILED, 0, m_iosProductId);
        } // end if
        else
        if (!isItSafeToPollServer(true)) {
            log ("Sandbox without JSON file.");
            GluJNI.iapCallbackEventS (IAP.IAP_CALLBACK_TRANSACTION_FAILED, 0, m_iosProductId);
        } // end if
        else {
            try {
                log ("About to open dialog for: " + productId);
                // Only starts the request; the outcome arrives later in onPurchaseResponse.
                PurchasingManager.initiatePurchaseRequest (productId);
            } // end try
            catch (Exception ex) {
                log ("Failed to initiate purchase request: " + ex.getMessage(), ex);
                GluJNI.iapCallbackEventS (IAP.IAP_CALLBACK_TRANSACTION_FAILED, 0, m_iosProductId);
            } // end catch failed to start
        } // end if good to go
    } // end buyProduct ()




    //--------------------------------------------------------------------------
    public final boolean forceAsynchronousPurchaseAward () {
        return false;
                            }





    //--------------------------------------------------------------------------
    public boolean isSubscriptionSupported () {
        return false;
    } // end isSubscriptionSupported



    //--------------------------------------------------------------------------
    public boolean isIAPConnected() {
        return true;
    }




    //--------------------------------------------------------------------------
    public final void onInventoryReceived (Hashtable <String,Inventory> p_inventory) {
        log ("Amazon inventory set.");
        // Replaces the table whole, like onItemDataResponse does.
        m_inventory = p_inventory;
    } // end onInventoryReceived ()



    //--------------------------------------------------------------------------
    public void onInventoryFailure () {
        // Sets a timer to fetch again.
        m_inventoryRetryTimer = INVENTORY_RETRY_TIMER;
    } // end onInventoryFailure ()



    //--------------------------------------------------------------------------
    public final boolean isGoogleServiceConnected() {
      return true;
    } // end isGoogleServiceConnected ()






    // Little things.
//------------------------------------------------------------------------------
    public boolean isSubscriptionActive () {                        return false; }
    public boolean isSubscriptionDialogOpen () {                    return false; }
    public boolean isSubscriptionDetermined () {                    return true; }
    /**
     * Every product reports as consumable, whatever item type the store gave it.
     */
    public int getProductType (String p_productId) {                p_productId = getRealProductId(p_productId); return IAP.ANDROID_PRODUCT_TYPE_CONSUMABLE; }
    public void onAppStart () {}
    public void onAppStop () {}
    public void onIAPDestroy () {}
    public void openSubscriptionDialog () {}
    /**
     * Starts a full purchase rather than a lookup.
     */
    public void querySingleProduct (String p_productId) { buyProduct(p_productId); }




    //--------------------------------------------------------------------------
    public final int getIAPId () {
        return IAP.IAP_PROVIDER_AMAZON;
    } // end getIAPId ()




    //--------------------------------------------------------------------------
    public void restoreUnclaimedItems () {
    } // end restoreUnclaimedItems ()




    //--------------------------------------------------------------------------
    public void setButtonCenterXY (int p_clipID) {
    } // end setButtonCenterXY



    //--------------------------------------------------------------------------
    public void setButtonVisible (int p_clipID) {
    } // end setButtonVisible




    //--------------------------------------------------------------------------
    public void printDebugInfoToConsole () {
        Debug.CONSOLE.logConsole ("Amazon...");
        Debug.CONSOLE.logConsole ("SUPPORTED=" + SUPPORTED);
        Debug.CONSOLE.logConsole ("SANDBOX=" + SANDBOX);

        Debug.CONSOLE.logConsole ("m_timeoutTimer=0x" + Integer.toHexString(m_timeoutTimer));
        Debug.CONSOLE.logConsole ("m_inventoryRetryTimer=0x" + Integer.toHexString(m_inventoryRetryTimer));
        Debug.CONSOLE.logConsole ("m_userId=" + m_userId);
    } // end printDebugInfoToConsole ()




    //--------------------------------------------------------------------------
    public void tick (int dt) {
        // When armed and expired, this reports the pending purchase as cancelled, then stops the
        // timer and clears the purchase state and id.
        if (m_timeoutTimer != IAP_SERVER_COMMUNICATION_DO_NOT_RETRY) {
            m_timeoutTimer -= dt;
            if (m_timeoutTimer <= 0) {
                GluJNI.iapCallbackEventS (IAP.IAP_CALLBACK_TRANSACTION_CANCELLED, 0, m_iosProductId);
                m_timeoutTimer = IAP_SERVER_COMMUNICATION_DO_NOT_RETRY;
                m_purchasingState = PURCHASING_STATE_NONE;
                m_iosProductId = null;
            } // end if
        } // end if

        // Retry the inventory request when its timer runs out.
        if (m_inventoryRetryTimer != IAP_CONNECT_DO_NOT_RETRY) {
            // Example: armed at 10000 with a dt of 16, it fires on the 625th tick, when the value
            // reaches exactly 0.
            m_inventoryRetryTimer -= dt;
            if (m_inventoryRetryTimer <= 0) {
                // Stopped before the request is sent, so a failed response can re-arm it from
                // scratch.
                m_inventoryRetryTimer = IAP_CONNECT_DO_NOT_RETRY;
                getInventoryFromServer ();
            } // end if
        } // end if

        // Delay the first purchase updates request.
        if (!m_purchaseUpdatesTriedOnce) {
            // Runs on the first tick only. The first purchase-updates request therefore waits
            // PURCHASE_UPDATES_FIRST_TRY_TIMER after ticking begins.
            m_purchaseUpdatesRetryTimer = PURCHASE_UPDATES_FIRST_TRY_TIMER;
            m_purchaseUpdatesTriedOnce = true;
        } // end if

        if (m_purchaseUpdatesRetryTimer != IAP_CONNECT_DO_NOT_RETRY) {
            m_purchaseUpdatesRetryTimer -= dt;
            // Fires only when SUPPORTED is set. If the timer expires first, it stays armed and
            // keeps dropping below zero, so the request goes out on the first tick after support
            // is confirmed. With dt 16 and support already known, 5000 expires on the 313th tick,
            // at 5008.
            if (m_purchaseUpdatesRetryTimer <= 0 && SUPPORTED) {
                m_purchaseUpdatesRetryTimer = IAP_CONNECT_DO_NOT_RETRY;
                PurchasingManager.initiatePurchaseUpdatesRequest (Offset.BEGINNING);
            } // end if
        } // end if

        // If our request has 'finished' by some means (successful or not)...
        if (m_purchasingState != PURCHASING_STATE_PURCHASE_SUCCEEDED) {
            // Failed or already entitled
            if (m_purchasingState == PURCHASING_STATE_PURCHASE_FAILED) {
                // Failed and already-entitled purchases reach the game as cancelled, not failed:
                // the same event a user cancel produces.
                GluJNI.iapCallbackEventS (IAP.IAP_CALLBACK_TRANSACTION_CANCELLED, 0, m_iosProductId);
                m_purchasingState = PURCHASING_STATE_NONE;
                m_iosProductId = null;
            } // end if failed
            else
            // Cancelled
            if (m_purchasingState == PURCHASING_STATE_PURCHASE_USER_CANCELLED) {
                GluJNI.iapCallbackEventS (IAP.IAP_CALLBACK_TRANSACTION_CANCELLED, 0, m_iosProductId);
                m_purchasingState = PURCHASING_STATE_NONE;
                m_iosProductId = null;
            } // end if cancelled
        } // end if purchasing process
    } // end tick ()

} // end class
