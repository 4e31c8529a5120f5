/*
 * Runs login and logout through the UI against the gateway process that GatewayStandIn starts,
 * then checks the result dialogs and what the 更多 screen records. The last test calls
 * PortalRepository directly against an in-process HttpServer whose reply body is set per call, to
 * check how replies are classified and how their messages are turned into text.
 */
package com.wu.campuslogin.android

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PortalJobsTest {
    /**
     * Order 0 makes the gateway rule the outer one. Its process is therefore listening before the
     * activity starts, and it is stopped only after the activity rule finishes.
     */
    @get:Rule(order = 0)
    val gateway = GatewayStandIn()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun loginSucceedsWithTheDetectedIpAndIsRecorded() {
        rule.pointAppAt(gateway.port)
        rule.logIn(PASSWORD)
        rule.awaitText("登录完成")
        rule.onNodeWithText("认证成功", substring = true).assertExists()
        rule.onNodeWithText("知道了").performClick()

        rule.onNodeWithText("更多").performClick()
        // After a successful login the 更多 screen lists the submitted account, which matches the
        // one the gateway was started with.
        rule.onNodeWithText(ACCOUNT).assertExists()
        // 自动检测 IP and 最近提交 IP: with 手动 IP blank, the detected IP is the one sent.
        rule.onAllNodesWithText(NetworkInfo.currentIpv4Address()).assertCountEquals(2)
        listOf("最近提交账号", "最近提交 IP", "最近成功", "最近结果").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun wrongPasswordShowsTheAuthenticationFailure() {
        rule.pointAppAt(gateway.port)
        // The password does not match the one registered for ACCOUNT, so the gateway answers
        // result 0 with its encoded failure message, which the app shows as this authentication
        // text.
        rule.logIn("wrong")
        rule.awaitText("登录失败")
        rule.onNodeWithText("认证失败，请检查账号、密码和运营商后缀是否正确。").assertExists()
    }

    @Test
    fun unreachableGatewayShowsAFailureAndTheAppGoesOn() {
        // Binding to port 0 and closing the socket yields a port on which nothing listens, so the
        // connection is refused.
        rule.pointAppAt(ServerSocket(0).use { it.localPort })
        rule.logIn(PASSWORD)
        rule.awaitText("登录失败")
        rule.onNodeWithText("无法连接网关", substring = true).assertExists()
        rule.onNodeWithText("知道了").performClick()
        // After the failure is dismissed, the button is enabled again, which shows that the failed
        // job does not leave the screen busy.
        rule.onNodeWithText("一键登录").assertIsEnabled()
    }

    @Test
    fun logoutAfterLoginThenAgainWhenAlreadyOffline() {
        rule.pointAppAt(gateway.port)
        rule.logIn(PASSWORD)
        rule.awaitText("登录完成")
        rule.onNodeWithText("知道了").performClick()
        rule.onNodeWithText("更多").performClick()

        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        rule.awaitText("退出完成")
        rule.onNodeWithText("注销成功", substring = true).assertExists()
        rule.onNodeWithText("知道了").performClick()
        // The first logout removed the IP from the gateway's online set, so the second gets result
        // 0, and the app shows the already-offline text instead of a failure.
        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        rule.awaitText("当前账号已经下线，无需重复注销。")
    }

    @Test
    fun repliesAreClassifiedAndTheirMessagesDecoded() {
        // The handler reads this captured variable on each request, so each login call sets the
        // body that the server returns next. runBlocking keeps these calls one after another.
        var reply = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = reply.toByteArray()
            // The content length is the byte count of the UTF-8 body, not its character count,
            // which differs for the Chinese messages.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The server was bound to port 0, so the real port is read from its address.
        val configuration = AppPreferences(username = "2021001", password = PASSWORD, gatewayHost = "127.0.0.1", gatewayPort = "${server.address.port}")
            .makeLoginConfig("198.51.100.23")!!
        fun login(body: String): Pair<Boolean, String> {
            reply = body
            return runBlocking { PortalRepository().login(configuration) }.let { it.success to it.message }
        }
        try {
            // Result "1" with no msg gives 登录成功. Any other result with a msg is taken as success
            // carrying that msg. A result-0 msg saying the IP is already online counts as success.
            assertEquals(true to "登录成功", login("cb({\"result\":\"1\"})"))
            assertEquals(true to "欢迎", login("cb({\"result\":\"ok\",\"msg\":\"欢迎\"})"))
            assertEquals(true to "当前账号已在线，无需重复登录。", login("cb({\"result\":\"0\",\"msg\":\"IP 已经在线\"})"))
            // Base64 messages are expected back decoded. A result 0 with no msg gives the plain
            // 登录失败.
            assertEquals(false to "账号欠费停机", login("cb({\"result\":\"0\",\"msg\":\"6LSm5Y+35qyg6LS55YGc5py6\"})"))
            assertEquals(false to "认证失败，请检查账号、密码和运营商后缀是否正确。", login("cb({\"result\":\"0\",\"msg\":\"QXV0aGVudGljYXRpb24gZmFpbA==\"})"))
            assertEquals(false to "登录失败", login("cb({\"result\":\"0\"})"))
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
