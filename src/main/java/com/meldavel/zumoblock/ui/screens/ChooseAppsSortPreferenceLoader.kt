package com.meldavel.zumoblock.ui.screens

import android.content.SharedPreferences

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that reads the persisted "most used first" sort preference,
 * defaulting to `true`.
 */
internal class ChooseAppsSortPreferenceLoader(
    private val sortPreferences: SharedPreferences,
) : suspend CoroutineScope.() -> Boolean {
    /**
     * A missing key returns true, so ordering by most used is the default until a choice is saved.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        sortPreferences.getBoolean("most_used_first", true)

}
