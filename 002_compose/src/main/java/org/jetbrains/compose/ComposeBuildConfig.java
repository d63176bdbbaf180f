/*
 * Static build constants: the version string, the name "compose", and a flag for web support.
 */
package org.jetbrains.compose;

public final class ComposeBuildConfig {
    public static final String VERSION = "0.5.0-build226";
    public static final String NAME = "compose";
    /**
     * Alias of VERSION, so both always hold the same string.
     */
    public static final String composeVersion = VERSION;
    public static final Boolean isComposeWithWeb = true;

    /**
     * A private constructor blocks instantiation, so only the static fields are used.
     */
    private ComposeBuildConfig() {}
}
