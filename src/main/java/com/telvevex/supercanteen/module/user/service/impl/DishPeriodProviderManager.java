/*
 * Holds one process-wide DishPeriodProvider in a static field; the getter returns null until a
 * provider is set or after clearDishPeriodProvider runs.
 */
package com.telvevex.supercanteen.module.user.service.impl;

import com.telvevex.supercanteen.module.user.service.DishPeriodProvider;

public class DishPeriodProviderManager {

    private static DishPeriodProvider DISH_PERIOD_PROVIDER;

    public static void setDishPeriodProvider(DishPeriodProvider dishPeriodProvider) {
        DISH_PERIOD_PROVIDER = dishPeriodProvider;
    }

    public static void clearDishPeriodProvider() {
        DISH_PERIOD_PROVIDER = null;
    }

    public static DishPeriodProvider getDishPeriodProvider() {
        return DISH_PERIOD_PROVIDER;
    }

}
