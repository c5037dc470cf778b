/*
 * Process-wide singleton holding one mutable TapConnectConfig. The reference is final and never
 * replaced, so callers change the returned object's fields in place, and the changes are seen
 * everywhere.
 */
package com.tapsdk.tapconnect;

import com.tapsdk.tapconnect.entity.TapConnectConfig;

/**
 * Holds the one TapConnectConfig that the game fills in before it shows the floating ball.
 */
public class TapConnectCore {
    private static final TapConnectCore INSTANCE = new TapConnectCore();

    private final TapConnectConfig tapConnectConfig = new TapConnectConfig();

    private TapConnectCore() {
    }

    public static TapConnectCore getInstance() {
        return INSTANCE;
    }

    public TapConnectConfig getTapConnectConfig() {
        return tapConnectConfig;
    }
}
