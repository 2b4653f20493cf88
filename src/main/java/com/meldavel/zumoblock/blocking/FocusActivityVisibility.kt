package com.meldavel.zumoblock.blocking

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether MainActivity is resumed. The activity sets it and the blocking service, in the same
 * process, collects it.
 */
object FocusActivityVisibility {
    private val resumed = MutableStateFlow(false)
    val isResumed: StateFlow<Boolean> = resumed.asStateFlow()

    fun setResumed(value: Boolean) {
        resumed.value = value
    }
}
