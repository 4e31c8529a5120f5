/*
 * Logs a device in or out of a campus gateway by sending plain HTTP GET requests to its eportal
 * endpoint. The public entry points build a configuration from AppPreferences, then the
 * configuration-level login or logout works out the device IP, MAC and access-controller values.
 * Values from settings come first, then values scraped from probed portal pages, then fixed
 * placeholders. It then sends one JSONP request, or one per account for login, and sorts the reply
 * into success or failure with a message. messageOf turns network, parse and gateway failures into
 * PortalException, so the preference-based callers get either a message string or an exception.
 */
package com.wu.campuslogin.android

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no fields, and every request opens and disconnects its own HttpURLConnection.
 */
class PortalRepository {
    /**
     * The login that CampusLoginApp runs: every candidate account of the settings is tried (the
     * given account is the first of them). Returns the gateway's message; a login that does not
     * succeed, for whatever reason, is a PortalException with the message to show.
     */
    suspend fun login(preferences: AppPreferences, account: String, detectedIp: String): String {
        // When makeLoginConfig returns null, the error is reported before any network request is
        // made.
        val configuration = preferences.makeLoginConfig(detectedIp)
            ?: throw PortalException("请检查用户名、密码、网关地址、网关端口（数字）和 IP。")
        // The lambda calls the configuration-level login overload, and messageOf converts its
        // outcome into a string or a PortalException.
        return messageOf { login(configuration) }
    }

    /**
     * The logout that CampusLoginApp runs, with the account, or the IP where the account is blank.
     * The IP sent follows makeLogoutConfig: manual IP, else this device's, else the last one sent.
     */
    suspend fun logout(preferences: AppPreferences, identifier: String): String {
        val configuration = preferences.makeLogoutConfig(NetworkInfo.currentIpv4Address())
            ?: throw PortalException("请检查网关地址、网关端口（数字）和 IP。")
        return messageOf { logout(configuration) }
    }

    /**
     * Maps each failure kind to a PortalException with a message for the user and keeps the
     * original as its cause. A reply that parsed but was not successful also throws, carrying the
     * gateway's message.
     */
    private suspend fun messageOf(request: suspend () -> PortalResponse): String {
        val response = try {
            request()
        } catch (failure: IOException) {
            // HttpURLConnection reports refused connections, timeouts, malformed URLs and HTTP
            // error statuses as IOException or its subclasses, so all of them land here.
            throw PortalException("无法连接网关：${failure.message ?: failure.javaClass.simpleName}", failure)
        } catch (failure: JSONException) {
            throw PortalException("网关返回的数据无法解析。", failure)
        } catch (failure: IllegalArgumentException) {
            // Thrown by the require in extractJson when the body has no parenthesised payload. Its
            // message is already the text meant for the user.
            throw PortalException(failure.message ?: "网关返回的数据无法解析。", failure)
        }
        if (!response.success) {
            throw PortalException(response.message)
        }
        return response.message
    }

    /**
     * Runs on the IO dispatcher because probing and the login requests are blocking network calls.
     */
    suspend fun login(configuration: PortalLoginConfiguration): PortalResponse = withContext(Dispatchers.IO) {
        // Resolved once and reused for every account attempt, so the probe pages are fetched at
        // most once per login.
        val runtimeContext = resolveRuntimeContext(
            host = configuration.host,
            port = configuration.port,
            userIp = configuration.userIp,
            userMac = configuration.userMac,
            acIp = configuration.acIp,
            acName = configuration.acName,
        )
        // Blank entries are dropped. If none remain, the loop does nothing and the fallback
        // failure response below is returned.
        val accountCandidates = configuration.userAccounts
            .filter { it.isNotBlank() }

        // Gathers each attempt's raw reply, so a later attempt's response can show all of them
        // together.
        val rawBodies = mutableListOf<String>()
        var lastResponse: PortalResponse? = null

        accountCandidates.forEach { account ->
            val response = sendJsonpRequest(
                host = configuration.host,
                port = configuration.port,
                query = mapOf(
                    "c" to "Portal",
                    "a" to "login",
                    "callback" to "android_callback",
                    "login_method" to configuration.loginMethod,
                    "user_account" to account,
                    "user_password" to configuration.userPassword,
                    "wlan_user_ip" to runtimeContext.userIp,
                    "wlan_user_ipv6" to "",
                    "wlan_user_mac" to runtimeContext.userMac,
                    "wlan_ac_ip" to runtimeContext.acIp,
                    "wlan_ac_name" to runtimeContext.acName,
                    "jsVersion" to configuration.jsVersion,
                ),
                successFallback = "登录成功",
                failureFallback = "登录失败",
                submittedAccount = account,
                operation = PortalOperation.LOGIN,
            )
            // Appended before combining, so the current body ends up as the last numbered section.
            rawBodies += response.rawBody
            // The message may be rewritten to list the account suffixes tried, and the raw body
            // becomes the numbered history of every attempt so far.
            val decoratedResponse = response.copy(
                message = decorateLoginMessage(
                    message = response.message,
                    success = response.success,
                    attemptedAccounts = accountCandidates,
                ),
                rawBody = combinedRawBody(response.rawBody, rawBodies),
            )
            // Kept so that, when every account fails, the caller gets the last attempt's outcome
            // rather than the first.
            lastResponse = decoratedResponse
            if (decoratedResponse.success) {
                return@withContext decoratedResponse
            }
        }

        // lastResponse is null only when no account was tried at all.
        return@withContext lastResponse ?: PortalResponse(
            success = false,
            message = "登录失败",
            rawBody = "",
            payloadText = "{}",
            submittedAccount = accountCandidates.firstOrNull().orEmpty(),
        )
    }

    /**
     * Sends a single request whose account and password are fixed literals, not values taken from
     * the configuration. Only the device, VLAN, controller, login method and jsVersion fields vary
     * between calls.
     */
    suspend fun logout(configuration: PortalLogoutConfiguration): PortalResponse = withContext(Dispatchers.IO) {
        val runtimeContext = resolveRuntimeContext(
            host = configuration.host,
            port = configuration.port,
            userIp = configuration.userIp,
            userMac = configuration.userMac,
            acIp = configuration.acIp,
            acName = configuration.acName,
        )
        return@withContext sendJsonpRequest(
            host = configuration.host,
            port = configuration.port,
            query = mapOf(
                "c" to "Portal",
                "a" to "logout",
                "callback" to "android_callback",
                "login_method" to configuration.loginMethod,
                "user_account" to "drcom",
                "user_password" to "123",
                "ac_logout" to "0",
                "register_mode" to "1",
                "wlan_user_ip" to runtimeContext.userIp,
                "wlan_user_ipv6" to "",
                "wlan_vlan_id" to configuration.vlanId,
                "wlan_user_mac" to runtimeContext.userMac,
                "wlan_ac_ip" to runtimeContext.acIp,
                "wlan_ac_name" to runtimeContext.acName,
                "jsVersion" to configuration.jsVersion,
            ),
            successFallback = "注销成功",
            failureFallback = "注销失败",
            submittedAccount = "drcom",
            operation = PortalOperation.LOGOUT,
        )
    }

    /**
     * Builds a GET to /eportal/ on the given host and port, reads the JSONP reply, unwraps its
     * JSON and classifies it. Exceptions reach the caller unchanged, and the connection is
     * disconnected in every case.
     */
    private fun sendJsonpRequest(
        host: String,
        port: Int,
        query: Map<String, String>,
        successFallback: String,
        failureFallback: String,
        submittedAccount: String,
        operation: PortalOperation,
    ): PortalResponse {
        // Both keys and values are form-encoded. For example, user_account with value "a b@c"
        // becomes "user_account=a+b%40c".
        val queryString = query.entries.joinToString("&") { (key, value) ->
            "${urlEncode(key)}=${urlEncode(value)}"
        }
        val finalUrl = "http://$host:$port/eportal/?$queryString"
        val connection = (URL(finalUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Eight seconds for connecting and for each blocking read, so an unreachable gateway
            // fails instead of suspending the coroutine indefinitely.
            connectTimeout = 8_000
            readTimeout = 8_000
            useCaches = false
        }

        try {
            // inputStream throws for HTTP error statuses, so only successful replies reach the
            // parsing below.
            val text = connection.inputStream.use { it.readBytes().decodeBody() }
            // Throws JSONException when the unwrapped text is not a JSON object, and messageOf
            // reports it as unparseable data.
            val json = JSONObject(extractJson(text))
            val (success, message) = classifyOutcome(
                payload = json,
                rawBody = text,
                operation = operation,
                successFallback = successFallback,
                failureFallback = failureFallback,
            )

            // payloadText is the parsed object re-serialised with an indent of 2. rawBody keeps
            // the reply exactly as decoded.
            return PortalResponse(
                success = success,
                message = message,
                rawBody = text,
                payloadText = json.toString(2),
                submittedAccount = submittedAccount,
            )
        } finally {
            connection.disconnect()
        }
    }

    // Falls back to GB18030 when the UTF-8 decoding yields only blank text.
    private fun ByteArray.decodeBody(): String {
        val utf8 = String(this, Charsets.UTF_8)
        // A non-blank UTF-8 result is used even if it contains replacement characters.
        if (utf8.isNotBlank()) {
            return utf8
        }
        return String(this, Charset.forName("GB18030"))
    }

    /**
     * Takes the text between the first '(' and the last ')'. For example,
     * android_callback({"result":"1"}) yields {"result":"1"}.
     */
    private fun extractJson(text: String): String {
        val start = text.indexOf('(')
        val end = text.lastIndexOf(')')
        // Fails when there is no '(', or when the last ')' comes before the first '('. "()" passes
        // with an empty result, which JSONObject then rejects.
        require(start in 0 until end) { "网关返回的数据无法解析。" }
        return text.substring(start + 1, end)
    }

    /**
     * Decides success from the result field or from phrases showing the account is already in the
     * wanted state. It then picks either a fixed message for that state or the gateway's own
     * message.
     */
    private fun classifyOutcome(
        payload: JSONObject,
        rawBody: String,
        operation: PortalOperation,
        successFallback: String,
        failureFallback: String,
    ): Pair<Boolean, String> {
        // A missing key becomes an empty string that matches neither success value. A numeric 1
        // and a string "1" both become "1".
        val result = payload.opt("result")?.toString().orEmpty().lowercase(Locale.ROOT)
        // The decoded gateway message is searched along with the raw body, so phrases inside a
        // Base64-encoded message are still found.
        val fallbackMessage = readMessage(payload, failureFallback)
        val haystack = "$rawBody $fallbackMessage".lowercase(Locale.ROOT)
        // A login reply saying the account is already online, or a logout reply saying it is
        // already offline, counts as success whatever result says.
        val alreadyDesiredState = when (operation) {
            PortalOperation.LOGIN -> containsAny(
                haystack,
                "已在线",
                "已经在线",
                "已登录",
                "已经登录",
                "无需重复登录",
                "请勿重复登录",
            )
            PortalOperation.LOGOUT -> containsAny(
                haystack,
                "已下线",
                "已经下线",
                "不在线",
                "未在线",
                "未登录",
                "无需注销",
            )
        }
        val success = result == "1" || result == "ok" || alreadyDesiredState

        val message = if (alreadyDesiredState) {
            when (operation) {
                PortalOperation.LOGIN -> "当前账号已在线，无需重复登录。"
                PortalOperation.LOGOUT -> "当前账号已经下线，无需重复注销。"
            }
        } else {
            // The fallback is picked from the outcome, so a reply with no message field still gets
            // the right success or failure text.
            readMessage(payload, if (success) successFallback else failureFallback)
        }

        return success to message
    }

    /**
     * Keys are tried in order and the first non-blank value wins. optString gives an empty string
     * for a missing key, so absent keys are simply skipped.
     */
    private fun readMessage(payload: JSONObject, fallback: String): String {
        for (key in listOf("msg", "message", "retMsg", "error", "errmsg")) {
            val value = payload.optString(key)
            if (value.isNotBlank()) {
                return normalizePortalMessage(value)
            }
        }
        return fallback
    }

    /**
     * Needles are lowercased the same way as the haystack, so Latin-letter phrases match
     * regardless of case.
     */
    private fun containsAny(haystack: String, vararg needles: String): Boolean {
        return needles.any { haystack.contains(it.lowercase(Locale.ROOT)) }
    }

    /**
     * With two attempts the result is "[attempt 1]\nbody1\n\n[attempt 2]\nbody2". A single attempt
     * is returned without a label.
     */
    private fun combinedRawBody(current: String, attempts: List<String>): String {
        if (attempts.size <= 1) {
            return current
        }
        return attempts.mapIndexed { index, body ->
            "[attempt ${index + 1}]\n$body"
        }.joinToString("\n\n")
    }

    /**
     * Used only for a failed login after more than one candidate was tried. An authentication
     * failure is replaced by a message listing the distinct '@' suffixes of the candidates.
     */
    private fun decorateLoginMessage(
        message: String,
        success: Boolean,
        attemptedAccounts: List<String>,
    ): String {
        if (success || attemptedAccounts.size <= 1 || !isAuthenticationFailure(message)) {
            return message
        }

        // For candidates "u@a", "u@b" and "u", the suffixes are "@a" and "@b". The last index is
        // used, so "x@y@z" contributes "@z".
        val suffixes = attemptedAccounts
            .mapNotNull { account ->
                val index = account.lastIndexOf('@')
                if (index >= 0) account.substring(index) else null
            }
            .distinct()

        // None of the candidates contains an '@', so the gateway's message is kept.
        if (suffixes.isEmpty()) {
            return message
        }

        return "认证失败，已自动尝试 ${suffixes.joinToString("、")}。"
    }

    private fun isAuthenticationFailure(message: String): Boolean {
        val lowercase = message.lowercase(Locale.ROOT)
        // The English check catches variants such as "Authentication failed", which
        // normalizePortalMessage does not replace because it only matches the exact phrase.
        return lowercase.contains("认证失败") || lowercase.contains("authentication fail")
    }

    /**
     * A value that looks like Base64 and decodes to readable text replaces the original. The exact
     * English failure phrase, in either form, becomes the localized hint about account, password
     * and suffix.
     */
    private fun normalizePortalMessage(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) {
            return value
        }

        val decoded = decodeBase64Message(trimmed) ?: trimmed
        if (decoded.equals("Authentication fail", ignoreCase = true)) {
            return "认证失败，请检查账号、密码和运营商后缀是否正确。"
        }
        return decoded
    }

    private fun decodeBase64Message(value: String): String? {
        // Values under 8 characters, or with a length that is not a multiple of 4, count as plain
        // text. For example, "fail" (4 characters) is kept as it is.
        if (value.length < 8 || value.length % 4 != 0) {
            return null
        }
        // Only the standard alphabet and '=' padding are accepted. Any '-', '_' or space means the
        // value is taken as plain text.
        if (!value.matches(Regex("^[A-Za-z0-9+/=]+$"))) {
            return null
        }

        // A decoding error becomes null and then an empty string, which the takeIf below rejects.
        val decoded = runCatching {
            String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8).trim()
        }.getOrNull().orEmpty()

        return decoded.takeIf { it.isNotEmpty() && it.isHumanReadable() }
    }

    // Requires at least one letter, digit or printable non-ASCII character and no control characters besides line breaks and tabs.
    private fun String.isHumanReadable(): Boolean {
        if (!any { it.isLetterOrDigit() || (!it.isISOControl() && it.code > 127) }) {
            return false
        }
        return all { !it.isISOControl() || it == '\n' || it == '\r' || it == '\t' }
    }

    /**
     * Starts from the configured values and probes portal pages only to fill the gaps. The MAC and
     * controller IP always come back non-empty, substituted with placeholders if needed; userIp
     * and acName may stay empty.
     */
    private fun resolveRuntimeContext(
        host: String,
        port: Int,
        userIp: String,
        userMac: String,
        acIp: String,
        acName: String,
    ): PortalRuntimeContext {
        // A placeholder in settings counts as missing, so probing can replace it with a discovered
        // value.
        var context = PortalRuntimeContext(
            userIp = normalizePortalField(userIp),
            userMac = normalizePortalField(userMac, placeholder = "000000000000"),
            acIp = normalizePortalField(acIp, placeholder = "000.000.000.000"),
            acName = normalizePortalField(acName),
        )

        // Probe URLs are tried in order, and unreachable pages are skipped because the fetch
        // returns null.
        for (probeUrl in candidatePortalUrls(host, port)) {
            val snapshot = tryFetchPortalSnapshot(probeUrl) ?: continue
            val discovered = extractPortalHints(snapshot)
            // Fields that are already known are never overwritten. Discovered values only fill
            // empty ones.
            context = PortalRuntimeContext(
                userIp = firstNonEmpty(context.userIp, discovered.userIp),
                userMac = firstNonEmpty(context.userMac, discovered.userMac),
                acIp = firstNonEmpty(context.acIp, discovered.acIp),
                acName = firstNonEmpty(context.acName, discovered.acName),
            )
            // Only the MAC and controller IP decide when to stop. Once both are known, the
            // remaining probes are skipped even if userIp or acName is still empty.
            if (context.userMac.isNotEmpty() && context.acIp.isNotEmpty()) {
                break
            }
        }

        return PortalRuntimeContext(
            userIp = context.userIp,
            userMac = context.userMac.ifEmpty { "000000000000" },
            acIp = context.acIp.ifEmpty { "000.000.000.000" },
            acName = context.acName,
        )
    }

    /**
     * The first three URLs carry no port, so they use the default HTTP port. The last two use the
     * configured gateway port.
     */
    private fun candidatePortalUrls(host: String, port: Int): List<String> {
        return listOf(
            "http://$host",
            "http://$host/eportal/",
            "http://$host/eportal/index.jsp",
            "http://$host:$port/",
            "http://$host:$port/eportal/",
        ).distinct()
    }

    // Returns the final URL followed by the page body, or null when the page cannot be fetched.
    private fun tryFetchPortalSnapshot(urlString: String): String? {
        // Any failure here, such as a timeout, a refused connection or a bad URL, turns into null
        // rather than an exception.
        return runCatching {
            val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Shorter than the request timeouts, because up to five probes may run before the
                // login request is sent.
                connectTimeout = 3_000
                readTimeout = 3_000
                useCaches = false
            }
            try {
                // errorStream is read when present. Otherwise inputStream is used, and if it
                // throws, the runCatching turns that into null.
                val bytes = (connection.errorStream ?: connection.inputStream)?.use { it.readBytes() } ?: byteArrayOf()
                // connection.url is the address after any redirect followed. Prefixing it lets the
                // query-string pattern find parameters carried in a redirect target.
                val body = bytes.decodeBody()
                "${connection.url}\n$body"
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    /**
     * "&amp;" is unescaped so that links in HTML source match the query-string pattern.
     */
    private fun extractPortalHints(text: String): PortalRuntimeContext {
        val normalized = text.replace("&amp;", "&")
        return PortalRuntimeContext(
            userIp = firstPortalValue(normalized, listOf("wlan_user_ip", "wlanuserip")),
            userMac = firstPortalValue(normalized, listOf("wlan_user_mac", "wlanusermac")),
            acIp = firstPortalValue(normalized, listOf("wlan_ac_ip", "wlanacip")),
            acName = firstPortalValue(normalized, listOf("wlan_ac_name", "wlanacname")),
        )
    }

    /**
     * Aliases are tried in order, and for each alias the patterns in order. The first match that
     * is non-empty after normalizing wins; otherwise the result is an empty string.
     */
    private fun firstPortalValue(text: String, aliases: List<String>): String {
        aliases.forEach { alias ->
            portalPatterns(alias).forEach { pattern ->
                val value = pattern.find(text)?.groupValues?.getOrNull(1).orEmpty()
                val normalized = normalizeExtractedPortalValue(value)
                if (normalized.isNotEmpty()) {
                    return normalized
                }
            }
        }
        return ""
    }

    /**
     * The four patterns match, in order: a query parameter, an input tag with name before value,
     * an input tag with value before name, and a script-style "alias: '...'" or "alias = '...'"
     * assignment. Each captures the value in group 1.
     */
    private fun portalPatterns(alias: String): List<Regex> {
        val escaped = Regex.escape(alias)
        return listOf(
            Regex("(?:^|[?&])$escaped=([^&#\"'\\s<>]+)", RegexOption.IGNORE_CASE),
            Regex("name=['\"]$escaped['\"][^>]*value=['\"]([^'\"]*)['\"]", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)),
            Regex("value=['\"]([^'\"]*)['\"][^>]*name=['\"]$escaped['\"]", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)),
            Regex("$escaped\\s*[:=]\\s*['\"]([^'\"]+)['\"]", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)),
        )
    }

    private fun normalizeExtractedPortalValue(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) {
            return ""
        }
        return runCatching {
            // Plus signs become spaces through %20. A malformed escape such as a lone '%' throws,
            // and the trimmed raw value is kept instead.
            URLDecoder.decode(trimmed.replace("+", "%20"), Charsets.UTF_8.name()).trim()
        }.getOrDefault(trimmed)
    }

    private fun normalizePortalField(value: String, placeholder: String? = null): String {
        val trimmed = value.trim()
        // For example, "  000000000000 " with that placeholder becomes "", so the field counts as
        // unknown.
        return if (trimmed.isEmpty() || trimmed == placeholder) "" else trimmed
    }

    private fun firstNonEmpty(vararg values: String): String {
        // Arguments are passed as configured value first, discovered value second, which is what
        // gives settings priority.
        return values.firstOrNull { it.isNotEmpty() }.orEmpty()
    }

    /**
     * urlEncode lives here so that both the instance request code and the page URL builder can use
     * it.
     */
    companion object {
        /**
         * The gateway's portal page for these settings, with the values that the login request
         * sends under the same names.
         */
        fun buildPortalPageUrl(preferences: AppPreferences, account: String, detectedIp: String): String {
            // Keys are plain literals and are left unencoded; only the values go through
            // urlEncode.
            val query = mapOf(
                "user_account" to account,
                "wlan_user_ip" to preferences.resolvedUserIp(detectedIp),
                "wlan_user_mac" to preferences.resolvedUserMac(),
                "wlan_ac_ip" to preferences.resolvedAcIp(),
                "wlan_ac_name" to preferences.manualAcName.trim(),
            ).entries.joinToString("&") { (key, value) -> "$key=${urlEncode(value)}" }
            return "http://${preferences.sanitizedHost()}:${preferences.gatewayPort.trim()}/eportal/?$query"
        }

        /**
         * Uses form encoding: spaces become '+' and non-ASCII characters become UTF-8 percent
         * escapes.
         */
        private fun urlEncode(value: String): String {
            return URLEncoder.encode(value, Charsets.UTF_8.name())
        }
    }

    /**
     * Selects which already-in-state phrases classifyOutcome looks for, and which fixed message
     * replaces the gateway's when one is found.
     */
    private enum class PortalOperation {
        LOGIN,
        LOGOUT,
    }

    /**
     * While resolving, an empty string marks an unknown field. The final instance carries
     * placeholders for the MAC and controller IP if they are still unknown.
     */
    private data class PortalRuntimeContext(
        val userIp: String,
        val userMac: String,
        val acIp: String,
        val acName: String,
    )
}
