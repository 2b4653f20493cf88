package com.meldavel.zumoblock.ui.screens

/**
 * Default content type for the app list: returns `null` for every item.
 */
object ChooseAppsNullContentType : (Any) -> Any? {
    /**
     * Every item gets the same null content type, so all rows share one type.
     */
    override fun invoke(anyItem: Any): Any? = null
}
