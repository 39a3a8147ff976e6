// Plain stand-in for Play services' AdRequest (ad service, not rebuilt): built empty, carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
