/*
 * Shared fixture that shapes the Robolectric device for the tests. It installs launcher apps with
 * chosen uids, sets the usage-stats app op, seeds usage stats and events, and writes the secure
 * settings that turn the blocking service on. It also exposes started intents and a looper-driving
 * wait. context and focusRepository are getters, so each access uses the application of the test
 * that is currently running.
 */
package com.meldavel.zumoblock

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.meldavel.zumoblock.blocking.FocusAccessibilityService
import com.meldavel.zumoblock.repository.FocusSessionRepository
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/** The Robolectric phone the tests run on: its apps, permissions and the blocking service's state. */
object TestDevice {
    const val CHAT = "com.example.chat"
    const val MAPS = "com.example.maps"
    const val SETTINGS = "com.android.settings"

    /**
     * Evaluated on every access, so nothing from an earlier test's application is kept.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val focusRepository get() = FocusSessionRepository.from(context)

    /** A launcher app; uids below 10000 are the system's. */
    fun installApp(packageName: String, label: String, uid: Int = 10_100 + packageName.length) {
        val application = ApplicationInfo().apply {
            this.packageName = packageName
            this.uid = uid
            nonLocalizedLabel = label
        }
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = application
        })
        val activity = ComponentName(packageName, "$packageName.Main")
        // Giving the activity the same ApplicationInfo and a MAIN/LAUNCHER filter lets launcher
        // queries find the app with its label and uid.
        packageManager.addActivityIfNotPresent(activity).applicationInfo = application
        packageManager.addIntentFilterForActivity(
            activity,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    fun installChatAndSettings() {
        installApp(CHAT, "Chat")
        // Uid 1000 falls below 10,000, so Settings counts as a system app.
        installApp(SETTINGS, "Settings", uid = 1000)
    }

    /** Robolectric's app ops allow everything until told otherwise. */
    fun setUsageAccess(granted: Boolean) {
        // Sets the mode for this app's own uid and package; MODE_IGNORED denies access without
        // throwing.
        shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            context.packageName,
            if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED,
        )
    }

    /** Seven-day foreground time, as the usage stats service reports it. */
    fun addWeekUsage(packageName: String, minutes: Long) {
        // The stats cover the last hour, ending a minute ago; the foreground total is exactly
        // minutes × 60,000 ms, whatever the window length.
        val now = System.currentTimeMillis()
        shadowOf(context.getSystemService(UsageStatsManager::class.java)).addUsageStats(
            UsageStatsManager.INTERVAL_BEST,
            UsageStatsBuilder.newBuilder()
                .setPackageName(packageName)
                .setFirstTimeStamp(now - 3_600_000L)
                .setLastTimeStamp(now - 60_000L)
                .setTotalTimeInForeground(minutes * 60_000L)
                .build(),
        )
    }

    /** The app was opened this many minutes ago and is still in front. */
    fun addTodayUsage(packageName: String, minutes: Long) {
        // A single resume event with no later pause, so the app still counts as in front.
        shadowOf(context.getSystemService(UsageStatsManager::class.java)).addEvent(
            packageName,
            System.currentTimeMillis() - minutes * 60_000L,
            android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED,
        )
    }

    fun enableService() {
        // Both the global switch and the service list are needed; the list is overwritten to hold
        // only this app's service.
        Settings.Secure.putInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(context, FocusAccessibilityService::class.java).flattenToString(),
        )
    }

    /**
     * Turns the service on and records consent, which is what blocking needs in these tests.
     */
    fun enableBlocking() {
        enableService()
        focusRepository.recordAccessibilityConsent()
    }

    /**
     * Each call removes one intent from Robolectric's record; null when none is left.
     */
    fun nextStartedActivity(): Intent? = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity

    /** Runs the main looper until the condition holds, while IO threads finish in real time. */
    fun waitFor(timeoutMillis: Long = 5_000, condition: () -> Boolean) {
        // The condition is checked before any idling, so one that already holds returns at once;
        // check throws IllegalStateException once the deadline passes.
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs the tasks queued on the main looper; the sleep gives background threads real
            // time to post results.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

/**
 * Passes as soon as any node with this exact text exists, so duplicates are fine; waitUntil throws
 * after the timeout.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 5_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
