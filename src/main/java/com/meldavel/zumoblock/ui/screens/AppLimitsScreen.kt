/*
 * Shows each launcher app with today's foreground use and its daily limit, and lets the user set,
 * change or remove a limit in minutes. AppLimitsScreen keeps the apps, saved limits, blocking
 * policy, usage result and permission flags in Compose state, and refills them through
 * loadAppLimits each time the screen resumes. It sorts the apps and splits them into active limits
 * and other apps, then draws one AppLimitRow per app. Tapping Edit stores the package and a text
 * draft, which opens a dialog that writes to DailyLimitsRepository and then reads the whole limit
 * map back.
 */
package com.meldavel.zumoblock.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.meldavel.zumoblock.blocking.SafePackagePolicy
import com.meldavel.zumoblock.model.SelectableApp
import com.meldavel.zumoblock.repository.DailyLimitsRepository
import com.meldavel.zumoblock.repository.FocusSessionRepository
import com.meldavel.zumoblock.repository.UsageStatsResult
import com.meldavel.zumoblock.ui.theme.darkSurface
import com.meldavel.zumoblock.ui.theme.electricCyan
import com.meldavel.zumoblock.ui.screens.ComposableSingletonsAppLimitsScreen.BackIcon
import com.meldavel.zumoblock.ui.screens.ComposableSingletonsAppLimitsScreen.CancelLabel
import com.meldavel.zumoblock.ui.screens.ComposableSingletonsAppLimitsScreen.EditLimitLabel
import com.meldavel.zumoblock.ui.screens.ComposableSingletonsAppLimitsScreen.LimitFormatHint
import com.meldavel.zumoblock.ui.screens.ComposableSingletonsAppLimitsScreen.LimitLabel
import com.meldavel.zumoblock.ui.screens.ComposableSingletonsAppLimitsScreen.OpenAccessibilityLabel
import com.meldavel.zumoblock.ui.screens.ComposableSingletonsAppLimitsScreen.OpenUsageAccessLabel
import com.meldavel.zumoblock.ui.screens.ComposableSingletonsAppLimitsScreen.RemoveLimitLabel
import com.meldavel.zumoblock.ui.screens.ComposableSingletonsAppLimitsScreen.SaveLabel
import java.util.Locale

/**
 * Edit is offered only for packages the policy's canBlock accepts, and a save writes through the
 * repository before the local map is replaced. onEnableBlocking is left to the caller, so this
 * screen never opens the accessibility settings itself.
 */
@Composable
fun AppLimitsScreen(
    onBackClick: () -> Unit,
    onEnableBlocking: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val lifecycleOwner = LocalLifecycleOwner.current
    // Both repositories are keyed on the application context, so they are created once and not on
    // every recomposition.
    val limitsRepository = remember(appContext) { DailyLimitsRepository.from(appContext) }
    val focusSessionRepository = remember(appContext) { FocusSessionRepository.from(appContext) }
    val apps = remember { mutableStateOf<List<SelectableApp>>(emptyList()) }
    val limits = remember { mutableStateOf(emptyMap<String, Int>()) }
    val policy = remember { mutableStateOf<SafePackagePolicy?>(null) }
    val usageResult = remember { mutableStateOf<UsageStatsResult?>(null) }
    val loading = remember { mutableStateOf(true) }
    val loadFailed = remember { mutableStateOf(false) }
    val accessibilityEnabled = remember { mutableStateOf(false) }
    // Only the open dialog's package and its typed text use rememberSaveable, so a half-typed edit
    // survives recreation. The other values use plain remember and are refilled by the next load.
    val selectedPackage = rememberSaveable { mutableStateOf<String?>(null) }
    val draftLimit = rememberSaveable { mutableStateOf("") }
    // The split is recomputed only when the app list, limit map or policy object changes, not on
    // every recomposition.
    val (activeLimitApps, otherApps) = remember(apps.value, limits.value, policy.value) {
        // Sorting is case-insensitive by name, and the package name breaks ties, so "Chat" and
        // "chat" always land in a stable order.
        val sortedApps = apps.value.sortedWith(
            compareBy<SelectableApp> { it.name.lowercase(Locale.ROOT) }
                .thenBy { it.packageName },
        )
        val activeLimits = mutableListOf<SelectableApp>()
        val remainingApps = mutableListOf<SelectableApp>()
        sortedApps.forEach { app ->
            val canCurrentlyLimit = app.packageName in limits.value && policy.value?.canBlock(app.packageName) == true
            if (canCurrentlyLimit) activeLimits += app else remainingApps += app
        }
        activeLimits to remainingApps
    }

    // repeatOnLifecycle restarts the load on each move into RESUMED and cancels it when the screen
    // leaves that state. Coming back from the Usage Access or Accessibility settings therefore
    // refreshes the permission banners without any manual retry.
    LaunchedEffect(lifecycleOwner, appContext) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            loadAppLimits(
                appContext = appContext,
                repository = limitsRepository,
                focusRepository = focusSessionRepository,
                setLoading = { loading.value = it },
                setLimits = { limits.value = it },
                setApps = { apps.value = it },
                setPolicy = { policy.value = it },
                setLoadFailed = { loadFailed.value = it },
                setUsage = { usageResult.value = it },
                setBlockingEnabled = { accessibilityEnabled.value = it },
            )
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF0F172A),
                        Color(0xFF090D16),
                        Color(0xFF030712),
                    ),
                ),
            )
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        IconButton(
            onClick = onBackClick,
            modifier = Modifier.size(40.dp).clip(CircleShape).background(darkSurface),
        ) { BackIcon() }

        Spacer(Modifier.height(20.dp))
        Text("App Limits", style = MaterialTheme.typography.displayLarge.copy(fontSize = 32.sp))
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Set a daily allowance for each app. Usage resets at local midnight. " +
                "Limits are separate from focus sessions.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Nothing is shown while the result is still null or usage is available; only the two
        // failure states get a notice.
        when (usageResult.value) {
            UsageStatsResult.AccessRequired -> {
                Text(
                    text = "Usage Access is required to measure today’s use and enforce limits. All data stays on this device.",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 12.dp),
                )
                TextButton(
                    onClick = {
                        try {
                            // Some devices have no handler for this settings action, so the
                            // exception is caught and shown as a toast rather than crashing the
                            // screen.
                            context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                        } catch (_: ActivityNotFoundException) {
                            Toast.makeText(context, "Usage access settings are unavailable.", Toast.LENGTH_SHORT).show()
                        }
                    },
                ) { OpenUsageAccessLabel() }
            }
            UsageStatsResult.Unavailable -> {
                Text(
                    text = "Usage is unavailable. Daily limits are paused until usage data returns.",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            else -> Unit
        }

        // This flag starts false, so the accessibility notice can appear briefly until the first
        // load reports the real state.
        if (!accessibilityEnabled.value) {
            Text(
                text = "Accessibility access is needed to show the blocking overlay, including while an app stays open.",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp),
            )
            TextButton(onClick = onEnableBlocking) { OpenAccessibilityLabel() }
        }

        Spacer(Modifier.height(12.dp))
        when {
            // The spinner takes the same weighted area as the list, which keeps the header fixed
            // while loading. A later resume load can switch the list back to the spinner.
            loading.value -> Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = electricCyan) }
            // A failed load takes precedence over the list, so stale apps from an earlier load are
            // hidden behind the retry message.
            apps.value.isEmpty() || loadFailed.value -> Text(
                text = if (loadFailed.value) {
                    "Couldn’t refresh apps. Reopen this screen to try again."
                } else {
                    "No launcher apps found."
                },
                modifier = Modifier.weight(1f),
            )
            else -> LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // The headers use fixed keys and rows are keyed by package name, so Compose keeps
                // each row's identity when an app moves between the two groups.
                item(key = "active_limits_header") {
                    Text(
                        "Active Limits (${activeLimitApps.size})",
                        style = MaterialTheme.typography.titleMedium,
                        color = electricCyan,
                        modifier = Modifier.padding(vertical = 6.dp),
                    )
                }
                // Rows in this group pass canLimit as true directly, because the split already
                // required canBlock to return true for them.
                items(
                    items = activeLimitApps,
                    key = { app -> app.packageName },
                ) { app ->
                    AppLimitRow(
                        app = app,
                        limitMinutes = limits.value[app.packageName],
                        canLimit = true,
                        usageResult = usageResult.value,
                        onEdit = {
                            selectedPackage.value = app.packageName
                            draftLimit.value = limits.value[app.packageName]?.toString().orEmpty()
                        },
                    )
                }
                // The Active Limits header is always shown, even with a count of zero, while the
                // Other Apps header and section are left out when that group is empty.
                if (otherApps.isNotEmpty()) {
                    item(key = "other_apps_header") {
                        Text(
                            "Other Apps",
                            style = MaterialTheme.typography.titleMedium,
                            color = electricCyan,
                            modifier = Modifier.padding(vertical = 6.dp),
                        )
                    }
                    items(
                        items = otherApps,
                        key = { app -> app.packageName },
                    ) { app ->
                        AppLimitRow(
                            app = app,
                            limitMinutes = limits.value[app.packageName],
                            canLimit = policy.value?.canBlock(app.packageName) == true,
                            usageResult = usageResult.value,
                            onEdit = {
                                selectedPackage.value = app.packageName
                                draftLimit.value = limits.value[app.packageName]?.toString().orEmpty()
                            },
                        )
                    }
                }
            }
        }
    }

    // The selection is copied into a local val so the smart cast to non-null holds inside the
    // dialog's lambdas.
    val editingPackage = selectedPackage.value
    if (editingPackage != null) {
        // Only whole numbers from 1 to 1440 are accepted, 1440 being the minutes in a day. "90"
        // gives 90, while "0", "1441", "abc" and "" all give null, which keeps Save disabled.
        val draftMinutes = draftLimit.value.toIntOrNull()?.takeIf { it in 1..1440 }
        // If the app has dropped out of the list since Edit was tapped, the title falls back to
        // "this app" instead of failing.
        val editingApp = apps.value.firstOrNull { app -> app.packageName == editingPackage }
        // Save needs a valid draft and a policy that still allows the package. After writing, it
        // reloads the whole map from the repository, so the split and the rows show what was
        // actually stored.
        AlertDialog(
            onDismissRequest = { selectedPackage.value = null },
            title = { Text("Daily limit for ${editingApp?.name ?: "this app"}") },
            text = {
                Column {
                    // An empty field is not flagged as an error even though it cannot be saved, so
                    // the field does not turn red before the user types.
                    OutlinedTextField(
                        value = draftLimit.value,
                        onValueChange = { draftLimit.value = it },
                        label = { LimitLabel() },
                        supportingText = { LimitFormatHint() },
                        isError = draftLimit.value.isNotEmpty() && draftMinutes == null,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    Text(
                        "Save enables this limit when Usage Access and Accessibility access are available.",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = draftMinutes != null && policy.value?.canBlock(editingPackage) == true,
                    onClick = {
                        limitsRepository.setLimit(editingPackage, draftMinutes)
                        limits.value = limitsRepository.limits()
                        selectedPackage.value = null
                    },
                ) { SaveLabel() }
            },
            dismissButton = {
                Row {
                    // Remove is offered whenever a limit is stored for the package, even when the
                    // policy now refuses it and Save is disabled. Passing null to setLimit is how
                    // a limit is cleared.
                    if (editingPackage in limits.value) {
                        TextButton(
                            onClick = {
                                limitsRepository.setLimit(editingPackage, null)
                                limits.value = limitsRepository.limits()
                                selectedPackage.value = null
                            },
                        ) { RemoveLimitLabel() }
                    }
                    // Cancel only closes the dialog and leaves the draft text in place. Each Edit
                    // tap overwrites the draft before the dialog opens again.
                    TextButton(onClick = { selectedPackage.value = null }) { CancelLabel() }
                }
            },
        )
    }
}

/**
 * Draws one app card. Usage numbers come only from an Available result, and the remaining-time
 * lines and progress bar appear only when a limit exists.
 */
@Composable
internal fun AppLimitRow(
    app: SelectableApp,
    limitMinutes: Int?,
    canLimit: Boolean,
    usageResult: UsageStatsResult?,
    onEdit: () -> Unit,
) {
    // This is null for loading, access-required or unavailable results, which turns off the
    // reached state and the progress bar.
    val usageMillis = (usageResult as? UsageStatsResult.Available)?.foregroundTimeFor(app.packageName)
    // Minutes are converted to milliseconds in Long arithmetic, so 30 minutes becomes 1,800,000
    // ms.
    val limitMillis = limitMinutes?.toLong()?.times(60_000L)
    // Reaching the limit exactly counts as reached. With a 30-minute limit, 1,800,000 ms of use
    // already turns the row red.
    val reached = usageMillis != null && limitMillis != null && usageMillis >= limitMillis

    Surface(shape = RoundedCornerShape(16.dp), color = darkSurface) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val iconBitmap = app.iconBitmap
                if (iconBitmap == null) {
                    // Without an icon, the first character of the name stands in, in the same 40
                    // dp width, so the names stay aligned.
                    Text(app.name.take(1), modifier = Modifier.width(40.dp), color = electricCyan)
                } else {
                    Image(bitmap = iconBitmap, contentDescription = app.name, modifier = Modifier.size(40.dp).clip(CircleShape))
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(app.name, style = MaterialTheme.typography.titleMedium)
                    // The when covers all four states without an else, so a new UsageStatsResult
                    // subtype would have to be handled here.
                    val usageText = when (usageResult) {
                        is UsageStatsResult.Available -> "Today: ${formatUsageDuration(usageResult.foregroundTimeFor(app.packageName))}"
                        UsageStatsResult.AccessRequired -> "Today: usage access required"
                        UsageStatsResult.Unavailable -> "Today: usage unavailable"
                        null -> "Loading today’s usage…"
                    }
                    Text(
                        text = usageText,
                        style = if (limitMinutes != null) {
                            MaterialTheme.typography.bodyMedium
                        } else {
                            MaterialTheme.typography.bodySmall
                        },
                        color = if (reached) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Edit is disabled for apps the policy will not block, and the line below labels
                // such an app as always allowed when it has no limit.
                TextButton(onClick = onEdit, enabled = canLimit) { EditLimitLabel() }
            }
            Spacer(Modifier.height(6.dp))
            // limitMillis is null exactly when limitMinutes is null. It is checked as well so that
            // Kotlin smart-casts it to non-null in the else branch.
            if (limitMinutes == null || limitMillis == null) {
                Text(
                    text = if (canLimit) "No daily limit" else "Always allowed • system or safety app",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Text(
                    "$limitMinutes min per day",
                    style = MaterialTheme.typography.titleMedium,
                    color = if (reached) MaterialTheme.colorScheme.error else electricCyan,
                )
                // Remaining time is clamped at zero, so going over a limit never shows a negative
                // value.
                val remainingMillis = usageMillis?.let { used ->
                    (limitMillis - used).coerceAtLeast(0L)
                }
                Text(
                    text = when {
                        // Without usage data, the dash takes the place of a count that cannot be
                        // computed.
                        remainingMillis == null -> "Remaining: —"
                        // The reached case is worded separately, although the clamp would already
                        // give zero here.
                        reached -> "Daily limit reached • 0 min remaining"
                        else -> "${((remainingMillis + 59_999L) / 60_000L)} min remaining"
                    },
                    color = if (reached) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The bar needs actual usage data, so it stays hidden while usage is loading,
                // needs access, or is unavailable.
                if (usageMillis != null) {
                    Spacer(Modifier.height(8.dp))
                    // Progress is the used share of the limit, clamped to the 0 to 1 range.
                    // 900,000 ms used of 1,800,000 ms gives 0.5, and any overuse stays at a full
                    // bar.
                    LinearProgressIndicator(
                        progress = { (usageMillis.toFloat() / limitMillis.toFloat()).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
                        color = if (reached) MaterialTheme.colorScheme.error else electricCyan,
                        trackColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f),
                    )
                }
            }
        }
    }
}
