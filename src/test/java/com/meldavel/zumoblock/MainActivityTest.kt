/*
 * Robolectric Compose tests that drive MainActivity by visible text through Home, Choose Apps,
 * Focus Duration, the setup wizard, the session status card and the consent dialog. Each test sets
 * device and session state through TestDevice and the shared FocusSessionRepository. It then
 * clicks nodes and checks which screen shows, which intent was started, the latest toast and what
 * the repository saved. Several steps use waitForText rather than plain asserts because the app
 * picks up state changes after launch, so the text can appear a moment later.
 */
package com.meldavel.zumoblock

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.meldavel.zumoblock.TestDevice.CHAT
import com.meldavel.zumoblock.TestDevice.context
import com.meldavel.zumoblock.TestDevice.focusRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Installs one user app (Chat) and one system app (Settings, uid 1000), so Choose Apps offers
     * exactly one blockable app; the "Chat" and "Continue (1)" texts used below depend on this.
     */
    @Before fun installApps() = TestDevice.installChatAndSettings()

    /** The activity is up before each test; what a test sets up before this, the app reloads. */
    private fun launch(): ActivityScenario<MainActivity> =
        rule.activityRule.scenario.also { rule.waitForText("Start Focus Session") }

    /**
     * Walks from Home to Focus Duration with Chat as the only selection; it waits for "Chat"
     * because the app list may not be on screen the moment Choose Apps opens.
     */
    private fun chooseChat() {
        rule.onNodeWithText("Start Focus Session").performClick()
        rule.waitForText("Chat")
        rule.onNodeWithText("Chat").performClick()
        rule.onNodeWithText("Continue (1)").performClick()
    }

    /**
     * Goes through the activity's back dispatcher, as a system back press would, so callbacks
     * registered by the current screen get it before the activity does.
     */
    private fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Back from Focus Duration returns to Choose Apps, and two backs from Focus Duration reach
     * Home; the new-intent step in between must not lose the Chat selection, which "Continue (1)"
     * later shows.
     */
    @Test fun startsOnHomeAndBackWalksFromDurationToChooseAppsToHome() {
        val scenario = launch()
        chooseChat()
        rule.onNodeWithText("Focus Duration").assertExists()
        scenario.back()
        rule.onNodeWithText("Choose Apps").assertExists()
        // The overlay's Open button reaches the running activity as a new intent. The launch
        // intent is put back afterwards: the test's scenario finds its activity by it.
        scenario.onActivity {
            val launchIntent = it.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
                it,
                Intent(it, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_FOCUS_SESSION, true),
            )
            it.intent = launchIntent
        }
        rule.onNodeWithText("Start Focus Session").performClick()
        rule.waitForText("Continue (1)")
        rule.onNodeWithText("Continue (1)").performClick()
        // First back: Focus Duration to Choose Apps; second: Choose Apps to Home.
        scenario.back()
        scenario.back()
        rule.onNodeWithText("Start Focus Session").assertExists()
        // Nothing handles back on Home, so it falls through to the activity, which leaves.
        scenario.onActivity { assertFalse(it.onBackPressedDispatcher.hasEnabledCallbacks()) }
    }

    /**
     * With usage access denied, Home and the wizard both report it; granting access and enabling
     * the service while the wizard is open must complete setup without further taps.
     */
    @Test fun homeLeadsToChooseAppsAppLimitsAndTheSetupWizard() {
        TestDevice.setUsageAccess(false)
        val scenario = launch()
        rule.onNodeWithText("No focus session").assertExists()
        rule.waitForText("Usage Access: Not granted")
        rule.onNodeWithText("App Limits").performClick()
        rule.waitForText("Active Limits (0)")
        scenario.back()
        rule.onNodeWithText("Open Setup Wizard").performClick()
        // Two rows read "Not granted": usage access and the accessibility service, which is not
        // enabled in this test.
        rule.onAllNodesWithText("Not granted").assertCountEquals(2)
        rule.onNodeWithText("Open Usage Access Settings").performScrollTo().performClick()
        // nextStartedActivity pops the oldest recorded intent, so this checks the intent this
        // button started.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, TestDevice.nextStartedActivity()?.action)
        rule.onNodeWithText("Open Accessibility Settings").performScrollTo().performClick()
        // Dismisses the dialog the accessibility button brings up without agreeing.
        rule.onNodeWithText("Cancel").performClick()
        TestDevice.setUsageAccess(true)
        TestDevice.enableService()
        // Waited for, not asserted, because the wizard has to notice the changed settings itself.
        rule.waitForText("Setup Complete")
        rule.onNodeWithText("Back to Home").performClick()
        rule.onNodeWithText("Usage Access: Granted").assertExists()
        rule.onNodeWithText("Open Setup Wizard").assertDoesNotExist()
        rule.onNodeWithText("Start Focus Session").performClick()
        rule.onNodeWithText("Choose Apps").assertExists()
    }

    /**
     * A 30-minute session is already saved, and blocking is on so saving goes ahead without the
     * consent dialog; Keep must leave it at 30 × 60,000 = 1,800,000 ms, and Replace must store the
     * new 60-minute span of 3,600,000 ms and return Home.
     */
    @Test fun startingOverASavedSessionAsksBeforeReplacingIt() {
        TestDevice.enableBlocking()
        focusRepository.startSession(setOf(CHAT), 30)
        launch()
        rule.waitForText("Focus session active")
        chooseChat()
        rule.onNodeWithText("Start Focus").performClick()
        rule.onNodeWithText("Immediate focus: 60 minutes", substring = true).assertExists()
        rule.onNodeWithText("Keep").performClick()
        assertEquals(30 * 60_000L, focusRepository.savedSession()!!.run { expiresAtMillis - startedAtMillis })
        rule.onNodeWithText("Start Focus").performClick()
        rule.onNodeWithText("Replace saved schedule").performClick()
        rule.waitForText("Start Focus Session")
        assertEquals(60 * 60_000L, focusRepository.savedSession()!!.run { expiresAtMillis - startedAtMillis })
    }

    /**
     * A session saved without consent or service shows as paused; turning blocking on later must
     * switch the card to active, and End Focus and Cancel schedule must each clear the repository.
     */
    @Test fun statusCardCountsDownTellsWhenPausedAndEndsOrCancels() {
        focusRepository.startSession(setOf(CHAT), 30)
        launch()
        rule.waitForText("Blocking paused")
        TestDevice.enableBlocking()
        rule.waitForText("Focus active")
        val remaining = rule.onNode(hasText("remaining", substring = true))
        // Reads the node's current text from its semantics on each call, so successive calls can
        // be compared.
        fun remainingText() = remaining.fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        val first = remainingText()
        // Only shows that the remaining-time text changes within 3 s, not by how much.
        rule.waitUntil(3_000) { remainingText() != first }
        rule.onNodeWithText("End Focus").performClick()
        assertNull(focusRepository.savedSession())
        rule.onNodeWithText("Focus active").assertDoesNotExist()

        val now = System.currentTimeMillis()
        // A session one to two hours ahead of now has not started yet, so the card must switch to
        // its scheduled form.
        focusRepository.scheduleSession(setOf(CHAT), now + 3_600_000L, now + 7_200_000L)
        rule.waitForText("Focus scheduled")
        rule.onNodeWithText("Focus session scheduled").assertExists()
        rule.onNodeWithText("Starts in", substring = true).assertExists()
        rule.onNodeWithText("Cancel schedule").performClick()
        assertNull(focusRepository.savedSession())
    }

    /**
     * Agreeing records consent and opens the accessibility settings; when no activity can handle
     * that intent, a toast must appear instead.
     */
    @Test fun consentIsRecordedAndOpensAccessibilitySettings() {
        focusRepository.startSession(setOf(CHAT), 30)
        launch()
        rule.waitForText("Enable blocking")
        rule.onNodeWithText("Enable blocking").performClick()
        rule.onNodeWithText("I agree, continue").performClick()
        assertTrue(focusRepository.hasAccessibilityConsent())
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, TestDevice.nextStartedActivity()?.action)
        // A device without that screen.
        shadowOf(TestDevice.context as android.app.Application).checkActivities(true)
        rule.onNodeWithText("Enable blocking").performClick()
        rule.onNodeWithText("I agree, continue").performClick()
        assertEquals("Accessibility Settings are unavailable on this device.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The duration mode, the custom 1 h 30 min, the weekly recurrence and the chosen Tuesday must
     * all come back after the activity is recreated; the summary still counts the one selected
     * app.
     */
    @Test fun focusSetupSurvivesRecreation() {
        val scenario = launch()
        chooseChat()
        rule.onNodeWithText("Custom").performClick()
        rule.onNodeWithText("Hours").performTextReplacement("1")
        rule.onNodeWithText("Minutes").performTextReplacement("30")
        rule.onNodeWithText("Schedule").performClick()
        rule.onNodeWithText("Weekly").performClick()
        rule.onNodeWithText("Tue").performClick()
        scenario.recreate()
        rule.waitForText("Focus Duration")
        rule.onNodeWithText("Weekly").assertIsSelected()
        rule.onNodeWithText("Tue").assertIsSelected()
        rule.onNodeWithText("Custom").performClick()
        rule.onNodeWithText("1").assertExists()
        rule.onNodeWithText("30").assertExists()
        rule.onNodeWithText("1 app(s) will be blocked.").assertExists()
    }
}
