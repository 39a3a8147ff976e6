// Plain stand-in for Play services' Api token (Play services, not rebuilt).
package com.google.android.gms.common.api;

public final class Api {
}
