/*
 * Renders an editor for a FocusSchedule's start and end as tappable date and time fields, and
 * reports each edit by passing a copied schedule to onScheduleChange. Tapping a ScheduleField
 * stores which picker is wanted in saveable state. A DisposableEffect keyed on that state opens
 * the matching platform dialog and merges the chosen value into start or end. Dismissing the
 * dialog clears the state. With showDates false only time fields appear, and an end time earlier
 * than the start time is read as finishing the next day.
 */
package com.meldavel.zumoblock.ui.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.meldavel.zumoblock.model.FocusSchedule
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
fun FocusScheduleFields(
    schedule: FocusSchedule,
    onScheduleChange: (FocusSchedule) -> Unit,
    showDates: Boolean = true,
) {
    val context = LocalContext.current
    // Null means no dialog is open; because it is saveable, an open picker is reopened by the
    // effect after the activity is recreated.
    var picker by rememberSaveable { mutableStateOf<SchedulePicker?>(null) }
    val dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    // Follows the device's 24-hour setting, so 21:05 shows as "21:05" or "9:05 PM".
    val timeFormatter =
        DateTimeFormatter.ofPattern(if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a")

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each field gets weight 1, so the date and time fields split a row evenly; without dates
        // the time field fills the row.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            if (showDates) {
                ScheduleField(
                    label = "Start date",
                    value = schedule.start.format(dateFormatter),
                    modifier = Modifier.weight(1f),
                    onClick = { picker = SchedulePicker.StartDate },
                )
            }
            ScheduleField("Start time", schedule.start.format(timeFormatter), Modifier.weight(1f)) {
                picker = SchedulePicker.StartTime
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            if (showDates) {
                ScheduleField(
                    label = "End date",
                    value = schedule.end.format(dateFormatter),
                    modifier = Modifier.weight(1f),
                    onClick = { picker = SchedulePicker.EndDate },
                )
            }
            ScheduleField("End time", schedule.end.format(timeFormatter), Modifier.weight(1f)) {
                picker = SchedulePicker.EndTime
            }
        }
        // In time-only mode only identical times are rejected, because an end earlier than the
        // start is allowed as overnight, e.g. 22:00 to 06:00.
        val invalid = if (showDates) {
            !schedule.isValid()
        } else {
            schedule.start.toLocalTime() == schedule.end.toLocalTime()
        }
        if (invalid) {
            Text(
                if (showDates) {
                    "End must be after Start. For an overnight session, choose the next end date."
                } else {
                    "Choose different start and end times."
                },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (!showDates && schedule.end.toLocalTime().isBefore(schedule.start.toLocalTime())) {
            // Shown only in time-only mode when the end time precedes the start time, such as a
            // start of 23:00 and an end of 01:30.
            Text(
                "Ends the next day. Selected weekdays refer to the start day.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    picker?.let { active ->
        DisposableEffect(active, context) {
            val isStartField = active == SchedulePicker.StartDate || active == SchedulePicker.StartTime
            // The dialog callbacks use this value and the schedule as they were when the effect
            // started; later schedule changes do not rebuild an open dialog.
            val value = if (isStartField) schedule.start else schedule.end
            val dialog = when (active) {
                // DatePickerDialog months count from 0 while LocalDate months count from 1, so
                // picking March reports month 2 and becomes LocalDate.of(year, 3, day).
                SchedulePicker.StartDate, SchedulePicker.EndDate -> DatePickerDialog(
                    context,
                    android.R.style.Theme_Material_Dialog_Alert,
                    { _, year, month, day ->
                        val updated = value.with(LocalDate.of(year, month + 1, day))
                        onScheduleChange(if (isStartField) schedule.copy(start = updated) else schedule.copy(end = updated))
                    },
                    value.year,
                    value.monthValue - 1,
                    value.dayOfMonth,
                )

                // with(LocalTime) replaces only the time of day and keeps the date; because
                // LocalTime.of takes hour and minute, the seconds become zero.
                SchedulePicker.StartTime, SchedulePicker.EndTime -> TimePickerDialog(
                    context,
                    android.R.style.Theme_Material_Dialog_Alert,
                    { _, hour, minute ->
                        val updated = value.with(LocalTime.of(hour, minute))
                        onScheduleChange(if (isStartField) schedule.copy(start = updated) else schedule.copy(end = updated))
                    },
                    value.hour,
                    value.minute,
                    DateFormat.is24HourFormat(context),
                )
            }
            // Fires on both a confirmed choice and a cancel, and clearing picker ends this effect.
            dialog.setOnDismissListener { picker = null }
            dialog.show()
            onDispose {
                // The listener is removed before the dismiss call so this disposal does not set
                // picker to null when a different picker has just replaced it.
                dialog.setOnDismissListener(null)
                dialog.dismiss()
            }
        }
    }
}

/**
 * Outlined button with the label above the value and a minimum height of 76dp; the caller's
 * modifier carries the row weight.
 */
@Composable
private fun ScheduleField(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val fieldShape = RoundedCornerShape(12.dp)
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 76.dp),
        shape = fieldShape,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(label, style = MaterialTheme.typography.labelMedium)
            Text(value, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
