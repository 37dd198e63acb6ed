package com.brightcove.freewheel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
