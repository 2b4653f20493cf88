package com.meldavel.zumoblock

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.meldavel.zumoblock.model.FocusDurationMode
import com.meldavel.zumoblock.model.FocusRecurrence
import com.meldavel.zumoblock.model.FocusSchedule
import com.meldavel.zumoblock.model.FocusSession
import com.meldavel.zumoblock.model.SessionSetupState
import com.meldavel.zumoblock.repository.FocusSessionRepository
import com.meldavel.zumoblock.repository.SelectedAppsRepository
import com.meldavel.zumoblock.ui.components.BlockingConsentDialog
import com.meldavel.zumoblock.ui.components.FocusSessionStatus
import com.meldavel.zumoblock.ui.screens.AppLimitsScreen
import com.meldavel.zumoblock.ui.screens.ChooseAppsScreen
import com.meldavel.zumoblock.ui.screens.FocusDurationScreen
import com.meldavel.zumoblock.ui.screens.HomeScreen
import com.meldavel.zumoblock.ui.screens.SetupWizardScreen
import com.meldavel.zumoblock.update.WebsiteUpdateBanner
import java.time.DayOfWeek
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private enum class Screen {
    AppLimits,
    Home,
    ChooseApps,
    FocusDuration,
    SetupWizard
}

private val SessionSetupStateSaver: Saver<SessionSetupState, Bundle> = Saver(
    save = { setup ->
        Bundle().apply {
            putStringArrayList("packages", ArrayList(setup.selectedPackageNames))
            putString("mode", setup.durationMode.name)
            putInt("preset", setup.presetDurationMinutes)
            putString("custom", setup.customDurationInput)
            putString("customHours", setup.customHoursInput)
            putString("customMinutes", setup.customMinutesInput)
            // The schedule is kept only when both start and end survive, since the restore side
            // rebuilds it only from the pair; ISO strings from LocalDateTime.toString() parse back
            // with LocalDateTime.parse.
            putString("start", setup.schedule?.start?.toString())
            putString("end", setup.schedule?.end?.toString())
            putString("recurrence", setup.recurrence.name)
            // Weekdays are stored as DayOfWeek.value, 1 for Monday to 7 for Sunday; on restore,
            // numbers outside that range are dropped rather than failing.
            putIntArray("weekdays", setup.weeklyDays.map { it.value }.toIntArray())
        }
    },
    restore = { saved ->
        SessionSetupState(
            selectedPackageNames = saved.getStringArrayList("packages")?.toList().orEmpty(),
            durationMode = saved.getString("mode")?.let(FocusDurationMode::valueOf)
                ?: FocusDurationMode.Preset,
            presetDurationMinutes = saved.getInt("preset", 60),
            customDurationInput = saved.getString("custom").orEmpty(),
            customHoursInput = saved.getString("customHours"),
            customMinutesInput = saved.getString("customMinutes"),
            recurrence = saved.getString("recurrence")
                ?.let(FocusRecurrence::valueOf)
                ?: FocusRecurrence.Once,
            weeklyDays = saved.getIntArray("weekdays")
                ?.toList()
                .orEmpty()
                .mapNotNull { value -> DayOfWeek.entries.firstOrNull { it.value == value } }
                .toSet(),
            schedule = saved.getString("start")?.let { start ->
                saved.getString("end")?.let { end ->
                    FocusSchedule(
                        LocalDateTime.parse(start),
                        LocalDateTime.parse(end)
                    )
                }
            }
        )
    }
)

@Composable
fun ZumoBlockApp(
    modifier: Modifier = Modifier,
    openFocusRequest: Int = 0
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    val lifecycle = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    val focusRepository = remember(applicationContext) {
        FocusSessionRepository.from(applicationContext)
    }
    var activeSession by remember { mutableStateOf<FocusSession?>(null) }
    var canUseBlocking by remember { mutableStateOf(false) }
    var hasUsageAccess by remember { mutableStateOf(false) }
    var hasAccessibilityAccess by remember { mutableStateOf(false) }
    var isSessionStateLoaded by remember { mutableStateOf(false) }
    var nowMillis by remember { mutableStateOf(System.currentTimeMillis()) }
    var sessionStateRevision by remember { mutableIntStateOf(0) }
    var isStartingSession by remember { mutableStateOf(false) }
    // Dialog flags and setups use rememberSaveable so they survive configuration changes; the
    // other state is reloaded by the observer.
    var showConsentDialog by rememberSaveable { mutableStateOf(false) }
    var showReplaceDialog by rememberSaveable { mutableStateOf(false) }
    var pendingReplacementSetup by rememberSaveable(stateSaver = SessionSetupStateSaver) {
        mutableStateOf(SessionSetupState())
    }

    LaunchedEffect(focusRepository, lifecycle) {
        // Observation stops on pause and restarts on each resume, so permission flags are re-read
        // after the user returns from system settings.
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // State is passed as lambdas so the long-running observer reads the current revision
            // and starting flag on every check, not the values captured when the effect started.
            observeFocusSession(
                applicationContext = applicationContext,
                focusRepository = focusRepository,
                sessionStateRevision = { sessionStateRevision },
                isStartingSession = { isStartingSession },
                onSessionLoaded = { loadCoordinator ->
                    activeSession = loadCoordinator.session
                    nowMillis = loadCoordinator.nowMillis
                    isSessionStateLoaded = loadCoordinator.shouldPublishLoadedState
                    hasUsageAccess = loadCoordinator.hasUsageAccess
                    hasAccessibilityAccess = loadCoordinator.hasAccessibilityAccess
                    canUseBlocking = loadCoordinator.canUseBlocking
                }
            )
        }
    }

    val selectedAppsRepository = remember(applicationContext) {
        SelectedAppsRepository(
            applicationContext.getSharedPreferences(
                "selected_apps",
                Context.MODE_PRIVATE
            )
        )
    }
    var selectedPackageNames by remember { mutableStateOf<List<String>>(emptyList()) }
    var areSelectedAppsLoaded by remember { mutableStateOf(false) }
    LaunchedEffect(selectedAppsRepository) {
        // SharedPreferences are read on the IO dispatcher to keep disk access off the main thread.
        selectedPackageNames = withContext(Dispatchers.IO) {
            loadSelectedApps(selectedAppsRepository)
        }
        areSelectedAppsLoaded = true
    }
    var currentScreen by rememberSaveable { mutableStateOf(Screen.Home) }
    // Each new focus request sends the user back to the home screen.
    LaunchedEffect(openFocusRequest) {
        // Only positive values reset the screen; the default 0 leaves a restored screen alone on
        // the first composition.
        if (openFocusRequest > 0) currentScreen = Screen.Home
    }
    var sessionSetup by rememberSaveable(stateSaver = SessionSetupStateSaver) {
        mutableStateOf(SessionSetupState())
    }
    val handleBack: () -> Unit = {
        when (currentScreen) {
            Screen.FocusDuration -> currentScreen = Screen.ChooseApps
            Screen.ChooseApps, Screen.AppLimits, Screen.SetupWizard, Screen.Home -> {
                currentScreen = Screen.Home
            }
        }
    }
    // Disabled on Home so system back falls through and leaves the activity.
    BackHandler(enabled = currentScreen != Screen.Home, onBack = handleBack)
    val startSession = { setup: SessionSetupState ->
        if (setup.canStartFocus && !isStartingSession) {
            isStartingSession = true
            // Bumped before the save coroutine launches, so the observer can tell that the session
            // state changed after any load it already started.
            sessionStateRevision++
            coroutineScope.launch {
                saveFocusSession(
                    setup = setup,
                    applicationContext = applicationContext,
                    appContext = context,
                    focusRepository = focusRepository,
                    showConsentDialog = { showConsentDialog = true },
                    setActiveSession = { activeSession = it },
                    setNowMillis = { nowMillis = it },
                    setCanUseBlocking = { canUseBlocking = it },
                    goHome = { currentScreen = Screen.Home },
                    setStartingSession = { isStartingSession = it },
                    markStateChanged = { sessionStateRevision++ }
                )
            }
        }
    }

    // An existing session must be confirmed for replacement before a new one starts.
    val startFocusSession = startFocusSession@{
        // Same guard as startSession, checked first so the replace dialog never opens while a
        // start is in flight or the setup is incomplete.
        if (!sessionSetup.canStartFocus || isStartingSession) return@startFocusSession
        if (activeSession != null) {
            // The setup is copied at request time and kept in saveable state, so the dialog
            // survives rotation and confirms exactly what the user asked to start.
            pendingReplacementSetup = sessionSetup
            showReplaceDialog = true
        } else {
            startSession(sessionSetup)
        }
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The session status sits above every screen, including the loading spinner.
        activeSession?.let { session ->
            FocusSessionStatus(
                session = session,
                nowMillis = nowMillis,
                canUseBlocking = canUseBlocking,
                onCancel = {
                    // Invalidate any in-flight session load before cancelling.
                    sessionStateRevision++
                    focusRepository.cancelSession()
                    activeSession = null
                },
                onGrantConsent = { showConsentDialog = true }
            )
        }
        Box(modifier = Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Screens wait for both the app selection and the session state, so Home never shows a
            // missing session or an empty selection as if it were real.
            if (!areSelectedAppsLoaded || !isSessionStateLoaded) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else when (currentScreen) {
                Screen.Home -> HomeScreen(
                    onChooseAppsClick = {
                        currentScreen = Screen.ChooseApps
                    },
                    onAppLimitsClick = {
                        currentScreen = Screen.AppLimits
                    },
                    modifier = Modifier.fillMaxSize(),
                    isFocusSessionActive = activeSession != null,
                    isFocusSessionScheduled = activeSession?.isUpcomingAt(nowMillis) == true,
                    hasUsageAccess = hasUsageAccess,
                    hasAccessibilityAccess = hasAccessibilityAccess,
                    onOpenSetupGuide = { currentScreen = Screen.SetupWizard }
                )

                Screen.ChooseApps -> ChooseAppsScreen(
                    selectedPackageNames = selectedPackageNames,
                    onSelectionChange = { packageName, isSelected ->
                        selectedPackageNames = selectedAppsRepository.setPackageSelected(
                            packageName,
                            isSelected
                        )
                    },
                    onBackClick = {
                        currentScreen = Screen.Home
                    },
                    onDoneClick = { selectedApps ->
                        if (selectedApps.isNotEmpty()) {
                            sessionSetup = sessionSetup.copy(
                                selectedPackageNames = selectedApps.map { it.packageName }
                            )
                            currentScreen = Screen.FocusDuration
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )

                Screen.AppLimits -> AppLimitsScreen(
                    onBackClick = { currentScreen = Screen.Home },
                    onGrantConsent = { showConsentDialog = true },
                    modifier = Modifier.fillMaxSize()
                )

                Screen.SetupWizard -> SetupWizardScreen(
                    hasUsageAccess = hasUsageAccess,
                    hasAccessibilityAccess = hasAccessibilityAccess,
                    onGrantBlockingAccess = { showConsentDialog = true },
                    onBackClick = { currentScreen = Screen.Home },
                    modifier = Modifier.fillMaxSize()
                )

                Screen.FocusDuration -> FocusDurationScreen(
                    setup = sessionSetup,
                    onSetupChange = {
                        sessionSetup = it
                    },
                    onBackClick = {
                        currentScreen = Screen.ChooseApps
                    },
                    onStartClick = startFocusSession,
                    modifier = Modifier.fillMaxSize(),
                    isStartEnabled = !isStartingSession
                )
            }
        }
        WebsiteUpdateBanner()
    }
    if (showReplaceDialog) {
        AlertDialog(
            onDismissRequest = { showReplaceDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showReplaceDialog = false
                    startSession(pendingReplacementSetup)
                }) { Text("Replace saved schedule") }
            },
            dismissButton = {
                TextButton(onClick = { showReplaceDialog = false }) { Text("Keep") }
            },
            title = { Text("Replace saved schedule?") },
            text = {
                Text(
                    "Only one session or schedule can be saved. Replacing it cancels the current one.\n\n" +
                        (if (pendingReplacementSetup.isScheduled) {
                            // A recurring description wins over a one-off schedule; if neither
                            // exists the line is empty.
                            pendingReplacementSetup.recurringSchedule?.description()
                                ?: pendingReplacementSetup.schedule?.let { "Once: ${it.start} to ${it.end}" }.orEmpty()
                        } else {
                            "Immediate focus: ${pendingReplacementSetup.durationMinutes} minutes"
                        }) +
                        "\n${pendingReplacementSetup.selectedPackageNames.size} app(s)"
                )
            }
        )
    }

    if (showConsentDialog) {
        BlockingConsentDialog(
            onConfirm = {
                // Store opt-in before sending the user to the Settings screen.
                focusRepository.recordAccessibilityConsent()
                showConsentDialog = false
                try {
                    // Some devices have no Accessibility Settings screen, so the missing activity
                    // is reported with a toast rather than crashing.
                    context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(
                        context,
                        "Accessibility Settings are unavailable on this device.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            },
            onDismiss = { showConsentDialog = false }
        )
    }
}
