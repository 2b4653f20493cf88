/*
 * Renders a setup screen that shows whether usage access and accessibility access are granted, and
 * lets the user reach the matching Android Settings page for each. The caller supplies both grant
 * flags and all callbacks. The screen holds no permission state of its own, so a status changes
 * only when the caller recomposes it with new flag values. SetupWizardScreen lays out a scrolling
 * header, two SetupPermissionCard entries and a completion or hint message, with a back button
 * pinned below the scroll area. Each card hides its instructions and settings button once its flag
 * is true.
 */
package com.meldavel.zumoblock.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldavel.zumoblock.ui.theme.darkSurface
import com.meldavel.zumoblock.ui.theme.electricCyan

/**
 * Stateless entry point for the setup screen. The two permission paths work differently: the usage
 * card starts the settings intent itself, while the accessibility card hands control entirely to
 * onEnableAccessibility. The top arrow and the bottom button both call onBackClick, so the two
 * exits always behave the same.
 */
@Composable
fun SetupWizardScreen(
    usageAccessGranted: Boolean,
    accessibilityAccessGranted: Boolean,
    onEnableAccessibility: () -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read during composition so the usage-access lambda can later start an activity or show a
    // toast from it when clicked.
    val context = LocalContext.current
    // The horizontal padding sits on the outer column, so the scroll area and the pinned button
    // share the same side insets.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF0F172A), Color(0xFF090D16), Color(0xFF030712))
                )
            )
            .padding(horizontal = 20.dp)
    ) {
        // Scrollable content; the bottom button stays pinned below it
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Spacer(Modifier.height(8.dp))
            IconButton(
                onClick = onBackClick,
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(darkSurface)
            ) {
                Icon(Icons.Default.ArrowBack, "Back")
            }

            Text(
                "Setup Wizard",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.displayLarge.copy(fontSize = 32.sp)
            )
            Text(
                "Enable these permissions for usage tracking and app blocking. All processing stays on this device.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )

            SetupPermissionCard(
                title = "Usage Access",
                granted = usageAccessGranted,
                purpose = "Measures app foreground time for usage-based sorting and daily app limits.",
                instructions = "In Android Settings, select Zumo Block and enable “Permit access to app usage data”. Then return here.",
                buttonLabel = "Open Usage Access Settings",
                onOpenSettings = {
                    try {
                        // Some devices have no activity that handles this settings action. In that
                        // case startActivity throws ActivityNotFoundException, which is caught
                        // here so the tap does not crash the app.
                        context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                    } catch (_: ActivityNotFoundException) {
                        // Fallback feedback for the missing settings screen. The card stays in its
                        // not-granted state, so the button remains available to tap again.
                        Toast
                            .makeText(
                                context,
                                "Usage access settings are unavailable on this device.",
                                Toast.LENGTH_SHORT
                            )
                            .show()
                    }
                }
            )

            // The callback is passed through unchanged. Any disclosure, intent launch or error
            // handling for accessibility is the caller's job, unlike the usage card above.
            SetupPermissionCard(
                title = "Accessibility",
                granted = accessibilityAccessGranted,
                purpose = "Detects the opened app and displays the blocking overlay. Screen text, passwords and messages are never read.",
                instructions = "Read the disclosure, open Android Settings, then select “Zumo Block app blocking” under downloaded or installed apps. Turn on the service and confirm Android’s prompt.",
                buttonLabel = "Open Accessibility Settings",
                onOpenSettings = onEnableAccessibility
            )

            // The completion message needs both flags. With only one of them true, for example
            // usage granted and accessibility not, the else branch shows the hint text instead.
            if (usageAccessGranted && accessibilityAccessGranted) {
                Text(
                    "Setup Complete",
                    color = electricCyan,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    "Both permissions are granted. You can start a focus session or configure app limits.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                Text(
                    "Status updates automatically when you return from Android Settings. Permissions can be revoked there at any time.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Spacer(Modifier.height(8.dp))
        }
        // This button sits outside the weighted scroll column, so it stays visible however long
        // the card content grows.
        Button(
            onClick = onBackClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .height(56.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            Text("Back to Home")
        }
        // Bottom gap below the pinned button, kept outside the scroll area.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Stateless card for one permission. It always shows the title, the status label and the purpose.
 * Its instructions and action button appear only while granted is false, so a granted permission
 * offers no shortcut back to its settings page.
 */
@Composable
private fun SetupPermissionCard(
    title: String,
    granted: Boolean,
    purpose: String,
    instructions: String,
    buttonLabel: String,
    onOpenSettings: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = darkSurface
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge)
            // The status text and its colour switch together on granted: true gives "Granted" in
            // electricCyan, and false gives "Not granted" in onSurfaceVariant.
            Text(
                if (granted) "Granted" else "Not granted",
                color = if (granted) electricCyan else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge
            )
            Text(purpose, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // Once granted turns true, this block leaves the composition on the next
            // recomposition, and the card shrinks to its title, status and purpose.
            if (!granted) {
                Text(instructions, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Button(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth()) {
                    Text(buttonLabel)
                }
            }
        }
    }
}
