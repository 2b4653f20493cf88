/*
 * Holds the focus duration screen's back icon, hours and minutes labels and preview as lambdas
 * created once in one object. The preview passes, by position, a SessionSetupState built from a
 * one-item list holding "example.app" and then three no-op callbacks. Because of this, it must
 * track FocusDurationScreen's parameter order.
 */
package com.meldavel.zumoblock.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.meldavel.zumoblock.model.SessionSetupState

internal object ComposableSingletonsFocusDurationScreen {

    internal val BackIcon: @Composable () -> Unit = {
        BackIcon(
            tint = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.size(18.dp)
        )
    }

    internal val HoursLabel: @Composable () -> Unit = {
        Text(
            text = "Hours"
        )
    }

    internal val MinutesLabel: @Composable () -> Unit = {
        Text(
            text = "Minutes"
        )
    }

    // Preview content with a single sample app and no-op callbacks.
    internal val Preview: @Composable () -> Unit = {
        FocusDurationScreen(
            SessionSetupState(
                listOf("example.app")
            ),
            {},
            {},
            {}
        )
    }
}
