/*
 * Declares the three compiler modes as enum constants: Mixed, ComposeOnly and PduiOnly.
 */
package org.jetbrains.compose

enum class CompilerMode { Mixed, ComposeOnly, PduiOnly }
