/*
 * Polls once a second until its coroutine is cancelled, reloading the saved session off the main
 * thread and refreshing Compose state for the session and for the usage-access, accessibility and
 * blocking flags. A revision counter read before each load lets writers elsewhere invalidate a
 * read that is still in flight.
 */
package com.meldavel.zumoblock

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.meldavel.zumoblock.blocking.BlockingAccess
import com.meldavel.zumoblock.model.FocusSession
import com.meldavel.zumoblock.repository.FocusSessionRepository
import com.meldavel.zumoblock.repository.UsageStatsRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class SessionPollingLoop(
    private val appContext: Context,
    private val focusRepository: FocusSessionRepository,
    private val sessionRevision: MutableIntState,
    private val isStarting: MutableState<Boolean>,
    private val savedSession: MutableState<FocusSession?>,
    private val nowMillis: MutableState<Long>,
    private val sessionLoaded: MutableState<Boolean>,
    private val usageAccessGranted: MutableState<Boolean>,
    private val accessibilityAccessGranted: MutableState<Boolean>,
    private val blockingEnabled: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        while (true) {
            // Captured before loading so that a bump to sessionRevision during the IO read can be
            // detected afterwards.
            val localRevision = sessionRevision.intValue
            val localNow = System.currentTimeMillis()
            val localSavedSession = withContext(Dispatchers.IO) {
                LoadSavedSession(focusRepository = focusRepository, now = localNow).invoke()
            }
            // Skip the result if the session changed or a start is in progress while loading.
            if (localRevision == sessionRevision.intValue && !isStarting.value) {
                savedSession.value = localSavedSession
                nowMillis.value = localNow
                sessionLoaded.value = true
            }
            // Permission flags are refreshed on every pass, even when the session result was
            // discarded.
            usageAccessGranted.value = UsageStatsRepository.hasUsageAccess(appContext)
            accessibilityAccessGranted.value = BlockingAccess.isEnabled(appContext)
            // Blocking counts as enabled only when the accessibility service is on and the
            // repository reports consent.
            blockingEnabled.value = accessibilityAccessGranted.value && focusRepository.hasAccessibilityConsent()
            delay(1_000)
        }
    }
}
