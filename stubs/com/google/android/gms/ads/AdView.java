// Plain stand-in for Play services' banner AdView (ad service, not rebuilt): a view that the layouts hold;
// loadAd records the request and nothing ever loads, since there is no ad network here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest pendingRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only keeps the request; the library fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
        pendingRequest = request;
    }

    public boolean isLoading() {
        return pendingRequest != null;
    }
}
