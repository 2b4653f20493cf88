/*
 * Keeps a daily minute limit for each app in a private SharedPreferences file, stored as a string
 * set. limits() decodes the set into a map and skips malformed entries. setLimit reads that map,
 * changes one entry, and writes the whole set back.
 */
package com.meldavel.zumoblock.repository

import android.content.Context
import android.content.SharedPreferences

class DailyLimitsRepository(private val preferences: SharedPreferences) {
    // Entries are stored as "package=minutes".
    fun limits(): Map<String, Int> = preferences.getStringSet(LIMITS, emptySet()).orEmpty().mapNotNull { encoded ->
        val separator = encoded.lastIndexOf('=')
        // A separator at -1 means there is no '=', and 0 means the package name is empty. For
        // example, "a.b=30" gives ("a.b", 30), while "a.b=0" or "a.b=2000" is dropped.
        if (separator <= 0) return@mapNotNull null
        val minutes = encoded.substring(separator + 1).toIntOrNull()?.takeIf { it in 1..1440 } ?: return@mapNotNull null
        encoded.substring(0, separator) to minutes
    }.toMap()

    fun setLimit(packageName: String, minutes: Int?) {
        require(packageName.isNotBlank() && '=' !in packageName)
        // A null value removes the app's limit, and 1440 is the number of minutes in a day.
        require(minutes == null || minutes in 1..1440)
        val current = limits().toMutableMap()
        if (minutes == null) {
            current.remove(packageName)
        } else {
            current[packageName] = minutes
        }
        // The whole set is replaced, so any malformed entries skipped by limits() are removed on
        // the next save.
        preferences.edit().putStringSet(LIMITS, current.map { (app, duration) -> "$app=$duration" }.toSet()).apply()
    }

    companion object {
        fun from(context: Context) = DailyLimitsRepository(
            context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        )
        const val PREFERENCES_NAME = "daily_app_limits"
        private const val LIMITS = "limits"
    }
}
