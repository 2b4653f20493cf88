@file:JvmName("SessionSetupStateKt")

package com.meldavel.zumoblock.model

/**
 * Preset durations in minutes; durationMinutes accepts only these.
 */
val focusDurationPresets: List<Int> = listOf(30, 60, 120)
