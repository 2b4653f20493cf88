package com.meldavel.zumoblock.model

/** One absolute focus interval. */
data class FocusWindow(
    val startMillis: Long,
    val endMillis: Long,
)
