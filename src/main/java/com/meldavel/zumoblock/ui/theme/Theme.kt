package com.meldavel.zumoblock.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val darkBackground = Color(0xFF030712)
val darkSurface = Color(0xFF1E293B)
val electricCyan = Color(0xFF22D3EE)

/**
 * The app is always dark: the screens draw their own dark gradients, with electricCyan as the
 * accent.
 */
@Composable
fun ZumoBlockTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = electricCyan,
            onPrimary = darkBackground,
            background = darkBackground,
            surface = darkSurface
        ),
        content = content
    )
}
