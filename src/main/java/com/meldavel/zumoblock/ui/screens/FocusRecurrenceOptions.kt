/*
 * Renders the repeat settings for a focus block: one row of chips, one chip per FocusRecurrence
 * entry, and, when Weekly is chosen, a grid of weekday chips with a warning if no day is selected.
 * It holds no state. The chips reflect the caller's recurrence and selectedDays and report taps
 * through onRecurrenceChange and onDayToggle, so nothing changes until the caller updates those
 * values.
 */
package com.meldavel.zumoblock.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldavel.zumoblock.model.FocusRecurrence
import com.meldavel.zumoblock.ui.theme.electricCyan
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale

@Composable
internal fun FocusRecurrenceOptions(
    recurrence: FocusRecurrence,
    selectedDays: Set<DayOfWeek>,
    onRecurrenceChange: (FocusRecurrence) -> Unit,
    onDayToggle: (DayOfWeek) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Repeat", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) splits the row evenly among entries, so adding enum entries narrows every
            // chip instead of wrapping; labels show the raw enum name.
            FocusRecurrence.entries.forEach { item ->
                FilterChip(
                    selected = recurrence == item,
                    onClick = { onRecurrenceChange(item) },
                    label = { Text(item.name) },
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = electricCyan.copy(alpha = 0.12f),
                        selectedLabelColor = electricCyan,
                    ),
                )
            }
        }
        // For any other recurrence, selectedDays is not read and no day chips are shown.
        if (recurrence == FocusRecurrence.Weekly) {
            Text("Repeat on", style = MaterialTheme.typography.bodyMedium)
            // DayOfWeek runs Monday to Sunday, so chunked(4) yields rows Monday–Thursday and
            // Friday–Sunday.
            DayOfWeek.values().toList().chunked(4).forEach { rowDays ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Labels use the default locale's short name, for example "Mon" in English.
                    rowDays.forEach { day ->
                        FilterChip(
                            selected = day in selectedDays,
                            onClick = { onDayToggle(day) },
                            label = { Text(day.getDisplayName(TextStyle.SHORT, Locale.getDefault())) },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = electricCyan.copy(alpha = 0.12f),
                                selectedLabelColor = electricCyan,
                            ),
                        )
                    }
                    // Pad short rows so every chip keeps the same width
                    repeat(4 - rowDays.size) {
                        // The Friday–Sunday row gets 4 - 3 = 1 spacer.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
            // This is only a hint: nothing here stops an empty selection, so the caller must
            // reject it if needed.
            if (selectedDays.isEmpty()) {
                Text(
                    "Select at least one weekday.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
