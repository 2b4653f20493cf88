/*
 * Orders apps by foreground usage and turns usage durations into short display labels.
 */
package com.meldavel.zumoblock.ui.screens

import com.meldavel.zumoblock.model.SelectableApp
import com.meldavel.zumoblock.repository.UsageStatsResult
import java.util.Locale
import java.util.concurrent.TimeUnit

fun sortAppsByUsage(apps: List<SelectableApp>, usage: UsageStatsResult?): List<SelectableApp> {
    // Any result that is not Available, including null, counts every app as 0 ms, so ties fall to
    // lowercase name, then package.
    val available = usage as? UsageStatsResult.Available
    return apps.sortedWith(
        compareByDescending<SelectableApp> { app ->
            available?.foregroundTimeFor(app.packageName) ?: 0L
        }.thenBy { app -> app.name.lowercase(Locale.ROOT) }.thenBy { app -> app.packageName },
    )
}

fun formatUsageDuration(durationMillis: Long): String {
    if (durationMillis <= 0L) return "Not used"
    val minutes = TimeUnit.MILLISECONDS.toMinutes(durationMillis)
    // Minutes are truncated, so 59,999 ms gives '< 1 min'.
    if (minutes == 0L) return "< 1 min"
    val hours = minutes / 60L
    val remainingMinutes = minutes % 60L
    // Example: 125 min gives '2 h 5 min'; 120 min gives '2 h'.
    return when {
        hours == 0L -> "$remainingMinutes min"
        remainingMinutes == 0L -> "$hours h"
        else -> "$hours h $remainingMinutes min"
    }
}
