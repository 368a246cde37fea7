package com.dalrolor.weima.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
