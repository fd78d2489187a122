/*
 * Carries a nullable curp and personal data alongside email and FCM token.
 */
package com.dorsanex.tramites_mx.Models

data class Variables(
    val curp: String?,
    val personal: PersonalData?,
    val email: String,
    val fcmToken: String
)
