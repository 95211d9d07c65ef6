package com.zalvolin.szlakpiastowski;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
