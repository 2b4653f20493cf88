/*
 * Holds one usage measurement for a day and decides whether an app has reached its daily limit.
 */
package com.meldavel.zumoblock.repository

import com.meldavel.zumoblock.model.LocalUsageDay

data class DailyUsageSnapshot(
    val day: LocalUsageDay,
    val measuredAtMillis: Long,
    val result: UsageStatsResult
) {
    /**
     * Returns true only if the measurement is at most 15 s old, now falls within the day, and
     * usage data is available. For example, a 30-minute limit needs at least 1,800,000 ms of
     * foreground time.
     */
    fun limitReached(
        packageName: String,
        limitMinutes: Int,
        nowMillis: Long
    ): Boolean = limitMinutes in 1..1440 &&
        nowMillis >= measuredAtMillis &&
        nowMillis < day.endMillis &&
        nowMillis >= day.startMillis &&
        nowMillis - measuredAtMillis <= MAXIMUM_MEASUREMENT_AGE_MILLIS &&
        (result as? UsageStatsResult.Available)?.foregroundTimeFor(packageName)
            ?.let { it >= limitMinutes * 60_000L } == true

    private companion object {
        const val MAXIMUM_MEASUREMENT_AGE_MILLIS = 15_000L
    }
}
