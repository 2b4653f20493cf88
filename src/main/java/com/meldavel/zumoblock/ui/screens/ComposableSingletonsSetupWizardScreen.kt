/*
 * Holds the setup wizard screen's back icon and its "Back to Home" label as lambdas created once
 * in one object.
 */
package com.meldavel.zumoblock.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSetupWizardScreen {

    internal val BackIcon: @Composable () -> Unit = {
        BackIcon(
            tint = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The RowScope receiver lets this titleMedium label be used as the content of a row-based
     * slot.
     */
    internal val BackToHomeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Back to Home",
            style = MaterialTheme.typography.titleMedium
        )
    }
}
