/*
 * Robolectric tests for the app chooser that opens from Start Focus Session, with Chat, Settings
 * and Maps installed. The first test checks that the list is ordered by past-week usage, with the
 * usage shown as text, and that the app's own entry is left out. It also checks that each toggle
 * is written to the "selected_apps" preferences at once, that switching to A–Z reorders the list
 * and stores that choice, and that Continue carries the picked count forward. The second test
 * checks that the missing usage access prompt opens the system settings screen.
 */
package com.meldavel.zumoblock.ui.screens

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.meldavel.zumoblock.MainActivity
import com.meldavel.zumoblock.TestDevice
import com.meldavel.zumoblock.TestDevice.CHAT
import com.meldavel.zumoblock.TestDevice.MAPS
import com.meldavel.zumoblock.TestDevice.context
import com.meldavel.zumoblock.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChooseAppsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun installApps() {
        TestDevice.installChatAndSettings()
        TestDevice.installApp(MAPS, "Maps")
    }

    private fun openChooseApps() {
        rule.waitForText("Start Focus Session")
        rule.onNodeWithText("Start Focus Session").performClick()
        // Waiting for Maps ensures the full list, not just the header, is on screen.
        rule.waitForText("Maps")
    }

    /**
     * Finds the toggleable node that shares a parent with the app name. The unmerged tree is used
     * so the checkbox is found as its own node rather than merged into its row.
     */
    private fun checkbox(name: String) =
        rule.onNode(isToggleable() and hasAnySibling(hasText(name)), useUnmergedTree = true)

    /**
     * Top edge in root coordinates, used to compare which row sits higher on screen.
     */
    private fun SemanticsNodeInteraction.top() = getUnclippedBoundsInRoot().top

    /**
     * Reads the saved selection straight from preferences, falling back to an empty set when
     * nothing has been stored.
     */
    private fun selectedApps() = context.getSharedPreferences("selected_apps", Context.MODE_PRIVATE)
        .getStringSet("selected_package_names", emptySet())

    @Test fun picksAppsSortsThemAndContinuesWithThePicked() {
        TestDevice.setUsageAccess(true)
        // 120 minutes is expected to show as "2 h" and 5 minutes as "5 min", with Maps ranked
        // above Chat.
        TestDevice.addWeekUsage(MAPS, 120)
        TestDevice.addWeekUsage(CHAT, 5)
        openChooseApps()
        rule.onNodeWithText("Zumo Block").assertDoesNotExist()
        rule.onNodeWithText("Most used in the past 7 days").assertExists()
        rule.onNodeWithText("2 h").assertExists()
        rule.onNodeWithText("5 min").assertExists()
        assertTrue(rule.onNodeWithText("Maps").top() < rule.onNodeWithText("Chat").top())

        // Clicking the name selects the app just as clicking its checkbox does.
        rule.onNodeWithText("Chat").performClick()
        checkbox("Maps").performClick()
        checkbox("Chat").assertIsOn()
        checkbox("Maps").assertIsOn()
        rule.onNodeWithText("Continue (2)").assertExists()
        // The selection is persisted on each toggle, before Continue is ever pressed.
        assertEquals(setOf(CHAT, MAPS), selectedApps())
        checkbox("Maps").performClick()
        checkbox("Maps").assertIsOff()
        assertEquals(setOf(CHAT), selectedApps())

        rule.onNodeWithText("A–Z").performClick()
        assertTrue(rule.onNodeWithText("Chat").top() < rule.onNodeWithText("Maps").top())
        // The default of true passed here makes the assertion fail if the key was never written,
        // so it proves A–Z stored false.
        assertFalse(context.getSharedPreferences("app_list_preferences", 0).getBoolean("most_used_first", true))
        rule.onNodeWithText("Continue (1)").performClick()
        // Only Chat is still picked, so Continue shows 1 and the next screen reports one app.
        rule.onNodeWithText("1 app(s) will be blocked.").assertExists()
    }

    @Test fun asksForUsageAccessWhenItIsMissing() {
        TestDevice.setUsageAccess(false)
        openChooseApps()
        rule.onNodeWithText("Grant access").performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, TestDevice.nextStartedActivity()?.action)
    }
}
