package org.jetbrains.compose.reload

/**
 * Hot Reload version.
 */
const val HOT_RELOAD_VERSION = "1.0.0-dev.31.8"
