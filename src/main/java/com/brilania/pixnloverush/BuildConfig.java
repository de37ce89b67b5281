package com.brilania.pixnloverush;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
