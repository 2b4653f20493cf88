/*
 * Lists the kinds of change a usage activity event can report.
 */
package com.meldavel.zumoblock.model

enum class UsageActivityChange {
    Resume,
    Pause,
    Reset
}
