/*
 * Adapts a per-app content-type function into an index lookup over items; an out-of-range index
 * throws.
 */
package com.meldavel.zumoblock.ui.screens

import com.meldavel.zumoblock.model.SelectableApp

class AppItemContentType(
    private val contentType: (SelectableApp) -> Any?,
    private val items: List<SelectableApp>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
