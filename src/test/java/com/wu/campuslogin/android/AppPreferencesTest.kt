/*
 * Checks how AppPreferences derives account strings and login and logout configurations from its
 * saved fields, using plain values and no Android host.
 */
package com.wu.campuslogin.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AppPreferencesTest {
    @Test
    fun accountsArePrefixPlusTrimmedUsernamePlusSuffix() {
        // The username is trimmed, the default prefix ,1, is put before it, and the selected
        // operator's @lt suffix is added after it.
        val preferences = AppPreferences(username = " 2021001 ", selectedOperatorId = "lt")
        assertEquals(listOf(",1,2021001@lt"), preferences.resolvedAccounts())
        assertEquals(listOf(",1,2021001@xyw"), preferences.copy(customSuffix = "xyw").resolvedAccounts())
        // A custom suffix overrides the operator, and its spaces and a leading @ are dropped, so "
        // @xyw " gives the same account as "xyw".
        assertEquals(listOf(",1,2021001@xyw"), preferences.copy(customSuffix = " @xyw ").resolvedAccounts())
        assertEquals(listOf("2021001"), preferences.copy(selectedOperatorId = "dx", accountPrefix = "").resolvedAccounts())
        // An unknown operator id falls back to the @cmcc suffix, while a username of only spaces
        // yields an empty account list.
        assertEquals(",1,2021001@cmcc", preferences.copy(selectedOperatorId = "gone").resolvedAccount())
        assertEquals(emptyList<String>(), preferences.copy(username = "  ").resolvedAccounts())
    }

    @Test
    fun configurationsNeedTheirFieldsAndFallBackToTheLastIp() {
        val preferences = AppPreferences(username = "2021001", password = PASSWORD, gatewayHost = "http://127.0.0.1/", gatewayPort = "8801")
        val login = preferences.makeLoginConfig("198.51.100.23")!!
        // The scheme and slashes are stripped from the gateway address, and the port text is
        // parsed to a number.
        assertEquals("127.0.0.1" to 8801, login.host to login.port)
        assertEquals("198.51.100.9", preferences.copy(manualIp = "198.51.100.9").makeLoginConfig("198.51.100.23")!!.userIp)
        assertNull(preferences.copy(gatewayPort = "80a").makeLoginConfig("198.51.100.23"))
        assertNull(preferences.copy(password = " ").makeLoginConfig("198.51.100.23"))
        // With no manual IP, an empty detected IP leaves login without a configuration, while
        // logout falls back to the last submitted IP.
        assertNull(preferences.makeLoginConfig(""))
        assertEquals("198.51.100.5", preferences.copy(lastSubmittedIp = "198.51.100.5").makeLogoutConfig("")!!.userIp)
        assertNull(preferences.makeLogoutConfig(""))
    }
}
