package net.nornevo.view;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
