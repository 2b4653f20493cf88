/*
 * Names a package, its expiry time in milliseconds, and a blocking reason defaulting to Focus.
 */
package com.meldavel.zumoblock.blocking

data class OverlayTarget(
    val packageName: String,
    val expiresAtMillis: Long,
    val reason: BlockingReason = BlockingReason.Focus
)
