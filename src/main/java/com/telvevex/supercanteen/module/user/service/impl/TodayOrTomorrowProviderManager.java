package com.telvevex.supercanteen.module.user.service.impl;

import com.telvevex.supercanteen.module.user.service.TodayOrTomorrowProvider;

public class TodayOrTomorrowProviderManager {

    private static TodayOrTomorrowProvider TODAY_OR_TOMORROW_PROVIDER;

    /**
     * The parameter name starts with a capital letter but is an ordinary argument; a null argument
     * has the same effect as clearing.
     */
    public static void setTodayOrTomorrowProvider(TodayOrTomorrowProvider TodayProvider) {
        TODAY_OR_TOMORROW_PROVIDER = TodayProvider;
    }

    public static void clearTodayOrTomorrowProvider() {
        TODAY_OR_TOMORROW_PROVIDER = null;
    }

    public static TodayOrTomorrowProvider getTodayOrTomorrowProvider() {
        return TODAY_OR_TOMORROW_PROVIDER;
    }

}
