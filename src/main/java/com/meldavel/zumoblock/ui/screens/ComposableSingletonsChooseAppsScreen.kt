/*
 * Holds the choose-apps screen's back icon, labels and preview as lambdas created once in one
 * object. The preview calls ChooseAppsScreen with positional arguments: an empty app list, a
 * two-parameter no-op callback and two more no-op callbacks. It therefore depends on that screen's
 * parameter order.
 */
package com.meldavel.zumoblock.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.meldavel.zumoblock.ui.theme.electricCyan

internal object ComposableSingletonsChooseAppsScreen {

    internal val BackIcon: @Composable () -> Unit = {
        BackIcon(
            tint = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Uses the same text and electricCyan color as the app limits screen's usage access label, but
     * is a separate instance.
     */
    internal val OpenUsageAccessLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Enable Usage Access",
            color = electricCyan
        )
    }

    internal val MostUsedLabel: @Composable () -> Unit = {
        Text(
            text = "Most Used"
        )
    }

    internal val AlphabeticalLabel: @Composable () -> Unit = {
        Text(
            text = "A–Z"
        )
    }

    // Preview content with no apps and no-op callbacks.
    internal val Preview: @Composable () -> Unit = {
        ChooseAppsScreen(
            emptyList(),
            { _, _ -> },
            {},
            {}
        )
    }
}
