// Plain stand-in for Play services' ResultCallback (Play services, not rebuilt).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
