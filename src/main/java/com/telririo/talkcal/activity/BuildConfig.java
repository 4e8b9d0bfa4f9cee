package com.telririo.talkcal.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
