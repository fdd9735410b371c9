/*
 * Builds a PartnerUserSnapshot, a flat record of the signed-in partner user, from either the auth
 * user or the partner profile; every field is nullable.
 */
package com.galverex.mobile.network

data class PartnerUserSnapshot(
    val id: String? = null,
    val partnerId: String? = null,
    val partnerCode: String? = null,
    val partnerDesignation: String? = null,
    val partnerDistrict: String? = null,
    val name: String? = null,
    val photoUrl: String? = null,
    val email: String? = null,
) {
    companion object {
        fun fromAuth(user: AuthUserDto?): PartnerUserSnapshot? {
            if (user == null) return null
            // If name is null, it joins the non-null first and last names with a space, so "Ana"
            // and null give "Ana", and two nulls give "" rather than null. The photo URL stays
            // null.
            return PartnerUserSnapshot(
                id = user.id,
                partnerId = user.partnerId,
                partnerCode = user.partnerCode,
                partnerDesignation = user.partnerDesignation,
                partnerDistrict = user.partnerDistrict,
                name = user.name ?: listOfNotNull(user.firstName, user.lastName).joinToString(" ").trim(),
                email = user.email,
            )
        }

        /**
         * The ids are mapped crosswise: userId goes to id and me.id goes to partnerId. Email is
         * left null.
         */
        fun fromMe(me: PartnerMeDto): PartnerUserSnapshot =
            PartnerUserSnapshot(
                id = me.userId,
                partnerId = me.id,
                partnerCode = me.partnerCode,
                partnerDesignation = me.designation,
                partnerDistrict = me.district,
                name = me.name,
                photoUrl = me.photoUrl,
            )
    }
}
