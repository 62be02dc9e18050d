package com.amazon.inapp.purchasing;

/** Part of the stand-in for the Amazon in-app purchasing SDK (see PurchasingManager). */
public final class Item {
    public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

    private final ItemType itemType;
    private final String price;
    private final String title;

    Item(ItemType itemType, String price, String title) {
        this.itemType = itemType;
        this.price = price;
        this.title = title;
    }

    public ItemType getItemType() { return itemType; }
    public String getPrice() { return price; }
    public String getTitle() { return title; }
}
