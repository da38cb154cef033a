package com.syrovan.client.yun;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
