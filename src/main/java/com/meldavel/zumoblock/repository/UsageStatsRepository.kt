/*
 * Reads usage data from the platform usage service for the current user and reports each answer as
 * available data, missing usage access, or unavailable. getTodayUsage replays raw activity and
 * device events through a DailyUsageAccumulator for the local day that contains a given instant.
 * getLastSevenDaysUsage returns aggregated foreground time per package over a rolling seven-day
 * window. Both methods run on the IO dispatcher and check usage access and user unlock before
 * querying. They check both again afterwards, so access revoked or a user locked during the query
 * yields no data. hasUsageAccess is the shared gate used before, after and inside error handling.
 */
package com.meldavel.zumoblock.repository

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.UserManager
import com.meldavel.zumoblock.model.DailyUsageAccumulator
import com.meldavel.zumoblock.model.LocalUsageDay
import com.meldavel.zumoblock.model.UsageActivityChange
import com.meldavel.zumoblock.model.UsageActivityEvent
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Centraliza consultas a UsageStatsManager.
 */
object UsageStatsRepository {
    suspend fun getTodayUsage(
        context: Context,
        nowMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): DailyUsageSnapshot = withContext(Dispatchers.IO) {
        val day = LocalUsageDay.containing(nowMillis, zone)
        // Local helper so every exit path stamps the same day and nowMillis onto its result.
        fun snapshot(result: UsageStatsResult) = DailyUsageSnapshot(
            day,
            nowMillis,
            result
        )

        if (!hasUsageAccess(context)) return@withContext snapshot(UsageStatsResult.AccessRequired)
        try {
            val userManager = context.getSystemService(UserManager::class.java)
            // A missing UserManager counts as locked, because the null-safe value is compared
            // against true.
            val userCredentialUnlocked = userManager?.isUserUnlocked == true
            if (!userCredentialUnlocked) return@withContext snapshot(UsageStatsResult.Unavailable)
            val manager = context.getSystemService(UsageStatsManager::class.java)
                ?: return@withContext snapshot(UsageStatsResult.Unavailable)

            // Inicia un día antes del inicio del día local para restaurar el
            // estado de las actividades que ya estaban abiertas.
            val queryStart = Instant.ofEpochMilli(day.startMillis)
                .atZone(zone)
                .toLocalDate()
                .minusDays(1)
                .atStartOfDay(zone)
                .toInstant()
                .toEpochMilli()
            // The window runs from the previous local midnight to nowMillis, so events from before
            // day.startMillis are also passed to the accumulator, which is the only part given the
            // day boundaries.
            val history = manager.queryEvents(queryStart, nowMillis)
                ?: return@withContext snapshot(UsageStatsResult.Unavailable)
            val accumulator = DailyUsageAccumulator(day)
            // One Event instance is reused and refilled by getNextEvent on each pass, so its
            // fields are copied into a new UsageActivityEvent before the next call.
            val event = UsageEvents.Event()

            while (history.hasNextEvent()) {
                history.getNextEvent(event)
                // Paused and stopped both map to Pause; screen off, keyguard, shutdown and startup
                // all map to Reset; every other event type is skipped.
                val change = when (event.eventType) {
                    UsageEvents.Event.ACTIVITY_RESUMED -> UsageActivityChange.Resume
                    UsageEvents.Event.ACTIVITY_PAUSED -> UsageActivityChange.Pause
                    UsageEvents.Event.SCREEN_NON_INTERACTIVE,
                    UsageEvents.Event.KEYGUARD_SHOWN -> UsageActivityChange.Reset
                    UsageEvents.Event.ACTIVITY_STOPPED -> UsageActivityChange.Pause
                    UsageEvents.Event.DEVICE_SHUTDOWN,
                    UsageEvents.Event.DEVICE_STARTUP -> UsageActivityChange.Reset
                    else -> null
                }
                if (change != null) {
                    // className is nullable here, so it is turned into an empty string for events
                    // that carry none.
                    accumulator.accept(
                        UsageActivityEvent(
                            packageName = event.packageName,
                            activityId = event.className.orEmpty(),
                            timestampMillis = event.timeStamp,
                            change = change
                        )
                    )
                }
            }

            // Rechecks access and unlock after reading; if either changed during iteration, the
            // gathered totals are dropped instead of returned.
            if (!hasUsageAccess(context)) return@withContext snapshot(UsageStatsResult.AccessRequired)
            if (userManager?.isUserUnlocked != true) {
                return@withContext snapshot(UsageStatsResult.Unavailable)
            }
            // Totals are taken at nowMillis, the same instant used to pick the day and stamp the
            // snapshot.
            snapshot(UsageStatsResult.Available(accumulator.totalsAt(nowMillis)))
        } catch (_: SecurityException) {
            // A SecurityException means AccessRequired only when access is now missing; with
            // access still granted it is reported as Unavailable.
            snapshot(
                if (hasUsageAccess(context)) UsageStatsResult.Unavailable
                else UsageStatsResult.AccessRequired
            )
        } catch (_: RuntimeException) {
            // Any other runtime failure from the system services becomes Unavailable.
            snapshot(UsageStatsResult.Unavailable)
        }
    }

    /**
     * Checks the usage-stats app op for this app's uid and package; only MODE_ALLOWED counts, so
     * every other mode returns false.
     */
    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(AppOpsManager::class.java) ?: return false
        val mode = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // unsafeCheckOpNoThrow is used from Android Q onward, where checkOpNoThrow is
                // deprecated.
                appOps.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(),
                    context.packageName
                )
            } else {
                @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(),
                    context.packageName
                )
            }
        } catch (_: SecurityException) {
            // A check that throws is treated the same as access not granted.
            return false
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    suspend fun getLastSevenDaysUsage(context: Context): UsageStatsResult =
        withContext(Dispatchers.IO) {
            if (!hasUsageAccess(context)) return@withContext UsageStatsResult.AccessRequired
            try {
                val userManager = context.getSystemService(UserManager::class.java)
                val userCredentialUnlocked = userManager?.isUserUnlocked == true
                if (!userCredentialUnlocked) {
                    return@withContext UsageStatsResult.Unavailable
                }
                val manager = context.getSystemService(UsageStatsManager::class.java)
                    ?: return@withContext UsageStatsResult.Unavailable
                val end = System.currentTimeMillis()
                // The window is a rolling 7 × 24 hours ending now, not aligned to local days: for
                // example, 15:00 seven days ago to 15:00 now.
                val start = end - TimeUnit.DAYS.toMillis(7)
                val stats = manager.queryAndAggregateUsageStats(start, end)
                    ?: return@withContext UsageStatsResult.Unavailable
                if (!hasUsageAccess(context)) {
                    return@withContext UsageStatsResult.AccessRequired
                }
                if (userManager?.isUserUnlocked != true) {
                    return@withContext UsageStatsResult.Unavailable
                }

                // Negative foreground times are clamped, so a package reporting -5 maps to 0.
                UsageStatsResult.Available(
                    foregroundTimeByPackage = stats.mapValues { (_, usage) ->
                        usage.totalTimeInForeground.coerceAtLeast(0L)
                    }
                )
            } catch (_: SecurityException) {
                if (hasUsageAccess(context)) {
                    UsageStatsResult.Unavailable
                } else {
                    UsageStatsResult.AccessRequired
                }
            } catch (_: IllegalStateException) {
                // Only SecurityException and IllegalStateException are caught here, so other
                // runtime exceptions reach the caller, unlike in getTodayUsage.
                UsageStatsResult.Unavailable
            }
        }
}
