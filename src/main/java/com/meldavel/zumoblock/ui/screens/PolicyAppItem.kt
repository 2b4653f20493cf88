/*
 * Builds a lazy-list item lambda for apps without a limit, passing no limit and enabling the row
 * only when the policy allows blocking; a null policy disables every row.
 */
package com.meldavel.zumoblock.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.meldavel.zumoblock.blocking.SafePackagePolicy
import com.meldavel.zumoblock.model.SelectableApp
import com.meldavel.zumoblock.repository.UsageStatsResult

// Row content for apps without a limit; only apps the policy allows to block are enabled.
fun policyAppItem(
    items: List<SelectableApp>,
    editingPackage: MutableState<String?>,
    minutesInput: MutableState<String>,
    policy: MutableState<SafePackagePolicy?>,
    usage: MutableState<UsageStatsResult?>,
    limits: MutableState<Map<String, Int>>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val app = items[index]
    val currentPolicy = policy.value
    val canBlock = currentPolicy?.canBlock(app.packageName) == true
    val currentUsage = usage.value
    val edit = remember(editingPackage, app, minutesInput) {
        {
            // The remember keys are the state holders and the app, not their values, so the same
            // lambda survives state changes and reads limits only when tapped, leaving the input
            // empty if none exists.
            editingPackage.value = app.packageName
            minutesInput.value = limits.value[app.packageName]?.toString() ?: ""
        }
    }
    AppLimitRow(app, null, canBlock, currentUsage, edit)
}
