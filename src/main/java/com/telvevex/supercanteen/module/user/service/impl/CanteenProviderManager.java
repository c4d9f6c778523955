/*
 * Holds one process-wide CanteenProvider in a static field that callers set, clear and read;
 * getCanteenProvider returns null until a provider is set or after it is cleared.
 */
package com.telvevex.supercanteen.module.user.service.impl;

import com.telvevex.supercanteen.module.user.service.CanteenProvider;

public class CanteenProviderManager {

    private final static String CURRENT_CANTEEN = "telvevex.current_canteen";

    private static CanteenProvider CANTEEN_PROVIDER;

    public static void setCanteenProvider(CanteenProvider canteenProvider) {
        CANTEEN_PROVIDER = canteenProvider;
    }

    public static void clearCanteenProvider() {
        CANTEEN_PROVIDER = null;
    }

    public static CanteenProvider getCanteenProvider() {
        return CANTEEN_PROVIDER;
    }

}
