/*
 * Keeps six partner designations in fixed order, each a lowercase underscore key paired with a
 * readable label.
 */
package com.galverex.mobile.network

object PartnerDesignations {
    val ALL: List<Pair<String, String>> =
        listOf(
            "ceo" to "CEO",
            "hr_officer" to "HR Officer",
            "district_manager" to "District Manager",
            "stream_manager" to "Stream Manager",
            "service_engineer" to "Service Engineer",
            "content_creator" to "Content Creator",
        )
}
