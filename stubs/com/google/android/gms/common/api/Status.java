// Plain stand-in for Play services' Status (Play services, not rebuilt).
package com.google.android.gms.common.api;

public final class Status {
    /**
     * Holds only a success flag, while Play services' Status carries a status code and message.
     */
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
