/*
 * Static build constants: a web-support flag, the name, and two identical version strings.
 */
package org.jetbrains.compose;

@SuppressWarnings("unused")
public final class ComposeBuildConfig {

public static final Boolean isComposeWithWeb = true;

    public static final String VERSION = "0.5.0-build228";
    public static final String NAME = "compose";
    public static final String composeVersion = "0.5.0-build228";

    /**
     * Private constructor prevents instances, since every member is static.
     */
    private ComposeBuildConfig() {}
}
