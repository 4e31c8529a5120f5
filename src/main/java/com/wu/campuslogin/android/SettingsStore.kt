/*
 * Persists an AppPreferences value in the app-private SharedPreferences file
 * "campus_login_settings". load rebuilds the value key by key and falls back to a fixed default
 * for any key never written. save writes every field back under the same key names in one batched
 * edit. Both methods must use identical key strings, or a saved field would silently read back as
 * its default.
 */
package com.wu.campuslogin.android

import android.content.Context

class SettingsStore(context: Context) {
    /**
     * The constructor's context is only used here and is not stored as a property.
     */
    private val prefs = context.getSharedPreferences("campus_login_settings", Context.MODE_PRIVATE)

    fun load(): AppPreferences {
        // Port and login method stay strings here. lastSuccessAtMillis reads 0 when it was never
        // saved.
        return AppPreferences(
            campusName = prefs.getString("campusName", "NNU-ZB \u6821\u56ed\u7f51").orEmpty(),
            expectedSsid = prefs.getString("expectedSsid", "NNU-ZB").orEmpty(),
            username = prefs.getString("username", "").orEmpty(),
            password = prefs.getString("password", "").orEmpty(),
            selectedOperatorId = prefs.getString("selectedOperatorId", "cmcc").orEmpty(),
            customSuffix = prefs.getString("customSuffix", "").orEmpty(),
            gatewayHost = prefs.getString("gatewayHost", "172.31.254.2").orEmpty(),
            gatewayPort = prefs.getString("gatewayPort", "801").orEmpty(),
            loginMethod = prefs.getString("loginMethod", "1").orEmpty(),
            jsVersion = prefs.getString("jsVersion", "3.3.2").orEmpty(),
            accountPrefix = prefs.getString("accountPrefix", ",1,").orEmpty(),
            manualIp = prefs.getString("manualIp", "").orEmpty(),
            manualMac = prefs.getString("manualMac", "").orEmpty(),
            manualAcIp = prefs.getString("manualAcIp", "").orEmpty(),
            manualAcName = prefs.getString("manualAcName", "").orEmpty(),
            lastResultTitle = prefs.getString("lastResultTitle", "").orEmpty(),
            lastResultMessage = prefs.getString("lastResultMessage", "").orEmpty(),
            lastSubmittedAccount = prefs.getString("lastSubmittedAccount", "").orEmpty(),
            lastSubmittedIp = prefs.getString("lastSubmittedIp", "").orEmpty(),
            lastSuccessAtMillis = prefs.getLong("lastSuccessAtMillis", 0L),
        )
    }

    /**
     * Each call overwrites all 20 keys, so a change to one field keeps the others only if they
     * hold their current values. apply updates the in-memory map at once, so a later load sees the
     * change. The disk write runs in the background and reports no failure.
     */
    fun save(value: AppPreferences) {
        prefs.edit()
            .putString("campusName", value.campusName)
            .putString("expectedSsid", value.expectedSsid)
            .putString("username", value.username)
            .putString("password", value.password)
            .putString("selectedOperatorId", value.selectedOperatorId)
            .putString("customSuffix", value.customSuffix)
            .putString("gatewayHost", value.gatewayHost)
            .putString("gatewayPort", value.gatewayPort)
            .putString("loginMethod", value.loginMethod)
            .putString("jsVersion", value.jsVersion)
            .putString("accountPrefix", value.accountPrefix)
            .putString("manualIp", value.manualIp)
            .putString("manualMac", value.manualMac)
            .putString("manualAcIp", value.manualAcIp)
            .putString("manualAcName", value.manualAcName)
            .putString("lastResultTitle", value.lastResultTitle)
            .putString("lastResultMessage", value.lastResultMessage)
            .putString("lastSubmittedAccount", value.lastSubmittedAccount)
            .putString("lastSubmittedIp", value.lastSubmittedIp)
            .putLong("lastSuccessAtMillis", value.lastSuccessAtMillis)
            .apply()
    }
}
