/*
 * Holds the campus portal login settings as an immutable data class and turns them into login and
 * logout request configurations. Operator choice and an optional custom suffix decide the account
 * strings tried at login. Manual IP, MAC and AC fields override detected or fixed default values.
 * makeLoginConfig and makeLogoutConfig trim and check the fields and return null when a required
 * value is missing or the port is not a number.
 */
package com.wu.campuslogin.android

data class AppPreferences(
    val campusName: String = "NNU-ZB 校园网",
    val expectedSsid: String = "NNU-ZB",
    val username: String = "",
    val password: String = "",
    val selectedOperatorId: String = "cmcc",
    val customSuffix: String = "",
    val gatewayHost: String = "172.31.254.2",
    val gatewayPort: String = "801",
    val loginMethod: String = "1",
    val jsVersion: String = "3.3.2",
    val accountPrefix: String = ",1,",
    val manualIp: String = "",
    val manualMac: String = "",
    val manualAcIp: String = "",
    val manualAcName: String = "",
    val lastResultTitle: String = "",
    val lastResultMessage: String = "",
    val lastSubmittedAccount: String = "",
    val lastSubmittedIp: String = "",
    val lastSuccessAtMillis: Long = 0,
) {
    fun selectedOperator(): OperatorOption {
        // An unknown selectedOperatorId falls back to the first option, "cmcc", rather than
        // failing.
        return operatorOptions.firstOrNull { it.id == selectedOperatorId } ?: operatorOptions.first()
    }

    fun resolvedAccounts(): List<String> {
        val normalizedUsername = username.trim()
        if (normalizedUsername.isEmpty()) {
            return emptyList()
        }

        // A non-empty custom suffix replaces the operator suffixes entirely, so no alternates are
        // tried.
        val normalizedCustomSuffix = normalizeSuffix(customSuffix)
        val suffixes = if (normalizedCustomSuffix.isNotEmpty()) {
            listOf(normalizedCustomSuffix)
        } else {
            listOf(selectedOperator().suffix) + selectedOperator().alternateSuffixes
        }

        // For example, username " 123 " with custom suffix "abc" gives [",1,123@abc"]; distinct
        // drops an alternate suffix that repeats the main one.
        return suffixes.distinct().map { "$accountPrefix$normalizedUsername$it" }
    }

    fun resolvedAccount(): String {
        // With a blank username the list is empty, so the fallback builds just prefix plus suffix,
        // such as ",1,@cmcc".
        return resolvedAccounts().firstOrNull() ?: "$accountPrefix${username.trim()}${selectedOperator().suffix}"
    }

    fun resolvedUserIp(detectedIp: String): String {
        return manualIp.trim().ifEmpty { detectedIp.trim() }
    }

    fun resolvedUserMac(): String {
        return manualMac.trim().ifEmpty { "000000000000" }
    }

    fun resolvedAcIp(): String {
        return manualAcIp.trim().ifEmpty { "000.000.000.000" }
    }

    /**
     * The password is checked untrimmed, while makeLoginConfig rejects a blank password, so
     * whitespace-only passwords pass this check but yield no config.
     */
    fun canAttemptLogin(): Boolean {
        return username.trim().isNotEmpty() &&
            password.isNotEmpty() &&
            gatewayHost.trim().isNotEmpty() &&
            gatewayPort.trim().isNotEmpty()
    }

    fun sanitizedHost(): String {
        return gatewayHost
            .trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .trim('/')
    }

    fun makeLoginConfig(detectedIp: String): PortalLoginConfiguration? {
        val host = sanitizedHost()
        // A port such as "80a" fails toIntOrNull and makes the whole config null.
        val port = gatewayPort.trim().toIntOrNull() ?: return null
        val accounts = resolvedAccounts()
        val userIp = resolvedUserIp(detectedIp)
        if (host.isBlank() || accounts.isEmpty() || password.isBlank() || userIp.isBlank()) {
            return null
        }

        return PortalLoginConfiguration(
            host = host,
            port = port,
            loginMethod = loginMethod.trim(),
            userAccounts = accounts,
            userPassword = password,
            userIp = userIp,
            userMac = resolvedUserMac(),
            acIp = resolvedAcIp(),
            acName = manualAcName.trim(),
            jsVersion = jsVersion.trim(),
        )
    }

    fun makeLogoutConfig(detectedIp: String): PortalLogoutConfiguration? {
        val host = sanitizedHost()
        val port = gatewayPort.trim().toIntOrNull() ?: return null
        // When both the manual and the detected IP are blank, logout reuses the IP from the last
        // submitted login.
        val userIp = resolvedUserIp(detectedIp).ifBlank { lastSubmittedIp.trim() }
        if (host.isBlank() || userIp.isBlank()) {
            return null
        }

        return PortalLogoutConfiguration(
            host = host,
            port = port,
            loginMethod = loginMethod.trim(),
            userIp = userIp,
            userMac = resolvedUserMac(),
            acIp = resolvedAcIp(),
            acName = manualAcName.trim(),
            jsVersion = jsVersion.trim(),
            vlanId = "1",
        )
    }

    private fun normalizeSuffix(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) {
            return ""
        }
        // Adds a missing "@", so "xyw" and "@xyw" both become "@xyw".
        return if (trimmed.startsWith("@")) trimmed else "@$trimmed"
    }

    companion object {
        /**
         * Two options, "dx" and "other", have an empty suffix, so their accounts are the prefix
         * plus the bare username.
         */
        val operatorOptions = listOf(
            OperatorOption("cmcc", "校园移动 (@cmcc)", "@cmcc"),
            OperatorOption("xyw", "校园用户 (@xyw)", "@xyw"),
            OperatorOption("dx", "校园电信", ""),
            OperatorOption("lt", "校园联通 (@lt)", "@lt"),
            OperatorOption("other", "校园其他 (无后缀)", ""),
        )
    }
}
