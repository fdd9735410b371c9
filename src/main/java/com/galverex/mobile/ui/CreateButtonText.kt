/*
 * Labels the create button, showing "Creating…" while the view model's creating flag is true.
 */
package com.galverex.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CreateButtonText(vm: AllPlaylistsViewModel) {
    Text(if (vm.creating) "Creating…" else "Create")
}
