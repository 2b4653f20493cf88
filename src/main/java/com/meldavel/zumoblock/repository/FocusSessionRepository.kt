/*
 * Keeps at most one focus session in SharedPreferences and rebuilds it on each read. Fixed
 * sessions from startSession and scheduleSession pass through saveSession, which stores exact
 * start and expiry and clears the recurring keys. scheduleRecurringSession instead stores the rule
 * and the save time, and removes the fixed expiry. savedSession sees a recurrence code, recomputes
 * the next window from the rule, and otherwise reads the stored times. A failed commit clears
 * every session key through cancelSession, while the consent flag lives in the same file and
 * survives cancellation.
 */
package com.meldavel.zumoblock.repository

import android.content.Context
import android.content.SharedPreferences
import com.meldavel.zumoblock.model.FocusRecurrence
import com.meldavel.zumoblock.model.FocusSession
import com.meldavel.zumoblock.model.FocusWindow
import com.meldavel.zumoblock.model.RecurringFocusSchedule
import java.time.DateTimeException
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZoneId

/** One local persistence boundary for Accessibility enforcement and UI recovery. */
class FocusSessionRepository(private val preferences: SharedPreferences) {
    fun savedSession(
        nowMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): FocusSession? {
        // An empty or missing package set means no session; every writer requires packages and
        // cancelSession removes them.
        val packages = preferences.getStringSet(PACKAGES, emptySet()).orEmpty().toSet()
        if (packages.isEmpty()) return null

        // 0 or missing means a fixed session, 1 daily and 2 weekly, matching the writer below; any
        // other code yields no session instead of falling back to fixed times.
        val recurrence = when (preferences.getLong(RECURRENCE, 0L)) {
            0L -> null
            1L -> FocusRecurrence.Daily
            2L -> FocusRecurrence.Weekly
            else -> return null
        }
        if (recurrence != null) {
            // The -1 default makes missing times fail the range check; stored values are
            // nano-of-day, e.g. 09:30 is 34_200_000_000_000.
            val startNanos = preferences.getLong(START_TIME, -1L)
            val endNanos = preferences.getLong(END_TIME, -1L)
            if (
                startNanos !in 0 until NANOS_PER_DAY ||
                endNanos !in 0 until NANOS_PER_DAY
            ) return null
            // Unknown weekday names are dropped silently, and an empty result is still passed to
            // the schedule.
            val weekdays = preferences.getStringSet(WEEKDAYS, emptySet()).orEmpty()
                .mapNotNull { name -> DayOfWeek.entries.firstOrNull { it.name == name } }
                .toSet()
            val schedule = RecurringFocusSchedule(
                recurrence = recurrence,
                startTime = LocalTime.ofNanoOfDay(startNanos),
                endTime = LocalTime.ofNanoOfDay(endNanos),
                weekdays = weekdays,
            )
            // For recurring sessions STARTED_AT holds the save time, not a window start; a date or
            // overflow error or a null window means no session.
            val window: FocusWindow = try {
                schedule.windowAtOrAfter(
                    nowMillis = nowMillis,
                    savedAtMillis = preferences.getLong(STARTED_AT, 0L),
                    zone = zone,
                )
            } catch (e: DateTimeException) {
                null
            } catch (e: ArithmeticException) {
                null
            } ?: return null
            // Start and expiry come from the computed window, since the recurring writer removes
            // EXPIRES_AT.
            return FocusSession(
                packageNames = packages,
                startedAtMillis = window.startMillis,
                expiresAtMillis = window.endMillis,
                isScheduled = true,
                recurringSchedule = schedule,
            )
        }

        val session = FocusSession(
            packageNames = packages,
            startedAtMillis = preferences.getLong(STARTED_AT, 0L),
            expiresAtMillis = preferences.getLong(EXPIRES_AT, 0L),
            isScheduled = preferences.getBoolean(SCHEDULED, false),
        )
        // An expired fixed session returns null here but its keys stay stored until cancelSession.
        return session.takeIf { it.isUnexpiredAt(nowMillis) }
    }

    /**
     * Also requires isActiveAt at the same instant, so a saved session that is not active yet can
     * give null here but not from savedSession.
     */
    fun activeSession(
        nowMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ) = savedSession(nowMillis, zone)?.takeIf { it.isActiveAt(nowMillis) }

    /**
     * Writes the session with commit and returns null if the write fails.
     */
    fun startSession(
        packageNames: Set<String>,
        durationMinutes: Int,
        nowMillis: Long = System.currentTimeMillis(),
    ): FocusSession? {
        // At most 1440 minutes is one day, so the product fits in a Long; addExact throws
        // ArithmeticException only if nowMillis is near Long.MAX_VALUE.
        require(durationMinutes in 1..1440)
        require(packageNames.isNotEmpty())

        val session = FocusSession(
            packageNames = packageNames.toSet(),
            startedAtMillis = nowMillis,
            expiresAtMillis = Math.addExact(nowMillis, durationMinutes.toLong() * 60_000L),
            isScheduled = false,
        )
        return saveSession(session)
    }

    fun scheduleSession(
        packageNames: Set<String>,
        startMillis: Long,
        endMillis: Long,
        nowMillis: Long = System.currentTimeMillis(),
    ): FocusSession? {
        require(packageNames.isNotEmpty())
        // The end must follow both start and now, but the start itself may already be past.
        require(endMillis > startMillis && endMillis > nowMillis)

        return FocusSession(
            packageNames = packageNames.toSet(),
            startedAtMillis = startMillis,
            expiresAtMillis = endMillis,
            isScheduled = true,
        ).let(::saveSession)
    }

    fun scheduleRecurringSession(
        packageNames: Set<String>,
        rule: RecurringFocusSchedule,
        nowMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): FocusSession? {
        require(packageNames.isNotEmpty())
        require(rule.isValid)
        // toSet gives the stored rule its own weekday set rather than the caller's.
        val schedule = rule.copy(weekdays = rule.weekdays.toSet())
        // Throws IllegalArgumentException when the rule has no window; the save time equals now
        // here, as savedSession later reads it back from STARTED_AT.
        val window = requireNotNull(
            schedule.windowAtOrAfter(
                nowMillis = nowMillis,
                savedAtMillis = nowMillis,
                zone = zone,
            ),
        )
        val session = FocusSession(
            packageNames = packageNames.toSet(),
            startedAtMillis = window.startMillis,
            expiresAtMillis = window.endMillis,
            isScheduled = true,
            recurringSchedule = schedule,
        )
        // Any recurrence other than Daily is written as code 2, read back as Weekly.
        val committed = preferences.edit()
            .putStringSet(PACKAGES, session.packageNames)
            .putLong(STARTED_AT, nowMillis)
            .remove(EXPIRES_AT)
            .putBoolean(SCHEDULED, true)
            .putLong(
                RECURRENCE,
                if (schedule.recurrence == FocusRecurrence.Daily) 1L else 2L,
            )
            .putLong(START_TIME, schedule.startTime.toNanoOfDay())
            .putLong(END_TIME, schedule.endTime.toNanoOfDay())
            .putStringSet(WEEKDAYS, schedule.weekdays.mapTo(mutableSetOf(), DayOfWeek::name))
            .commit()
        // Clears everything so a later read cannot return the session this write replaced, then
        // reports failure with null.
        if (!committed) {
            cancelSession()
            return null
        }
        return session
    }

    /**
     * Removing the recurring keys makes savedSession read code 0 and use the fixed times.
     */
    private fun saveSession(session: FocusSession): FocusSession? {
        val committed = preferences.edit()
            .putStringSet(PACKAGES, session.packageNames)
            .putLong(STARTED_AT, session.startedAtMillis)
            .putLong(EXPIRES_AT, session.expiresAtMillis)
            .putBoolean(SCHEDULED, session.isScheduled)
            .remove(RECURRENCE)
            .remove(START_TIME)
            .remove(END_TIME)
            .remove(WEEKDAYS)
            .commit()
        if (!committed) {
            cancelSession()
            return null
        }
        return session
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background;
     * CONSENT is left untouched.
     */
    fun cancelSession() {
        preferences.edit()
            .remove(PACKAGES)
            .remove(STARTED_AT)
            .remove(EXPIRES_AT)
            .remove(SCHEDULED)
            .remove(RECURRENCE)
            .remove(START_TIME)
            .remove(END_TIME)
            .remove(WEEKDAYS)
            .apply()
    }

    fun hasAccessibilityConsent(): Boolean = preferences.getBoolean(CONSENT, false)

    fun recordAccessibilityConsent() {
        preferences.edit().putBoolean(CONSENT, true).apply()
    }

    companion object {
        /**
         * Public so other code can open the same preferences file.
         */
        const val PREFERENCES_NAME = "focus_session"

        private const val PACKAGES = "blocked_packages"
        private const val STARTED_AT = "started_at"
        private const val EXPIRES_AT = "expires_at"
        private const val SCHEDULED = "scheduled"
        private const val CONSENT = "accessibility_consent"
        private const val RECURRENCE = "recurrence"
        private const val START_TIME = "recurring_start_time"
        private const val END_TIME = "recurring_end_time"
        private const val WEEKDAYS = "recurring_weekdays"
        /**
         * 24 × 60 × 60 × 1_000_000_000, the exclusive upper bound for nano-of-day values.
         */
        private const val NANOS_PER_DAY = 86_400_000_000_000L

        /**
         * The application context keeps the repository from holding an Activity.
         */
        fun from(context: Context): FocusSessionRepository = FocusSessionRepository(
            context.applicationContext.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE,
            ),
        )
    }
}
