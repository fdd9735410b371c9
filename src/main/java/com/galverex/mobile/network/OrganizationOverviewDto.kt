package com.galverex.mobile.network

/** The customer's organization. */
data class OrganizationOverviewDto(
    val id: String,
    val name: String,
)
