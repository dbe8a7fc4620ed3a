/*
 * Holds compile-time flags and the SDK version name.
 */
package com.zentedor.ape;

public final class APBuildConfig {

    public static final boolean DEV_INSTANCE = false;
    public static final boolean DEBUG = false;

    public static final String VERSION_NAME = "2.4.1-rc9";
}
