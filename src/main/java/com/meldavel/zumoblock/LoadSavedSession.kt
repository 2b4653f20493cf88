/*
 * Reads the stored focus session from the repository, passing along the timestamp fixed at
 * construction.
 */
package com.meldavel.zumoblock

import com.meldavel.zumoblock.model.FocusSession
import com.meldavel.zumoblock.repository.FocusSessionRepository

internal class LoadSavedSession(
    private val focusRepository: FocusSessionRepository,
    private val now: Long,
) {
    suspend operator fun invoke(): FocusSession? = focusRepository.savedSession(now)
}
