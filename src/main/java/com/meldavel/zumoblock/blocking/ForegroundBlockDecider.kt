package com.meldavel.zumoblock.blocking

import com.meldavel.zumoblock.model.FocusSession

/**
 * Decides when a covered app is also sent to the home screen: once the overlay has stood over the
 * same blocked app for READ_TIME_MILLIS, long enough to read it. Times are elapsed realtime, so a
 * clock change can't shorten the wait.
 */
class ForegroundBlockDecider {
    private var coveredPackage: String? = null
    private var coveredSince = 0L
    private var lastSeenAt = 0L

    fun shouldReturnHome(
        packageName: String?,
        activeSession: FocusSession?,
        policy: SafePackagePolicy,
        now: Long,
        elapsedRealtimeMillis: Long,
        dailyLimitBlocking: Boolean,
    ): Boolean {
        val blocked = policy.canBlock(packageName) && (
            dailyLimitBlocking ||
                (activeSession?.isActiveAt(now) == true && packageName in activeSession.packageNames)
            )
        if (!blocked) {
            coveredPackage = null
            return false
        }
        // The overlay refreshes at least once a second while it stands; a longer gap means the app
        // was left and opened again, which starts a new reading time.
        if (packageName != coveredPackage || elapsedRealtimeMillis - lastSeenAt > MAX_REFRESH_GAP_MILLIS) {
            coveredPackage = packageName
            coveredSince = elapsedRealtimeMillis
        }
        lastSeenAt = elapsedRealtimeMillis
        if (elapsedRealtimeMillis - coveredSince < READ_TIME_MILLIS) return false
        // The next covering, even of the same app, gets its own reading time.
        coveredPackage = null
        return true
    }

    private companion object {
        const val READ_TIME_MILLIS = 10_000L
        const val MAX_REFRESH_GAP_MILLIS = 5_000L
    }
}
