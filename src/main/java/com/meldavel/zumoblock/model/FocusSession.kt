/*
 * Ties a package set to start and expiry instants and classifies any moment as active, upcoming or
 * neither.
 */
package com.meldavel.zumoblock.model

data class FocusSession(
    val packageNames: Set<String>,
    val startedAtMillis: Long,
    val expiresAtMillis: Long,
    val isScheduled: Boolean = false,
    val recurringSchedule: RecurringFocusSchedule? = null,
) {
    fun isUnexpiredAt(nowMillis: Long): Boolean {
        // A session with no packages, or whose expiry is not after its start, is never unexpired,
        // hence never active or upcoming either.
        return packageNames.isNotEmpty() && expiresAtMillis > startedAtMillis && nowMillis < expiresAtMillis
    }

    fun isActiveAt(nowMillis: Long): Boolean {
        return isUnexpiredAt(nowMillis) && nowMillis >= startedAtMillis
    }

    fun isUpcomingAt(nowMillis: Long): Boolean {
        return isUnexpiredAt(nowMillis) && nowMillis < startedAtMillis
    }

    fun remainingMillisAt(nowMillis: Long): Long {
        // Upcoming and ended sessions report zero remaining time.
        return if (isActiveAt(nowMillis)) (expiresAtMillis - nowMillis).coerceAtLeast(0L) else 0L
    }
}
