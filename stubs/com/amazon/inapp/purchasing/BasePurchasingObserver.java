package com.amazon.inapp.purchasing;

import android.content.Context;

/** Part of the stand-in for the Amazon in-app purchasing SDK (see PurchasingManager). */
public class BasePurchasingObserver {
    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
