/*
 * Drives MainActivity under Robolectric by the texts on its screen. It checks the login button's
 * enabled state, that settings typed on the main and 更多 screens reach SettingsStore and survive
 * recreation, the operator menu, and the intent for the portal page. Each test gets a fresh
 * activity from the rule. savedSettings reads the store back, so the asserts see what was
 * persisted and not only what is drawn.
 */
package com.wu.campuslogin.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A new SettingsStore on the activity is loaded on each call, so every assert reads the stored
     * values at that moment.
     */
    private fun savedSettings() = SettingsStore(rule.activity).load()

    @Test
    fun startShowsTheMainScreenAndEnablesLoginOnceBothFieldsAreFilled() {
        listOf("校园网登录", "用户名", "密码", "运营商").forEach { rule.onNodeWithText(it).assertExists() }
        // 一键登录 stays disabled until both the username and the password are filled, not just one of
        // them.
        rule.onNodeWithText("一键登录").assertIsNotEnabled()
        rule.setField("用户名", "2021001")
        rule.onNodeWithText("一键登录").assertIsNotEnabled()
        rule.setField("密码", PASSWORD)
        rule.onNodeWithText("一键登录").assertIsEnabled()
    }

    @Test
    fun settingsAreSavedAsTypedAndBackAfterRecreation() {
        rule.setField("用户名", "2021001")
        rule.onNodeWithText("更多").performClick()
        rule.setField("网关地址", "127.0.0.1")
        // Recreation destroys and rebuilds the activity, so the later checks show that the 更多
        // screen and its field come back from saved state.
        rule.activityRule.scenario.recreate()

        rule.onNodeWithText("127.0.0.1").performScrollTo().assertExists()
        rule.onNodeWithText("返回").performClick()
        rule.onNodeWithText("2021001").assertExists()
        assertEquals("2021001", savedSettings().username)
        assertEquals("127.0.0.1", savedSettings().gatewayHost)
    }

    @Test
    fun operatorMenuListsTheOperatorsAndKeepsTheChoice() {
        // Clicking the label of the default operator opens the menu, and awaitText then waits for
        // each option's title to appear.
        rule.onNodeWithText("校园移动 (@cmcc)").performClick()
        AppPreferences.operatorOptions.forEach { rule.awaitText(it.title) }
        rule.onNodeWithText("校园用户 (@xyw)").performClick()

        rule.onNodeWithText("校园用户 (@xyw)").assertExists()
        assertEquals("xyw", savedSettings().selectedOperatorId)
        rule.setField("用户名", "2021001")
        // The operator chosen before the username was typed still decides the suffix of the stored
        // account.
        assertEquals(",1,2021001@xyw", savedSettings().resolvedAccount())
    }

    @Test
    fun moreScreenShowsConnectionInfoAndGoesBack() {
        rule.onNodeWithText("更多").performClick()
        rule.onNodeWithText("连接信息").assertExists()
        rule.onNodeWithText("自动检测 IP").assertExists()
        // The screen shows the detected IPv4 address, or 未检测到 when NetworkInfo finds none, which
        // can happen under Robolectric.
        rule.onNodeWithText(NetworkInfo.currentIpv4Address().ifBlank { "未检测到" }).assertExists()
        rule.onNodeWithText("返回").performClick()
        rule.onNodeWithText("一键登录").assertExists()
    }

    @Test
    fun openPortalPageStartsABrowserOnTheGatewayPage() {
        rule.onNodeWithText("更多").performClick()
        rule.setField("网关地址", "http://127.0.0.1/")
        rule.setField("网关端口", "8801")
        rule.setField("手动 IP", "198.51.100.23")
        rule.onNodeWithText("打开认证页").performScrollTo().performClick()

        // Robolectric records the started intent instead of opening a browser, so it can be
        // inspected here.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val page: Uri = intent.data!!
        // The scheme and trailing slash in the typed address do not end up doubled in the page
        // URL; the host, port and /eportal/ path are joined.
        assertEquals("http://127.0.0.1:8801/eportal/", page.toString().substringBefore('?'))
        assertEquals("198.51.100.23", page.getQueryParameter("wlan_user_ip"))
        // No username was typed, yet the account parameter still carries the default prefix and
        // the @cmcc suffix.
        assertEquals(",1,@cmcc", page.getQueryParameter("user_account"))
    }
}
