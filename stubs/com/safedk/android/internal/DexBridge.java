package com.safedk.android.internal;

import android.content.Context;

/**
 * Stand-in for SafeDK's DexBridge (com.safedk.android.internal.DexBridge), the hook the SafeDK
 * build plugin calls before Application.onCreate to start watching the ad SDKs. SafeDK is not
 * served and no ad SDK is in this build, so there is nothing to watch: the hook does nothing.
 */
public class DexBridge {

    private DexBridge() {
    }

    public static void appClassOnCreateBefore(Context context) {
    }
}
