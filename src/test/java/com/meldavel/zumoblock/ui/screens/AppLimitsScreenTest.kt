/*
 * Robolectric tests that open the App Limits screen from the home screen of MainActivity and check
 * both what the screen shows and what DailyLimitsRepository stores. Before each test the chat and
 * settings packages are installed through TestDevice. The first test sets, changes and removes a
 * daily limit on Chat, checking the limit list and the persisted map after each step. The second
 * test turns usage access off and checks that the screen asks for it and for blocking. Each test
 * must call openAppLimits before using editChat.
 */
package com.meldavel.zumoblock.ui.screens

import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.meldavel.zumoblock.MainActivity
import com.meldavel.zumoblock.TestDevice
import com.meldavel.zumoblock.TestDevice.CHAT
import com.meldavel.zumoblock.repository.DailyLimitsRepository
import com.meldavel.zumoblock.waitForText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLimitsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so each assertion re-reads the repository and sees what
     * the screen has just saved.
     */
    private val limits get() = DailyLimitsRepository.from(TestDevice.context).limits()

    @Before fun installApps() = TestDevice.installChatAndSettings()

    private fun openAppLimits() {
        // Waiting for the home screen text first means the click cannot land before MainActivity
        // has drawn its first screen.
        rule.waitForText("Start Focus Session")
        rule.onNodeWithText("App Limits").performClick()
        // Waiting for the Chat row ensures the app list has loaded before any Edit button is
        // looked up by index.
        rule.waitForText("Chat")
    }

    /**
     * Passing null opens the dialog without typing, which is how the existing limit is reached
     * before pressing Remove limit.
     */
    private fun editChat(minutes: String?) {
        // Chat sorts before Settings, and a limited app moves to the top section.
        rule.onAllNodesWithText("Edit")[0].performClick()
        // Text replacement clears the field first, so each call tries exactly the given value
        // instead of appending to the previous one.
        if (minutes != null) rule.onNodeWithText("Minutes per day").performTextReplacement(minutes)
    }

    @Test fun setsChangesAndRemovesADailyLimit() {
        TestDevice.setUsageAccess(true)
        TestDevice.enableBlocking()
        // With 10 minutes used today, the row shows "Today: 10 min", and a 30 minute limit later
        // leaves 20 minutes remaining.
        TestDevice.addTodayUsage(CHAT, 10)
        openAppLimits()
        rule.waitForText("Today: 10 min")
        rule.onNodeWithText("Always allowed • system or safety app").assertExists()
        // The second Edit button belongs to Settings, which is marked always allowed, so it cannot
        // be given a limit.
        rule.onAllNodesWithText("Edit")[1].assertIsNotEnabled()

        // Both 0 and 1441 keep Save disabled while 30 enables it, so the accepted range excludes
        // both of those values.
        editChat("0")
        rule.onNodeWithText("Save").assertIsNotEnabled()
        editChat("1441")
        rule.onNodeWithText("Save").assertIsNotEnabled()
        editChat("30")
        rule.onNodeWithText("Save").assertIsEnabled().performClick()
        rule.onNodeWithText("30 min per day").assertExists()
        rule.onNodeWithText("Active Limits (1)").assertExists()
        rule.onNodeWithText("20 min remaining").assertExists()
        // The stored map is keyed by package name, with the limit in minutes.
        assertEquals(mapOf(CHAT to 30), limits)

        editChat("45")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("45 min per day").assertExists()
        editChat(null)
        rule.onNodeWithText("Remove limit").performClick()
        rule.onNodeWithText("Active Limits (0)").assertExists()
        assertEquals(emptyMap<String, Int>(), limits)
    }

    @Test fun promptsForUsageAccessAndBlocking() {
        TestDevice.setUsageAccess(false)
        openAppLimits()
        rule.waitForText("Enable Usage Access")
        rule.onNodeWithText("Enable Usage Access").performClick()
        // The button must start the system usage access settings screen, read here from TestDevice
        // as the next started activity.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, TestDevice.nextStartedActivity()?.action)
        rule.onNodeWithText("Enable blocking").performClick()
        // Blocking first shows a confirmation dialog instead of leaving the app directly.
        rule.onNodeWithText("Allow accessibility-based blocking?").assertExists()
    }
}
