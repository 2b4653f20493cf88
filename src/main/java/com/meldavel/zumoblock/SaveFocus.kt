package com.meldavel.zumoblock

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.meldavel.zumoblock.blocking.BlockingAccess
import com.meldavel.zumoblock.blocking.SafePackageResolver
import com.meldavel.zumoblock.model.FocusRecurrence
import com.meldavel.zumoblock.model.FocusSession
import com.meldavel.zumoblock.model.SessionSetupState
import com.meldavel.zumoblock.repository.FocusSessionRepository
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine body of [ZumoBlockApp]'s save-focus action: converts a one-time schedule's
 * start/end to epoch millis and validates it (end after start and in the future), or checks
 * the weekly schedule, keeps only blockable apps, and saves the session off the main thread.
 * Without accessibility consent or enabled blocking access the consent dialog is shown
 * instead. A failed save shows a Toast and leaves the screen where it is.
 * `isStarting`/`sessionRevision` are reset and bumped in `finally`.
 */
internal suspend fun saveFocus(
    requestedSetup: SessionSetupState,
    appContext: Context,
    context: Context,
    focusRepository: FocusSessionRepository,
    showBlockingConsent: MutableState<Boolean>,
    savedSession: MutableState<FocusSession?>,
    nowMillis: MutableState<Long>,
    blockingEnabled: MutableState<Boolean>,
    currentScreen: MutableState<Screen>,
    isStarting: MutableState<Boolean>,
    sessionRevision: MutableIntState,
) {
            try {
                // Only Once mode validates its start/end times; Weekly mode checks its
                // recurring schedule instead.
                val needsTimeValidation = requestedSetup.isScheduled &&
                    requestedSetup.recurrence == FocusRecurrence.Once
                val recurringScheduleToSave = requestedSetup.recurringSchedule
                val resolvedSchedule = if (needsTimeValidation) {
                    requestedSetup.schedule
                } else {
                    null
                }
                // Null outside scheduled Once mode. The local date-time is read in the device's
                // current zone, so the same setup gives different millis after a zone change.
                val startMillis = resolvedSchedule?.start?.atZone(ZoneId.systemDefault())
                    ?.toInstant()?.toEpochMilli()
                val endMillis = resolvedSchedule?.end?.atZone(ZoneId.systemDefault())
                    ?.toInstant()?.toEpochMilli()
                // Unscheduled sessions skip all time checks. An end equal to the start, or one
                // already past, is rejected, e.g. 10:00–10:00.
                val scheduleIsInvalid = requestedSetup.isScheduled && if (needsTimeValidation) {
                    startMillis == null ||
                        endMillis == null ||
                        endMillis <= startMillis ||
                        endMillis <= System.currentTimeMillis()
                } else {
                    recurringScheduleToSave == null || !recurringScheduleToSave.isValid
                }
                // Non-blockable packages are dropped without notice, so a selection of only such
                // apps ends up empty and is refused below.
                val safePolicy = SafePackageResolver.resolve(appContext)
                val safeSelectedApps = requestedSetup.selectedPackageNames
                    .filter(safePolicy::canBlock).toSet()
                // Checks run in this order: schedule, then apps, then consent. The consent dialog
                // only appears once the input itself would save.
                when {
                    scheduleIsInvalid -> {
                        Toast.makeText(
                            context,
                            if (needsTimeValidation) {
                                "Choose an end time in the future, after the start time."
                            } else {
                                "Choose different times and at least one weekday for Weekly."
                            },
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                    safeSelectedApps.isEmpty() -> Toast.makeText(
                        context,
                        "No blockable apps selected. System and safety apps are always excluded.",
                        Toast.LENGTH_LONG,
                    ).show()
                    !focusRepository.hasAccessibilityConsent() ||
                        !BlockingAccess.isEnabled(appContext) -> showBlockingConsent.value = true
                    else -> {
                        // A null result means the save failed. The session is then read back from
                        // the repository rather than taken from the object built here.
                        val session = withContext(Dispatchers.IO) {
                            val saved = SaveFocusSession(
                                requestedSetup = requestedSetup,
                                once = needsTimeValidation,
                                focusRepository = focusRepository,
                                packages = safeSelectedApps,
                                recurring = recurringScheduleToSave,
                                startMillis = startMillis,
                                endMillis = endMillis,
                            ).invoke()
                            if (saved != null) {
                                focusRepository.savedSession()
                            } else {
                                null
                            }
                        }
                        savedSession.value = session
                        // Refreshed so the home screen measures the new session against the
                        // current time.
                        nowMillis.value = System.currentTimeMillis()
                        // Re-read because access may have changed while the consent flow was open.
                        blockingEnabled.value = BlockingAccess.isEnabled(appContext)
                        if (session != null) {
                            currentScreen.value = Screen.Home
                        } else {
                            // Surface the failure instead of leaving the user with no feedback.
                            Toast.makeText(
                                context,
                                "Could not save the focus session. Check the times and try again.",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: RuntimeException) {
                Toast.makeText(
                    context,
                    "Could not save focus. Check the times and try again.",
                    Toast.LENGTH_SHORT,
                ).show()
            } finally {
                // Also runs on cancellation, so the starting flag never stays set.
                isStarting.value = false
                // Bumped on success and failure alike, so observers reload either way.
                sessionRevision.intValue += 1
            }
}
