package com.amazon.inapp.purchasing;

/** Part of the stand-in for the Amazon in-app purchasing SDK (see PurchasingManager). */
public final class Offset {
    public static final Offset BEGINNING = new Offset();

    private Offset() {
    }
}
