/*
 * Content-type function that returns null for every item it is given.
 */
package com.meldavel.zumoblock.ui.screens

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
