// Plain stand-in for Play services' OAuth Scope (sign-in service, not rebuilt).
package com.google.android.gms.common.api;

/**
 * Holds no scope string, unlike Play services' Scope, which is built from one.
 */
public final class Scope {
}
