/*
 * Unit tests for ForegroundWindowTracker's waiting for a fresh window. After awaitFreshWindow(t),
 * packageName is cleared, or left on the ignored package, and window events are rejected until one
 * ends the wait. Events stamped before t and content changes from blockable apps do not end it. A
 * protected app's content change or a window from another package does, and after that even older
 * timestamps are accepted again.
 */
package com.meldavel.zumoblock.blocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ForegroundWindowTrackerTest {
    private val tracker = ForegroundWindowTracker()

    @Test fun afterAWaitOnlyAFreshWindowCounts() {
        // With no wait pending, the first window is accepted.
        assertTrue(tracker.acceptWindow("chat", 100, hasContentChanges = false, protectedPackage = false))
        tracker.awaitFreshWindow(200)
        assertNull(tracker.packageName)
        // Reported before the wait: the old app's late event.
        assertFalse(tracker.acceptWindow("chat", 150, hasContentChanges = false, protectedPackage = false))
        // A blockable app's content change is no new window; a protected one's ends the wait.
        assertFalse(tracker.acceptWindow("chat", 250, hasContentChanges = true, protectedPackage = false))
        assertTrue(tracker.acceptWindow("launcher", 250, hasContentChanges = true, protectedPackage = true))
        // The launcher's event ended the wait, so this timestamp of 150, though earlier than 200,
        // now counts.
        assertTrue(tracker.acceptWindow("chat", 150, hasContentChanges = false, protectedPackage = false))
        assertEquals("chat", tracker.packageName)
    }

    @Test fun theIgnoredPackageStaysInFrontUntilAnotherWindowArrives() {
        // The ignored package stays in front, and it is rejected even with a timestamp past the
        // wait; only another package's window ends the wait.
        tracker.awaitFreshWindow(200, ignoringPackage = "chat")
        assertEquals("chat", tracker.packageName)
        assertFalse(tracker.acceptWindow("chat", 300, hasContentChanges = false, protectedPackage = false))
        assertTrue(tracker.acceptWindow("maps", 300, hasContentChanges = false, protectedPackage = false))
        assertEquals("maps", tracker.packageName)
    }
}
