package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Result (play-services-basement): what a PendingResult yields.
 */
public interface Result {
    Status getStatus();
}
