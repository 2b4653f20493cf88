/*
 * Robolectric tests for the focus duration screen, reached by picking only Chat in the chooser
 * with blocking enabled. The custom test checks the hours and minutes validation, then starts a 90
 * minute session and reads its length from the saved session. The schedule test picks a weekday
 * and uses pickTime to drive the platform TimePickerDialog through ShadowDialog. It then checks
 * that the saved recurring schedule and package set match those choices. Both tests wait for the
 * home screen to return before reading focusRepository.
 */
package com.meldavel.zumoblock.ui.screens

import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.meldavel.zumoblock.MainActivity
import com.meldavel.zumoblock.TestDevice
import com.meldavel.zumoblock.TestDevice.CHAT
import com.meldavel.zumoblock.TestDevice.focusRepository
import com.meldavel.zumoblock.model.FocusRecurrence
import com.meldavel.zumoblock.model.RecurringFocusSchedule
import com.meldavel.zumoblock.waitForText
import java.time.DayOfWeek
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FocusDurationScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs before each test so that every test starts on the duration screen with Chat as the only
     * selected app.
     */
    @Before fun openDurationForChat() {
        TestDevice.installChatAndSettings()
        TestDevice.enableBlocking()
        rule.waitForText("Start Focus Session")
        rule.onNodeWithText("Start Focus Session").performClick()
        rule.waitForText("Chat")
        rule.onNodeWithText("Chat").performClick()
        rule.onNodeWithText("Continue (1)").performClick()
    }

    private fun pickTime(field: String, time: LocalTime) {
        // Counting the dialogs shown so far lets the wait below detect a new picker, so
        // getLatestDialog cannot return one opened by an earlier call.
        val shown = ShadowDialog.getShownDialogs().size
        // Matches the label as part of a longer text and scrolls to it first, because the schedule
        // fields can sit below the visible area.
        rule.onNodeWithText(field, substring = true).performScrollTo().performClick()
        rule.waitUntil(5_000) { ShadowDialog.getShownDialogs().size > shown }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(time.hour, time.minute)
            // Pressing the positive button delivers the time to the screen. waitForIdle then lets
            // Compose redraw with the picked value before the next step.
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        rule.waitForIdle()
    }

    @Test fun customDurationIsValidatedThenStarted() {
        rule.onNodeWithText("Custom").performClick()
        // 25 hours is over the limit, so Start Focus is disabled and the range message appears.
        rule.onNodeWithText("Hours").performTextReplacement("25")
        rule.onNodeWithText("Start Focus").assertIsNotEnabled()
        rule.onNodeWithText("Enter from 1 minute up to 24 hours.").assertExists()
        rule.onNodeWithText("Hours").performTextReplacement("1")
        // 1 hour and 30 minutes give 90 minutes, or 5,400,000 ms between start and expiry.
        rule.onNodeWithText("Minutes").performTextReplacement("30")
        rule.onNodeWithText("Start Focus").assertIsEnabled().performClick()
        // The home screen returning shows the session was started before the repository is read.
        rule.waitForText("Start Focus Session")
        val session = focusRepository.savedSession()!!
        assertEquals(90 * 60_000L, session.expiresAtMillis - session.startedAtMillis)
    }

    @Test fun weeklyScheduleSetWithThePickersIsStarted() {
        rule.onNodeWithText("Schedule").performClick()
        rule.onNodeWithText("Weekly").performClick()
        // Weekly mode has no start date field.
        rule.onNodeWithText("Start date", substring = true).assertDoesNotExist()
        // With no day or times chosen yet, the session cannot start.
        rule.onNodeWithText("Start Focus").assertIsNotEnabled()
        rule.onNodeWithText("Wed").performScrollTo().performClick()
        pickTime("Start time", LocalTime.of(21, 0))
        pickTime("End time", LocalTime.of(23, 30))
        rule.onNodeWithText("Start Focus").performClick()
        rule.waitForText("Start Focus Session")
        // The whole schedule value is compared: weekly recurrence, 21:00 to 23:30, on Wednesday
        // only.
        assertEquals(
            RecurringFocusSchedule(FocusRecurrence.Weekly, LocalTime.of(21, 0), LocalTime.of(23, 30), setOf(DayOfWeek.WEDNESDAY)),
            focusRepository.savedSession()!!.recurringSchedule,
        )
        assertEquals(setOf(CHAT), focusRepository.savedSession()!!.packageNames)
    }
}
