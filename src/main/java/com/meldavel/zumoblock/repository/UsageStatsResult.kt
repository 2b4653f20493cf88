package com.meldavel.zumoblock.repository

sealed interface UsageStatsResult {
    data object AccessRequired : UsageStatsResult
    data object Unavailable : UsageStatsResult

    /**
     * El uso agregado solo está disponible cuando el permiso fue verificado
     * inmediatamente después de la consulta.
     */
    data class Available(
        val foregroundTimeByPackage: Map<String, Long>
    ) : UsageStatsResult {
        /**
         * A package with no recorded usage reports 0 rather than null.
         */
        fun foregroundTimeFor(packageName: String): Long =
            foregroundTimeByPackage[packageName] ?: 0L
    }
}
