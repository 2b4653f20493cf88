/*
 * Holds the immutable setup form for a focus session and derives whether it can start. Edits
 * return copies: updateCustomDuration turns hour and minute text into a checked total in
 * customDurationInput, and selectSchedule switches mode and seeds a schedule. durationMinutes,
 * recurringSchedule and canStartFocus read that state by durationMode.
 */
package com.meldavel.zumoblock.model

import java.time.DayOfWeek
import java.time.LocalDateTime

data class SessionSetupState(
    val selectedPackageNames: List<String> = emptyList(),
    val durationMode: FocusDurationMode = FocusDurationMode.Preset,
    val presetDurationMinutes: Int = 60,
    val customDurationInput: String = "",
    val schedule: FocusSchedule? = null,
    val recurrence: FocusRecurrence = FocusRecurrence.Once,
    val weeklyDays: Set<DayOfWeek> = emptySet(),
    val customHoursInput: String? = null,
    val customMinutesInput: String? = null
) {
    /**
     * Without typed hours text, splits the stored total, e.g. 90 gives 1; a non-numeric total
     * gives an empty string.
     */
    val customHoursText: String
        get() = customHoursInput ?: customDurationInput.toIntOrNull()?.div(60)?.toString().orEmpty()
    /**
     * Gives the remainder, e.g. 90 gives 30, or the raw stored text when it isn't a number.
     */
    val customMinutesText: String
        get() = customMinutesInput ?: customDurationInput.toIntOrNull()?.rem(60)?.toString() ?: customDurationInput

    // Empty input counts as zero; anything other than ASCII digits is rejected.
    private fun numberOrZero(value: String): Int? =
        if (value.isEmpty()) {
            0
        } else {
            value.takeIf { text ->
                text.all { it in '0'..'9' }
            }?.toIntOrNull()
        }

    fun updateCustomDuration(
        hoursInput: String = customHoursText,
        minutesInput: String = customMinutesText
    ): SessionSetupState {
        val hours = numberOrZero(hoursInput)
        val minutes = numberOrZero(minutesInput)
        // Both fields empty gives no total; 1 and 30 give 90, while 24 and 1 give 1441, past 1440,
        // so null.
        val totalMinutes = if (
            hours != null &&
            hours in 0..24 &&
            minutes != null &&
            minutes in 0..59 &&
            (hoursInput.isNotEmpty() || minutesInput.isNotEmpty())
        ) {
            (hours * 60 + minutes).takeIf { it in 1..1440 }
        } else {
            null
        }

        // Raw inputs are kept even when invalid, and an invalid total clears customDurationInput.
        return copy(
            customDurationInput = totalMinutes?.toString().orEmpty(),
            customHoursInput = hoursInput,
            customMinutesInput = minutesInput
        )
    }
    val isCustomDuration: Boolean
        get() = durationMode == FocusDurationMode.Custom

    val isScheduled: Boolean
        get() = durationMode == FocusDurationMode.Schedule

    /**
     * Built only for a scheduled, non-Once recurrence, keeping times of day and dropping dates.
     */
    val recurringSchedule: RecurringFocusSchedule?
        get() = schedule
            ?.takeIf { isScheduled && recurrence != FocusRecurrence.Once }
            ?.let {
                RecurringFocusSchedule(
                    recurrence = recurrence,
                    startTime = it.start.toLocalTime(),
                    endTime = it.end.toLocalTime(),
                    weekdays = weeklyDays
                )
            }

    val durationMinutes: Int?
        get() = when (durationMode) {
            FocusDurationMode.Custom -> customDurationInput
                .takeIf { text -> text.isNotEmpty() && text.all { it in '0'..'9' } }
                ?.toIntOrNull()
                ?.takeIf { it in 1..1440 }
            FocusDurationMode.Preset -> presetDurationMinutes.takeIf { it in focusDurationPresets }
            FocusDurationMode.Schedule -> null
        }

    /**
     * Needs a selected package, then a valid one-off schedule, recurring schedule or duration.
     */
    val canStartFocus: Boolean
        get() = selectedPackageNames.isNotEmpty() && when {
            isScheduled && recurrence == FocusRecurrence.Once -> schedule?.isValid() == true
            isScheduled -> recurringSchedule?.isValid == true
            else -> durationMinutes != null
        }

    /**
     * Keeps an existing schedule so switching modes doesn't reset it.
     */
    fun selectSchedule(now: LocalDateTime = LocalDateTime.now()): SessionSetupState =
        copy(
            durationMode = FocusDurationMode.Schedule,
            schedule = schedule ?: FocusSchedule.startingAt(now)
        )
}

val focusDurationPresets: List<Int> = listOf(30, 60, 120)
