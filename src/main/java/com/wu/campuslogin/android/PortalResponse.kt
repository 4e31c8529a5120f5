/*
 * Immutable value pairing a success flag with four text fields.
 */
package com.wu.campuslogin.android

data class PortalResponse(
    val success: Boolean,
    val message: String,
    val rawBody: String,
    val payloadText: String,
    val submittedAccount: String,
)
