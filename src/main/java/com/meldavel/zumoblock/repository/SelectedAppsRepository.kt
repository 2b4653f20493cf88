package com.meldavel.zumoblock.repository

import android.content.SharedPreferences

/**
 * Persists the local set of apps selected by the user.
 */
class SelectedAppsRepository(private val preferences: SharedPreferences) {
    /**
     * Sorted because the stored set has no defined order.
     */
    fun loadSelectedPackages(): List<String> = preferences
        .getStringSet(SELECTED_PACKAGES, emptySet())
        .orEmpty()
        .sorted()

    /**
     * Adds or removes a package and returns the sorted selection.
     */
    fun setPackageSelected(packageName: String, selected: Boolean): List<String> {
        val packages = loadSelectedPackages().toMutableSet()
        if (selected) {
            packages.add(packageName)
        } else {
            packages.remove(packageName)
        }

        // apply does not wait for the disk write; the returned list reflects the new selection
        // even before it lands.
        preferences.edit()
            .putStringSet(SELECTED_PACKAGES, packages.toSet())
            .apply()
        return packages.sorted()
    }

    companion object {
        const val PREFERENCES_NAME = "selected_apps"
        private const val SELECTED_PACKAGES = "selected_package_names"
    }
}
