/*
 * Holds the epoch-millisecond bounds of one local calendar day.
 */
package com.meldavel.zumoblock.model

import java.time.Instant
import java.time.ZoneId

data class LocalUsageDay(
    val startMillis: Long,
    val endMillis: Long,
) {
    companion object {
        /**
         * Uses midnight of the date in the zone and midnight of the next date, so a day can span
         * 23 or 25 hours across daylight-saving changes.
         */
        fun containing(nowMillis: Long, zone: ZoneId = ZoneId.systemDefault()): LocalUsageDay {
            val date = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
            return LocalUsageDay(
                startMillis = date.atStartOfDay(zone).toInstant().toEpochMilli(),
                endMillis = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
            )
        }
    }
}
