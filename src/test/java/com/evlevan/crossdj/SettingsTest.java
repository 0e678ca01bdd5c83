/*
 * Tests the settings screen's custom choice rows. Row 0 opens a market search, and row 1 closes
 * the screen with a result asking for a MIDI controller connection. Row 2 offers an in-app
 * purchase until the advanced_audio pack is owned. Once it is owned, row 2 shows two mix-mode
 * choices stored under audio_mix_mode. A change listener can veto a choice, and a Force control
 * re-enables a disabled preference. The pack grant is process-wide, so the second test revokes it
 * in a finally block.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.appworks.djmixonline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.billing.BillingService;

import static com.evlevan.crossdj.TestSupport.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Lays the list out first, so that the row views exist, then returns the container of that
     * row's choice widgets.
     */
    private static ViewGroup choices(SettingsActivity settings, int row) {
        ListView list = settings.getListView();
        rowTexts(list, android.R.id.title);
        return (ViewGroup) list.getChildAt(row).findViewById(R.id.choiceWidgetLayout);
    }

    @Test
    public void unpaidSettingsOpenTheMarketReturnTheMidiRequestAndOfferThePurchase() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        choices(settings, 0).findViewWithTag("FBLikeBtn").performClick();
        Intent market = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The like button must open a market search for the publisher as a view intent.
        assertEquals("market://search?q=pub:ExamplePublisher", market.getDataString());

        // While the pack is unowned, the audio row holds only the purchase button and the in-app
        // summary. A click that does not complete leaves a toast and the pack still unpurchased.
        ViewGroup audio = choices(settings, 2);
        assertEquals(1, audio.getChildCount());
        assertEquals(settings.getString(R.string.advanced_audio_in_app_summary),
                ((TextView) settings.getListView().getChildAt(2).findViewById(android.R.id.summary)).getText().toString());
        audio.findViewWithTag("AudioInApp").performClick();
        assertEquals("The purchase of advanced_audio was not completed.", ShadowToast.getTextOfLatestToast());
        assertFalse(InAppBillingManager.isPackPurchased("advanced_audio"));

        // The MIDI button ends settings with RESULT_OK and the connectToMidiController extra set
        // to true.
        choices(settings, 1).findViewWithTag("MidiCtrlBtn").performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("connectToMidiController", false));
    }

    @Test
    public void boughtAudioMixModeKeepsTheChoiceAndForceEnablesIt() {
        // The grant must come before the activity is built so the row renders as owned. Revoking
        // in the finally block keeps the other test's unpaid state.
        BillingService.grantForTest("advanced_audio");
        try {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            ViewGroup audio = choices(settings, 2);
            // Owned means two choices with the first selected by default. Picking the second
            // stores 1 and moves the selection.
            assertEquals(2, audio.getChildCount());
            assertTrue(audio.getChildAt(0).isSelected());
            audio.getChildAt(1).performClick();
            assertEquals(1, PreferenceManager.getDefaultSharedPreferences(settings).getInt("audio_mix_mode", -1));
            assertFalse(audio.getChildAt(0).isSelected());

            // A fresh activity must restore the stored choice 1 from preferences.
            settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            audio = choices(settings, 2);
            assertTrue(audio.getChildAt(1).isSelected());
            Preference audioMixMode = settings.findPreference("audio_mix_mode");
            // A change listener that returns false vetoes the click. Both the selection and the
            // stored value stay at 1.
            audioMixMode.setOnPreferenceChangeListener((preference, value) -> false);
            audio.getChildAt(0).performClick();
            assertTrue(audio.getChildAt(1).isSelected());
            assertEquals(1, PreferenceManager.getDefaultSharedPreferences(settings).getInt("audio_mix_mode", -1));

            // Disabling the preference must expose a Force control. Clicking it re-enables the
            // preference and redraws the row with its two choices and choice 1 still selected.
            audioMixMode.setEnabled(false);
            assertNotNull(audio.findViewWithTag("Force"));
            audio.findViewWithTag("Force").performClick();
            assertTrue(audioMixMode.isEnabled());
            audio = choices(settings, 2);
            assertEquals(2, audio.getChildCount());
            assertTrue(audio.getChildAt(1).isSelected());
        } finally {
            BillingService.revokeForTest("advanced_audio");
        }
    }
}
