/*
 * Robolectric tests of the ads and of the remove-ads purchase in MainActivity and the editor. Each
 * test gets an unlocked notes list from Phone, then drives menus, buttons and billing callbacks,
 * and checks the banners, the interstitial, the exit dialog, toasts and the "remove_ads"
 * preference. That preference is the state the tests share with the app. Setting it before a new
 * list is built turns ads off for that list and for its editor. settings() opens the settings
 * dialog through the menu, and message() reads an AlertDialog's text.
 */
package com.renrerix.notespassowrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The toast expected whenever the remove-ads product is granted, whether it comes from a
     * purchase or from a restore.
     */
    private static final String ADS_GONE = "Ads removed. Thank you!";

    /**
     * Clicks the settings menu item and returns the dialog shown last, so the click must open its
     * dialog synchronously.
     */
    private static Dialog settings(MainActivity list) {
        shadowOf(list).clickMenuItem(R.id.menu_setting);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the platform message view. A dialog without it makes findViewById return null, and the
     * call then throws.
     */
    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void bannersAndTheInterstitialAreRequestedUnlessAdsWereRemoved() throws Exception {
        ActivityController<MainActivity> list = Phone.unlockedList();
        AdView banner = list.get().findViewById(R.id.adView);
        assertTrue(banner.isLoading());
        assertTrue(list.get().interstitialAd.isLoaded());
        assertTrue(((AdView) Phone.newEditor(list).get().findViewById(R.id.adView)).isLoading());

        // The flag is written before a fresh list and editor are built, so that they read it.
        Phone.prefs().edit().putBoolean("remove_ads", true).apply();
        list = Phone.unlockedList();
        banner = list.get().findViewById(R.id.adView);
        // With ads removed, the banner is collapsed to a height of 1 rather than hidden, and no ad
        // is requested for it.
        assertEquals(1, banner.getLayoutParams().height);
        assertFalse(banner.isLoading());
        assertFalse(list.get().interstitialAd.isLoaded());
        AdView editorBanner = Phone.newEditor(list).get().findViewById(R.id.adView);
        assertEquals(1, editorBanner.getLayoutParams().height);
        assertFalse(editorBanner.isLoading());
    }

    @Test
    public void backShowsTheInterstitialThenAsksBeforeExiting() throws Exception {
        MainActivity list = Phone.unlockedList().get();
        // With ads on, back queues work on the main looper, and idling the looper brings up the
        // exit question.
        list.onBackPressed();
        ShadowLooper.idleMainLooper();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to exit?", message(exit));
        // Answering no closes the dialog and leaves the list running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(exit.isShowing());
        assertFalse(list.isFinishing());

        // A second back press finishes at once, with no dialog, so the question comes only once
        // per activity.
        list.onBackPressed();
        assertTrue(list.isFinishing());

        list = Phone.unlockedList().get();
        list.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(list.isFinishing());

        // With ads removed, back finishes immediately, with no idling and no dialog.
        Phone.prefs().edit().putBoolean("remove_ads", true).apply();
        list = Phone.unlockedList().get();
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void removeAdsSectionBuysThroughTheStoreAndOnlyItsProductRemovesAds() throws Exception {
        MainActivity list = Phone.unlockedList().get();
        Dialog settings = settings(list);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_remove_ads).getVisibility());
        settings.findViewById(R.id.remove_ads_button).performClick();
        // The remove button starts the store's purchase flow as an intent carrying the product id
        // and the in-app type. Idling afterwards shows that starting the flow grants nothing by
        // itself.
        Intent flow = shadowOf(list).getNextStartedActivity();
        assertEquals(BillingClient.ACTION_PURCHASE, flow.getAction());
        assertEquals("remove_ads_inapp", flow.getStringExtra("sku"));
        assertEquals("inapp", flow.getStringExtra("type"));
        ShadowLooper.idleMainLooper();
        assertFalse(Phone.prefs().getBoolean("remove_ads", false));

        // An OK response grants only the purchase whose product is remove_ads_inapp, so the other
        // product leaves the flag off.
        list.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(new Purchase("1", "other_product")));
        assertFalse(Phone.prefs().getBoolean("remove_ads", false));
        list.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(new Purchase("2", "remove_ads_inapp")));
        assertTrue(Phone.prefs().getBoolean("remove_ads", false));
        assertEquals(ADS_GONE, ShadowToast.getTextOfLatestToast());
        // A settings dialog opened after the purchase hides the remove-ads section.
        assertEquals(View.GONE, settings(list).findViewById(R.id.ll_remove_ads).getVisibility());

        // Even with the flag cleared again, a billing disconnect followed by a freshly opened
        // dialog still leaves the section hidden.
        Phone.prefs().edit().putBoolean("remove_ads", false).apply();
        list.purchaseListener.onBillingServiceDisconnected();
        assertEquals(View.GONE, settings(list).findViewById(R.id.ll_remove_ads).getVisibility());
    }

    @Test
    public void restorePurchaseReadsTheStoresHistory() throws Exception {
        MainActivity list = Phone.unlockedList().get();
        Dialog settings = settings(list);
        // Restore shows the removeAdsQuery view while the history query runs and hides it once the
        // looper is idled. An empty history leaves the flag off and shows no toast.
        settings.findViewById(R.id.remove_ads_restore).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.removeAdsQuery).getVisibility());
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, settings.findViewById(R.id.removeAdsQuery).getVisibility());
        assertFalse(Phone.prefs().getBoolean("remove_ads", false));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Once a purchase of the product is recorded in the billing client's history, restore
        // grants it just as a purchase does.
        BillingClient.recordPurchase(list, new Purchase("3", "remove_ads_inapp"));
        settings.findViewById(R.id.remove_ads_restore).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Phone.prefs().getBoolean("remove_ads", false));
        assertEquals(ADS_GONE, ShadowToast.getTextOfLatestToast());
    }
}
