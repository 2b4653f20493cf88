/*
 * Unit tests for ForegroundBlockDecider.shouldReturnHome with one 1,000-minute session holding
 * "chat" and a policy built from "own", "chat" and "maps". The helper asks once for each elapsed
 * value and collects the answers. The results show that the decider answers true once an app has
 * stayed covered for 10 s, then answers false again. Switching apps or a long gap between asks
 * starts the count over.
 */
package com.meldavel.zumoblock.blocking

import com.meldavel.zumoblock.model.FocusSession
import org.junit.Assert.assertEquals
import org.junit.Test

class ForegroundBlockDeciderTest {
    private val decider = ForegroundBlockDecider()
    private val policy = SafePackagePolicy("own", setOf("chat", "maps"), emptySet())
    private val session = FocusSession(setOf("chat"), startedAtMillis = 0, expiresAtMillis = 60_000_000)

    /** Asks at each elapsed time, as the overlay's refreshes do, and returns the answers. */
    private fun ask(packageName: String, vararg elapsed: Long, dailyLimit: Boolean = false) =
        elapsed.map { decider.shouldReturnHome(packageName, session, policy, 1_000, it, dailyLimit) }

    @Test fun sendsACoveredAppHomeOnceItsOverlayCouldBeRead() {
        // Starting at 0, the asks at 4,000 and 9,000 come before the 10 s mark; 10,000 reaches it
        // and returns true; 11,000 is false because the app was already sent home.
        assertEquals(listOf(false, false, false, true, false), ask("chat", 0, 4_000, 9_000, 10_000, 11_000))
    }

    @Test fun anotherAppOrALongGapStartsANewReadingTime() {
        ask("chat", 0, 4_000, 8_000)
        // Maps starts its own count at 9,000, so 12,000 is only 3 s in.
        assertEquals(listOf(false, false), ask("maps", 9_000, 12_000, dailyLimit = true))
        // The 18 s gap from 12,000 to 30,000 restarts the count at 30,000, so true comes only at
        // 40,000, 10 s later.
        assertEquals(listOf(false, false, false, true), ask("maps", 30_000, 34_000, 38_000, 40_000, dailyLimit = true))
    }

    @Test fun anAppNeitherInTheSessionNorPastItsLimitIsLeftAlone() {
        assertEquals(listOf(false, false), ask("maps", 0, 20_000))
        // "own" is never sent home, even when past a daily limit.
        assertEquals(listOf(false, false), ask("own", 0, 20_000, dailyLimit = true))
    }
}
