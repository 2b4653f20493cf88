/*
 * Lists the three focus duration modes: Preset, Custom and Schedule.
 */
package com.meldavel.zumoblock.model

enum class FocusDurationMode {
    Preset,
    Custom,
    Schedule,
}
