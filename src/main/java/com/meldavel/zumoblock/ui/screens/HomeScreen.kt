/*
 * Builds the home screen as one scrolling column with the app title, a status card and the two
 * main buttons. The card turns the session flags into a single status line and each access flag
 * into a Granted or Not granted line. It adds a setup-guide link while either access is missing.
 * Every parameter except the two click handlers has a default, either false or a no-op, so a
 * caller that passes nothing sees no session and both accesses missing.
 */
package com.meldavel.zumoblock.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldavel.zumoblock.ui.screens.ComposableSingletonsHomeScreen.AppLimitsLabel
import com.meldavel.zumoblock.ui.screens.ComposableSingletonsHomeScreen.OpenSetupWizardLabel
import com.meldavel.zumoblock.ui.theme.darkSurface
import com.meldavel.zumoblock.ui.theme.electricCyan

/**
 * Shows only the flags it is given; the caller reloads them. A focus session starts by choosing
 * apps.
 */
@Composable
fun HomeScreen(
    onChooseAppsClick: () -> Unit,
    onAppLimitsClick: () -> Unit,
    modifier: Modifier = Modifier,
    isFocusSessionActive: Boolean = false,
    isFocusSessionScheduled: Boolean = false,
    hasUsageAccess: Boolean = false,
    hasAccessibilityAccess: Boolean = false,
    onOpenSetupGuide: () -> Unit = {}
) {
    // The whole column scrolls, buttons included, so on a short display the action buttons can
    // move out of view with the card.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF0F172A), Color(0xFF090D16), Color(0xFF030712))
                )
            )
            .padding(horizontal = 20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Spacer(Modifier.height(24.dp))
        Text(
            "Zumo Block",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.displayLarge.copy(fontSize = 32.sp)
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = darkSurface
        ) {
            // The status text checks the scheduled flag before the active flag, but its cyan
            // colour follows isFocusSessionActive alone, so the scheduled text is cyan whenever
            // the active flag is also set.
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A scheduled session is also a saved one, so the scheduled flag is checked first.
                Text(
                    when {
                        isFocusSessionScheduled -> "Focus session scheduled"
                        isFocusSessionActive -> "Focus session active"
                        else -> "No focus session"
                    },
                    color = if (isFocusSessionActive) electricCyan else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // Each access line only reports the flag it was given; the card makes no
                // permission query of its own.
                Text(
                    "Usage Access: ${if (hasUsageAccess) "Granted" else "Not granted"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    "Accessibility: ${if (hasAccessibilityAccess) "Granted" else "Not granted"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Shown while either access is missing and gone once both are granted. Its action
                // is onOpenSetupGuide, which does nothing by default.
                if (!hasUsageAccess || !hasAccessibilityAccess) {
                    TextButton(onClick = onOpenSetupGuide, content = OpenSetupWizardLabel)
                }
            }
        }
        // Always enabled, whatever the session or access flags say; any such check belongs to the
        // handler behind onChooseAppsClick.
        Button(
            onClick = onChooseAppsClick,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            Text("Start Focus Session", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        // AppLimitsLabel is passed directly as the button's content lambda, like the label of the
        // setup link above.
        OutlinedButton(
            onClick = onAppLimitsClick,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp),
            content = AppLimitsLabel
        )
        Spacer(Modifier.height(8.dp))
    }
}
