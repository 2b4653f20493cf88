package com.meldavel.zumoblock.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.meldavel.zumoblock.model.SelectableApp
import com.meldavel.zumoblock.repository.AppRepository
import com.meldavel.zumoblock.repository.UsageStatsRepository
import com.meldavel.zumoblock.repository.UsageStatsResult

import java.util.concurrent.CancellationException

/**
 * Coroutine body that enumerates installed launcher apps and queries the
 * last seven days of usage stats, then publishes the results to the
 * screen-level `MutableState` holders. On failure the app list is cleared,
 * the load is marked as failed and usage is reported as unavailable.
 */
internal class ChooseAppsDataLoader(
    private val context: Context,
    private val isLoading: MutableState<Boolean>,
    private val appLoadFailed: MutableState<Boolean>,
    private val usageStats: MutableState<UsageStatsResult?>,
    private val installedApps: MutableState<List<SelectableApp>>,
) {
    suspend operator fun invoke() {
        isLoading.value = true
        appLoadFailed.value = false
        // Clearing the stats first makes rows show the loading label rather than results from an
        // earlier load.
        usageStats.value = null
        try {
            try {
                val apps = AppRepository.getInstalledLauncherApps(context)
                val stats = UsageStatsRepository.getLastSevenDaysUsage(context)
                // State is written only after both queries return, so a failure in either never
                // publishes half of the results.
                installedApps.value = apps
                usageStats.value = stats
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the load propagates instead of being reported as a
                // failed load.
                throw error
            } catch (throwable: RuntimeException) {
                installedApps.value = emptyList()
                appLoadFailed.value = true
                usageStats.value = UsageStatsResult.Unavailable
            }
        } finally {
            // Runs on success, failure and cancellation alike, so the loading flag never stays
            // set.
            isLoading.value = false
        }
    }
}
