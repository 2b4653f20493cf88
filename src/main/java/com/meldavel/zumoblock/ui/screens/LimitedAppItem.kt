/*
 * Builds a lazy-list item lambda that shows an app with its stored limit and, on tap, fills the
 * shared edit state.
 */
package com.meldavel.zumoblock.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.meldavel.zumoblock.model.SelectableApp
import com.meldavel.zumoblock.repository.UsageStatsResult

// Row content for apps that already have a limit; tapping a row starts editing its limit.
fun limitedAppItem(
    items: List<SelectableApp>,
    editingPackage: MutableState<String?>,
    minutesInput: MutableState<String>,
    limits: MutableState<Map<String, Int>>,
    usage: MutableState<UsageStatsResult?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val app = items[index]
    val limitMinutes = limits.value[app.packageName]
    val currentUsage = usage.value
    val edit = remember(editingPackage, app, minutesInput) {
        {
            // Limits are read at tap time rather than from the captured limitMinutes, because
            // limits is not a remember key and a changed limit must still pre-fill the input.
            editingPackage.value = app.packageName
            minutesInput.value = limits.value[app.packageName]?.toString() ?: ""
        }
    }
    AppLimitRow(app, limitMinutes, true, currentUsage, edit)
}
