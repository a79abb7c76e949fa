package com.selsalix.amara;

/** Build constants: the languages the app offers, as locale codes and as names. */
public final class BuildConfig {
    public static final String[] LOCALES = {"my", "en"};
    public static final String[] LANGUAGES = {"myanmar", "english"};
}
