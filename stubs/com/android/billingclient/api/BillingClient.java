// Plain stand-in for the Play billing library (billing service, not rebuilt). The connection sets up OK;
// the store answers unpaid: a purchase flow opens the store's purchase screen and ends without a purchase,
// and the purchase history holds only what a test's own recordPurchase call put there (the app never calls it).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final String ACTION_PURCHASE = "com.android.billingclient.api.PURCHASE";
    private static final String STORE = "billing_stand_in_history";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    // A test's own call: puts a purchase into the store's history
    public static void recordPurchase(Context context, Purchase purchase) {
        history(context).edit().putString(purchase.getOrderId(), purchase.getSku()).apply();
    }

    /**
     * Always reports OK, while the library binds to the store's billing service and can report an
     * error or a disconnect.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /**
     * Gives USER_CANCELED with a null list whatever happens on the screen it starts, where the
     * library reports the user's actual choice.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        activity.startActivity(new Intent(ACTION_PURCHASE)
                .putExtra("sku", params.getSku())
                .putExtra("type", params.getSkuType()));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener historyListener) {
        final List<Purchase> purchases = new ArrayList<>();
        for (java.util.Map.Entry<String, ?> entry : history(context).getAll().entrySet())
            purchases.add(new Purchase(entry.getKey(), String.valueOf(entry.getValue())));
        handler.post(new Runnable() {
            @Override
            public void run() {
                historyListener.onPurchaseHistoryResponse(BillingResponse.OK, purchases);
            }
        });
    }

    private static SharedPreferences history(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
