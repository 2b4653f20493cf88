/*
 * Runs the real FocusAccessibilityService against synthetic window-change events and inspects the
 * views it adds to the window manager as overlays. Setup installs apps, grants usage access and
 * enables the service, and each test adds consent, a session or a daily limit. The tests then
 * check overlay texts, which buttons send the user home or back into the app, and when no overlay
 * may appear. FocusActivityVisibility is reset after each test because its resumed flag is set
 * through a static call.
 */
package com.meldavel.zumoblock.blocking

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import com.meldavel.zumoblock.MainActivity
import com.meldavel.zumoblock.TestDevice
import com.meldavel.zumoblock.TestDevice.CHAT
import com.meldavel.zumoblock.TestDevice.SETTINGS
import com.meldavel.zumoblock.TestDevice.context
import com.meldavel.zumoblock.TestDevice.focusRepository
import com.meldavel.zumoblock.TestDevice.waitFor
import com.meldavel.zumoblock.repository.DailyLimitsRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FocusAccessibilityServiceTest {
    private lateinit var service: FocusAccessibilityService

    @Before fun setUp() {
        TestDevice.installChatAndSettings()
        TestDevice.setUsageAccess(true)
        TestDevice.enableService()
    }

    @After fun leaveApp() = FocusActivityVisibility.setResumed(false)

    /** Android connects the service once the user turns it on. */
    private fun connect() {
        service = Robolectric.setupService(FocusAccessibilityService::class.java)
        // setupService only creates the service; onServiceConnected is protected, so it is invoked
        // by reflection, as the system does after binding.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
    }

    /**
     * Stamped with the current uptime, so the event is not older than any wait for a fresh window
     * the service may be holding.
     */
    private fun open(packageName: String) = service.onAccessibilityEvent(
        AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            this.packageName = packageName
            eventTime = SystemClock.uptimeMillis()
        },
    )

    /**
     * Robolectric's window manager records every view added through addView; these are the overlay
     * roots.
     */
    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views

    private fun overlayViews(): List<View> = overlays().flatMap { descendants(it) }

    /**
     * Depth-first, with the view itself listed before its children.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } }.orEmpty())

    private fun overlayTexts() = overlayViews().mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Throws NoSuchElementException when no overlay view shows the label.
     */
    private fun tap(label: String) = overlayViews().first { (it as? TextView)?.text == label }.performClick()

    /** Lets the policy load, then checks that nothing covers the screen. */
    private fun assertNoOverlayAfterLoading() {
        // With no state change to wait for, it just gives the policy 500 ms to load before
        // checking.
        val end = System.currentTimeMillis() + 500
        waitFor { System.currentTimeMillis() > end }
        assertEquals(emptyList<View>(), overlays())
    }

    @Test fun coversABlockedAppUntilBackSendsHomeOrOpenBringsTheApp() {
        TestDevice.enableBlocking()
        focusRepository.startSession(setOf(CHAT), 30)
        connect()
        open(CHAT)
        waitFor { "Chat" in overlayTexts() }
        assertTrue("Blocked during focus" in overlayTexts())
        // The countdown shows 30 min 0 s or 29 min and some seconds, depending on how much time
        // passed since the session started.
        assertTrue(overlayTexts().any { it.matches(Regex("Focus ends in (29 min \\d+|30 min 0) s")) })

        tap("Back")
        // Back must perform only the global Home action and remove the overlay.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        assertEquals(emptyList<View>(), overlays())

        open(CHAT)
        waitFor { overlays().isNotEmpty() }
        tap("Open Zumo Block")
        val intent = TestDevice.nextStartedActivity()!!
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra(MainActivity.EXTRA_OPEN_FOCUS_SESSION, false))
        assertEquals(emptyList<View>(), overlays())
    }

    /**
     * Settings is in the session but is a system app, so it must stay uncovered; ZumoBlock's own
     * package and its resumed activity must also never stay covered.
     */
    @Test fun neverCoversProtectedAppsOrZumoBlockItself() {
        TestDevice.enableBlocking()
        focusRepository.startSession(setOf(CHAT, SETTINGS), 30)
        connect()
        open(SETTINGS)
        assertNoOverlayAfterLoading()
        open(CHAT)
        waitFor { overlays().isNotEmpty() }
        // ZumoBlock's own activity comes to the front.
        FocusActivityVisibility.setResumed(true)
        waitFor { overlays().isEmpty() }
        open(context.packageName)
        assertNoOverlayAfterLoading()
    }

    @Test fun coversAnAppPastItsDailyLimitUntilTheDayEnds() {
        TestDevice.enableBlocking()
        // A 1-minute limit against 5 minutes of use today.
        DailyLimitsRepository.from(context).setLimit(CHAT, 1)
        TestDevice.addTodayUsage(CHAT, 5)
        connect()
        open(CHAT)
        waitFor { "Daily limit reached" in overlayTexts() }
        assertTrue(overlayTexts().any { it.startsWith("Available again in") })
    }

    /**
     * Consent recorded while the service is connected must take effect without reconnecting, and
     * cancelling the session must take the overlay down.
     */
    @Test fun coversOnlyWithConsentAndUncoversWhenTheSessionIsCancelled() {
        focusRepository.startSession(setOf(CHAT), 30)
        connect()
        open(CHAT)
        assertNoOverlayAfterLoading()
        focusRepository.recordAccessibilityConsent()
        waitFor { overlays().isNotEmpty() }
        focusRepository.cancelSession()
        waitFor { overlays().isEmpty() }
    }
}
