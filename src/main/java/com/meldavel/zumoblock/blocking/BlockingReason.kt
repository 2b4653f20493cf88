package com.meldavel.zumoblock.blocking

/**
 * Why an app is covered: a focus session holds it, or it is past its daily limit.
 */
enum class BlockingReason {
    Focus,
    DailyLimit,
}
