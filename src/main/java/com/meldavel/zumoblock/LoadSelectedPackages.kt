/*
 * Fetches the saved list of selected package names from the selection repository on each
 * invocation.
 */
package com.meldavel.zumoblock

import com.meldavel.zumoblock.repository.SelectedAppsRepository

internal class LoadSelectedPackages(
    private val selectionRepository: SelectedAppsRepository,
) {
    suspend operator fun invoke(): List<String> = selectionRepository.loadSelectedPackages()
}
