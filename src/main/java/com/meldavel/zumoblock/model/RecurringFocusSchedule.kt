/*
 * Models a repeating daily or weekly time-of-day range and turns it into the next concrete window
 * in epoch milliseconds. isValid gates windowAtOrAfter, and crossesMidnight shapes both the
 * description's "(next day)" suffix and the end date of each window.
 */
package com.meldavel.zumoblock.model

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

data class RecurringFocusSchedule(
    val recurrence: FocusRecurrence,
    val startTime: LocalTime,
    val endTime: LocalTime,
    val weekdays: Set<DayOfWeek> = emptySet(),
) {
    val crossesMidnight: Boolean get() = endTime.isBefore(startTime)

    /**
     * A Once recurrence never qualifies, equal start and end times are rejected, and Weekly needs
     * at least one weekday.
     */
    val isValid: Boolean get() = recurrence != FocusRecurrence.Once &&
        startTime != endTime &&
        (recurrence == FocusRecurrence.Daily || weekdays.isNotEmpty())

    fun description(): String {
        val formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        val days = weekdays.sortedBy { it.value }
            .joinToString(", ") { it.getDisplayName(TextStyle.SHORT, Locale.getDefault()) }
        val head = if (recurrence == FocusRecurrence.Daily) "Daily" else "Weekly: $days"
        return "$head • ${startTime.format(formatter)}–${endTime.format(formatter)}" +
            if (crossesMidnight) " (next day)" else ""
    }

    fun windowAtOrAfter(nowMillis: Long, savedAtMillis: Long, zone: ZoneId = ZoneId.systemDefault()): FocusWindow? {
        if (!isValid) return null
        // The later of now and save time anchors the search, so no window ending before the
        // schedule was saved is returned.
        val localNow = Instant.ofEpochMilli(maxOf(nowMillis, savedAtMillis)).atZone(zone).toLocalDate()
        // Start one day back so a window that began yesterday and runs past midnight is still found.
        return (-1L..15L).asSequence().mapNotNull { offset ->
            val date = localNow.plusDays(offset)
            if (recurrence == FocusRecurrence.Weekly && date.dayOfWeek !in weekdays) return@mapNotNull null
            val endDate = if (crossesMidnight) date.plusDays(1) else date
            // At a daylight-saving overlap the start takes the earlier offset and the end the
            // later one, so the window is as wide as possible.
            val start = date.atTime(startTime).atZone(zone).withEarlierOffsetAtOverlap().toInstant().toEpochMilli()
            val end = endDate.atTime(endTime).atZone(zone).withLaterOffsetAtOverlap().toInstant().toEpochMilli()
            // For 22:00–06:00 saved at 23:00, the start is clipped to 23:00 and the window ends at
            // 06:00 the next day.
            if (end <= start || end <= maxOf(nowMillis, savedAtMillis)) null else FocusWindow(maxOf(start, savedAtMillis), end)
        }.firstOrNull()
    }
}
