/*
 * Saves settings before QuickLoginActivity is launched, then checks that the activity shows the
 * main screen filled from them. An empty compose rule is used because ActivityScenario starts the
 * activity itself.
 */
package com.wu.campuslogin.android

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuickLoginActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun quickStartShowsTheAppOnTheSavedSettings() {
        SettingsStore(ApplicationProvider.getApplicationContext()).save(AppPreferences(username = "2021001"))
        ActivityScenario.launch(QuickLoginActivity::class.java).use {
            rule.onNodeWithText("一键登录").assertExists()
            rule.onNodeWithText("2021001").assertExists()
        }
    }
}
