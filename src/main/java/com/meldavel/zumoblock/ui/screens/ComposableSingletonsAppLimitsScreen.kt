/*
 * Holds the app limits screen's fixed UI pieces as composable lambdas in properties of one object,
 * so each lambda is created once and reused on every call. Each one draws a back icon or a single
 * text label, and its receiver type decides where it fits: RowScope for row content such as a
 * button's, LazyItemScope for a lazy list item.
 */
package com.meldavel.zumoblock.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.meldavel.zumoblock.ui.theme.electricCyan

internal object ComposableSingletonsAppLimitsScreen {

    /**
     * Calls the BackIcon composable with the current theme's onBackground color at 18 dp. The
     * color is read during composition, so it follows theme changes.
     */
    internal val BackIcon: @Composable () -> Unit = {
        BackIcon(
            tint = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.size(18.dp)
        )
    }

    internal val OpenUsageAccessLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Enable Usage Access",
            color = electricCyan
        )
    }

    internal val OpenAccessibilityLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Enable blocking",
            color = electricCyan
        )
    }

    /**
     * The padding, 12 dp above and 6 dp below, separates this heading from the list items around
     * it.
     */
    internal val OtherAppsHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Other Apps",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 12.dp, bottom = 6.dp)
        )
    }

    internal val LimitLabel: @Composable () -> Unit = {
        Text(
            text = "Minutes per day"
        )
    }

    /**
     * 1440 is 24 × 60, the number of minutes in a day, which matches the "Minutes per day" label.
     * This lambda only shows the range and checks nothing.
     */
    internal val LimitFormatHint: @Composable () -> Unit = {
        Text(
            text = "Enter a whole number from 1 to 1440."
        )
    }

    internal val SaveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Save"
        )
    }

    internal val RemoveLimitLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove limit"
        )
    }

    internal val CancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel"
        )
    }

    internal val EditLimitLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Edit"
        )
    }
}
