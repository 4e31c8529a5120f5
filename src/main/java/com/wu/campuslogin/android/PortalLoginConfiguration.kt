/*
 * Bundles the values for a portal login request; userAccounts holds a list of account strings
 * rather than a single account.
 */
package com.wu.campuslogin.android

data class PortalLoginConfiguration(
    val host: String,
    val port: Int,
    val loginMethod: String,
    val userAccounts: List<String>,
    val userPassword: String,
    val userIp: String,
    val userMac: String,
    val acIp: String,
    val acName: String,
    val jsVersion: String,
)
