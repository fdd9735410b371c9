/*
 * Stores fourteen values once in read-only fields and forwards the same references on every call,
 * so any change in dashboard input needs a new instance.
 */
package com.galverex.mobile

import androidx.compose.runtime.Composer
import com.galverex.mobile.prefs.SessionStore

/** Holds the dashboard arguments and hands them, with the composer, to [deviceDashboardBody30]. */
class DeviceDashboardKtExternalSyntheticLambda30(
    @JvmField val app: MobileViewModel,
    @JvmField val sessionStore: SessionStore,
    @JvmField val mode: DashboardMode,
    @JvmField val select: Function1<*, *>,
    @JvmField val page: Int,
    @JvmField val pick: Function1<*, *>,
    @JvmField val content: Function2<*, *, *>,
    @JvmField val longPress: Function1<*, *>,
    @JvmField val dismiss: Function0<*>,
    @JvmField val header: String,
    @JvmField val subtype: String,
    @JvmField val changed: Int,
    @JvmField val club: Int,
    @JvmField val fm: Int
) : (Composer, Int) -> Any? {

    /**
     * The stored changed field and the caller's flags reach deviceDashboardBody30 as separate
     * arguments, fields first in declaration order; its result is returned as is.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return deviceDashboardBody30(app, sessionStore, mode, select, page, pick, content, longPress, dismiss, header, subtype, changed, club, fm, composer, flags)
    }
}
