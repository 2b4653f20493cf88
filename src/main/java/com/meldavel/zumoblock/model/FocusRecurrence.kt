/*
 * Lists three focus recurrence kinds: Once, Daily and Weekly.
 */
package com.meldavel.zumoblock.model

enum class FocusRecurrence {
    Once,
    Daily,
    Weekly,
}
