package com.fendenex.aqicn.airwidget.China;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
