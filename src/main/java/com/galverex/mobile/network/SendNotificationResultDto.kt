/*
 * Holds one integer count, which is zero whenever no value is supplied.
 */
package com.galverex.mobile.network

data class SendNotificationResultDto(
    val count: Int = 0
)
