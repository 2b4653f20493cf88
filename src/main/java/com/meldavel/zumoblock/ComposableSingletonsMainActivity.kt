package com.meldavel.zumoblock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Text content for the dialog that asks whether to replace the running focus session.
 */
class ComposableSingletonsMainActivity {
    /**
     * Kept as single lambda instances in the companion so every caller reuses the same object;
     * RowScope receivers fit button content slots.
     */
    companion object {
        internal val replaceButtonText: @Composable RowScope.() -> Unit = {
            Text("Replace")
        }

        internal val keepCurrentButtonText: @Composable RowScope.() -> Unit = {
            Text("Keep current")
        }

        internal val replaceFocusTitle: @Composable () -> Unit = {
            Text("Replace existing focus?")
        }
    }
}
