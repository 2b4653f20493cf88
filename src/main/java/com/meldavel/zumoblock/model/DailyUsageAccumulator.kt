/*
 * Tracks per-package foreground time within one local day from resume, pause and reset activity
 * events. Each package keeps a set of resumed activity ids: a visit starts when the set goes from
 * empty to non-empty and closes when it empties again, adding time clipped to the day's bounds to
 * the closed totals. totalsAt adds still-open visits up to a given moment without closing them, so
 * it can be called repeatedly.
 */
package com.meldavel.zumoblock.model

import kotlin.math.max
import kotlin.math.min

/**
 * Builds complete local-day foreground totals from activity transitions and open visits that began on the prior local day.
 */
class DailyUsageAccumulator(
    private val day: LocalUsageDay,
) {
    private val activities = mutableMapOf<String, LinkedHashSet<String>>()
    private val started = mutableMapOf<String, Long>()
    private val totals = mutableMapOf<String, Long>()

    fun accept(event: UsageActivityEvent) {
        if (event.change == UsageActivityChange.Reset) {
            // A reset closes every open visit at the reset time and forgets all resumed
            // activities, so later pauses for those ids are ignored.
            started.keys.toList().forEach { close(it, event.timestampMillis) }
            activities.clear()
            return
        }

        val packageName = event.packageName?.takeIf { it.isNotBlank() } ?: return
        when (event.change) {
            UsageActivityChange.Resume -> {
                val ids = activities.getOrPut(packageName) { linkedSetOf() }
                // Only the first resumed activity starts the clock: resume A at 100, resume B at
                // 200, pause A at 300 and pause B at 500 count 400 once.
                if (ids.isEmpty()) started[packageName] = event.timestampMillis
                ids += event.activityId
            }
            UsageActivityChange.Pause -> {
                val ids = activities[packageName] ?: return
                ids -= event.activityId
                if (ids.isEmpty()) {
                    close(packageName, event.timestampMillis)
                    activities.remove(packageName)
                }
            }
            UsageActivityChange.Reset -> Unit
        }
    }

    fun totalsAt(nowMillis: Long): Map<String, Long> {
        val result = totals.toMutableMap()
        started.forEach { (packageName, startedAt) ->
            val elapsed = clippedDuration(startedAt, nowMillis)
            result[packageName] = result.getOrDefault(packageName, 0L) + elapsed
        }
        return result
    }

    private fun close(packageName: String, endedAt: Long) {
        val startedAt = started.remove(packageName) ?: return
        totals[packageName] = totals.getOrDefault(packageName, 0L) + clippedDuration(startedAt, endedAt)
    }

    private fun clippedDuration(startedAt: Long, endedAt: Long): Long {
        val start = max(startedAt, day.startMillis)
        val end = min(endedAt, day.endMillis)
        // A visit from 900 to 1300 in a day starting at 1000 counts 300; a visit wholly outside
        // the day yields 0 instead of a negative value.
        return (end - start).coerceAtLeast(0)
    }
}
