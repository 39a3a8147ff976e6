// Plain stand-in for Play services' AdListener (ad service, not rebuilt).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
