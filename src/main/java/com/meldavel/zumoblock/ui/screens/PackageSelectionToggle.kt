package com.meldavel.zumoblock.ui.screens

/**
 * Toggles a package by inverting its current membership in
 * [selectedPackages] and forwarding the new state to [onPackageSelectionChange].
 */
internal class PackageSelectionToggle(
    private val onPackageSelectionChange: (String, Boolean) -> Unit,
    private val selectedPackages: List<String>,
) : (String) -> Unit {
    override fun invoke(targetPackage: String) {
        // Passes true when the package is currently unselected, so each call flips its state.
        onPackageSelectionChange(targetPackage, targetPackage !in selectedPackages)
    }
}
