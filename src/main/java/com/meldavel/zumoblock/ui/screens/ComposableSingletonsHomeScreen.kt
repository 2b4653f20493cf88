/*
 * Holds the home screen's row-scoped labels and its preview as lambdas created once in one object.
 * The preview calls HomeScreen by position with two no-op callbacks.
 */
package com.meldavel.zumoblock.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.meldavel.zumoblock.ui.theme.electricCyan

internal object ComposableSingletonsHomeScreen {

    /**
     * FontWeight.Medium overrides the weight of the bodyLarge style, so this label is bolder than
     * plain body text.
     */
    internal val AppLimitsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "App Limits",
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge
        )
    }

    internal val OpenSetupWizardLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Open Setup Wizard",
            color = electricCyan
        )
    }

    // Preview content with no-op callbacks.
    internal val Preview: @Composable () -> Unit = {
        HomeScreen(
            {},
            {}
        )
    }
}
