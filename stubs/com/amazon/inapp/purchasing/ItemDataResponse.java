/*
 * Carries no request id or set of unavailable SKUs, unlike the real SDK's response.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;

/** Part of the stand-in for the Amazon in-app purchasing SDK (see PurchasingManager). */
public final class ItemDataResponse {
    public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

    private final ItemDataRequestStatus status;
    private final Map<String, Item> itemData;

    ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> itemData) {
        this.status = status;
        this.itemData = itemData;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() { return status; }
    public Map<String, Item> getItemData() { return itemData; }
}
