package com.galverex.mobile.partner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galverex.mobile.network.PartnerApi
import com.galverex.mobile.network.PartnerNotificationDto
import kotlinx.coroutines.CoroutineScope

/** One row of the partner's notifications, drawn by [PartnerNotificationRow]. */
@Composable
internal fun LazyItemScope.PartnerNotificationItem(
    note: PartnerNotificationDto,
    scope: CoroutineScope,
    partnerApi: PartnerApi,
    openedNote: MutableState<PartnerNotificationDto?>,
    notifications: MutableState<List<PartnerNotificationDto>>,
) = PartnerNotificationRow(listOf(note), scope, partnerApi, openedNote, notifications)(this, 0)
