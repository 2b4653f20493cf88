/*
 * Calls saveFocus directly, outside any UI, with Compose state holders standing in for the
 * screen's state, on a device with Chat and Settings installed and blocking enabled. Tests check
 * what the repository stores for immediate, one-off and weekly setups, which setups are refused
 * with a toast, and when the consent flag is raised instead of saving. Each refusal must leave the
 * repository empty and the screen on Focus Duration.
 */
package com.meldavel.zumoblock

import android.provider.Settings
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.meldavel.zumoblock.TestDevice.CHAT
import com.meldavel.zumoblock.TestDevice.SETTINGS
import com.meldavel.zumoblock.TestDevice.context
import com.meldavel.zumoblock.TestDevice.focusRepository
import com.meldavel.zumoblock.model.FocusDurationMode
import com.meldavel.zumoblock.model.FocusRecurrence
import com.meldavel.zumoblock.model.FocusSchedule
import com.meldavel.zumoblock.model.FocusSession
import com.meldavel.zumoblock.model.RecurringFocusSchedule
import com.meldavel.zumoblock.model.SessionSetupState
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The rules saveFocus and SaveFocusSession apply before a session is saved. */
@RunWith(RobolectricTestRunner::class)
class SaveFocusTest {
    /**
     * saveFocus moves this to Screen.Home only after a successful save.
     */
    private val screen = mutableStateOf(Screen.FocusDuration)
    private val consentShown = mutableStateOf(false)
    /**
     * Expected to hold the same session the repository saved.
     */
    private val savedSession = mutableStateOf<FocusSession?>(null)

    @Before fun setUp() {
        TestDevice.installChatAndSettings()
        TestDevice.enableBlocking()
    }

    /**
     * Blocks until saveFocus returns, so the assertions that follow see everything it wrote; the
     * extra state holders passed inline are never read by these tests.
     */
    private fun save(setup: SessionSetupState) = runBlocking {
        saveFocus(
            setup, context, context, focusRepository, consentShown, savedSession,
            mutableStateOf(0L), mutableStateOf(false), screen, mutableStateOf(true), mutableIntStateOf(0),
        )
    }

    /**
     * A Schedule-mode setup for both installed apps; only Chat is blockable, since Settings is
     * installed with a system uid.
     */
    private fun scheduled(start: LocalDateTime, end: LocalDateTime, recurrence: FocusRecurrence, days: Set<DayOfWeek> = emptySet()) =
        SessionSetupState(
            selectedPackageNames = listOf(CHAT, SETTINGS),
            durationMode = FocusDurationMode.Schedule,
            schedule = FocusSchedule(start, end),
            recurrence = recurrence,
            weeklyDays = days,
        )

    @Test fun savesImmediateOneOffAndWeeklySessionsAndReadsThemBack() {
        // presetDurationMinutes = 30 gives a span of 30 × 60,000 = 1,800,000 ms from start to
        // expiry.
        save(SessionSetupState(listOf(CHAT, SETTINGS), presetDurationMinutes = 30))
        val immediate = focusRepository.savedSession()!!
        // The system app is dropped from the selection.
        assertEquals(setOf(CHAT), immediate.packageNames)
        assertEquals(30 * 60_000L, immediate.expiresAtMillis - immediate.startedAtMillis)
        assertEquals(Screen.Home, screen.value)

        // Cut to whole minutes so the expected start carries no seconds or nanoseconds to compare
        // against.
        val start = LocalDateTime.now().plusHours(1).truncatedTo(ChronoUnit.MINUTES)
        save(scheduled(start, start.plusHours(2), FocusRecurrence.Once))
        val oneOff = focusRepository.savedSession()!!
        assertEquals(oneOff, savedSession.value)
        assertTrue(oneOff.isUpcomingAt(System.currentTimeMillis()))
        assertEquals(start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), oneOff.startedAtMillis)

        // 09:00 today plus 90 minutes ends at 10:30; a weekly save keeps only the times of day and
        // the weekdays, not the date.
        val nine = LocalDateTime.now().with(LocalTime.of(9, 0))
        save(scheduled(nine, nine.plusMinutes(90), FocusRecurrence.Weekly, setOf(DayOfWeek.MONDAY, DayOfWeek.FRIDAY)))
        assertEquals(
            RecurringFocusSchedule(FocusRecurrence.Weekly, LocalTime.of(9, 0), LocalTime.of(10, 30), setOf(DayOfWeek.MONDAY, DayOfWeek.FRIDAY)),
            focusRepository.savedSession()!!.recurringSchedule,
        )
    }

    @Test fun refusesABadScheduleAndASelectionOfSystemAppsOnly() {
        val start = LocalDateTime.now().plusHours(2)
        // The end falls an hour before the start.
        save(scheduled(start, start.minusHours(1), FocusRecurrence.Once))
        assertEquals("Choose an end time in the future, after the start time.", ShadowToast.getTextOfLatestToast())
        // Weekly with no weekdays chosen.
        save(scheduled(start, start.plusHours(1), FocusRecurrence.Weekly))
        assertEquals("Choose different times and at least one weekday for Weekly.", ShadowToast.getTextOfLatestToast())
        // Settings has uid 1000, so nothing in this selection can be blocked.
        save(SessionSetupState(listOf(SETTINGS)))
        assertEquals(
            "No blockable apps selected. System and safety apps are always excluded.",
            ShadowToast.getTextOfLatestToast(),
        )
        assertNull(focusRepository.savedSession())
        assertEquals(Screen.FocusDuration, screen.value)
    }

    /**
     * First case: the service is off. Second case: the service is on but the recorded consent has
     * been wiped. Both must raise the consent flag and save nothing.
     */
    @Test fun asksForConsentWhileConsentOrTheServiceIsMissing() {
        Settings.Secure.putInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0)
        save(SessionSetupState(listOf(CHAT)))
        assertTrue(consentShown.value)
        // Clears the focus_session preferences; the second case relies on this to drop the consent
        // that enableBlocking recorded.
        context.getSharedPreferences("focus_session", 0).edit().clear().commit()
        TestDevice.enableService()
        consentShown.value = false
        save(SessionSetupState(listOf(CHAT)))
        assertTrue(consentShown.value)
        assertNull(focusRepository.savedSession())
        assertFalse(screen.value == Screen.Home)
    }
}
