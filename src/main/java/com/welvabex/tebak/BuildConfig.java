package com.welvabex.tebak;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
