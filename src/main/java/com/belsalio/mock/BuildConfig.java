package com.belsalio.mock;

public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "es.serviciosdigitalesceuta.palcotv";

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "direct";

    public static final int VERSION_CODE = 117;

    public static final String VERSION_NAME = "1.116";

    public static final String BACKEND_URL = "https://backend.example";

    public static final String PASTEBIN_CONFIG_URL = "";

    public static final boolean PLAY_STORE_BUILD = false;
}
