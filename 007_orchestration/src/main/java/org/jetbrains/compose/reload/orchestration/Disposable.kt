/*
 * Declares a fun interface, so a lambda can supply its single dispose method.
 */
package org.jetbrains.compose.reload.orchestration

public fun interface Disposable {
    public fun dispose()
}
