/*
 * Records one activity change, with its millisecond timestamp and possibly unknown package.
 */
package com.meldavel.zumoblock.model

data class UsageActivityEvent(
    val packageName: String?,
    val activityId: String,
    val timestampMillis: Long,
    val change: UsageActivityChange
)
