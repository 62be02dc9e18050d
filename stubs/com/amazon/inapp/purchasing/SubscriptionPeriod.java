package com.amazon.inapp.purchasing;

import java.util.Date;

/** Part of the stand-in for the Amazon in-app purchasing SDK (see PurchasingManager). */
public final class SubscriptionPeriod {
    private final Date startDate;
    private final Date endDate;

    SubscriptionPeriod(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() { return startDate; }
    public Date getEndDate() { return endDate; }
}
