package com.evtenia.SchemataCAD_viewer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evtenia.SchemataCAD_viewer";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 262;
    public static final String VERSION_NAME = "1.87 - 9/2020";
}
