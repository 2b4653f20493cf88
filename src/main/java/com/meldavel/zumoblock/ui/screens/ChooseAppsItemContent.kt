package com.meldavel.zumoblock.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.meldavel.zumoblock.model.SelectableApp
import com.meldavel.zumoblock.repository.UsageStatsResult

/**
 * Row content for each app in the list: marks the app as selected when its
 * package is in [selectedPackages], shows its usage label and toggles the
 * selection through [onPackageSelectionChange].
 */
class ChooseAppsItemContent(
    private val items: List<SelectableApp>,
    private val selectedPackages: List<String>,
    private val onPackageSelectionChange: (String, Boolean) -> Unit,
    private val usageStats: MutableState<UsageStatsResult?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // Bits 0x6 carry the scope's change state; when they are 0 the scope is compared here,
        // with 0x4 meaning changed and 0x2 unchanged.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Bits 0x30 do the same for index: 0x20 changed, 0x10 unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body is skipped only when the masked bits equal 0x92, meaning both arguments are
        // unchanged (0x2, 0x10), 0x80 is set and bit 1 is clear.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            composer.startReplaceGroup(1757747922)
            val app = items[index]
            // The selection flag is recomputed from selectedPackages on each pass, not taken from
            // the stored item.
            val appWithSelection = app.copy(
                isSelected = app.packageName in selectedPackages,
            )
            val usageLabel = when (val stats = usageStats.value) {
                is UsageStatsResult.Available ->
                    formatUsageDuration(stats.foregroundTimeFor(app.packageName))
                UsageStatsResult.Unavailable -> "Usage unavailable"
                // No label at all while access is required.
                UsageStatsResult.AccessRequired -> null
                null -> "Loading usage…"
            }
            // Recreate the toggle only when the callback or the selection changes.
            val invalid = composer.changed(onPackageSelectionChange) or
                composer.changedInstance(selectedPackages)
            var remembered = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered yet, as on the first composition.
            if (invalid || remembered === Composer.Empty) {
                remembered = PackageSelectionToggle(
                    onPackageSelectionChange = onPackageSelectionChange,
                    selectedPackages = selectedPackages,
                )
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onToggle = remembered as (String) -> Unit
            AppSelectionRow(
                appWithSelection,
                usageLabel,
                onToggle,
                composer,
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
