/*
 * Hosts the app's single activity and the Compose root that moves between the home, app-choice,
 * duration, limits and setup-guide screens. The activity turns every launch or new intent that
 * carries the open-focus extra into a bump of a counter, which the root composable watches to jump
 * back to Home. Inside ZumoBlockApp, a polling loop runs only while the activity is resumed and
 * receives the state objects for the saved session, clock, permissions and load flag. Starting a
 * session passes those same objects to saveFocus, with a revision counter and a starting flag
 * shared by both paths. Setup choices survive configuration changes and process death through a
 * Bundle-based saver.
 */
package com.meldavel.zumoblock

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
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
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.meldavel.zumoblock.blocking.FocusActivityVisibility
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
import com.meldavel.zumoblock.ui.theme.ZumoBlockTheme
import com.meldavel.zumoblock.ui.theme.darkBackground
import com.meldavel.zumoblock.update.WebsiteUpdateBanner
import java.time.DayOfWeek
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Single entry activity; it only forwards open-focus requests and visibility changes, and leaves
 * all screen state to ZumoBlockApp.
 */
class MainActivity : ComponentActivity() {
    /**
     * Counter rather than a boolean, so each request yields a new value and the LaunchedEffect
     * keyed on it reruns even when the same request arrives twice; 0 means no request yet.
     */
    private var openFocusRequest by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra defaults to false, so a plain launcher start leaves the counter at 0.
        if (intent.getBooleanExtra(EXTRA_OPEN_FOCUS_SESSION, false)) {
            openFocusRequest++
        }
        enableEdgeToEdge()
        // openFocusRequest is Compose state read inside setContent, so a bump from onNewIntent
        // recomposes the tree without recreating the activity.
        setContent {
            ZumoBlockTheme {
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    containerColor = darkBackground
                ) { innerPadding ->
                    ZumoBlockApp(
                        modifier = Modifier.padding(innerPadding),
                        openFocusRequest = openFocusRequest
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Set after the superclass resume; onPause clears it before the superclass pause, so the
        // flag is true only between the two.
        FocusActivityVisibility.setResumed(true)
    }

    override fun onPause() {
        FocusActivityVisibility.setResumed(false)
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one rather than the intent
        // that first created the activity.
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_OPEN_FOCUS_SESSION, false)) {
            openFocusRequest++
        }
    }

    companion object {
        /**
         * Boolean extra that asks the activity to return to the home screen.
         */
        const val EXTRA_OPEN_FOCUS_SESSION = "com.meldavel.zumoblock.OPEN_FOCUS_SESSION"
    }
}

/**
 * Packs a SessionSetupState into a Bundle: enums by name, schedule times as LocalDateTime strings
 * and weekdays as DayOfWeek numbers; on restore, missing keys fall back to Preset, 60 minutes,
 * Once and no weekdays.
 */
private val SessionSetupStateSaver: Saver<SessionSetupState, Bundle> = Saver(
    save = { setup ->
        Bundle().apply {
            // Copied into an ArrayList because putStringArrayList takes that type, not a general
            // List.
            putStringArrayList("packages", ArrayList(setup.selectedPackageNames))
            putString("mode", setup.durationMode.name)
            putInt("preset", setup.presetDurationMinutes)
            putString("custom", setup.customDurationInput)
            putString("customHours", setup.customHoursInput)
            putString("customMinutes", setup.customMinutesInput)
            // A null schedule stores null under both keys; restore rebuilds a schedule only when
            // both start and end strings are present, and gives null otherwise.
            putString("start", setup.schedule?.start?.toString())
            putString("end", setup.schedule?.end?.toString())
            putString("recurrence", setup.recurrence.name)
            // Stored as DayOfWeek numbers (MONDAY is 1, SUNDAY is 7); restore maps each number
            // back and mapNotNull drops any value outside 1 to 7.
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

/**
 * Root composable; openFocusRequest is the activity's counter, and any value above 0 that changes
 * sends the user to Home.
 */
@Composable
fun ZumoBlockApp(
    modifier: Modifier = Modifier,
    openFocusRequest: Int = 0
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the application context, so one repository instance lives for the whole
    // composition.
    val focusRepository = remember(applicationContext) {
        FocusSessionRepository.from(applicationContext)
    }
    // Each flag is kept as a state object as well as a delegated var, because the polling loop and
    // saveFocus take the objects themselves and write or read them outside this scope.
    val activeSessionState = remember { mutableStateOf<FocusSession?>(null) }
    var activeSession by activeSessionState
    val canUseBlockingState = remember { mutableStateOf(false) }
    var canUseBlocking by canUseBlockingState
    val hasUsageAccessState = remember { mutableStateOf(false) }
    var hasUsageAccess by hasUsageAccessState
    val hasAccessibilityAccessState = remember { mutableStateOf(false) }
    var hasAccessibilityAccess by hasAccessibilityAccessState
    val isSessionStateLoadedState = remember { mutableStateOf(false) }
    var isSessionStateLoaded by isSessionStateLoadedState
    // Starts at the current time so status text has a clock value before the polling loop first
    // runs.
    val nowMillisState = remember { mutableStateOf(System.currentTimeMillis()) }
    var nowMillis by nowMillisState
    val sessionStateRevisionState = remember { mutableIntStateOf(0) }
    var sessionStateRevision by sessionStateRevisionState
    val isStartingSessionState = remember { mutableStateOf(false) }
    var isStartingSession by isStartingSessionState
    // Dialog flags and pending setups use rememberSaveable so an open dialog survives rotation;
    // the session and permission flags are plain remember because the loop fills them again on
    // each resume.
    val showConsentDialogState = rememberSaveable { mutableStateOf(false) }
    var showConsentDialog by showConsentDialogState
    var showReplaceDialog by rememberSaveable { mutableStateOf(false) }
    // Holds the setup the user asked to start when the replace dialog opened; confirming starts
    // this copy.
    var pendingReplacementSetup by rememberSaveable(stateSaver = SessionSetupStateSaver) {
        mutableStateOf(SessionSetupState())
    }

    // repeatOnLifecycle starts the loop each time the lifecycle reaches RESUMED and cancels it on
    // pause, so polling only happens while the screen is in front.
    LaunchedEffect(focusRepository, lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // State is passed as state objects so the long-running loop reads the current revision
            // and starting flag on every check, not the values captured when the effect started.
            SessionPollingLoop(
                appContext = applicationContext,
                focusRepository = focusRepository,
                sessionRevision = sessionStateRevisionState,
                isStarting = isStartingSessionState,
                savedSession = activeSessionState,
                nowMillis = nowMillisState,
                sessionLoaded = isSessionStateLoadedState,
                usageAccessGranted = hasUsageAccessState,
                accessibilityAccessGranted = hasAccessibilityAccessState,
                blockingEnabled = canUseBlockingState
            ).invoke()
        }
    }

    val selectedAppsRepository = remember(applicationContext) {
        SelectedAppsRepository(
            applicationContext.getSharedPreferences(
                SelectedAppsRepository.PREFERENCES_NAME,
                Context.MODE_PRIVATE
            )
        )
    }
    // The persisted app selection, kept apart from sessionSetup.selectedPackageNames, which is
    // copied from the chooser only on Continue.
    var selectedPackageNames by remember { mutableStateOf<List<String>>(emptyList()) }
    var areSelectedAppsLoaded by remember { mutableStateOf(false) }
    // The load runs on the IO dispatcher; the loaded flag is set only after the list is assigned,
    // and until then the spinner stays up.
    LaunchedEffect(selectedAppsRepository) {
        selectedPackageNames = withContext(Dispatchers.IO) {
            LoadSelectedPackages(selectedAppsRepository).invoke()
        }
        areSelectedAppsLoaded = true
    }
    val currentScreenState = rememberSaveable { mutableStateOf(Screen.Home) }
    var currentScreen by currentScreenState
    // Each new focus request sends the user back to the home screen.
    LaunchedEffect(openFocusRequest) {
        // The check skips the initial 0, so a normal start keeps any saved screen instead of
        // forcing Home.
        if (openFocusRequest > 0) currentScreen = Screen.Home
    }
    var sessionSetup by rememberSaveable(stateSaver = SessionSetupStateSaver) {
        mutableStateOf(SessionSetupState())
    }
    // FocusDuration steps back one level to ChooseApps; every other screen returns straight to
    // Home.
    val handleBack: () -> Unit = {
        when (currentScreen) {
            Screen.FocusDuration -> currentScreen = Screen.ChooseApps
            Screen.ChooseApps, Screen.AppLimits, Screen.SetupWizard, Screen.Home -> {
                currentScreen = Screen.Home
            }
        }
    }
    // Disabled on Home, so the system back gesture there falls through to the activity and leaves
    // the app.
    BackHandler(enabled = currentScreen != Screen.Home, onBack = handleBack)
    // Blocks a second start while one is in flight; the flag is set and the revision bumped
    // synchronously, before the coroutine runs, so code reading these state objects sees the
    // change at once.
    val startSession = { setup: SessionSetupState ->
        if (setup.canStartFocus && !isStartingSession) {
            isStartingSession = true
            sessionStateRevision++
            coroutineScope.launch {
                saveFocus(
                    requestedSetup = setup,
                    appContext = applicationContext,
                    context = context,
                    focusRepository = focusRepository,
                    showBlockingConsent = showConsentDialogState,
                    savedSession = activeSessionState,
                    nowMillis = nowMillisState,
                    blockingEnabled = canUseBlockingState,
                    currentScreen = currentScreenState,
                    isStarting = isStartingSessionState,
                    sessionRevision = sessionStateRevisionState
                )
            }
        }
    }

    // An existing session must be confirmed for replacement before a new one starts.
    val startFocusSession = startFocusSession@{
        // Same guard as startSession, so the replace dialog never opens for a setup that could not
        // start anyway.
        if (!sessionSetup.canStartFocus || isStartingSession) return@startFocusSession
        // Only one session can be saved, so an existing one routes through the confirmation dialog
        // with a snapshot of the current setup.
        if (activeSession != null) {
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
        // The status bar appears only while a session is saved; ending it clears activeSession
        // locally right away rather than waiting for the next poll.
        activeSession?.let { session ->
            FocusSessionStatus(
                session = session,
                nowMillis = nowMillis,
                blockingEnabled = canUseBlocking,
                onEndFocus = {
                    // Invalidate any in-flight session load before cancelling.
                    sessionStateRevision++
                    focusRepository.cancelSession()
                    activeSession = null
                },
                onEnableBlocking = { showConsentDialog = true }
            )
        }
        // weight(1f) gives the screen area whatever height is left between the status bar and the
        // update banner.
        Box(modifier = Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Both the app selection and the first session-state load must finish before any
            // screen is drawn.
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
                    selectedPackages = selectedPackageNames,
                    onPackageSelectionChange = { packageName, isSelected ->
                        selectedPackageNames = selectedAppsRepository.setPackageSelected(
                            packageName,
                            isSelected
                        )
                    },
                    onBackClick = {
                        currentScreen = Screen.Home
                    },
                    onContinueClick = { selectedApps ->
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
                    onEnableBlocking = { showConsentDialog = true },
                    modifier = Modifier.fillMaxSize()
                )

                Screen.SetupWizard -> SetupWizardScreen(
                    usageAccessGranted = hasUsageAccess,
                    accessibilityAccessGranted = hasAccessibilityAccess,
                    onEnableAccessibility = { showConsentDialog = true },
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
        // Placed after the weighted Box, so it stays pinned at the bottom of the column.
        WebsiteUpdateBanner()
    }
    // Confirming closes the dialog before starting, and startSession still applies its own guards
    // to the pending setup.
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
                            // For a scheduled setup, the recurring description is used if present,
                            // else "Once: start to end", else empty text; an unscheduled 45-minute
                            // setup with 3 apps reads "Immediate focus: 45 minutes" then "3
                            // app(s)".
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

    // Consent is recorded and the dialog closed before Settings opens, so both hold even if the
    // Settings screen cannot be launched.
    if (showConsentDialog) {
        BlockingConsentDialog(
            onAgreeAndOpenSettings = {
                // Store opt-in before sending the user to the Settings screen.
                focusRepository.recordAccessibilityConsent()
                showConsentDialog = false
                try {
                    // Some devices have no activity for this action; the catch shows a short toast
                    // instead of crashing, and the recorded consent stays in place.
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
