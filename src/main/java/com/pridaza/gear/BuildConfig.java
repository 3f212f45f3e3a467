package com.pridaza.gear;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
