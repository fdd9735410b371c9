/*
 * Renders the initials avatar for customerName as a composable body, wrapping the draw in trace
 * events when tracing is on, and skips the work when the change flags and the composer allow it.
 */
package com.galverex.mobile

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.galverex.mobile.ui.InitialsAvatar

/** Draws the customer's initials avatar on the device dashboard. */
internal class DeviceDashboardAvatar(
    @JvmField val customerName: String
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        // The body is skipped only when the low two bits of changed equal 2 and composer.skipping
        // is true; for example, changed 6 gives 6 and 3 = 2.
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1556212901, changed, -1, "com.galverex.mobile.DeviceDashboard.<anonymous>.<anonymous>.<anonymous> (DeviceDashboard.kt:213)")
            }
            InitialsAvatar(this.customerName, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
