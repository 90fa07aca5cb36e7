package ru.bellevik.android.hxmreader2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
