/*
 * Loads the saved daily limits, the launcher apps and the safe-package policy once, then polls
 * today's usage and the blocking state until the coroutine is cancelled. It hands every result to
 * the caller through the setter lambdas and keeps no state of its own.
 */
package com.meldavel.zumoblock.ui.screens

import android.content.Context
import com.meldavel.zumoblock.blocking.BlockingAccess
import com.meldavel.zumoblock.blocking.SafePackagePolicy
import com.meldavel.zumoblock.blocking.SafePackageResolver
import com.meldavel.zumoblock.model.SelectableApp
import com.meldavel.zumoblock.repository.AppRepository
import com.meldavel.zumoblock.repository.DailyLimitsRepository
import com.meldavel.zumoblock.repository.FocusSessionRepository
import com.meldavel.zumoblock.repository.UsageStatsRepository
import com.meldavel.zumoblock.repository.UsageStatsResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun loadAppLimits(
    appContext: Context,
    repository: DailyLimitsRepository,
    focusRepository: FocusSessionRepository,
    setLoading: (Boolean) -> Unit,
    setLimits: (Map<String, Int>) -> Unit,
    setApps: (List<SelectableApp>) -> Unit,
    setPolicy: (SafePackagePolicy?) -> Unit,
    setLoadFailed: (Boolean) -> Unit,
    setUsage: (UsageStatsResult) -> Unit,
    setBlockingEnabled: (Boolean) -> Unit,
) {
    setLoading(true)
    // Clears any earlier failure so that a retry starts clean.
    setLoadFailed(false)
    try {
        setLimits(withContext(Dispatchers.IO) { repository.limits() })
        setApps(AppRepository.getInstalledLauncherApps(appContext))
        setPolicy(SafePackageResolver.resolve(appContext))
    } catch (exception: CancellationException) {
        throw exception
    } catch (error: RuntimeException) {
        setLoadFailed(true)
        // Limits or apps set before the error stay; only the policy is cleared.
        setPolicy(null)
    } finally {
        // Runs on success, failure and cancellation, so the loading flag never stays on.
        setLoading(false)
    }
    // Refresh usage and blocking state every 15 seconds.
    while (true) {
        val usageSnapshot = UsageStatsRepository.getTodayUsage(appContext)
        setUsage(usageSnapshot.result)
        // Blocking counts as enabled only when the service is on and consent is given.
        setBlockingEnabled(
            BlockingAccess.isEnabled(appContext) &&
                focusRepository.hasAccessibilityConsent()
        )
        // The loop has no exit, so cancellation at this suspension point is what ends it.
        delay(15_000L)
    }
}
