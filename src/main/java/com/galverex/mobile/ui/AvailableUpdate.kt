/*
 * Immutable value pairing a version name and code with a download URL; data-class equality
 * compares all three.
 */
package com.galverex.mobile.ui

internal data class AvailableUpdate(
    val versionName: String,
    val versionCode: Int,
    val downloadUrl: String
)
