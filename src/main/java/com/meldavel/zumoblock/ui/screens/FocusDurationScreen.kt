/*
 * Lets the user choose how long a focus session lasts: a preset length, custom hours and minutes,
 * or a schedule with recurrence, weekdays and times. Each edit builds a new SessionSetupState, by
 * copy or by a helper such as selectSchedule or updateCustomDuration. The UI changes only once the
 * caller stores that value and passes it back. The mode chips decide which of three input sections
 * is composed, and only the section for setup.durationMode exists at a time. The Start button lies
 * outside the scrolling column, so it stays at the bottom however long the schedule fields get.
 */
package com.meldavel.zumoblock.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldavel.zumoblock.model.FocusDurationMode
import com.meldavel.zumoblock.model.FocusRecurrence
import com.meldavel.zumoblock.model.SessionSetupState
import com.meldavel.zumoblock.model.focusDurationPresets
import com.meldavel.zumoblock.ui.screens.ComposableSingletonsFocusDurationScreen.BackIcon
import com.meldavel.zumoblock.ui.screens.ComposableSingletonsFocusDurationScreen.HoursLabel
import com.meldavel.zumoblock.ui.screens.ComposableSingletonsFocusDurationScreen.MinutesLabel
import com.meldavel.zumoblock.ui.theme.darkSurface
import com.meldavel.zumoblock.ui.theme.electricCyan

/**
 * Stateless: every edit goes to the caller through onSetupChange, and Start is enabled only while
 * the setup can start and the caller allows it.
 */
@Composable
fun FocusDurationScreen(
    setup: SessionSetupState,
    onSetupChange: (SessionSetupState) -> Unit,
    onBackClick: () -> Unit,
    onStartClick: () -> Unit,
    modifier: Modifier = Modifier,
    isStartEnabled: Boolean = true
) {
    // One colour set serves every chip on the screen, mode chips and preset chips alike, so any
    // selected chip gets the same cyan tint.
    val chipColors = FilterChipDefaults.filterChipColors(
        selectedContainerColor = electricCyan.copy(alpha = 0.12f),
        selectedLabelColor = electricCyan
    )
    // The outer column paints the gradient over the full screen and holds two parts: the scrolling
    // content and, below it, the pinned Start button.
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
        // weight(1f) gives this column all the height the button and the bottom spacer leave free,
        // and verticalScroll lets long schedule fields scroll inside that space.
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
                modifier = Modifier.size(40.dp).clip(CircleShape).background(darkSurface),
                content = BackIcon
            )
            Text(
                "Focus Duration",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.displayLarge.copy(fontSize = 32.sp)
            )
            // Counts selectedPackageNames as given by the caller; the wording stays "app(s)" for
            // every count, including 0.
            Text(
                "${setup.selectedPackageNames.size} app(s) will be blocked.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per FocusDurationMode entry, in declaration order. A new enum entry
                // gets a chip here automatically, but the when below, which covers each mode, also
                // needs a branch for it.
                FocusDurationMode.entries.forEach { mode ->
                    FilterChip(
                        selected = setup.durationMode == mode,
                        // Schedule keeps an existing schedule or starts one at the current minute.
                        onClick = {
                            onSetupChange(
                                if (mode == FocusDurationMode.Schedule) {
                                    setup.selectSchedule()
                                } else {
                                    // Preset and Custom change only durationMode. The preset
                                    // choice, the custom texts and the schedule stay in the state,
                                    // so switching back shows them again.
                                    setup.copy(durationMode = mode)
                                }
                            )
                        },
                        label = { Text(mode.name) },
                        colors = chipColors
                    )
                }
            }
            when (setup.durationMode) {
                FocusDurationMode.Preset -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is selected when its value equals presetDurationMinutes; a tap
                    // replaces that one field and leaves the mode as Preset.
                    focusDurationPresets.forEach { minutes ->
                        FilterChip(
                            selected = setup.presetDurationMinutes == minutes,
                            onClick = { onSetupChange(setup.copy(presetDurationMinutes = minutes)) },
                            label = { Text("$minutes min") },
                            colors = chipColors
                        )
                    }
                }

                FocusDurationMode.Custom -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Each field passes only its own input to updateCustomDuration, which
                        // leaves the other part unchanged; the field then shows whatever text that
                        // method stored.
                        OutlinedTextField(
                            value = setup.customHoursText,
                            onValueChange = { onSetupChange(setup.updateCustomDuration(hoursInput = it)) },
                            label = HoursLabel,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.weight(1f)
                        )
                        OutlinedTextField(
                            value = setup.customMinutesText,
                            onValueChange = { onSetupChange(setup.updateCustomDuration(minutesInput = it)) },
                            label = MinutesLabel,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // A null durationMinutes is treated as invalid custom input and brings up the
                    // range hint. Whether Start is enabled still depends on canStartFocus, not on
                    // this check.
                    if (setup.durationMinutes == null) {
                        Text(
                            "Enter from 1 minute up to 24 hours.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                FocusDurationMode.Schedule -> {
                    // Recurrence and day changes are applied even while schedule is null. The
                    // schedule fields below appear only once setup.schedule exists, which the
                    // Schedule chip arranges through selectSchedule.
                    FocusRecurrenceOptions(
                        recurrence = setup.recurrence,
                        selectedDays = setup.weeklyDays,
                        onRecurrenceChange = { onSetupChange(setup.copy(recurrence = it)) },
                        onDayToggle = { day ->
                            onSetupChange(
                                setup.copy(
                                    weeklyDays = if (day in setup.weeklyDays) {
                                        // A day already in weeklyDays is removed, and any other
                                        // day is added, so two taps on the same day give back the
                                        // original set.
                                        setup.weeklyDays - day
                                    } else {
                                        setup.weeklyDays + day
                                    }
                                )
                            )
                        }
                    )
                    setup.schedule?.let { schedule ->
                        // Only a one-off schedule has dates; a repeating one uses the times alone.
                        FocusScheduleFields(
                            schedule = schedule,
                            onScheduleChange = { onSetupChange(setup.copy(schedule = it)) },
                            showDates = setup.recurrence == FocusRecurrence.Once
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        // Disabled when either setup.canStartFocus or isStartEnabled is false; the second flag
        // lets the caller block starting for reasons the setup state does not hold.
        Button(
            onClick = onStartClick,
            enabled = setup.canStartFocus && isStartEnabled,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .height(56.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            Text("Start Focus", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(24.dp))
    }
}
