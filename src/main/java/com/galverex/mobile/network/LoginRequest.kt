package com.galverex.mobile.network

import com.google.gson.annotations.SerializedName

/**
 * Login body; designation and clientType default to null when not given.
 */
data class LoginRequest(
    // Serialized as "email" in the JSON body.
    @SerializedName("email")
    val username: String,
    val password: String,
    val designation: String? = null,
    val clientType: String? = null,
)
