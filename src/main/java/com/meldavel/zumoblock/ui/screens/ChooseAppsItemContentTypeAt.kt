package com.meldavel.zumoblock.ui.screens

import com.meldavel.zumoblock.model.SelectableApp

/**
 * Returns the content type of the app at [index] in [items].
 */
class ChooseAppsItemContentTypeAt(
    private val contentType: (SelectableApp) -> Any?,
    private val items: List<SelectableApp>,
) : (Int) -> Any? {
    /**
     * As with the key lookup, an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
