/*
 * Bundles the values for a portal logout request; unlike login, it carries vlanId and no account
 * or password.
 */
package com.wu.campuslogin.android

data class PortalLogoutConfiguration(
    val host: String,
    val port: Int,
    val loginMethod: String,
    val userIp: String,
    val userMac: String,
    val acIp: String,
    val acName: String,
    val jsVersion: String,
    val vlanId: String,
)
