/*
 * Carries a required type string plus four optional strings, each null by default.
 */
package com.galverex.mobile.network

data class CreateHelpRequest(
    val type: String,
    val details: String? = null,
    val ticketKind: String? = null,
    val leaveFrom: String? = null,
    val leaveTo: String? = null,
)
