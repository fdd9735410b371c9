/*
 * Pairs a required title and body with optional targeting fields: all, state, district,
 * designationsAll and designations, each left null unless set.
 */
package com.galverex.mobile.network

data class SendPartnerNotificationRequest(
    val title: String,
    val body: String,
    val all: Boolean? = null,
    val state: String? = null,
    val district: String? = null,
    val designationsAll: Boolean? = null,
    val designations: List<String>? = null
)
