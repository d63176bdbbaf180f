/*
 * Thrown when a headless application fails to start or connect.
 */
package org.jetbrains.compose.reload.mcp

import org.jetbrains.compose.reload.InternalHotReloadApi

@InternalHotReloadApi
public class HeadlessStartException(message: String) : Exception(message)
