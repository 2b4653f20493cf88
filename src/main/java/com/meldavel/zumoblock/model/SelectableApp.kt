/*
 * Pairs an app package name with its label, optional icon and selection flag.
 */
package com.meldavel.zumoblock.model

import androidx.compose.ui.graphics.ImageBitmap

data class SelectableApp(
    val packageName: String,
    val name: String,
    val iconBitmap: ImageBitmap? = null,
    val isSelected: Boolean = false
)
