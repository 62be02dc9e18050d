package com.amazon.inapp.purchasing;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stand-in for the Amazon in-app purchasing SDK, as its sandbox. The user id and the catalogue
 * come from the sandbox test-client file, &lt;external storage&gt;/amazon.testclient.json:
 * {"userId": "...", "items": {"sku": {"itemType": "CONSUMABLE", "price": "0.99", "title": "..."}}}.
 * Every answer reaches the observer on the main thread. It answers unpaid: a purchase fails, so
 * purchase updates list nothing bought. Only test code, in this package, sets {@link #paid}.
 */
public final class PurchasingManager {
    static boolean paid = false;
    static final Set<Receipt> bought = new HashSet<Receipt>();

    private static BasePurchasingObserver sObserver;
    private static int sLastRequestId = 0;

    private PurchasingManager() {
    }

    public static void registerObserver(final BasePurchasingObserver observer) {
        sObserver = observer;
        // Always reports sandbox mode as true, whereas the real SDK reports false in production.
        answer(new Runnable() { public void run() { observer.onSdkAvailable(true); } });
    }

    public static String initiateGetUserIdRequest() {
        String requestId = nextRequestId();
        JSONObject client = testClient();
        final GetUserIdResponse response = client == null
                ? new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.FAILED, null)
                : new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, client.optString("userId"));
        final BasePurchasingObserver observer = sObserver;
        answer(new Runnable() { public void run() { observer.onGetUserIdResponse(response); } });
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        ItemDataResponse.ItemDataRequestStatus status = ItemDataResponse.ItemDataRequestStatus.FAILED;
        Map<String, Item> items = new HashMap<String, Item>();
        JSONObject client = testClient();
        if (client != null) {
            status = ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL;
            for (String sku : skus) {
                Item item = catalogueItem(client, sku);
                if (item == null) {
                    status = ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
                } else {
                    items.put(sku, item);
                }
            }
        }
        final ItemDataResponse response = new ItemDataResponse(status, items);
        final BasePurchasingObserver observer = sObserver;
        answer(new Runnable() { public void run() { observer.onItemDataResponse(response); } });
        // Unlike the real SDK, this id is drawn after the answer is built, and the response
        // carries no id, so the two can't be matched.
        return nextRequestId();
    }

    public static String initiatePurchaseRequest(String sku) {
        String requestId = nextRequestId();
        Item item = catalogueItem(testClient(), sku);
        PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        Receipt receipt = null;
        if (item == null) {
            status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
        } else if (paid) {
            SubscriptionPeriod period = item.getItemType() == Item.ItemType.SUBSCRIPTION ? new SubscriptionPeriod(new Date(), null) : null;
            receipt = new Receipt(sku, item.getItemType(), "token-" + requestId, period);
            synchronized (bought) {
                bought.add(receipt);
            }
            status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
        }
        final PurchaseResponse response = new PurchaseResponse(requestId, status, receipt);
        final BasePurchasingObserver observer = sObserver;
        answer(new Runnable() { public void run() { observer.onPurchaseResponse(response); } });
        return requestId;
    }

    /**
     * The offset is ignored: every recorded receipt comes in one answer, whereas the real SDK
     * pages from the offset.
     */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        Set<Receipt> receipts;
        synchronized (bought) {
            receipts = new HashSet<Receipt>(bought);
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts);
        final BasePurchasingObserver observer = sObserver;
        answer(new Runnable() { public void run() { observer.onPurchaseUpdatesResponse(response); } });
        return nextRequestId();
    }

    private static synchronized String nextRequestId() {
        return Integer.toString(++sLastRequestId);
    }

    private static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The test-client file's contents, or null when it is missing or unreadable. */
    private static JSONObject testClient() {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), "amazon.testclient.json");
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static Item catalogueItem(JSONObject client, String sku) {
        JSONObject items = client == null ? null : client.optJSONObject("items");
        JSONObject item = items == null ? null : items.optJSONObject(sku);
        if (item == null) {
            return null;
        }
        return new Item(Item.ItemType.valueOf(item.optString("itemType", "CONSUMABLE")), item.optString("price"), item.optString("title"));
    }
}
