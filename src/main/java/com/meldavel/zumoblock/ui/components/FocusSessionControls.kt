/*
 * Shows a card with the current focus session's status, plus a consent dialog that asks before
 * accessibility-based blocking is turned on. FocusSessionStatus works out once whether the session
 * has not started yet at nowMillis. That single flag then picks the heading, the countdown target,
 * the button label and the start-time prefix. Nothing is stored here, so the countdown only moves
 * when the caller recomposes with a fresh nowMillis. Both composables send user actions back
 * through their callbacks and never change the session themselves.
 */
package com.meldavel.zumoblock.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.meldavel.zumoblock.model.FocusSession
import com.meldavel.zumoblock.ui.theme.darkSurface
import com.meldavel.zumoblock.ui.theme.electricCyan

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
fun FocusSessionStatus(
    session: FocusSession,
    nowMillis: Long,
    blockingEnabled: Boolean,
    onEndFocus: () -> Unit,
    onEnableBlocking: () -> Unit
) {
    // Computed once so that the heading, countdown, button label and start prefix all agree on the
    // session's phase.
    val upcoming = session.isUpcomingAt(nowMillis)
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        color = darkSurface
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = when {
                            // Branch order sets priority: an upcoming session reads "scheduled"
                            // even when blocking is off, and a paused state outranks the
                            // scheduled-active wording.
                            upcoming -> "Focus scheduled"
                            !blockingEnabled -> "Blocking paused"
                            session.isScheduled -> "Scheduled focus active"
                            else -> "Focus active"
                        },
                        color = electricCyan,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // Before the start, the countdown runs to startedAtMillis; after it, the
                    // session supplies the remaining time itself.
                    val remainingMillis = if (upcoming) {
                        session.startedAtMillis - nowMillis
                    } else {
                        session.remainingMillisAt(nowMillis)
                    }
                    // Rounds up to whole seconds so a partial second still shows, e.g. 1001 ms
                    // gives 2 s and 1000 ms gives 1 s.
                    val remaining = (remainingMillis + 999) / 1000
                    // At one hour or more the seconds are dropped: 3725 s shows "1 h 2 min", while
                    // 125 s shows "2 min 5 s".
                    val value = if (remaining >= 3600) {
                        "${remaining / 3600} h ${(remaining % 3600) / 60} min"
                    } else {
                        "${remaining / 60} min ${remaining % 60} s"
                    }
                    Text(
                        text = if (upcoming) "Starts in $value" else "$value remaining",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Button(onClick = onEndFocus) {
                    // Upcoming and recurring sessions both get the cancel wording, yet every label
                    // calls the same onEndFocus.
                    Text(if (upcoming || session.recurringSchedule != null) "Cancel schedule" else "End Focus")
                }
            }
            // Only recurring sessions add their schedule description under the countdown.
            session.recurringSchedule?.let {
                Text(
                    text = it.description(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (session.isScheduled) {
                // Uses the locale's short date-time style in the device's current time zone, and
                // is rebuilt on each recomposition.
                val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                    .withZone(ZoneId.systemDefault())
                // The "Next start" wording appears only for a recurring session that has not
                // begun; a running recurring session shows "Start:".
                val isNextStart = session.recurringSchedule != null && upcoming
                val prefix = if (isNextStart) "Next start: " else "Start: "
                Text(
                    text = "$prefix${formatter.format(Instant.ofEpochMilli(session.startedAtMillis))}\n" +
                        "End: ${formatter.format(Instant.ofEpochMilli(session.expiresAtMillis))}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // With blocking off, a notice and a button routed to onEnableBlocking appear below the
            // other details.
            if (!blockingEnabled) {
                Text(
                    text = "Accessibility access is off. Apps are not being blocked.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton(onClick = onEnableBlocking) { Text("Enable blocking") }
            }
        }
    }
}

/**
 * Has no state of its own: the caller decides when to show it. An outside tap and Cancel both call
 * onDismiss. Agreeing only calls onAgreeAndOpenSettings, so opening the settings screen is up to
 * the caller.
 */
@Composable
fun BlockingConsentDialog(
    onAgreeAndOpenSettings: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onAgreeAndOpenSettings) { Text("I agree, continue") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Allow accessibility-based blocking?") },
        text = {
            Text(
                "ZumoBlock uses Android Accessibility to detect foreground apps and send you back when a blocked app or site opens during Focus Mode. It does not report screen content to us or any LLM.\n\n" +
                    "Install Safeguard protects a practical vendor list, but Android does not provide a public API that can block every uninstall path completely. Disabling ZumoBlock or revoking accessibility access will stop blocking."
            )
        }
    )
}
