/*
 * Holds a local start and end, reports whole minutes between them and is valid only when end
 * follows start.
 */
package com.meldavel.zumoblock.model

import java.time.Duration
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/** One explicitly bounded local focus period. */
data class FocusSchedule(
    val start: LocalDateTime,
    val end: LocalDateTime,
) {
    val durationMinutes: Long get() = Duration.between(start, end).toMinutes()

    fun isValid(): Boolean = end.isAfter(start)

    companion object {
        fun startingAt(now: LocalDateTime): FocusSchedule {
            // Dropping seconds makes 9:14:37 give a schedule from 9:14 to 10:14.
            val minuteStart = now.truncatedTo(ChronoUnit.MINUTES)
            return FocusSchedule(minuteStart, minuteStart.plusHours(1))
        }
    }
}
