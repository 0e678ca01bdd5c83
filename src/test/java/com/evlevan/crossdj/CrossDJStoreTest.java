/*
 * Checks the store screen's single pack in two states. While unowned, it shows a price, a
 * background as wide as the screen and an enabled row, and a purchase that is not completed leaves
 * it unowned. Once the billing service grants the pack and the activity resumes, the price is
 * blank but still visible and the row is disabled.
 */
package com.evlevan.crossdj;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;

import com.appworks.djmixonline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.billing.BillingService;

import static com.evlevan.crossdj.TestSupport.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrossDJStoreTest {

    @Test
    public void unownedPackSellsUnpaidAndABoughtOneShowsOwnedAndDisabled() {
        ActivityController<CrossDJStore> controller = Robolectric.buildActivity(CrossDJStore.class).setup();
        ListView list = controller.get().getListView();
        assertEquals(Arrays.asList("Advanced Audio"), rowTexts(list, R.id.InAppTitleTextView));
        assertEquals(Arrays.asList("€1.99"), rowTexts(list, R.id.InAppPriceTextView));
        View row = list.getChildAt(0);
        // The row's background bitmap is exactly as wide as the display.
        assertEquals(controller.get().getResources().getDisplayMetrics().widthPixels,
                ((BitmapDrawable) row.getBackground()).getBitmap().getWidth());
        assertTrue(list.getAdapter().isEnabled(0));

        list.performItemClick(row, 0, 0);
        assertEquals("The purchase of advanced_audio was not completed.", ShadowToast.getTextOfLatestToast());
        assertFalse(InAppBillingManager.isPackPurchased("advanced_audio"));

        // The grant is revoked in the finally block so that later tests start with the pack
        // unowned.
        BillingService.grantForTest("advanced_audio");
        try {
            // The pause and resume let the screen read ownership again before the checks.
            controller.pause().resume();
            assertEquals(Arrays.asList(""), rowTexts(list, R.id.InAppPriceTextView));
            assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.InAppPriceTextView).getVisibility());
            assertFalse(list.getAdapter().isEnabled(0));
        } finally {
            BillingService.revokeForTest("advanced_audio");
        }
    }
}
