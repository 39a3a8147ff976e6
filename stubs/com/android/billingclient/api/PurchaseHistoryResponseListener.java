// Plain stand-in for the Play billing library's history listener (billing service, not rebuilt).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases);
}
