/*
 * Describes one store pack: its id, its display price and the resource ids of its title,
 * description, logo and background, all fixed at construction.
 */
package com.evlevan.crossdj.objects;

import com.evlevan.crossdj.InAppBillingManager;

/**
 * An in-app pack as the store lists it. Its owned state is asked from the billing service each
 * time.
 */
public class InAppDesc {

    /**
     * The key passed to InAppBillingManager.isPackPurchased, so it must match the id under which a
     * purchase is recorded.
     */
    private final String packId;
    private final int titleResourceId;
    private final int descResourceId;
    private final int logoResourceId;
    private final int backgroundResourceId;
    /**
     * Kept as a ready-to-show string, so its format and currency come from whoever builds the
     * pack.
     */
    private final String price;

    public InAppDesc(String packId, int titleResourceId, int descResourceId, int logoResourceId, int backgroundResourceId, String price) {
        this.packId = packId;
        this.titleResourceId = titleResourceId;
        this.descResourceId = descResourceId;
        this.logoResourceId = logoResourceId;
        this.backgroundResourceId = backgroundResourceId;
        this.price = price;
    }

    public String getPackId() {
        return packId;
    }

    public boolean isOwnedByUser() {
        return InAppBillingManager.isPackPurchased(packId);
    }

    public int getInAppTitleResourceId() {
        return titleResourceId;
    }

    public int getInAppDescResourceId() {
        return descResourceId;
    }

    public int getInAppLogoResourceId() {
        return logoResourceId;
    }

    public int getInAppBackgroundResourceId() {
        return backgroundResourceId;
    }

    public String getInAppPrice() {
        return price;
    }
}
