package org.jetbrains.compose.reload

import androidx.compose.runtime.Composable

/**
 * Shows the composable function [funName], without parameters, of the class [className].
 */
@Composable
expect fun linkUI(className: String, funName: String)
