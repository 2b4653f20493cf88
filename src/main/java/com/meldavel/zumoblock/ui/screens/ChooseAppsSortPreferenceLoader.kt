package com.meldavel.zumoblock.ui.screens

import android.content.SharedPreferences

/**
 * Coroutine body that reads the persisted "most used first" sort preference,
 * defaulting to `true`.
 */
internal class ChooseAppsSortPreferenceLoader(
    private val sortPreferences: SharedPreferences,
) {
    /**
     * A missing key returns true, so ordering by most used is the default until a choice is saved.
     */
    suspend operator fun invoke(): Boolean =
        sortPreferences.getBoolean("most_used_first", true)

}
