package com.meldavel.zumoblock.blocking

import com.meldavel.zumoblock.model.FocusSession

/**
 * Decides what the overlay covers. Between dismissForNavigation and
 * resumeBlockingAfterNavigation nothing is covered, so the overlay can't return over the window the
 * user is leaving.
 */
class BlockingOverlayController(private val overlay: AccessibilityBlockingOverlay) {
    var visibleTarget: OverlayTarget? = null
        private set
    private var navigating = false

    /**
     * The overlay's own window reports this app's package. While the app's activity isn't resumed,
     * such an event can only come from the overlay.
     */
    fun isOwnOverlayEvent(eventPackage: String?, selfPackage: String, appIsResumed: Boolean): Boolean =
        eventPackage == selfPackage && !appIsResumed

    /**
     * Covers the foreground app until the session ends when the active session holds it, else
     * until dailyLimitResetAt when its limit is reached; otherwise removes the overlay. Returns
     * whether a timed overlay is up.
     */
    fun reconcile(
        foregroundPackage: String?,
        activeSession: FocusSession?,
        protectionPolicy: SafePackagePolicy?,
        now: Long,
        consentAllowsBlocking: Boolean,
        dailyLimitResetAt: Long?,
    ): Boolean {
        val target = when {
            navigating || foregroundPackage == null || !consentAllowsBlocking -> null
            protectionPolicy?.canBlock(foregroundPackage) != true -> null
            activeSession != null && foregroundPackage in activeSession.packageNames ->
                OverlayTarget(foregroundPackage, activeSession.expiresAtMillis)
            dailyLimitResetAt != null ->
                OverlayTarget(foregroundPackage, dailyLimitResetAt, BlockingReason.DailyLimit)
            else -> null
        }
        if (target == null) {
            clear()
            return false
        }
        overlay.show(target, now)
        visibleTarget = target
        return true
    }

    fun dismissForNavigation() {
        navigating = true
        clear()
    }

    fun resumeBlockingAfterNavigation() {
        navigating = false
    }

    fun clear() {
        visibleTarget = null
        overlay.hide()
    }
}
