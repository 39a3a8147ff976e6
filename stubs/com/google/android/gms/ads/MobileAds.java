// Plain stand-in for Play services' MobileAds (ad service, not rebuilt): there is nothing to initialize.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Empty here; the library starts the ads SDK.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
