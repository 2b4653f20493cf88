/*
 * Maps a list index to its app's key; the key function must return non-null.
 */
package com.meldavel.zumoblock.ui.screens

import com.meldavel.zumoblock.model.SelectableApp

class AppItemKey(
    private val key: (SelectableApp) -> Any,
    private val items: List<SelectableApp>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
