/*
 * Plain value describing one navigation entry, optionally marked as featured.
 */
package com.galverex.mobile.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class NeonNavItem(
    val label: String,
    val icon: ImageVector,
    val featured: Boolean = false
)
