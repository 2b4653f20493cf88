/*
 * Content-type function that returns null for every item.
 */
package com.meldavel.zumoblock.ui.screens

object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
