package com.meldavel.zumoblock.ui.screens

import com.meldavel.zumoblock.model.SelectableApp

/**
 * Looks up the key of the app at [index] in [items].
 */
class ChooseAppsItemKeyAt(
    private val key: (SelectableApp) -> Any,
    private val items: List<SelectableApp>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
