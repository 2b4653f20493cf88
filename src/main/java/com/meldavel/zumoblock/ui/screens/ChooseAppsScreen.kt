/*
 * Shows the list of launcher apps so the user can pick which ones to block, with the picks held by
 * the caller and read back through selectedPackages. Each time the screen resumes, the loader
 * refreshes four pieces of state: the loading flag, the failure flag, the usage statistics and the
 * app list. That state flows into sortAppsByUsage and then into a LazyColumn of AppSelectionRow
 * items. A saved "most used first" flag picks between usage order and A–Z order. Continue returns
 * the picked apps, each marked as selected.
 */
package com.meldavel.zumoblock.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.meldavel.zumoblock.model.SelectableApp
import com.meldavel.zumoblock.repository.UsageStatsResult
import com.meldavel.zumoblock.ui.theme.ZumoBlockTheme
import com.meldavel.zumoblock.ui.theme.darkSurface
import com.meldavel.zumoblock.ui.theme.electricCyan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no selection of its own: a row tap asks the caller to flip a package through
 * onPackageSelectionChange, and the new state comes back through selectedPackages on the next
 * recomposition.
 */
@Composable
fun ChooseAppsScreen(
    selectedPackages: List<String>,
    onPackageSelectionChange: (packageName: String, isSelected: Boolean) -> Unit,
    onBackClick: () -> Unit,
    onContinueClick: (List<SelectableApp>) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The application context is used for loading and for preferences so that neither keeps hold
    // of the activity; the activity context is still needed later to start the settings screen.
    val appContext = context.applicationContext
    val lifecycleOwner = LocalLifecycleOwner.current
    // These four states are written only through the state objects handed to the loader. isLoading
    // starts true so the first frame shows the spinner rather than an empty-list message.
    val installedAppsState = remember { mutableStateOf(emptyList<SelectableApp>()) }
    var installedApps by installedAppsState
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    val appLoadFailedState = remember { mutableStateOf(false) }
    var appLoadFailed by appLoadFailedState
    // Null means the statistics have not arrived yet; the header's when branch shows "Loading
    // usage…" for that case.
    val usageStatsState = remember { mutableStateOf<UsageStatsResult?>(null) }
    var usageStats by usageStatsState
    // Keyed on appContext, so the preferences handle is fetched once per application context and
    // not on every recomposition.
    val preferences = remember(appContext) {
        appContext.getSharedPreferences("app_list_preferences", Context.MODE_PRIVATE)
    }
    var mostUsedFirst by remember { mutableStateOf(true) }
    // Stays false until the saved sort choice has been read; both sort chips are disabled until
    // then.
    var sortPreferenceLoaded by remember { mutableStateOf(false) }
    // The disk read runs on Dispatchers.IO to keep it off the main thread. Setting
    // sortPreferenceLoaded only after the read means a chip tap can never be overwritten by a read
    // that finishes late.
    LaunchedEffect(preferences) {
        mostUsedFirst = withContext(Dispatchers.IO) {
            ChooseAppsSortPreferenceLoader(preferences).invoke()
        }
        sortPreferenceLoaded = true
    }
    // Updates the on-screen state at once, then persists the choice; apply() queues the write
    // without blocking the click.
    val updateMostUsedFirst = { value: Boolean ->
        mostUsedFirst = value
        preferences.edit().putBoolean("most_used_first", value).apply()
    }

    // repeatOnLifecycle restarts the block each time the screen reaches RESUMED and cancels it
    // when the screen drops below. Coming back from the usage-access settings screen therefore
    // reloads apps and statistics, so a newly granted permission shows up without reopening.
    LaunchedEffect(lifecycleOwner, appContext) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            ChooseAppsDataLoader(
                context = appContext,
                isLoading = isLoadingState,
                appLoadFailed = appLoadFailedState,
                usageStats = usageStatsState,
                installedApps = installedAppsState
            ).invoke()
        }
    }

    // Recomputed only when the apps, the statistics or the sort flag change. Passing null stats in
    // A–Z mode asks sortAppsByUsage for an order that ignores usage.
    val displayedApps = remember(installedApps, usageStats, mostUsedFirst) {
        sortAppsByUsage(installedApps, if (mostUsedFirst) usageStats else null)
    }
    // Counts only apps that are on screen. For example, if selectedPackages holds three names but
    // one app is no longer installed, the count is 2 and the button reads "Continue (2)".
    val selectedCount = displayedApps.count { app -> app.packageName in selectedPackages }
    val darkBlueBackground = Brush.verticalGradient(
        colors = listOf(
            Color(0xFF0F172A),
            Color(0xFF090D16),
            Color(0xFF030712)
        )
    )

    // The gradient fills the whole screen behind the column; the modifier passed by the caller is
    // applied first so its constraints come before the fill.
    Box(
        modifier = modifier.fillMaxSize().background(brush = darkBlueBackground),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The clip comes before the background so the dark fill is drawn as a 40dp circle.
                IconButton(
                    onClick = onBackClick,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(color = darkSurface),
                    content = {
                        BackIcon(
                            modifier = Modifier.size(20.dp),
                            tint = Color.White
                        )
                    }
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = "Choose Apps",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.displayLarge.copy(fontSize = 32.sp)
            )

            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = "Select the apps you want to block during this focus session.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Copying usageStats into a local val lets the when branches smart-cast it and test
            // the sealed cases, null included, against one value.
            when (val stats = usageStats) {
                // Shown when usage permission is missing. The button sends the user to the system
                // usage-access page, and the resume-driven reload picks up the result on return.
                UsageStatsResult.AccessRequired -> {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(color = darkSurface)
                            .padding(12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Apps are alphabetical. Enable usage access to sort by use " +
                                "over the past 7 days. Data stays on this device.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        TextButton(
                            onClick = {
                                try {
                                    // The intent is started from the activity context; starting it
                                    // from the application context would need a new-task flag.
                                    context.startActivity(
                                        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                                    )
                                } catch (_: ActivityNotFoundException) {
                                    // Some devices have no activity for this settings action, so a
                                    // short toast is shown in place of a crash.
                                    Toast.makeText(
                                        context,
                                        "Usage access settings are unavailable on this device.",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            },
                            content = {
                                Text(
                                    text = "Grant access",
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        )
                    }
                }

                UsageStatsResult.Unavailable -> {
                    Text(
                        text = "Usage data is unavailable. Apps are listed alphabetically.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                is UsageStatsResult.Available -> {
                    // The text changes with the sort flag so it still reads correctly when the
                    // list is in A–Z order but the statistics are present.
                    Text(
                        text = if (mostUsedFirst) {
                            "Most used in the past 7 days"
                        } else {
                            "Usage in the past 7 days"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                null -> {
                    Text(
                        text = "Loading usage…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
            // The two chips act as one exclusive choice: each one's selected state is derived from
            // the same boolean, so exactly one is always highlighted.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                FilterChip(
                    selected = mostUsedFirst,
                    onClick = { updateMostUsedFirst(true) },
                    label = { Text(text = "Most used") },
                    enabled = sortPreferenceLoaded,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = electricCyan.copy(alpha = 0.15f),
                        selectedLabelColor = electricCyan
                    )
                )
                FilterChip(
                    selected = !mostUsedFirst,
                    onClick = { updateMostUsedFirst(false) },
                    label = { Text(text = "A–Z") },
                    enabled = sortPreferenceLoaded,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = electricCyan.copy(alpha = 0.15f),
                        selectedLabelColor = electricCyan
                    )
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Three exclusive states share the space left between the header and the button. Each
            // uses weight(1f) so the Continue button stays pinned near the bottom whatever the
            // content height.
            if (isLoading) {
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = electricCyan
                    )
                }
            } else if (displayedApps.isEmpty()) {
                // An empty list with appLoadFailed set means the refresh failed; without it, the
                // load succeeded and simply found no launcher apps.
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (appLoadFailed) {
                            "Couldn’t refresh apps. Reopen this screen to try again."
                        } else {
                            "No launcher apps found"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keys must be unique within the list, so each package name may appear only
                    // once in displayedApps. The keys let rows keep their identity when the order
                    // changes between usage and A–Z.
                    items(
                        count = displayedApps.size,
                        key = { index -> displayedApps[index].packageName }
                    ) { index ->
                        val app = displayedApps[index]
                        // usageLabelForApp may return null, in which case the row shows no second
                        // line. The toggle sends the opposite of the current membership: a package
                        // not in selectedPackages is sent with true, one already there with false.
                        // The selection flag is recomputed from selectedPackages on each pass, not
                        // taken from the stored item.
                        AppSelectionRow(
                            app = app.copy(isSelected = app.packageName in selectedPackages),
                            usageText = usageLabelForApp(app, usageStats),
                            onToggle = { packageName ->
                                onPackageSelectionChange(
                                    packageName,
                                    packageName !in selectedPackages
                                )
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Built from displayedApps and not from selectedPackages, so only apps that are
            // actually installed are passed on.
            val selected = displayedApps.filter { selectableApp ->
                selectableApp.packageName in selectedPackages
            }
            // Each returned app is copied with isSelected set to true, so the receiver gets
            // consistent flags whatever value the loaded list held. The button stays disabled
            // while loading or when nothing on screen is picked.
            Button(
                onClick = { onContinueClick(selected.map { selectableApp -> selectableApp.copy(isSelected = true) }) },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = !isLoading && selectedCount > 0,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ),
                content = {
                    Text(
                        text = if (selectedCount > 0) "Continue ($selectedCount)" else "Continue",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            )

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

private fun usageLabelForApp(app: SelectableApp, usageStats: UsageStatsResult?): String? =
    when (usageStats) {
        is UsageStatsResult.Available ->
            formatUsageDuration(usageStats.foregroundTimeFor(app.packageName))
        UsageStatsResult.Unavailable -> "Usage unavailable"
        // No label at all while access is required.
        UsageStatsResult.AccessRequired -> null
        null -> "Loading usage…"
    }

/**
 * A row and its checkbox both call onToggle with the same package name, so a tap anywhere on the
 * row has the same effect as ticking the box.
 */
@Composable
private fun AppSelectionRow(
    app: SelectableApp,
    usageText: String?,
    onToggle: (packageName: String) -> Unit
) {
    // Both the icon tint and the checkbox state follow this flag from the SelectableApp passed in.
    val isSelected = app.isSelected

    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(color = darkSurface)
            .clickable { onToggle(app.packageName) }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 44dp circle holds either the 32dp app icon or, if no bitmap is present, the first
        // character of the name.
        Box(
            modifier = Modifier.size(44.dp)
                .clip(CircleShape)
                .background(
                    color = if (isSelected) {
                        electricCyan.copy(alpha = 0.2f)
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            val icon = app.iconBitmap
            if (icon != null) {
                Image(
                    bitmap = icon,
                    contentDescription = app.name,
                    modifier = Modifier.size(32.dp).clip(CircleShape)
                )
            } else {
                // take(1) returns an empty string for an empty name, so the circle is then left
                // blank rather than throwing.
                Text(
                    text = app.name.take(1),
                    fontWeight = FontWeight.Bold,
                    color = if (isSelected) {
                        electricCyan
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }

        Spacer(modifier = Modifier.width(16.dp))

        // weight(1f) makes the text column take the width left between icon and checkbox, so long
        // names wrap instead of pushing the checkbox off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = app.name,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium
            )
            if (usageText != null) {
                Text(
                    text = usageText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Checkbox(
            checked = isSelected,
            onCheckedChange = { onToggle(app.packageName) },
            colors = CheckboxDefaults.colors(
                checkedColor = electricCyan,
                uncheckedColor = MaterialTheme.colorScheme.outline,
                checkmarkColor = MaterialTheme.colorScheme.onPrimary
            )
        )
    }
}

/**
 * Draws a left-pointing chevron sized by its modifier, and exposes "Back" to accessibility
 * services because a Canvas has no content description of its own.
 */
@Composable
fun BackIcon(tint: Color, modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier.semantics { contentDescription = "Back" }
    ) {
        // The stroke width is fixed in dp, so it does not grow or shrink with the icon.
        val strokeWidth = 2.5.dp.toPx()
        // The points are fractions of the canvas. At 20dp they land at (13, 3), (5, 10) and (13,
        // 17) dp, making an arrow whose tip sits on the left at mid-height.
        val path = Path().apply {
            moveTo(size.width * 0.65f, size.height * 0.15f)
            lineTo(size.width * 0.25f, size.height * 0.5f)
            lineTo(size.width * 0.65f, size.height * 0.85f)
        }
        // Round caps and joins soften the line ends and the corner of the chevron.
        drawPath(
            path = path,
            color = tint,
            style = Stroke(
                width = strokeWidth,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
    }
}

/**
 * The preview passes an empty selection and no-op callbacks, so it shows the screen's layout and
 * loading state without any app data supplied by the caller.
 */
@Preview
@Composable
fun ChooseAppsScreenPreview() {
    ZumoBlockTheme {
        ChooseAppsScreen(
            selectedPackages = emptyList(),
            onPackageSelectionChange = { _, _ -> },
            onBackClick = {},
            onContinueClick = {}
        )
    }
}
