/*
 * Click handler that opens the limit editor for one app and prefills its minutes field.
 */
package com.meldavel.zumoblock.ui.screens

import androidx.compose.runtime.MutableState
import com.meldavel.zumoblock.model.SelectableApp

private class OpenLimitEditorSecond(
    private val app: SelectableApp,
    private val editingPackage: MutableState<String?>,
    private val limits: MutableState<Map<String, Int>>,
    private val minutesInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        editingPackage.value = app.packageName
        // A stored limit of 30 shows as "30"; with no limit the field starts empty.
        minutesInput.value = limits.value[app.packageName]?.toString().orEmpty()
    }
}
