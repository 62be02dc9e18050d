/*
 * No offset, isMore or revoked SKUs here, unlike the real SDK.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

/** Part of the stand-in for the Amazon in-app purchasing SDK (see PurchasingManager). */
public final class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final PurchaseUpdatesRequestStatus status;
    private final Set<Receipt> receipts;

    PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<Receipt> receipts) {
        this.status = status;
        this.receipts = receipts;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return status; }
    public Set<Receipt> getReceipts() { return receipts; }
}
