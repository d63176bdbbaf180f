package org.jetbrains.compose.reload.core

import java.io.Serializable

/** Identifies one window of the running application. */
data class WindowId(val value: String) : Serializable {
    override fun toString(): String = value
}
