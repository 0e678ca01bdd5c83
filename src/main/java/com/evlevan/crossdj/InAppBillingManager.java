/*
 * Passes ownership checks straight to the billing service, and tells the user with a long toast
 * when the service reports a purchase as not completed.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.widget.Toast;

import standin.billing.BillingService;

/**
 * Buys the in-app packs through the app store's billing service and tells which are owned.
 */
public class InAppBillingManager {

    public static boolean isPackPurchased(String packId) {
        return BillingService.isOwned(packId);
    }

    public void buyInapp(String packId, Activity activity) {
        if (!BillingService.purchase(packId)) {
            Toast.makeText(activity, "The purchase of " + packId + " was not completed.", Toast.LENGTH_LONG).show();
        }
    }
}
