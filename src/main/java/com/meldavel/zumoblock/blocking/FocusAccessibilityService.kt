/*
 * Blocks protected apps while a focus session is active or once an app's daily usage limit is
 * reached, by showing an overlay over that app and sometimes sending the user to the home screen.
 * On connect it opens two preference stores, builds the overlay and its controller, and rebuilds
 * the package policy whenever either store changes. Window-state events update a tracker of the
 * foreground package, and every event, refresh, timer tick and usage poll ends in
 * reconcileOverlay. That method asks the controller what to show, and starts or stops a one-second
 * countdown and a five-second usage poller. The overlay's buttons and dismissal feed back into the
 * same tracker and timers, so all mutable fields are read and written on the main thread.
 */
package com.meldavel.zumoblock.blocking

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.PowerManager
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast

import com.meldavel.zumoblock.MainActivity
import com.meldavel.zumoblock.R
import com.meldavel.zumoblock.model.LocalUsageDay
import com.meldavel.zumoblock.repository.DailyLimitsRepository
import com.meldavel.zumoblock.repository.DailyUsageSnapshot
import com.meldavel.zumoblock.repository.FocusSessionRepository
import com.meldavel.zumoblock.repository.UsageStatsRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FocusAccessibilityService : AccessibilityService() {
    /**
     * SupervisorJob keeps one failing child, such as a refresh, from cancelling the other jobs.
     * Main.immediate keeps every field write on the main thread, even after withContext(IO) blocks
     * return.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val homeDecider = ForegroundBlockDecider()

    private lateinit var limitsRepository: DailyLimitsRepository
    private lateinit var sessionRepository: FocusSessionRepository
    private lateinit var overlay: AccessibilityBlockingOverlay
    private lateinit var overlayController: BlockingOverlayController

    /**
     * Set true only after the repositories, overlay and controller exist. refreshPolicy and
     * reconcileOverlay return early while it is false.
     */
    private var connected: Boolean = false
    /**
     * Null means no package counts as protected or blockable. It is cleared while a refresh is
     * loading and after a failed refresh.
     */
    private var policy: SafePackagePolicy? = null
    private var refreshJob: Job? = null
    /**
     * Becomes true on the first refresh that reads both stores. Until then reconcileOverlay passes
     * no session and no consent.
     */
    private var preferencesReady: Boolean = false
    /**
     * Package name mapped to its daily limit in minutes, as read by dailyLimitResetAt.
     */
    private var limits: Map<String, Int> = emptyMap()
    private var appNames: Map<String, String> = emptyMap()
    private var appIcons: Map<String, Drawable?> = emptyMap()
    private var dailyUsageJob: Job? = null
    private var dailyUsage: DailyUsageSnapshot? = null
    private var countdownJob: Job? = null
    private var navigationJob: Job? = null
    private val foregroundWindows = ForegroundWindowTracker()
    private var activityVisibilityJob: Job? = null
    private var preferences: SharedPreferences? = null
    private var limitPreferences: SharedPreferences? = null
    /**
     * A change to any key in either store triggers a full refresh.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        refreshPolicy()
    }

    /**
     * May be null. Daily-limit checks and the usage poller then treat no app as foreground.
     */
    private val foregroundPackage: String?
        get() = foregroundWindows.packageName

    override fun onServiceConnected() {
        val connectedAtUptime = SystemClock.uptimeMillis()
        // The tracker is given the connect time. The same call follows every dismissal, HOME
        // action, interruption and unbind below.
        foregroundWindows.awaitFreshWindow(connectedAtUptime)
        cleanUpWindows()
        // Drops listeners from an earlier connection so a reconnect does not register them twice.
        preferences?.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        limitPreferences?.unregisterOnSharedPreferenceChangeListener(preferenceListener)

        val sharedLimitPreferences = getSharedPreferences(DailyLimitsRepository.PREFERENCES_NAME, Context.MODE_PRIVATE)
        limitPreferences = sharedLimitPreferences
        limitsRepository = DailyLimitsRepository(sharedLimitPreferences)
        val sharedPreferences = getSharedPreferences(FocusSessionRepository.PREFERENCES_NAME, Context.MODE_PRIVATE)
        preferences = sharedPreferences
        sessionRepository = FocusSessionRepository(sharedPreferences)
        // Labels fall back to the package name, and icons to null. Close goes home and Open
        // launches MainActivity. A dismissal resets the tracker, stops the poller and clears the
        // overlay.
        overlay = AccessibilityBlockingOverlay(
            service = this,
            labelFor = { packageName -> appNames[packageName] ?: packageName },
            iconFor = { packageName -> appIcons[packageName] },
            onCloseTapped = { navigateFromOverlay(false) },
            onOpenTapped = { navigateFromOverlay(true) },
            onDismissed = {
                foregroundWindows.awaitFreshWindow(SystemClock.uptimeMillis())
                stopDailyUsageMonitoring()
                cleanUpWindows()
            },
        )
        overlayController = BlockingOverlayController(overlay)
        connected = true

        activityVisibilityJob?.cancel()
        // While this app's activity is resumed, the tracker is reset with this app's package
        // passed as the one to ignore, and the overlay and poller are stopped. Any earlier
        // collector is cancelled first.
        activityVisibilityJob = serviceScope.launch {
            FocusActivityVisibility.isResumed.collect { resumed ->
                if (resumed) {
                    foregroundWindows.awaitFreshWindow(
                        atUptime = SystemClock.uptimeMillis(),
                        ignoringPackage = packageName,
                    )
                    cleanUpWindows()
                    stopDailyUsageMonitoring()
                }
            }
        }
        // Registered only after connected is true, so a change that fires at once can refresh.
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        sharedLimitPreferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        refreshPolicy()
    }

    /**
     * Clears the overlay and poller and drops the policy, so nothing is blocked until the reload
     * finishes. The previous refresh is cancelled so only the latest one writes the fields.
     */
    private fun refreshPolicy() {
        if (!connected) return
        cleanUpWindows()
        stopDailyUsageMonitoring()
        policy = null
        refreshJob?.cancel()

        refreshJob = serviceScope.launch {
            try {
                // Both stores are read off the main thread, and the session and the limits are
                // returned as a pair.
                val (protectedPackages, latestLimits) = withContext(Dispatchers.IO) {
                    val sessionPackages = sessionRepository.savedSession()?.packageNames.orEmpty()
                    sessionPackages to limitsRepository.limits()
                }
                limits = latestLimits
                // Labels and icons are loaded only for these packages. For example, session {a, b}
                // with limits {b: 30, c: 10} gives {a, b, c}.
                val visiblePackages = protectedPackages + limits.keys
                preferencesReady = true
                val latestPolicy = SafePackageResolver.resolve(this@FocusAccessibilityService)
                appNames = withContext(Dispatchers.IO) {
                    visiblePackages.associateWith { packageName ->
                        try {
                            packageManager.getApplicationLabel(
                                packageManager.getApplicationInfo(packageName, 0)
                            ).toString()
                        } catch (_: PackageManager.NameNotFoundException) {
                            // An uninstalled package is labelled with its own name.
                            packageName
                        }
                    }
                }
                appIcons = withContext(Dispatchers.IO) {
                    visiblePackages.associateWith { packageName ->
                        try {
                            packageManager.getApplicationIcon(packageName)
                        } catch (_: PackageManager.NameNotFoundException) {
                            null
                        } catch (_: RuntimeException) {
                            null
                        }
                    }
                }
                // The policy is published only after names and icons are loaded, so the reconcile
                // that follows can label the overlay.
                policy = latestPolicy
                reconcileOverlay()
            } catch (error: CancellationException) {
                // CancellationException is a RuntimeException. Without this rethrow, the next
                // catch would swallow the cancellation of a superseded refresh and clear the
                // overlay.
                throw error
            } catch (_: RuntimeException) {
                // Any other failure leaves nothing protected and removes the overlay.
                policy = null
                cleanUpWindows()
            }
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only window-state changes can move the foreground package. A null event also returns
        // here.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        if (!connected || !::overlayController.isInitialized) return
        val eventPackage = event.packageName?.toString()
        // Events raised by the overlay itself are dropped, so the overlay never becomes the
        // foreground package.
        if (overlayController.isOwnOverlayEvent(
                eventPackage = eventPackage,
                selfPackage = packageName,
                appIsResumed = FocusActivityVisibility.isResumed.value,
            )
        ) {
            return
        }
        // Read before acceptWindow so a change of package can be detected.
        val previousPackage = foregroundPackage
        // The tracker decides whether the event counts. It is told about content changes and
        // whether the policy protects the package.
        val accepted = foregroundWindows.acceptWindow(
            packageName = eventPackage,
            eventTime = event.eventTime,
            hasContentChanges = event.contentChangeTypes != 0,
            protectedPackage = policy?.isProtected(eventPackage) == true,
        )
        if (!accepted) return
        if (eventPackage != previousPackage) {
            // A new window is foreground; no pending navigation applies to it.
            navigationJob?.cancel()
            navigationJob = null
        }
        if (foregroundPackage != null) {
            // A live window is in front again, so blocking may resume.
            overlayController.resumeBlockingAfterNavigation()
        }
        reconcileOverlay()
    }

    /**
     * Every path ends here: events, refreshes, countdown ticks and usage polls. It first starts or
     * stops the poller, then lets the controller decide what to show.
     */
    private fun reconcileOverlay() {
        if (!connected || !::overlayController.isInitialized) return
        updateDailyUsageMonitoring()
        val now = System.currentTimeMillis()
        // Blocking needs both loaded preferences and stored consent.
        val consentAllowsBlocking = preferencesReady && sessionRepository.hasAccessibilityConsent()
        val session = if (preferencesReady) sessionRepository.activeSession(now) else null
        // Non-null only when the foreground app has reached today's limit.
        val dailyLimitResetAt = dailyLimitResetAt(now)
        val timedOverlay = overlayController.reconcile(
            foregroundPackage = foregroundPackage,
            activeSession = session,
            protectionPolicy = policy,
            now = now,
            consentAllowsBlocking = consentAllowsBlocking,
            dailyLimitResetAt = dailyLimitResetAt,
        )
        // When the controller reports true, the home decider may also send the user away. That
        // needs a loaded policy.
        if (timedOverlay) {
            policy?.let { protectionPolicy ->
                val shouldReturnHome = homeDecider.shouldReturnHome(
                    packageName = foregroundPackage,
                    activeSession = session,
                    policy = protectionPolicy,
                    now = now,
                    elapsedRealtimeMillis = SystemClock.elapsedRealtime(),
                    dailyLimitBlocking = dailyLimitResetAt != null,
                )
                if (shouldReturnHome) returnHome()
            }
        }
        val shouldTick = overlayController.visibleTarget != null
        if (shouldTick) {
            // An active countdown is kept, so repeated reconciles never stack timers. Each tick
            // reconciles again until no target is visible.
            if (countdownJob?.isActive != true) {
                countdownJob = serviceScope.launch {
                    while (isActive) {
                        // Refresh the visible overlay once per second.
                        delay(1000L)
                        reconcileOverlay()
                    }
                }
            }
        } else {
            countdownJob?.cancel()
            countdownJob = null
        }
    }

    /**
     * Returns the end of the current local day once the foreground app's limit is reached,
     * otherwise null.
     */
    private fun dailyLimitResetAt(now: Long): Long? {
        val packageName = foregroundPackage ?: return null
        val limitMinutes = limits[packageName] ?: return null
        val usage = dailyUsage ?: return null
        if (!UsageStatsRepository.hasUsageAccess(this)) return null
        // A snapshot from another day is ignored. For example, one polled before midnight gives
        // null after midnight until the next poll.
        if (usage.day != LocalUsageDay.containing(now)) return null
        return if (usage.limitReached(packageName, limitMinutes, now)) usage.day.endMillis else null
    }

    private fun updateDailyUsageMonitoring() {
        // The poller runs only while every check below holds, and each failed check also discards
        // the last snapshot.
        if (!connected || !preferencesReady || !sessionRepository.hasAccessibilityConsent()) {
            stopDailyUsageMonitoring()
            return
        }
        val packageName = foregroundPackage
        // The foreground app must be blockable under the policy and must have a limit.
        if (policy?.canBlock(packageName) != true || !limits.containsKey(packageName)) {
            stopDailyUsageMonitoring()
            return
        }
        if (!UsageStatsRepository.hasUsageAccess(this)) {
            stopDailyUsageMonitoring()
            return
        }
        val powerManager = getSystemService(PowerManager::class.java)
        // A missing PowerManager counts as not interactive.
        if (powerManager?.isInteractive != true) {
            stopDailyUsageMonitoring()
            return
        }
        val keyguardManager = getSystemService(KeyguardManager::class.java)
        // A missing KeyguardManager counts as locked.
        if (keyguardManager?.isKeyguardLocked != false) {
            stopDailyUsageMonitoring()
            return
        }
        // Only one poller runs at a time. It refreshes usage every 5 seconds while all of the
        // above still hold, and each pass re-checks them through reconcileOverlay. The poller is
        // dispatched rather than run at once, so this job is stored before its first pass
        // reconciles.
        if (dailyUsageJob?.isActive == true) return
        dailyUsageJob = serviceScope.launch(Dispatchers.Main) {
            while (isActive) {
                // Each pass replaces the snapshot before reconciling.
                dailyUsage = UsageStatsRepository.getTodayUsage(this@FocusAccessibilityService)
                reconcileOverlay()
                delay(5000L)
            }
        }
    }

    private fun stopDailyUsageMonitoring() {
        dailyUsageJob?.cancel()
        dailyUsageJob = null
        // Clearing the snapshot makes dailyLimitResetAt return null until the next poll.
        dailyUsage = null
    }

    private fun navigateFromOverlay(openApp: Boolean) {
        // Buttons do nothing when no target is visible.
        val target = overlayController.visibleTarget ?: return
        if (openApp) {
            // The overlay and countdown stop first, so a tick cannot redraw over the launch.
            overlayController.dismissForNavigation()
            countdownJob?.cancel()
            countdownJob = null
            navigationJob?.cancel()
            try {
                val intent = Intent(this, MainActivity::class.java).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    )
                    putExtra(MainActivity.EXTRA_OPEN_FOCUS_SESSION, true)
                }
                startActivity(intent)
            } catch (_: RuntimeException) {
                // If the launch throws, the fallback runs at once and no check is scheduled.
                openAppFallback(target)
                return
            }
            // Check that the app really came to the front; fall back otherwise.
            navigationJob = serviceScope.launch {
                delay(1000L)
                // If the blocked app is still in front after one second, the launch is treated as
                // failed.
                if (foregroundPackage == target.packageName) openAppFallback(target)
            }
        } else {
            // If HOME fails, the overlay is reconciled so it stays drawn over the window.
            if (!returnHome()) {
                reconcileOverlay()
            }
        }
    }

    /**
     * Stops the timers and the poller, then asks for HOME. It returns whether the system handled
     * the action.
     */
    private fun returnHome(): Boolean {
        // Read before the tracker is reset, so a failed HOME can ignore this package.
        val targetPackage = foregroundPackage
        foregroundWindows.awaitFreshWindow(SystemClock.uptimeMillis())
        countdownJob?.cancel()
        countdownJob = null
        navigationJob?.cancel()
        navigationJob = null
        stopDailyUsageMonitoring()
        val handled = performGlobalAction(GLOBAL_ACTION_HOME)
        if (handled) {
            // On success the overlay is hidden until the tracker accepts the next window.
            overlayController.dismissForNavigation()
        } else {
            // HOME failed; keep blocking the still-visible window.
            foregroundWindows.awaitFreshWindow(
                atUptime = SystemClock.uptimeMillis(),
                ignoringPackage = targetPackage,
            )
            overlayController.resumeBlockingAfterNavigation()
        }
        return handled
    }

    private fun openAppFallback(target: OverlayTarget) {
        val session = sessionRepository.activeSession()
        // The app is blocked again only if it is still in front, still blocked by the session or
        // by its daily limit, and blockable under the policy. The toast shows in that case.
        if (
            foregroundPackage == target.packageName &&
            (session?.packageNames?.contains(target.packageName) == true ||
                dailyLimitResetAt(System.currentTimeMillis()) != null) &&
            policy?.canBlock(target.packageName) == true
        ) {
            if (!returnHome()) {
                reconcileOverlay()
            }
            Toast.makeText(this, R.string.overlay_open_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Stops the countdown and any pending navigation check, and clears the overlay. The poller and
     * the policy are left as they are.
     */
    private fun cleanUpWindows() {
        countdownJob?.cancel()
        countdownJob = null
        navigationJob?.cancel()
        navigationJob = null
        // Guards calls made before onServiceConnected, such as from onInterrupt.
        if (::overlayController.isInitialized) overlayController.clear()
    }

    override fun onInterrupt() {
        cleanUpWindows()
        foregroundWindows.awaitFreshWindow(SystemClock.uptimeMillis())
        stopDailyUsageMonitoring()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Cleared first so in-flight callbacks return early. The scope stays alive, and a later
        // onServiceConnected relaunches its jobs.
        connected = false
        activityVisibilityJob?.cancel()
        preferences?.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        limitPreferences?.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        stopDailyUsageMonitoring()
        refreshJob?.cancel()
        cleanUpWindows()
        policy = null
        foregroundWindows.awaitFreshWindow(SystemClock.uptimeMillis())
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        connected = false
        activityVisibilityJob?.cancel()
        preferences?.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        limitPreferences?.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        stopDailyUsageMonitoring()
        cleanUpWindows()
        // After this no job from the scope can run. Callbacks that launch new jobs get cancelled
        // coroutines.
        serviceScope.cancel()
        super.onDestroy()
    }
}
