package com.telvevex.supercanteen;

public final class BuildConfig {

    public static final boolean DEBUG = true;
}
