/*
 * Turns a session setup request into one repository call that either schedules a recurring
 * session, schedules a single timed window, or starts a session immediately. It returns whatever
 * session the repository produces.
 */
package com.meldavel.zumoblock

import com.meldavel.zumoblock.model.FocusSession
import com.meldavel.zumoblock.model.RecurringFocusSchedule
import com.meldavel.zumoblock.model.SessionSetupState
import com.meldavel.zumoblock.repository.FocusSessionRepository

internal class SaveFocusSession(
    private val requestedSetup: SessionSetupState,
    private val once: Boolean,
    private val focusRepository: FocusSessionRepository,
    private val packages: Set<String>,
    private val recurring: RecurringFocusSchedule?,
    private val startMillis: Long?,
    private val endMillis: Long?,
) {
    suspend operator fun invoke(): FocusSession? {
        return when {
            // Branches are checked in order, so once takes precedence over isScheduled:
            // isScheduled=true with once=true goes to the one-time branch. requireNotNull throws
            // IllegalArgumentException when the value a branch needs is missing.
            requestedSetup.isScheduled && !once -> focusRepository.scheduleRecurringSession(
                packageNames = packages,
                rule = requireNotNull(recurring),
            )
            once -> focusRepository.scheduleSession(
                packageNames = packages,
                startMillis = requireNotNull(startMillis),
                endMillis = requireNotNull(endMillis),
            )
            else -> focusRepository.startSession(
                packageNames = packages,
                durationMinutes = requireNotNull(requestedSetup.durationMinutes),
            )
        }
    }
}
