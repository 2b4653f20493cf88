package com.meldavel.zumoblock.blocking

/**
 * Follows which package's window is in front, from the service's window-state events.
 *
 * After awaitFreshWindow no earlier window counts: the next foreground is a window reported at or
 * after that time. A blockable app's event that only changes content is no new window, so a closing
 * app's late updates can't take the front again; a protected window can never be covered, so any of
 * its events ends the wait.
 */
class ForegroundWindowTracker {
    var packageName: String? = null
        private set
    private var freshFromUptime: Long? = null
    private var ignoredPackage: String? = null

    /**
     * The ignored package, when given, stays in front while the tracker waits, and its own events
     * neither replace it nor end the wait: its window is known to be the one still visible.
     */
    fun awaitFreshWindow(atUptime: Long, ignoringPackage: String? = null) {
        freshFromUptime = atUptime
        ignoredPackage = ignoringPackage
        packageName = ignoringPackage
    }

    /**
     * Returns whether the event was taken as the foreground window.
     */
    fun acceptWindow(
        packageName: String?,
        eventTime: Long,
        hasContentChanges: Boolean,
        protectedPackage: Boolean,
    ): Boolean {
        if (packageName.isNullOrBlank()) return false
        val freshFrom = freshFromUptime
        if (freshFrom != null) {
            if (packageName == ignoredPackage || eventTime < freshFrom) return false
            if (hasContentChanges && !protectedPackage) return false
            freshFromUptime = null
            ignoredPackage = null
        }
        this.packageName = packageName
        return true
    }
}
