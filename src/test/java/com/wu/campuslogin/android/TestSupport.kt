/*
 * Helpers shared by the UI tests. ACCOUNT and PASSWORD are the pair the gateway process is started
 * with. The other functions fill fields found by their label text, point the app at a port, log
 * in, and wait for a text, with each step going through the screen as a user would.
 */
package com.wu.campuslogin.android

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.rules.ExternalResource

const val ACCOUNT = ",1,2021001@cmcc"
const val PASSWORD = "secret"

/** Runs the gateway stand-in (stubs/PortalGateway.java) on a free port of 127.0.0.1 for one test. */
class GatewayStandIn : ExternalResource() {
    /**
     * The port is chosen before the process starts, so tests can point the app at it.
     */
    val port = ServerSocket(0).use { it.localPort }
    private lateinit var process: Process

    override fun before() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The arguments are the port, a MAC, an AC IP, an AC name and one account=password pair.
        // The gateway splits that pair at its first =, so the commas and @ in ACCOUNT stay in the
        // account.
        process = ProcessBuilder(java, "stubs/PortalGateway.java", "$port", "a0b1c2d3e4f5", "198.51.100.1", "campus-ac", "$ACCOUNT=$PASSWORD")
            .redirectErrorStream(true)
            .redirectOutput(File("target/gateway-$port.log"))
            .start()
        // The loop polls every 100 ms until a connection succeeds. The check fails the test if the
        // process dies or 60 seconds pass first.
        val deadline = System.currentTimeMillis() + 60_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "the gateway stand-in did not start" }
            Thread.sleep(100)
        }
    }

    override fun after() {
        process.destroy()
    }
}

fun ComposeTestRule.setField(label: String, value: String) {
    // The field is cleared first because text input appends to what is already there.
    onNodeWithText(label).performTextClearance()
    onNodeWithText(label).performTextInput(value)
}

/** On the More screen, points 网关地址 and 网关端口 at 127.0.0.1:port, then goes back. */
fun ComposeTestRule.pointAppAt(port: Int) {
    onNodeWithText("更多").performClick()
    setField("网关地址", "127.0.0.1")
    setField("网关端口", "$port")
    onNodeWithText("返回").performClick()
}

fun ComposeTestRule.logIn(password: String) {
    setField("用户名", "2021001")
    setField("密码", password)
    onNodeWithText("一键登录").performClick()
}

fun ComposeTestRule.awaitText(text: String) {
    // Matching is by substring, so part of a longer message is enough. waitUntil throws if nothing
    // matches within 30 seconds.
    waitUntil(30_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
}
